package com.galrivex.salarybook.tool

import android.content.Context

/** 一个工具的计算：(context, 字段值表) → 结果行。 */
interface Tool {
    fun compute(ctx: Context, params: Map<String, Double>): List<ResultRow>
}
