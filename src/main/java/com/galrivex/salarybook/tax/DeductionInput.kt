package com.galrivex.salarybook.tax

/**
 * 七项专项附加扣除输入。
 * - infantCount/childCount：子女数量，默认 0。
 * - continuingEduType/Months：学历按月数（最多 48 月）× 400，职业资格 3600/年。
 * - medicalSelfPaid：大病自付总和；仅超 15000 的部分可扣，80000 年上限。
 * - housingLoanEnabled/rentEnabled：房贷开启时不计房租。
 * - rentTier：房租档位，默认 TIER_1。
 * - elderlyEnabled/elderlySoleChild/elderlySharedMonthly：独生 3000/月，非独生分摊 ≤1500/月。
 */
data class DeductionInput(
    val infantCount: Int = 0,
    val childCount: Int = 0,
    val continuingEduType: ContinuingEduType? = null,
    val continuingEduMonths: Int = 0,
    val medicalSelfPaid: Double = 0.0,
    val housingLoanEnabled: Boolean = false,
    val rentEnabled: Boolean = false,
    val rentTier: RentTier = RentTier.TIER_1,
    val elderlyEnabled: Boolean = false,
    val elderlySoleChild: Boolean = true,
    val elderlySharedMonthly: Double = 1500.0,
)
