/*
 * Result of a settlement: income, deductions, taxable income, the bracket used, tax payable, and
 * the refund or extra-payment figures.
 */
package com.galrivex.salarybook.tax

data class SettlementResult(
    val totalIncome: Double,
    val deductions: Double,
    val taxableIncome: Double,
    val bracket: TaxBracket,
    val taxPayable: Double,
    val refundOrPay: Double,
    val refund: Double,
    val additionalTax: Double,
)
