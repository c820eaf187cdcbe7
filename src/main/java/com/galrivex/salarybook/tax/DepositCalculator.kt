/*
 * Computes a deposit's maturity total and interest from principal, percent rate and term, using
 * simple or monthly-compounded interest, and rounds each amount to cents via Money.
 */
package com.galrivex.salarybook.tax

import kotlin.math.pow

object DepositCalculator {

    const val MAX_MONTHS = 60

    fun calculate(input: DepositInput): DepositResult {
        val p = input.principal.coerceAtLeast(0.0)
        // Terms are clamped to 1..60 months, so 0 becomes 1 and 72 becomes 60.
        val n = input.months.coerceIn(1, MAX_MONTHS)
        val y = input.annualRate.coerceAtLeast(0.0)

        val total = if (input.compoundInterest) {
            val monthly = y / 100.0 / 12.0
            // 复利月复利: P*(1+y/100/12)^n
            Money.round(p * (1.0 + monthly).pow(n))
        } else {
            // 单利 Simple Interest: P*(1+y/100*n/12)
            Money.round(p * (1.0 + y / 100.0 * n / 12.0))
        }
        val interest = Money.round(total - p)
        // effectiveRate covers the whole term and is not annualized: 10000 at 3% simple for 12
        // months gives total 10300, interest 300, rate 0.03; zero principal yields 0.
        return DepositResult(
            totalAmount = total,
            interest = interest,
            effectiveRate = if (p > 0) interest / p else 0.0
        )
    }
}
