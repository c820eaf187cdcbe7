package com.galrivex.salarybook.tool

/** 结果区的一行（两列：名称 / 数值）。 */
data class ResultRow(
    val label: CharSequence,
    val value: CharSequence,
    val style: RowStyle = RowStyle.NORMAL
)
