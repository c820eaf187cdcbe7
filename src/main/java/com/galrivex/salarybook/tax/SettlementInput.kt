/*
 * Annual income, deduction and prepaid-tax amounts for a settlement. Every field defaults to zero,
 * so callers set only what applies.
 */
package com.galrivex.salarybook.tax

data class SettlementInput(
    val salaryIncome: Double = 0.0,
    val laborIncome: Double = 0.0,
    val manuscriptIncome: Double = 0.0,
    val royaltyIncome: Double = 0.0,
    val socialInsuranceAnnual: Double = 0.0,
    val specialDeductionAnnual: Double = 0.0,
    val otherDeductionAnnual: Double = 0.0,
    val donationAnnual: Double = 0.0,
    val prepaidTax: Double = 0.0,
)
