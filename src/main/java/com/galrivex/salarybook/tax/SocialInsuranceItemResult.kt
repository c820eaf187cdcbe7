/*
 * Holds one social insurance item's personal and employer contribution amounts.
 */
package com.galrivex.salarybook.tax

data class SocialInsuranceItemResult(
    val item: SocialInsuranceItem,
    val personalAmount: Double,
    val employerAmount: Double
)
