/*
 * Holds a city's per-item contribution results plus personal, employer and overall totals.
 */
package com.galrivex.salarybook.tax

data class SocialInsuranceResult(
    val city: City,
    val base: Double,
    val items: List<SocialInsuranceItemResult>,
    val personalTotal: Double,
    val employerTotal: Double,
    val total: Double
)
