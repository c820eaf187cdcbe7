/*
 * Holds a city's contribution base bounds and personal/employer rates for four insurance items.
 */
package com.galrivex.salarybook.tax

data class SocialInsuranceProfile(
    val city: City,
    val baseLower: Double,
    val baseUpper: Double,
    val pension: SocialInsuranceRate,
    val medical: SocialInsuranceRate,
    val unemployment: SocialInsuranceRate,
    val housingFund: SocialInsuranceRate
)
