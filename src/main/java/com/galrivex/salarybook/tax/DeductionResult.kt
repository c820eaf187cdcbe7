/*
 * Holds a deduction breakdown: per-item monthly amounts, plus monthly, annual-only and annual
 * totals.
 */
package com.galrivex.salarybook.tax

data class DeductionResult(
    /** item -> monthly amount */
    val monthlyByItem: Map<DeductionItem, Double>,
    val monthlyTotal: Double,
    val annualOnlyTotal: Double,
    val annualTotal: Double,
    val mutualExclusion: Boolean = false
)
