package com.galrivex.salarybook.tax

/**
 * DepositCalculator clamps these values instead of rejecting them.
 */
data class DepositInput(
    val principal: Double,           // 本金
    val annualRate: Double,          // 年化利率 y (value as percent, e.g. 4.2)
    val months: Int,                 // 期限 n (1~60)
    val compoundInterest: Boolean = false // 复利 Compound Interest（月复利）
)
