/*
 * Computes the annual comprehensive-income tax settlement from nine editable amounts. Salary,
 * social insurance and special deductions are prefilled from saved monthly prefs times 12, and the
 * other fields default to 0. Current amounts live in a key-to-number map that every edit updates
 * before calling refresh. Refresh builds a SettlementInput, runs the annual settlement, and
 * redraws a verdict line and the result rows. The map is written to and read from the
 * instance-state bundle under the same keys, so edits survive recreation.
 */
package com.galrivex.salarybook.ui.settlement

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.CalcPrefs
import com.galrivex.salarybook.tax.ComprehensiveIncomeCalculator
import com.galrivex.salarybook.tax.DeductionCalculator
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.tax.SettlementInput
import com.galrivex.salarybook.tax.TaxTables
import com.galrivex.salarybook.tool.ResultRow
import com.galrivex.salarybook.tool.RowStyle
import com.galrivex.salarybook.ui.calc.BaseCalcActivity
import com.galrivex.salarybook.ui.calc.ResultRenderer

/** 个税年度综合所得汇算清缴：算年终清算结果。 */
class SettlementActivity : BaseCalcActivity() {

    /**
     * Both views are assigned in onContentReady before the first refresh, and refresh reads them,
     * so it must not run earlier.
     */
    private lateinit var resultContainer: LinearLayout
    private lateinit var verdictView: TextView
    /**
     * One entry per field key; these keys double as the bundle keys.
     */
    private val values = mutableMapOf<String, Double>()

    override fun layoutRes() = R.layout.activity_settlement
    override fun titleRes() = R.string.settlement_title
    override fun subtitleRes() = R.string.settlement_page_intro

    override fun onContentReady(savedInstanceState: Bundle?) {
        resultContainer = findViewById(R.id.result_container)
        verdictView = findViewById(R.id.tv_verdict)

        // 用已保存的月度数据预填全年工资、社保与专项附加扣除（月度 × 12），其余项默认 0 由用户补。
        val dedInput = CalcPrefs.loadDeductionInput()
        val dedResult = DeductionCalculator.calculate(dedInput)
        val insurance = CalcPrefs.socialInsuranceMonthly
        // Example: a monthly deduction total of 3000 prefills 36000 for the year.
        val prefillSpecial = dedResult.monthlyTotal * 12.0
        val prefillSalary = CalcPrefs.monthlySalary * 12.0

        val fields = listOf(
            Field("s_salary", R.string.field_salary_income, prefillSalary),
            Field("s_labor", R.string.field_labor_income, 0.0),
            Field("s_manuscript", R.string.field_manuscript_income, 0.0),
            Field("s_royalty", R.string.field_royalty_income, 0.0),
            Field("s_social", R.string.field_social_annual, insurance * 12.0),
            Field("s_special", R.string.field_special_annual, prefillSpecial),
            Field("s_other", R.string.field_other_deduction, 0.0),
            Field("s_donation", R.string.field_donation, 0.0),
            Field("s_prepaid", R.string.field_prepaid, 0.0),
        )
        fields.forEach { f ->
            values[f.key] = savedInstanceState?.let {
                if (it.containsKey(f.key)) it.getDouble(f.key) else null
            } ?: f.default
            bindFormField(
                R.id.form_container,
                f.key,
                f.labelRes,
                hint = HINT_ZERO,
                default = values[f.key] ?: f.default
            ) { v -> values[f.key] = v; refresh() }
        }
        // Initial render, once every field has been bound and seeded.
        refresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves every field, including untouched prefilled ones, so restore finds each key.
        values.forEach { (k, v) -> outState.putDouble(k, v) }
    }

    /**
     * Keys that are absent read as 0.0.
     */
    private fun value(key: String) = values[key] ?: 0.0

    private fun refresh() {
        val input = SettlementInput(
            salaryIncome = value("s_salary"),
            laborIncome = value("s_labor"),
            manuscriptIncome = value("s_manuscript") * TaxTables.MANUSCRIPT_FACTOR,
            royaltyIncome = value("s_royalty"),
            socialInsuranceAnnual = value("s_social"),
            specialDeductionAnnual = value("s_special"),
            otherDeductionAnnual = value("s_other"),
            donationAnnual = value("s_donation"),
            prepaidTax = value("s_prepaid")
        )
        val r = ComprehensiveIncomeCalculator.annualSettlement(input)
        val refund = r.refund > 0
        val pay = r.additionalTax > 0
        // Refund is checked before additional tax; when neither is positive, the neutral verdict
        // is shown.
        verdictView.text = when {
            refund -> getString(R.string.settlement_verdict_refund, fmt(r.refund))
            pay -> getString(R.string.settlement_verdict_pay, fmt(r.additionalTax))
            else -> getString(R.string.settlement_verdict_none)
        }

        val rows = buildList {
            add(ResultRow(getString(R.string.settlement_row_income_total), fmt(r.totalIncome), RowStyle.HIGHLIGHT))
            add(ResultRow(getString(R.string.settlement_row_deduction_total), fmt(r.deductions)))
            add(ResultRow(getString(R.string.settlement_row_taxable), fmt(r.taxableIncome)))
            add(ResultRow(getString(R.string.settlement_row_rate), Money.formatPercent(r.bracket.rate)))
            add(ResultRow(getString(R.string.settlement_row_quick_deduction), fmt(r.bracket.quickDeduction)))
            add(ResultRow(getString(R.string.settlement_row_tax_payable), fmt(r.taxPayable)))
            // Shows the raw entered prepaid amount, not a value taken from the result.
            add(ResultRow(getString(R.string.settlement_row_prepaid), fmt(value("s_prepaid"))))
            // When there is no refund, the row uses the pay label, the additional-tax value and
            // negative style, even when that value is 0.
            val settleLabel = getString(if (refund) R.string.settlement_row_refund else R.string.settlement_row_pay)
            val settleValue = fmt(if (refund) r.refund else r.additionalTax)
            add(ResultRow(settleLabel, settleValue, if (refund) RowStyle.POSITIVE else RowStyle.NEGATIVE))
            add(ResultRow(getString(R.string.settlement_row_taxable_note), getString(R.string.settlement_note_included), RowStyle.CAPTION))
            add(ResultRow(getString(R.string.settlement_row_channel), getString(R.string.settlement_channel_note), RowStyle.CAPTION))
            add(ResultRow(getString(R.string.settlement_row_disclaimer), getString(R.string.common_disclaimer), RowStyle.CAPTION))
        }
        ResultRenderer.render(resultContainer, rows)
    }

    /**
     * Prefixes the yuan sign to Money's formatting of the amount.
     */
    private fun fmt(v: Double) = "¥" + Money.format(v)

    /**
     * A form field's key, label resource, and value used when nothing is restored.
     */
    private class Field(val key: String, val labelRes: Int, val default: Double)

    /**
     * Passed as the hint to every field.
     */
    companion object { private const val HINT_ZERO = "0" }
}
