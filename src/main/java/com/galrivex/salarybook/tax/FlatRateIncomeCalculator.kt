/*
 * Applies one rate from TaxTables to non-negative gross income and returns the tax and the net
 * amount, each rounded to cents.
 */
package com.galrivex.salarybook.tax

/**
 * Income taxed at a flat 20% rate on the gross amount.
 */
object FlatRateIncomeCalculator {

    fun incidentalIncome(grossIncome: Double): FlatIncomeResult {
        // Negative input is treated as 0, so both tax and net come out as 0.
        val gross = grossIncome.coerceAtLeast(0.0)
        val tax = Money.round(gross * TaxTables.FLAT_RATE)
        return FlatIncomeResult(
            grossIncome = gross,
            tax = tax,
            netIncome = Money.round(gross - tax),
            rate = TaxTables.FLAT_RATE
        )
    }

    /**
     * Same steps as incidentalIncome, but with TaxTables.DIVIDEND_RATE.
     */
    fun dividendIncome(grossIncome: Double): FlatIncomeResult {
        val gross = grossIncome.coerceAtLeast(0.0)
        val tax = Money.round(gross * TaxTables.DIVIDEND_RATE)
        return FlatIncomeResult(
            grossIncome = gross,
            tax = tax,
            netIncome = Money.round(gross - tax),
            rate = TaxTables.DIVIDEND_RATE
        )
    }
}
