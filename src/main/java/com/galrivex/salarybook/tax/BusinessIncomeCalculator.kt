/*
 * Computes business-income tax by clamping income and cost so the taxable amount lies between 0
 * and gross. It then looks up the bracket and tax in the BUSINESS table and returns them with net
 * income equal to gross minus tax.
 */
package com.galrivex.salarybook.tax

/**
 * 经营所得累进预览。
 *
 * 应纳税所得 = 收入 - 成本，再按经营所得税率表计算税额。
 */
object BusinessIncomeCalculator {

    fun calculate(grossIncome: Double, cost: Double): BusinessIncomeResult {
        val safeGross = grossIncome.coerceAtLeast(0.0)
        // 成本限制在 0 到收入之间，应纳税所得不为负
        val safeCost = cost.coerceIn(0.0, safeGross)
        // Example: gross 100000 and cost 150000 give cost 100000 and taxable 0.
        val taxable = (safeGross - safeCost).coerceAtLeast(0.0)
        val bracket = TaxTables.BUSINESS.bracketOf(taxable)
        val tax = TaxTables.BUSINESS.taxOf(taxable)
        // Only cost and netIncome pass through Money.round.
        return BusinessIncomeResult(
            grossIncome = safeGross,
            cost = Money.round(safeCost),
            taxableIncome = taxable,
            bracket = bracket,
            tax = tax,
            netIncome = Money.round(safeGross - tax)
        )
    }
}
