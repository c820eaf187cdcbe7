/*
 * Computes and shows the standalone tax on a one-off annual bonus, using the bonus amount and the
 * yearly other income the user enters. On creation it derives the annual social-insurance and
 * special deductions and a default other income from the saved prefs, then binds two amount fields
 * whose callbacks store the new value and call refresh. refresh packs the four values into a
 * BonusInput, gets the comparison result from ComprehensiveIncomeCalculator and renders a primary
 * list and a detail list into two containers.
 */
package com.galrivex.salarybook.ui.bonus

import android.os.Bundle
import android.widget.LinearLayout

import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.CalcPrefs
import com.galrivex.salarybook.tax.BonusInput
import com.galrivex.salarybook.tax.ComprehensiveIncomeCalculator
import com.galrivex.salarybook.tax.DeductionCalculator
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.tax.TaxTables
import com.galrivex.salarybook.tool.ResultRow
import com.galrivex.salarybook.tool.RowStyle
import com.galrivex.salarybook.tool.FieldType
import com.galrivex.salarybook.ui.calc.BaseCalcActivity
import com.galrivex.salarybook.ui.calc.ResultRenderer

class AnnualBonusActivity : BaseCalcActivity() {

    private lateinit var resultContainer: LinearLayout
    private lateinit var detailContainer: LinearLayout

    /**
     * bonus and otherIncome change with user edits and are kept across recreation; the two
     * deduction totals are recomputed from prefs on every creation.
     */
    private var bonus: Double = 0.0
    private var otherIncome: Double = 0.0
    private var socialAnnual: Double = 0.0
    private var specialAnnual: Double = 0.0

    override fun layoutRes(): Int = R.layout.activity_bonus

    override fun titleRes(): Int? = R.string.bonus_single_title
    override fun subtitleRes(): Int? = R.string.bonus_single_intro

    override fun onContentReady(savedInstanceState: Bundle?) {
        resultContainer = findViewById(R.id.result_container)
        detailContainer = findViewById(R.id.detail_container)

        // Annual social / special deductions and "other income" are pre-filled from the saved prefs.
        val dedInput = CalcPrefs.loadDeductionInput()
        val dedResult = DeductionCalculator.calculate(dedInput)
        // Monthly figures from prefs are scaled to a year, so 1,000 a month becomes 12,000.
        socialAnnual = CalcPrefs.socialInsuranceMonthly * 12.0
        specialAnnual = dedResult.monthlyTotal * 12.0
        otherIncome = CalcPrefs.monthlySalary * 12.0

        // Restored values are stored as NaN when absent, so fall back to the defaults.
        val initialBonus = savedInstanceState?.getDouble(KEY_BONUS, Double.NaN)?.takeIf { !it.isNaN() } ?: DEFAULT_BONUS
        // The fallback reads the otherIncome set just above, so the prefs step must run before
        // this line.
        val initialOther = savedInstanceState?.getDouble(KEY_OTHER, Double.NaN)?.takeIf { !it.isNaN() } ?: otherIncome
        bonus = initialBonus
        otherIncome = initialOther

        // Each callback updates its field before calling refresh, so the new input is used in the
        // recalculation.
        bindFormField(R.id.form_container, KEY_BONUS, R.string.bonus_single_field_amount,
            FieldType.AMOUNT, "0", initialBonus, 0, emptyList()) { bonus = it; refresh() }
        bindFormField(R.id.form_container, KEY_OTHER, R.string.bonus_single_field_other,
            FieldType.AMOUNT, "", initialOther, R.string.unit_yuan_per_year, emptyList()) {
            otherIncome = it; refresh()
        }
        // Rendering once here fills both containers before the user edits anything.
        refresh()
    }

    private fun refresh() {
        val input = BonusInput(bonus, otherIncome, socialAnnual, specialAnnual)
        val r = ComprehensiveIncomeCalculator.compareAnnualBonus(input)

        val primary = buildList {
            add(ResultRow(getString(R.string.bonus_single_row_tax), fmt(r.standaloneTax), RowStyle.HIGHLIGHT))
            add(ResultRow(getString(R.string.bonus_single_row_net), fmt(r.standaloneNet), RowStyle.POSITIVE))
            // This row is worked out here rather than taken from the result: a 60,000 bonus shows
            // 5,000.
            add(ResultRow(getString(R.string.bonus_single_row_base), fmt(bonus / 12)))
            add(ResultRow(getString(R.string.bonus_single_row_rate),
                Money.formatPercent(r.standaloneBracket.rate)))
            add(ResultRow(getString(R.string.bonus_single_row_quick),
                fmt(r.standaloneBracket.quickDeduction)))
        }
        ResultRenderer.render(resultContainer, primary)

        val detail = listOf(
            ResultRow(getString(R.string.bonus_single_formula),
                getString(R.string.bonus_single_formula_value,
                    fmt(bonus), fmt(bonus / 12),
                    Money.formatPercent(r.standaloneBracket.rate),
                    fmt(r.standaloneBracket.quickDeduction))),
            ResultRow(getString(R.string.bonus_single_policy),
                getString(R.string.bonus_single_policy_value, TaxTables.ANNUAL_BONUS_POLICY_END),
                RowStyle.CAPTION),
            ResultRow(getString(R.string.res_prompt),
                getString(R.string.bonus_single_note), RowStyle.CAPTION),
            ResultRow(getString(R.string.res_disclaimer),
                getString(R.string.common_disclaimer), RowStyle.CAPTION)
        )
        ResultRenderer.render(detailContainer, detail)
    }

    /**
     * Every amount on the screen goes through this helper, which puts the yuan sign before
     * Money.format.
     */
    private fun fmt(value: Double) = "¥" + Money.format(value)

    /**
     * Only the two user-entered values are saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putDouble(KEY_BONUS, bonus)
        outState.putDouble(KEY_OTHER, otherIncome)
    }

    companion object {
        private const val KEY_BONUS = "bonus_amount"
        private const val KEY_OTHER = "other_income"
        /**
         * Used as the bonus when there is no saved state, or when the restored value is NaN.
         */
        private const val DEFAULT_BONUS = 60000.0
    }
}
