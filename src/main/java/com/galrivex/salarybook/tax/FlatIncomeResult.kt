/*
 * Flat-rate tax outcome: clamped gross, tax, net after tax, and rate applied.
 */
package com.galrivex.salarybook.tax

data class FlatIncomeResult(
    val grossIncome: Double,
    val tax: Double,
    val netIncome: Double,
    val rate: Double
)
