/*
 * Computes a month's personal and employer pension, medical, unemployment and housing-fund
 * contributions from a city profile. Each profile holds a contribution base range and a
 * personal/employer rate pair per item. calculate clamps the salary into that range, multiplies it
 * by each rate, and sums the rounded items into totals. City lookups fall back to the first
 * profile, Beijing, when nothing matches.
 */
package com.galrivex.salarybook.tax

/**
 * 社保公积金计算器：按城市画像算出每月五险一金的个人 / 单位金额。
 */
object SocialInsuranceCalculator {

    /** 5 个内置城市画像。 */
    val PROFILES: List<SocialInsuranceProfile> = listOf(
        SocialInsuranceProfile(
            city = City.BEIJING,
            baseLower = 6821.0, baseUpper = 35283.0,
            pension = SocialInsuranceRate(0.08, 0.16),
            medical = SocialInsuranceRate(0.02, 0.10),
            unemployment = SocialInsuranceRate(0.005, 0.005),
            housingFund = SocialInsuranceRate(0.12, 0.12)
        ),
        SocialInsuranceProfile(
            city = City.SHANGHAI,
            baseLower = 7310.0, baseUpper = 36953.0,
            pension = SocialInsuranceRate(0.08, 0.16),
            medical = SocialInsuranceRate(0.02, 0.095),
            unemployment = SocialInsuranceRate(0.005, 0.005),
            housingFund = SocialInsuranceRate(0.07, 0.07)
        ),
        SocialInsuranceProfile(
            city = City.SHENZHEN,
            baseLower = 2363.0, baseUpper = 37291.0,
            pension = SocialInsuranceRate(0.08, 0.15),
            medical = SocialInsuranceRate(0.02, 0.052),
            unemployment = SocialInsuranceRate(0.003, 0.007),
            housingFund = SocialInsuranceRate(0.05, 0.05)
        ),
        SocialInsuranceProfile(
            city = City.GUANGZHOU,
            baseLower = 4543.0, baseUpper = 29534.0,
            pension = SocialInsuranceRate(0.08, 0.16),
            medical = SocialInsuranceRate(0.02, 0.055),
            unemployment = SocialInsuranceRate(0.002, 0.008),
            housingFund = SocialInsuranceRate(0.05, 0.05)
        ),
        SocialInsuranceProfile(
            city = City.HANGZHOU,
            baseLower = 4492.0, baseUpper = 33690.0,
            pension = SocialInsuranceRate(0.08, 0.14),
            medical = SocialInsuranceRate(0.02, 0.095),
            unemployment = SocialInsuranceRate(0.005, 0.005),
            housingFund = SocialInsuranceRate(0.12, 0.12)
        ),
    )

    /** 根据城市枚举取 profile；找不到时退化为首个内置城市。 */
    fun profile(city: City): SocialInsuranceProfile =
        PROFILES.firstOrNull { it.city == city } ?: PROFILES.first()

    /**
     * 根据城市 key 取 profile；若 key 不在内置城市里，退化为首个内置城市。
     */
    fun profileByKey(key: String): SocialInsuranceProfile =
        PROFILES.firstOrNull { it.city.key == key } ?: PROFILES.first()

    /** 工资基数与城市 upper/lower 对拍，越界就夹回去。 */
    fun clampBase(rawBase: Double, profile: SocialInsuranceProfile): Double =
        rawBase.coerceAtLeast(0.0).coerceIn(profile.baseLower, profile.baseUpper)

    /**
     * 算当月五险一金。
     * @param salary      月工资，按城市上下限夹成缴费基数
     * @param profile     城市资料
     * @param housingFundRateOverride 手动调的公积金率（夹在 0.05..0.12）；null 用 profile 默认
     */
    fun calculate(
        salary: Double,
        profile: SocialInsuranceProfile,
        housingFundRateOverride: Double? = null
    ): SocialInsuranceResult {
        // A negative salary becomes 0 and is then raised to baseLower, so every result has at
        // least the city minimum. In Beijing, 3000 gives 6821 and 50000 gives 35283. coerceIn
        // needs baseLower at or below baseUpper.
        val base = clampBase(salary, profile)
        // Both an override and the profile default are held to 0.05..0.12. For example, an
        // override of 0.15 becomes 0.12.
        val hf = (housingFundRateOverride ?: profile.housingFund.personal).coerceIn(0.05, 0.12)

        // Each amount is rounded on its own. For Beijing with a base of 10000, this gives 800
        // personal and 1600 employer.
        val pension = SocialInsuranceItemResult(
            SocialInsuranceItem.PENSION,
            Money.round(base * profile.pension.personal),
            Money.round(base * profile.pension.employer)
        )
        val medical = SocialInsuranceItemResult(
            SocialInsuranceItem.MEDICAL,
            Money.round(base * profile.medical.personal),
            Money.round(base * profile.medical.employer)
        )
        val unemp = SocialInsuranceItemResult(
            SocialInsuranceItem.UNEMPLOYMENT,
            Money.round(base * profile.unemployment.personal),
            Money.round(base * profile.unemployment.employer)
        )
        // The employer side uses the same clamped rate hf, so profile.housingFund.employer is not
        // read here. For Beijing with a base of 10000, each side pays 1200.
        val hfAmt = (base * hf)
        val hfRes = SocialInsuranceItemResult(
            SocialInsuranceItem.HOUSING_FUND,
            Money.round(hfAmt),
            Money.round(hfAmt)  // 公积金双方等额，1:1
        )

        // The list order is the order of items in the result.
        val items = listOf(pension, medical, unemp, hfRes)
        // The sum of the already rounded items is rounded again to clear any floating-point drift.
        val personal = Money.round(items.sumOf { it.personalAmount })
        val employer = Money.round(items.sumOf { it.employerAmount })
        // total is the sum of the two rounded totals, rounded once more.
        return SocialInsuranceResult(
            city = profile.city,
            base = base,
            items = items,
            personalTotal = personal,
            employerTotal = employer,
            total = Money.round(personal + employer)
        )
    }
}
