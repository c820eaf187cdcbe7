/*
 * Recomputes one monthly payslip by running the cumulative-withholding calculation on the salary
 * and, when there is a positive bonus, adding its tax and net amount. Both parts come from
 * ComprehensiveIncomeCalculator and are summed into this month's tax and take-home figures. A
 * second entry point runs withholding twice with two special-deduction values to show how much
 * monthly tax the deduction saves.
 */
package com.galrivex.salarybook.tax

import com.galrivex.salarybook.store.SlipStore

/**
 * 工资条重算：累计预扣法 + 年终奖。
 */
object SlipCalculator {

    /**
     * Keeps the salary result and the bonus figures alongside the combined totals, so callers can
     * show each part.
     */
    data class Computed(
        val socialTotal: Double,
        val salary: SalaryResult,
        val bonusTax: Double,
        val bonusNet: Double,
        val taxThisMonth: Double,
        val netTakeHome: Double,
    )

    fun compute(slip: SlipStore.MonthlySlip): Computed {
        val socialTotal = slip.socialTotal()

        /**
         * The slip's month is passed as the number of months paid, so the withholding is
         * cumulative from the start of the year up to this month.
         */
        val salary = ComprehensiveIncomeCalculator.cumulativeWithholding(
            SalaryInput(
                monthlySalary = slip.gross,
                monthsPaid = slip.month,
                socialInsurance = socialTotal,
                specialDeductionMonthly = slip.specialDeductionMonthly,
                otherDeductionMonthly = slip.otherDeductionMonthly,
            )
        )

        var bonusTax = 0.0
        /**
         * If the bonus is zero or negative, this stays at 0 and bonusTax stays 0, so the bonus
         * adds nothing to the totals.
         */
        var bonusNet = slip.bonusAmount.coerceAtLeast(0.0)
        if (slip.bonusAmount > 0.0) {
            // Other annual income is estimated as gross times month, with a negative gross counted
            // as 0. For example, a gross of 10000 in month 6 gives 60000. It is used only in the
            // merged branch.
            val otherAnnual = slip.gross.coerceAtLeast(0.0) * slip.month
            val bonus = if (slip.bonusStandalone) {
                ComprehensiveIncomeCalculator.compareAnnualBonus(
                    BonusInput(slip.bonusAmount)
                )
            } else {
                ComprehensiveIncomeCalculator.compareAnnualBonus(
                    BonusInput(slip.bonusAmount, otherAnnual)
                )
            }
            // compareAnnualBonus works out both methods, and only the one chosen on the slip is
            // kept for tax and net.
            bonusTax = if (slip.bonusStandalone) bonus.standaloneTax else bonus.mergedTax
            bonusNet = if (slip.bonusStandalone) bonus.standaloneNet else bonus.mergedNet
        }

        /**
         * The parts are rounded once after summing, not each on its own.
         */
        val taxThisMonth = Money.round(salary.taxThisMonth + bonusTax)
        val netTakeHome = Money.round(salary.netIncome + bonusNet)
        return Computed(socialTotal, salary, bonusTax, bonusNet, taxThisMonth, netTakeHome)
    }

    /**
     * 专项附加扣除对当月预扣税的影响：不扣除时的当月预扣税减去扣除时的当月预扣税。
     */
    fun specialDeductionTaxDelta(
        gross: Double,
        monthsPaid: Int,
        social: Double,
        other: Double,
        withSpecial: Double,
        withoutSpecial: Double,
    ): Double {
        val with = ComprehensiveIncomeCalculator.cumulativeWithholding(
            SalaryInput(gross, monthsPaid, social, withSpecial, other)
        ).taxThisMonth
        val without = ComprehensiveIncomeCalculator.cumulativeWithholding(
            SalaryInput(gross, monthsPaid, social, withoutSpecial, other)
        ).taxThisMonth
        // Gives without minus with. When withSpecial is the larger deduction, the result is
        // normally positive and equals the tax saved this month.
        return Money.round(without - with)
    }
}
