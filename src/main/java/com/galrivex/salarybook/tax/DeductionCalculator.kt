/*
 * Turns a DeductionInput into monthly deductions per item plus an annual total. calculate builds
 * the item map from the other public methods and TaxTables constants. It keeps serious illness out
 * of the monthly figures and adds it once to the annual total.
 */
package com.galrivex.salarybook.tax

/**
 * 专项附加扣除计算（纯函数）。
 *   - 房贷与房租同时开启时只计房贷，房租记 0
 *   - 子女教育/婴幼儿照护：每孩 2000/月，数量小于 0 按 0
 *   - 继续教育：学历 400/月（最多 48 个月，每年最多 12 个月）或职业资格 3600/年
 *   - 大病：仅自付超 15000 的部分，按年一次性扣，80000 上限
 *   - 赡养老人：独生 3000/月，非独生分摊 0~1500/月
 */
object DeductionCalculator {

    /** 大病医疗：超 15000 自付部分，上限 80000/年。 */
    private const val MEDICAL_FLOOR = TaxTables.MEDICAL_SELF_PAY_THRESHOLD
    private const val MEDICAL_CEIL = TaxTables.MEDICAL_ANNUAL_LIMIT

    /**
     * 大病医疗扣除（年度）：扣除 = max(0, 自付总和 - 15000)，上限 80000。
     */
    fun seriousIllnessDeduction(selfPaid: Double): Double {
        // A negative self-payment counts as zero. The excess over MEDICAL_FLOOR is then clamped to
        // 0..MEDICAL_CEIL.
        val raw = (selfPaid.coerceAtLeast(0.0)) - MEDICAL_FLOOR
        return Money.round(raw.coerceAtLeast(0.0).coerceAtMost(MEDICAL_CEIL))
    }

    /**
     * 继续教育扣除（年度值）。学历按本年月数（0~12）× 400；职业资格 3600；未选择为 0。
     */
    fun continuingEducationDeduction(input: DeductionInput): Double = when (input.continuingEduType) {
        // A year holds at most 12 months: 24 gives 4800 per year, which calculate spreads to 400
        // per month.
        ContinuingEduType.ACADEMIC -> Money.round(input.continuingEduMonths.coerceIn(0, 12) * TaxTables.CONTINUING_EDU_ACADEMIC_MONTHLY)
        // A flat annual amount; continuingEduMonths is ignored.
        ContinuingEduType.CERTIFICATE -> TaxTables.CONTINUING_EDU_CERT_ANNUAL
        null -> 0.0
    }

    /** 赡养老人（月度）：未开启为 0；独生 3000；非独生按分摊额，限定在 0~1500。 */
    fun elderlyDeduction(input: DeductionInput): Double = when {
        !input.elderlyEnabled -> 0.0
        // A sole child gets the fixed amount, and elderlySharedMonthly is ignored.
        input.elderlySoleChild -> TaxTables.ELDERLY_SOLE_MONTHLY
        else -> input.elderlySharedMonthly.coerceIn(0.0, TaxTables.ELDERLY_SHARED_MAX)
    }

    /** 七项专项附加月扣（继续教育已折月，大病按年单列）。 */
    fun calculate(input: DeductionInput): DeductionResult {
        // Reported as mutualExclusion. When both are on, housing rent is entered as 0 and only the
        // loan counts.
        val loanAndRentBothEnabled = input.housingLoanEnabled && input.rentEnabled // 房贷与房租同时开启
        // linkedMapOf keeps insertion order, so monthlyByItem iterates in the same order as the
        // DeductionItem order values. Negative child counts are treated as zero.
        val items = linkedMapOf<DeductionItem, Double>(
            DeductionItem.INFANT_CARE to Money.round(input.infantCount.coerceAtLeast(0) * TaxTables.INFANT_CARE_MONTHLY),
            DeductionItem.CHILD_EDUCATION to Money.round(input.childCount.coerceAtLeast(0) * TaxTables.CHILD_EDUCATION_MONTHLY),
            DeductionItem.CONTINUING_EDUCATION to Money.round(continuingEducationDeduction(input) / 12.0),
            DeductionItem.SERIOUS_ILLNESS to 0.0, // 大病按年一次性，不在月摊
            DeductionItem.HOUSING_LOAN_INTEREST to if (input.housingLoanEnabled) TaxTables.HOUSING_LOAN_MONTHLY else 0.0,
            DeductionItem.HOUSING_RENT to if (input.rentEnabled && !input.housingLoanEnabled) input.rentTier.monthly else 0.0,
            DeductionItem.ELDERLY_SUPPORT to Money.round(elderlyDeduction(input)),
        )
        // The total sums items that are already rounded and then rounds again; serious illness
        // adds 0 here.
        val monthly = Money.round(items.values.sum())
        val medYear = seriousIllnessDeduction(input.medicalSelfPaid)
        // annualTotal is twelve monthly totals plus the once-a-year illness deduction: 3000 a
        // month and 5000 for illness give 41000.
        return DeductionResult(
            monthlyByItem = items,
            monthlyTotal = monthly,
            annualOnlyTotal = medYear,
            annualTotal = Money.round(monthly * 12 + medYear),
            mutualExclusion = loanAndRentBothEnabled,
        )
    }
}
