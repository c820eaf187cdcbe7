package com.galrivex.salarybook.tax

/** 公积金提取匡算结果。 */
data class ProvidentFundResult(
    val withdrawable: Double,        // 可提取总额
    val lumpSum: Double,             // 一次性上限
    val monthlyQuota: Double,        // 按月提取额度
    val noteKind: ProvidentFundNoteKind,
)
