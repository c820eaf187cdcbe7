/*
 * Picks the first bracket whose upper covers the income, then computes tax as income × rate −
 * quick deduction, floored at zero and rounded.
 */
package com.galrivex.salarybook.tax

/** 超额累进税率表（取最低适用档，不插值）。 */
class TaxBracketTable(val brackets: List<TaxBracket>) {
    fun bracketOf(income: Double): TaxBracket {
        val v = if (income.isNaN() || income < 0.0) 0.0 else income
        // Relies on brackets being in ascending upper order.
        return brackets.firstOrNull { v <= it.upper } ?: brackets.last()
    }

    /** 应纳税额 = 下限(0)·税率 - 速算扣除数，负数归 0，round 元。 */
    fun taxOf(taxableIncome: Double): Double {
        val b = bracketOf(taxableIncome)
        val raw = taxableIncome.coerceAtLeast(0.0) * b.rate - b.quickDeduction
        return Money.round(raw.coerceAtLeast(0.0))
    }
}
