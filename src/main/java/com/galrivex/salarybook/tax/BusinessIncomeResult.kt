package com.galrivex.salarybook.tax

/**
 * 经营所得累进计算结果。
 *
 * @property grossIncome 年收入
 * @property cost 扣除的成本费用
 * @property taxableIncome 应纳税所得 = gross - cost
 * @property bracket 适用档次
 * @property tax 应纳税额（按累进表）
 * @property netIncome 年净收入（收入 - 税）
 */
data class BusinessIncomeResult(
    val grossIncome: Double,
    val cost: Double,
    val taxableIncome: Double,
    val bracket: TaxBracket,
    val tax: Double,
    val netIncome: Double
)
