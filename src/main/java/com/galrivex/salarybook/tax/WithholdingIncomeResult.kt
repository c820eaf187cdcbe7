/*
 * Holds one withholding-tax calculation for a WithholdingIncomeType: gross, deduction, taxable,
 * tax, net, annual share and bracket.
 */
package com.galrivex.salarybook.tax

data class WithholdingIncomeResult(
    val type: WithholdingIncomeType,
    val grossIncome: Double,
    val expenseDeducted: Double,
    val taxableIncome: Double,
    val tax: Double,
    val netIncome: Double,
    val annualIncluded: Double,
    val bracket: TaxBracket
)
