package com.galrivex.salarybook.tax

/** 推算结果。affected=退休年龄受延迟影响（延长>0）。 */
data class RetirementResult(
    val birthYear: Int,
    val birthMonth: Int,
    val category: WorkerCategory,
    val originalRetireYear: Int,
    val originalRetireMonth: Int,
    val delayMonths: Int,        // 总延长月数
    val retireYear: Int,
    val retireMonth: Int,
    val affected: Boolean,
)
