/*
 * Holds the inputs for a mortgage calculation, with rates in percent; a year or month of 0 means
 * the current one.
 */
package com.galrivex.salarybook.tax

data class MortgageInput(
    val loanAmount: Double,
    val annualRate: Double,
    val years: Int,
    val method: RepaymentMethod = RepaymentMethod.EQUAL_PAYMENT,
    val fundAmount: Double = 0.0,
    val fundAnnualRate: Double = TaxTables.HOUSING_FUND_RATE_FIRST,
    val firstPaymentYear: Int = 0,
    val firstPaymentMonth: Int = 0,
)
