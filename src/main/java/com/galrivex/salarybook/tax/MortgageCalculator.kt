/*
 * Computes mortgage figures. resolveRate derives an annual rate from the LPR. calculateLoan turns
 * a principal, an annual percent rate and a term into a monthly schedule, using either
 * equal-payment or equal-principal repayment. calculateCombined splits a loan into commercial and
 * fund parts, runs calculateLoan on each and adds the two schedules period by period. Every amount
 * passes through Money.round.
 */
package com.galrivex.salarybook.tax

import java.util.Calendar
import kotlin.math.pow

object MortgageCalculator {

    /**
     * DISCOUNT reads param as tenths clamped to 1..10, so LPR 4.2 with param 9 gives 3.78. SPREAD
     * adds param/100, so param 30 gives 4.5, and a negative param counts as zero.
     */
    fun resolveRate(lpr: Double, algorithm: RateAlgorithm, param: Double): Double = when (algorithm) {
        RateAlgorithm.LPR_BASE -> lpr
        RateAlgorithm.DISCOUNT -> lpr * (param.coerceIn(1.0, 10.0) / 10.0)
        RateAlgorithm.SPREAD -> lpr + param.coerceAtLeast(0.0) / 100.0
    }

    fun loanFromHousePrice(housePrice: Double, area: Double, downPaymentRatio: Double): Double {
        val price = housePrice.coerceAtLeast(0.0)
        // The ratio is a percentage clamped to 0..100, so a price of 1,000,000 with 30 gives a
        // loan of 700,000.
        val ratio = downPaymentRatio.coerceIn(0.0, 100.0) / 100.0
        return Money.round(price * (1.0 - ratio))
    }

    fun unitPrice(housePrice: Double, area: Double): Double {
        // A zero or negative area returns 0 instead of dividing.
        if (area <= 0.0) return 0.0
        return Money.round(housePrice.coerceAtLeast(0.0) / area)
    }

    fun firstPaymentLabel(firstPaymentYear: Int, firstPaymentMonth: Int): String {
        val calendar = Calendar.getInstance()
        val year = if (firstPaymentYear > 0) firstPaymentYear else calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, hence the +1. A year of 0 or less, or a month outside
        // 1..12, falls back to today.
        val month = if (firstPaymentMonth in 1..12) firstPaymentMonth else calendar.get(Calendar.MONTH) + 1
        return "$year 年 $month 月"
    }

    fun equalPayment(principal: Double, monthlyRate: Double, periods: Int): Double {
        if (principal <= 0.0 || periods <= 0) return 0.0
        // With no interest the principal is split evenly, e.g. 120,000 over 12 periods is 10,000.
        // This also keeps pow - 1 from being zero below.
        if (monthlyRate <= 0.0) return Money.round(principal / periods)
        val pow = (1.0 + monthlyRate).pow(periods)
        return Money.round(principal * monthlyRate * pow / (pow - 1.0))
    }

    fun equalPaymentSchedule(principal: Double, monthlyRate: Double, periods: Int): List<Installment> {
        if (principal <= 0.0 || periods <= 0) return emptyList()
        val monthly = equalPayment(principal, monthlyRate, periods)
        val items = mutableListOf<Installment>()
        var remaining = principal
        for (p in 1..periods) {
            val interest = Money.round(remaining * monthlyRate)
            // Ordinary periods repay the fixed payment minus interest. The last period repays
            // whatever remains and its payment is recomputed, so rounding drift ends there.
            val principalPart = if (p == periods) Money.round(remaining) else Money.round(monthly - interest)
            val payment = if (p == periods) Money.round(interest + principalPart) else monthly
            remaining = Money.round(remaining - principalPart)
            items += Installment(p, payment, principalPart, interest, remaining.coerceAtLeast(0.0))
        }
        return items
    }

    fun equalPrincipalSchedule(principal: Double, monthlyRate: Double, periods: Int): List<Installment> {
        if (principal <= 0.0 || periods <= 0) return emptyList()
        // Left unrounded, so 100,000 over 3 periods pays 33,333.33 twice and the last period pays
        // 33,333.34.
        val monthlyPrincipal = principal / periods
        val items = mutableListOf<Installment>()
        var remaining = principal
        for (p in 1..periods) {
            val interest = Money.round(remaining * monthlyRate)
            val principalPart = if (p == periods) Money.round(remaining) else Money.round(monthlyPrincipal)
            remaining = Money.round(remaining - principalPart)
            items += Installment(p, Money.round(principalPart + interest), principalPart, interest, remaining.coerceAtLeast(0.0))
        }
        return items
    }

    fun calculateLoan(principal: Double, annualRate: Double, years: Int, method: RepaymentMethod): MortgageResult {
        // Years are clamped to 1..30, so 0 years still gives 12 periods. A rate of 4.2 percent
        // becomes 0.0035 per month.
        val totalPeriods = years.coerceIn(1, 30) * 12
        val monthlyRate = annualRate.coerceAtLeast(0.0) / 100.0 / 12.0
        val schedule = if (method == RepaymentMethod.EQUAL_PAYMENT) {
            equalPaymentSchedule(principal, monthlyRate, totalPeriods)
        } else {
            equalPrincipalSchedule(principal, monthlyRate, totalPeriods)
        }
        val totalInterest = Money.round(schedule.sumOf(Installment::interest))
        // monthlyPayment and firstPrincipal copy the first row, which under equal principal is the
        // largest payment. An empty schedule yields 0.
        return MortgageResult(
            loanAmount = Money.round(principal),
            annualRate = annualRate,
            totalPeriods = totalPeriods,
            monthlyPayment = schedule.firstOrNull()?.payment ?: 0.0,
            totalInterest = totalInterest,
            totalPayment = Money.round(principal + totalInterest),
            firstPrincipal = schedule.firstOrNull()?.principal ?: 0.0,
            schedule = schedule,
        )
    }

    fun calculateCombined(input: MortgageInput, method: RepaymentMethod): MortgageResult {
        // loanAmount must not be negative, since coerceIn throws when its maximum is below its
        // minimum. A fund amount above the loan leaves a commercial part of 0.
        val commercialPrincipal = (input.loanAmount - input.fundAmount).coerceAtLeast(0.0)
        val fundPrincipal = input.fundAmount.coerceIn(0.0, input.loanAmount)
        val commercial = calculateLoan(commercialPrincipal, input.annualRate, input.years, method)
        val fund = calculateLoan(fundPrincipal, input.fundAnnualRate, input.years, method)
        // A zero part gives an empty schedule, so the other part is used alone. Otherwise both
        // parts share the same years and so have equal length, which the index-wise merge needs.
        val schedule = when {
            commercial.schedule.isEmpty() -> fund.schedule
            fund.schedule.isEmpty() -> commercial.schedule
            else -> commercial.schedule.indices.map { index ->
                val c = commercial.schedule[index]
                val f = fund.schedule[index]
                Installment(
                    period = c.period,
                    payment = Money.round(c.payment + f.payment),
                    principal = Money.round(c.principal + f.principal),
                    interest = Money.round(c.interest + f.interest),
                    remaining = Money.round(c.remaining + f.remaining),
                )
            }
        }
        val totalInterest = Money.round(schedule.sumOf(Installment::interest))
        return MortgageResult(
            loanAmount = input.loanAmount,
            annualRate = input.annualRate,
            totalPeriods = input.years.coerceIn(1, 30) * 12,
            monthlyPayment = schedule.firstOrNull()?.payment ?: 0.0,
            totalInterest = totalInterest,
            totalPayment = Money.round(input.loanAmount + totalInterest),
            firstPrincipal = schedule.firstOrNull()?.principal ?: 0.0,
            schedule = schedule,
        )
    }
}
