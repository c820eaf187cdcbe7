/*
 * Pairs the personal and employer contribution rates for one insurance item.
 */
package com.galrivex.salarybook.tax

data class SocialInsuranceRate(
    val personal: Double,
    val employer: Double
)
