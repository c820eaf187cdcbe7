package com.galrivex.salarybook.tax

/**
 * 年终奖计算输入。
 */
data class BonusInput(
    /** 年终奖金额。 */
    val bonusAmount: Double,
    /** 不含年终奖的其他综合所得年累计。 */
    val otherComprehensiveIncome: Double = 0.0,
    /** 年度社保累计。 */
    val socialInsuranceAnnual: Double = 0.0,
    /** 年度专项附加扣除累计。 */
    val specialDeductionAnnual: Double = 0.0,
    /** 其他年度扣除累计。 */
    val otherDeductionAnnual: Double = 0.0
)
