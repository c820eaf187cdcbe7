package com.galrivex.salarybook.tax

/** 个税匡算结果。 */
data class SalaryResult(
    val taxThisMonth: Double,   // 本月预扣税额
    val netIncome: Double,      // 税后到手
    val taxCumulative: Double,  // 累计税额
    val taxableCumulative: Double, // 累计应纳税所得额
    val bracket: TaxBracket,    // 命中的税率档
    val effectiveRate: Double,  // 等效税率
)
