/*
 * Holds the deduction amounts, rates and progressive bracket tables that the calculators read.
 * Each table is a TaxBracketTable, which takes the first row whose upper covers the income, so
 * rows must stay in ascending upper order with Double.MAX_VALUE last. Quick deductions keep tax
 * continuous at row edges: at 36000 the 3% row gives 1080, and the 10% row gives 3600 − 2520 =
 * 1080. ANNUAL and CUMULATIVE_WITHHOLDING are separate lists with identical rows, so editing one
 * leaves the other unchanged. A monthly taxable 10000 falls in the 12000 row for 1000 − 210 = 790,
 * and a business income of 100000 falls in the 300000 row for 20000 − 10500 = 9500.
 */
package com.galrivex.salarybook.tax

/**
 * 个税常量与税率表。
 */
object TaxTables {
    // ---- 基础扣除 ----
    const val MONTHLY_BASIC_DEDUCTION = 5000.0
    /**
     * Equals twelve times MONTHLY_BASIC_DEDUCTION.
     */
    const val ANNUAL_BASIC_DEDUCTION = 60000.0

    // ---- 专项附加扣除单价/上限（月等额）----
    const val CHILD_EDUCATION_MONTHLY = 2000.0
    const val INFANT_CARE_MONTHLY = 2000.0
    const val CONTINUING_EDU_ACADEMIC_MONTHLY = 400.0
    const val CONTINUING_EDU_ACADEMIC_MONTHS = 48
    /**
     * Stated per year, unlike the monthly amounts around it.
     */
    const val CONTINUING_EDU_CERT_ANNUAL = 3600.0
    const val HOUSING_LOAN_MONTHLY = 1000.0
    const val ELDERLY_SOLE_MONTHLY = 3000.0
    const val ELDERLY_SHARED_MAX = 1500.0
    /**
     * Rent tiers run from the highest amount down.
     */
    const val RENT_TIER_1 = 1500.0
    const val RENT_TIER_2 = 1100.0
    const val RENT_TIER_3 = 800.0
    const val MEDICAL_ANNUAL_LIMIT = 80000.0
    const val MEDICAL_SELF_PAY_THRESHOLD = 15000.0

    // ---- 公积金 ----
    const val HOUSING_FUND_RATE_FIRST = 2.85
    const val HOUSING_FUND_RATE_FIRST_SHORT = 2.35
    const val HOUSING_FUND_RATE_SECOND = 3.325
    const val HOUSING_FUND_RATE_SECOND_SHORT = 2.775

    // ---- 预扣预缴 / 综合所得 ----
    const val EXPENSE_FIXED = 800.0
    /**
     * For each payment, incomes up to EXPENSE_THRESHOLD lose a flat EXPENSE_FIXED, and larger ones
     * lose EXPENSE_RATIO of the gross, as WithholdingIncomeCalculator.incomeAmount applies.
     */
    const val EXPENSE_THRESHOLD = 4000.0
    const val EXPENSE_RATIO = 0.2

    // ---- 分类所得（固定比例征收率）----
    const val FLAT_RATE = 0.20
    const val ROYALTY_WITHHOLDING_RATE = 0.20

    // ---- 计入比例 / 稿酬系数 / 全年一次性奖金政策 ----
    const val ANNUAL_INCLUSION_RATIO = 0.8
    /**
     * WithholdingIncomeCalculator multiplies manuscript income by this factor after the expense
     * allowance is removed.
     */
    const val MANUSCRIPT_FACTOR = 0.7
    const val ANNUAL_BONUS_POLICY_END = "2027-12-31"

    // ---- 利息 / 股息 ----
    const val DIVIDEND_RATE = 0.20
    const val LPR_1Y = 3.0
    const val LPR_5Y = 3.5

    // ---- 综合所得年度税率表 ----
    val ANNUAL = TaxBracketTable(
        listOf(
            TaxBracket(36000.0, 0.03, 0.0),
            TaxBracket(144000.0, 0.10, 2520.0),
            TaxBracket(300000.0, 0.20, 16920.0),
            TaxBracket(420000.0, 0.25, 31920.0),
            TaxBracket(660000.0, 0.30, 52920.0),
            TaxBracket(960000.0, 0.35, 85920.0),
            TaxBracket(Double.MAX_VALUE, 0.45, 181920.0)
        )
    )

    // ---- 累计预扣（与综合所得同表）----
    val CUMULATIVE_WITHHOLDING = TaxBracketTable(
        listOf(
            TaxBracket(36000.0, 0.03, 0.0),
            TaxBracket(144000.0, 0.10, 2520.0),
            TaxBracket(300000.0, 0.20, 16920.0),
            TaxBracket(420000.0, 0.25, 31920.0),
            TaxBracket(660000.0, 0.30, 52920.0),
            TaxBracket(960000.0, 0.35, 85920.0),
            TaxBracket(Double.MAX_VALUE, 0.45, 181920.0)
        )
    )

    // ---- 单月税率表 ----
    val MONTHLY = TaxBracketTable(
        listOf(
            TaxBracket(3000.0, 0.03, 0.0),
            TaxBracket(12000.0, 0.10, 210.0),
            TaxBracket(25000.0, 0.20, 1410.0),
            TaxBracket(35000.0, 0.25, 2660.0),
            TaxBracket(55000.0, 0.30, 4410.0),
            TaxBracket(80000.0, 0.35, 7160.0),
            TaxBracket(Double.MAX_VALUE, 0.45, 15160.0)
        )
    )

    // ---- 经营所得（年度）----
    val BUSINESS = TaxBracketTable(
        listOf(
            TaxBracket(30000.0, 0.05, 0.0),
            TaxBracket(90000.0, 0.10, 1500.0),
            TaxBracket(300000.0, 0.20, 10500.0),
            TaxBracket(500000.0, 0.30, 40500.0),
            TaxBracket(Double.MAX_VALUE, 0.35, 65500.0)
        )
    )

    // ---- 劳务/稿酬/特许权 预扣（每次）----
    val LABOR_PRE_WITHHOLDING = TaxBracketTable(
        listOf(
            TaxBracket(20000.0, 0.20, 0.0),
            TaxBracket(50000.0, 0.30, 2000.0),
            TaxBracket(Double.MAX_VALUE, 0.40, 7000.0)
        )
    )
}
