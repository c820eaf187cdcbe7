/*
 * Computes per-payment withholding for labor, manuscript and royalty income. incomeAmount removes
 * the expense allowance, and calculate then taxes the remainder by type and packs the gross,
 * expense, taxable, tax, net and annual-included amounts into a WithholdingIncomeResult. Only
 * labor income goes through the progressive LABOR_PRE_WITHHOLDING lookup; manuscript and royalty
 * income take the rate of that table's first row.
 */
package com.galrivex.salarybook.tax

object WithholdingIncomeCalculator {
    fun incomeAmount(grossIncome: Double): Double {
        val income = grossIncome.coerceAtLeast(0.0)
        // For example, 3000 gives 3000 − 800 = 2200, and 5000 gives 5000 × 0.8 = 4000.
        return if (income <= TaxTables.EXPENSE_THRESHOLD) {
            (income - TaxTables.EXPENSE_FIXED).coerceAtLeast(0.0)
        } else {
            income * (1 - TaxTables.EXPENSE_RATIO)
        }
    }

    fun calculate(type: WithholdingIncomeType, grossIncome: Double): WithholdingIncomeResult {
        val gross = grossIncome.coerceAtLeast(0.0)
        // Derived as gross minus incomeAmount, so a gross of 5000 yields an expense of 1000.
        val expense = Money.round(gross - incomeAmount(gross))
        val income = incomeAmount(gross)
        return when (type) {
            WithholdingIncomeType.LABOR -> {
                val bracket = TaxTables.LABOR_PRE_WITHHOLDING.bracketOf(income)
                // For example, gross 30000 gives income 24000, which lands in the 30% row: 7200 −
                // 2000 = 5200 tax, net 24800.
                val tax = Money.round(income * bracket.rate - bracket.quickDeduction).coerceAtLeast(0.0)
                WithholdingIncomeResult(
                    type = type,
                    grossIncome = gross,
                    expenseDeducted = expense,
                    taxableIncome = Money.round(income),
                    tax = tax,
                    netIncome = Money.round(gross - tax),
                    annualIncluded = Money.round(income),
                    bracket = bracket
                )
            }
            WithholdingIncomeType.MANUSCRIPT -> {
                // For example, gross 10000 gives income 8000, taxable 5600 and tax 1120.
                val taxable = income * TaxTables.MANUSCRIPT_FACTOR
                // Takes the first row's rate whatever the amount, with no quick deduction applied.
                val bracket = TaxTables.LABOR_PRE_WITHHOLDING.brackets.first()
                val tax = Money.round(taxable * bracket.rate)
                WithholdingIncomeResult(
                    type = type,
                    grossIncome = gross,
                    expenseDeducted = expense,
                    taxableIncome = Money.round(taxable),
                    tax = tax,
                    netIncome = Money.round(gross - tax),
                    annualIncluded = Money.round(taxable),
                    bracket = bracket
                )
            }
            WithholdingIncomeType.ROYALTY -> {
                val bracket = TaxTables.LABOR_PRE_WITHHOLDING.brackets.first()
                val tax = Money.round(income * bracket.rate)
                WithholdingIncomeResult(
                    type = type,
                    grossIncome = gross,
                    expenseDeducted = expense,
                    taxableIncome = Money.round(income),
                    tax = tax,
                    netIncome = Money.round(gross - tax),
                    annualIncluded = Money.round(income),
                    bracket = bracket
                )
            }
        }
    }
}
