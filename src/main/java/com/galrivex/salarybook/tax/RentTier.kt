/*
 * Each rent deduction tier carries its monthly amount, read from TaxTables constants.
 */
package com.galrivex.salarybook.tax

/** 住房租金专项附加扣除档位（月扣除额）。 */
enum class RentTier(val monthly: Double) {
    TIER_1(TaxTables.RENT_TIER_1),
    TIER_2(TaxTables.RENT_TIER_2),
    TIER_3(TaxTables.RENT_TIER_3),
}
