package com.galrivex.salarybook.tax

/** 住房租金专项附加扣除档位（月扣除额）。 */
enum class RentTier(val monthly: Double) {
    /**
     * Monthly deduction amounts in yuan per tier, largest first.
     */
    TIER_1(1500.0),
    TIER_2(1100.0),
    TIER_3(800.0),
}
