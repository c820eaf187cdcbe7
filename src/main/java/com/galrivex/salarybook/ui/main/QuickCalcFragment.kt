/*
 * Runs a quick income-tax estimate in one of three modes: monthly withholding, annual settlement,
 * or working back from a target net pay. The chosen mode picks the form fields, and each field
 * edit writes into a shared values map and triggers a refresh. The refresh passes those values to
 * ComprehensiveIncomeCalculator, then redraws the result rows, the gauge and the conclusion
 * number. Field values outlive mode switches and are saved to the instance state bundle, so
 * rebuilt forms and recreated fragments keep their entries. The latest result can be written to
 * the ledger, and withholding inputs can be saved as this month's slip.
 */
package com.galrivex.salarybook.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.CalcPrefs
import com.galrivex.salarybook.store.LedgerStore
import com.galrivex.salarybook.store.SlipStore
import com.galrivex.salarybook.tax.ComprehensiveIncomeCalculator
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.tax.SalaryInput
import com.galrivex.salarybook.tax.SettlementInput
import com.galrivex.salarybook.tax.TaxTables
import com.galrivex.salarybook.tool.FieldSpec
import com.galrivex.salarybook.tool.FieldType
import com.galrivex.salarybook.tool.ResultRow
import com.galrivex.salarybook.tool.RowStyle
import com.galrivex.salarybook.ui.aux.FragmentHostActivity
import com.galrivex.salarybook.ui.bonus.AnnualBonusActivity
import com.galrivex.salarybook.ui.calc.ResultRenderer
import com.galrivex.salarybook.ui.deduction.DeductionActivity
import com.galrivex.salarybook.ui.widget.FormFieldView
import com.galrivex.salarybook.ui.widget.TaxGaugeView
import java.util.Calendar

/**
 * 快速测算：同一页「预扣 / 年度汇算 / 倒推」三模式切换 + 表单录入；
 * 录入后即时刷新结果列表、税率仪表（TaxGaugeView）与结论数字（淡出 / 淡入动画）。
 */
class QuickCalcFragment : Fragment() {

    /**
     * index is the number stored in the saved state, but restore looks the mode up by position in
     * values(). So index has to match declaration order, or a saved mode comes back as a different
     * one.
     */
    private enum class Mode(val index: Int) { WITHHOLD(0), ANNUAL(1), REVERSE(2) }

    private var mode = Mode.WITHHOLD
    /**
     * Holds only the views of the current mode's form. buildForm clears and refills it, and
     * onResume looks fields up here to push values back into the form.
     */
    private val fields = linkedMapOf<String, FormFieldView>()
    /**
     * Values keyed by field key for every mode. buildForm never clears it, so switching away from
     * a mode and back keeps what was typed. WITHHOLD and REVERSE share the social, special and
     * months keys, so those values carry across between them.
     */
    private val values = linkedMapOf<String, Double>()

    /**
     * Bound in onViewCreated. buildForm and refresh use these views, so they must not run before
     * binding.
     */
    private lateinit var cardWithhold: View
    private lateinit var cardAnnual: View
    private lateinit var cardReverse: View
    private lateinit var formContainer: LinearLayout
    private lateinit var gauge: TaxGaugeView
    private lateinit var resultContainer: LinearLayout
    private lateinit var conclusionLabel: TextView
    private lateinit var conclusionValue: TextView
    private lateinit var saveButton: TextView

    /** 最近一次测算结果，供「存入账本」使用。*/
    private var lastResult: CalcResult? = null

    /**
     * ledgerAmount is the gross figure in every mode: salary, annual income or the reversed gross.
     * net only goes into the ledger note.
     */
    private data class CalcResult(val net: Double, val tax: Double, val gross: Double, val ledgerAmount: Double)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_quick_calc, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        cardWithhold = view.findViewById(R.id.card_mode_withhold)
        cardAnnual = view.findViewById(R.id.card_mode_annual)
        cardReverse = view.findViewById(R.id.card_mode_reverse)
        formContainer = view.findViewById(R.id.form_container)
        gauge = view.findViewById(R.id.gauge)
        resultContainer = view.findViewById(R.id.result_container)
        conclusionLabel = view.findViewById(R.id.tv_conclusion_label)
        conclusionValue = view.findViewById(R.id.tv_conclusion_value)
        saveButton = view.findViewById(R.id.btn_save_ledger)

        // 恢复用户选择 + 表单值（旋转 / 后台重建不丢输入）
        mode = savedInstanceState?.getInt(KEY_MODE, 0)
            ?.let { Mode.values().getOrNull(it) } ?: Mode.WITHHOLD
        /**
         * Restored before buildForm runs, so defaultFor finds these values and puts them back into
         * the fields instead of the preference defaults.
         */
        savedInstanceState?.getBundle(KEY_VALUES)?.let { b ->
            for (k in b.keySet()) values[k] = b.getDouble(k)
        }

        /**
         * Runs after mode is restored, so the restored mode's card gets the selected background.
         */
        setupModeCards()

        // 口径 / 抵扣 / 奖金 入口
        view.findViewById<TextView>(R.id.btn_basis).setOnClickListener { showBasisDialog() }
        view.findViewById<TextView>(R.id.btn_deduction).setOnClickListener {
            startActivity(Intent(requireContext(), DeductionActivity::class.java))
        }
        view.findViewById<TextView>(R.id.btn_bonus).setOnClickListener {
            startActivity(Intent(requireContext(), AnnualBonusActivity::class.java))
        }

        // 存账 / 存入工资单
        saveButton.setOnClickListener { saveToLedger() }
        view.findViewById<TextView>(R.id.btn_save_slip).setOnClickListener { saveToSlip() }

        /**
         * Form first, then refresh: refresh reads values that defaultFor fills in while the fields
         * are built.
         */
        buildForm()
        refresh()
    }

    /** 三模式卡片切换。*/
    private fun setupModeCards() {
        bindModeCard(cardWithhold, Mode.WITHHOLD, R.string.quick_seg_withhold, R.string.quick_mode_withhold_hint)
        bindModeCard(cardAnnual, Mode.ANNUAL, R.string.quick_seg_annual, R.string.quick_mode_annual_hint)
        bindModeCard(cardReverse, Mode.REVERSE, R.string.quick_seg_reverse, R.string.quick_mode_reverse_hint)
        syncModeCards()
    }

    private fun bindModeCard(card: View, target: Mode, titleRes: Int, hintRes: Int) {
        card.findViewById<TextView>(R.id.tv_mode_title).setText(titleRes)
        card.findViewById<TextView>(R.id.tv_mode_hint).setText(hintRes)
        card.setOnClickListener {
            // Tapping the card that is already selected does nothing, so the form is not rebuilt
            // and the conclusion does not animate again.
            if (mode != target) {
                mode = target
                syncModeCards()
                buildForm()
                refresh()
            }
        }
    }

    private fun syncModeCards() {
        listOf(Mode.WITHHOLD to cardWithhold, Mode.ANNUAL to cardAnnual, Mode.REVERSE to cardReverse)
            .forEach { (m, c) ->
                c.setBackgroundResource(
                    if (m == mode) R.drawable.bg_card_selected else R.drawable.bg_card,
                )
            }
    }

    /**
     * Writes out every entry in values, not just the visible fields, so all modes' inputs survive
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_MODE, mode.index)
        val b = Bundle()
        for ((k, v) in values) b.putDouble(k, v)
        outState.putBundle(KEY_VALUES, b)
    }

    /**
     * 专项抵扣联动（预扣 / 倒推）：每次 onResume 都重读专项附加扣除月度总额，
     * 有变化时静默写回表单并刷新结果。
     */
    override fun onResume() {
        super.onResume()
        // ANNUAL uses its own annual special key, so the monthly total from preferences is only
        // pushed into the form in the other two modes.
        if (mode != Mode.ANNUAL) {
            val total = CalcPrefs.loadDeductionMonthlyTotal()
            // On the first resume after onViewCreated, defaultFor has usually already loaded the
            // same total, so nothing happens. A refresh only runs once the saved total differs,
            // for example after editing deductions in DeductionActivity. If the key is still
            // missing, the null compares unequal and the total is written.
            if (values[KEY_SPECIAL] != total) {
                values[KEY_SPECIAL] = total
                fields[KEY_SPECIAL]?.setValueSilent(total)
                refresh()
            }
        }
    }

    /**
     * Drops the old views and their listeners, then builds one FormFieldView per spec for the
     * current mode, in list order.
     */
    private fun buildForm() {
        formContainer.removeAllViews()
        fields.clear()
        val specs = when (mode) {
            Mode.WITHHOLD -> listOf(
                FieldSpec(KEY_SALARY, R.string.quick_field_salary, FieldType.AMOUNT),
                FieldSpec(KEY_SOCIAL, R.string.quick_field_social, FieldType.AMOUNT),
                FieldSpec(KEY_SPECIAL, R.string.quick_field_special, FieldType.AMOUNT),
                FieldSpec(KEY_MONTHS, R.string.quick_field_months, FieldType.INT, suffixRes = R.string.unit_months),
            )
            Mode.ANNUAL -> listOf(
                FieldSpec(KEY_ANNUAL_INCOME, R.string.quick_field_annual_income, FieldType.AMOUNT),
                FieldSpec(KEY_ANNUAL_SOCIAL, R.string.quick_field_annual_social, FieldType.AMOUNT),
                FieldSpec(KEY_ANNUAL_SPECIAL, R.string.quick_field_annual_special, FieldType.AMOUNT),
                FieldSpec(KEY_ANNUAL_OTHER, R.string.quick_field_annual_other, FieldType.AMOUNT),
            )
            Mode.REVERSE -> listOf(
                FieldSpec(KEY_NET_TARGET, R.string.quick_field_net_target, FieldType.AMOUNT),
                FieldSpec(KEY_SOCIAL, R.string.quick_field_social, FieldType.AMOUNT),
                FieldSpec(KEY_SPECIAL, R.string.quick_field_special, FieldType.AMOUNT),
                FieldSpec(KEY_MONTHS, R.string.quick_field_months, FieldType.INT, suffixRes = R.string.unit_months),
            )
        }
        for (spec in specs) {
            val fv = FormFieldView(requireContext())
            fv.bind(spec, defaultFor(spec.key))
            // Each edit stores the value first and then recomputes, so refresh always reads the
            // value just entered.
            fv.onValueChanged = { v -> values[spec.key] = v; refresh() }
            fields[spec.key] = fv
            formContainer.addView(fv)
        }
    }

    /**
     * Returns a value already in values if there is one. Otherwise it takes a default from
     * CalcPrefs and stores it, so later refreshes and saves see the same number the field shows.
     * Annual defaults are monthly figures times 12: a monthly salary of 8000 gives 96000.
     */
    private fun defaultFor(key: String): Double {
        val saved = values[key]
        if (saved != null) return saved
        val def = when (key) {
            KEY_SALARY -> CalcPrefs.monthlySalary
            KEY_SOCIAL -> CalcPrefs.socialInsuranceMonthly
            KEY_SPECIAL -> CalcPrefs.loadDeductionMonthlyTotal()
            KEY_MONTHS -> CalcPrefs.monthsPaid.toDouble()
            KEY_ANNUAL_INCOME -> CalcPrefs.monthlySalary * 12
            KEY_ANNUAL_SOCIAL -> CalcPrefs.socialInsuranceMonthly * 12
            KEY_ANNUAL_SPECIAL -> CalcPrefs.loadDeductionMonthlyTotal() * 12
            KEY_ANNUAL_OTHER -> 0.0
            KEY_NET_TARGET -> 10000.0
            else -> 0.0
        }
        values[key] = def
        return def
    }

    /** 按当前模式刷新结果。*/
    private fun refresh() {
        // A new result has not been saved yet.
        saveButton.setText(R.string.quick_bar_save)
        // Each branch renders rows, sets the gauge and the conclusion, and replaces lastResult, so
        // saving to the ledger always uses the latest inputs.
        when (mode) {
            Mode.WITHHOLD -> refreshWithhold()
            Mode.ANNUAL -> refreshAnnual()
            Mode.REVERSE -> refreshReverse()
        }
    }

    private fun refreshWithhold() {
        val salary = value(KEY_SALARY)
        val social = value(KEY_SOCIAL)
        val special = value(KEY_SPECIAL)
        // Fractions are truncated before clamping: 3.9 becomes 3, 0 becomes 1, 15 becomes 12.
        val months = value(KEY_MONTHS).toInt().coerceIn(1, 12)
        val r = ComprehensiveIncomeCalculator.cumulativeWithholding(
            SalaryInput(monthlySalary = salary, monthsPaid = months,
                socialInsurance = social, specialDeductionMonthly = special),
        )
        // 每月扣除合计：社保 + 5000 基本减除费用 + 专项附加
        val deduct = social + TaxTables.MONTHLY_BASIC_DEDUCTION + special
        val rows = listOf(
            ResultRow(getString(R.string.quick_row_tax_month), fmt(r.taxThisMonth), RowStyle.HIGHLIGHT),
            ResultRow(getString(R.string.quick_row_net_month), fmt(r.netIncome), RowStyle.POSITIVE),
            ResultRow(getString(R.string.quick_row_tax_cum), fmt(r.taxCumulative)),
            ResultRow(getString(R.string.quick_row_deduct), fmt(deduct)),
        )
        ResultRenderer.render(resultContainer, rows)
        // 仪表：累计税额占累计收入的比例
        val cumulativeSalary = salary * months
        // Tax as a share of cumulative salary. If cumulativeSalary were 30000 (10000 × 3) and
        // taxCumulative 900, the rate is 0.03. A zero or negative salary gives 0 instead of
        // dividing by zero.
        val rate = if (cumulativeSalary > 0.0) (r.taxCumulative / cumulativeSalary) else 0.0
        gauge.setRate(rate)
        conclusionLabel.setText(R.string.quick_bar_net_label)
        setConclusionValue(fmt(r.netIncome))
        lastResult = CalcResult(r.netIncome, r.taxThisMonth, salary, salary)
    }

    /**
     * Works on yearly totals entered directly. The result comes only from annualSettlement, and
     * the net figure is derived here.
     */
    private fun refreshAnnual() {
        val income = value(KEY_ANNUAL_INCOME)
        val social = value(KEY_ANNUAL_SOCIAL)
        val special = value(KEY_ANNUAL_SPECIAL)
        val other = value(KEY_ANNUAL_OTHER)
        val r = ComprehensiveIncomeCalculator.annualSettlement(
            SettlementInput(
                salaryIncome = income,
                socialInsuranceAnnual = social,
                specialDeductionAnnual = special,
                otherDeductionAnnual = other,
            ),
        )
        // Tax payable and the annual social insurance are subtracted, as in the monthly net; the
        // other deductions are not.
        val net = income - social - r.taxPayable
        val rows = listOf(
            ResultRow(getString(R.string.quick_row_tax_year), fmt(r.taxPayable), RowStyle.HIGHLIGHT),
            ResultRow(getString(R.string.quick_row_net_year), fmt(net), RowStyle.POSITIVE),
            ResultRow(getString(R.string.quick_row_taxable_year), fmt(r.taxableIncome)),
            ResultRow(getString(R.string.quick_row_rate), Money.formatPercent(r.bracket.rate)),
            ResultRow(getString(R.string.quick_row_quick_deduct), fmt(r.bracket.quickDeduction)),
        )
        ResultRenderer.render(resultContainer, rows)
        // 年度：应纳税额占年收入的比例
        val rateAnnual = if (income > 0.0) (r.taxPayable / income) else 0.0
        gauge.setRate(rateAnnual)
        conclusionLabel.setText(R.string.quick_bar_net_annual)
        setConclusionValue(fmt(net))
        lastResult = CalcResult(net, r.taxPayable, income, income)
    }

    /**
     * Solves for the gross monthly salary that gives the target net, then runs the normal
     * withholding on that gross to get the tax figures shown.
     */
    private fun refreshReverse() {
        val target = value(KEY_NET_TARGET)
        val social = value(KEY_SOCIAL)
        val special = value(KEY_SPECIAL)
        val months = value(KEY_MONTHS).toInt().coerceIn(1, 12)
        val gross = ComprehensiveIncomeCalculator.reverseFromNetSalary(
            netTarget = target, monthsPaid = months,
            socialInsurance = social, specialDeductionMonthly = special,
        )
        val r = ComprehensiveIncomeCalculator.cumulativeWithholding(
            SalaryInput(monthlySalary = gross, monthsPaid = months,
                socialInsurance = social, specialDeductionMonthly = special),
        )
        val rows = listOf(
            ResultRow(getString(R.string.quick_row_required_gross), fmt(gross), RowStyle.HIGHLIGHT),
            ResultRow(getString(R.string.quick_row_tax_month), fmt(r.taxThisMonth)),
            ResultRow(getString(R.string.quick_row_tax_cum), fmt(r.taxCumulative)),
            ResultRow(getString(R.string.quick_row_rate), Money.formatPercent(r.bracket.rate)),
        )
        ResultRenderer.render(resultContainer, rows)
        // 倒推：本月应纳相对税前的比例
        val rate = if (gross > 0.0) (r.taxThisMonth / gross) else 0.0
        gauge.setRate(rate)
        conclusionLabel.setText(R.string.quick_bar_net_reverse)
        // The conclusion shows the entered target, not the net from the forward withholding run on
        // the solved gross.
        setConclusionValue(fmt(target))
        lastResult = CalcResult(target, r.taxThisMonth, gross, gross)
    }

    /** 结果切换时淡出 / 淡入数字。*/
    private fun setConclusionValue(text: String) {
        // Fades the number to 0.25 over 80 ms and swaps the text only when that fade ends, then
        // fades back in over 140 ms. The old number therefore stays visible until it is mostly
        // faded.
        conclusionValue.animate().alpha(0.25f).setDuration(80).withEndAction {
            conclusionValue.text = text
            conclusionValue.animate().alpha(1f).setDuration(140).start()
        }.start()
        // The result list dims at the same time but has its rows already replaced, so only the
        // conclusion number has a delayed text change.
        resultContainer.animate().alpha(0.6f).setDuration(80).withEndAction {
            resultContainer.animate().alpha(1f).setDuration(140).start()
        }.start()
    }

    /** 「存入工资单」：预扣模式将录入项保存为本月工资条。*/
    private fun saveToSlip() {
        // Only WITHHOLD has a monthly salary field; the other modes get a hint toast and nothing
        // is saved.
        if (mode != Mode.WITHHOLD) {
            Toast.makeText(requireContext(), R.string.quick_save_slip_mode, Toast.LENGTH_SHORT).show()
            return
        }
        val salary = value(KEY_SALARY)
        if (salary <= 0.0) {
            Toast.makeText(requireContext(), R.string.quick_gauge_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // Calendar.MONTH counts from 0, hence the +1. The slip is always filed under the current
        // year and month, not the months-paid field.
        val now = Calendar.getInstance()
        SlipStore.save(
            SlipStore.MonthlySlip(
                year = now.get(Calendar.YEAR),
                month = now.get(Calendar.MONTH) + 1,
                gross = salary,
                pensionPersonal = value(KEY_SOCIAL),
                specialDeductionMonthly = value(KEY_SPECIAL),
            ),
        )
        Toast.makeText(requireContext(), R.string.quick_save_slip_done, Toast.LENGTH_SHORT).show()
        // Opens the slip screen only after the save call returns.
        startActivity(FragmentHostActivity.slipIntent(requireContext()))
    }

    /** 「存入账本」：以工资类别记一笔最近一次的测算结果。*/
    private fun saveToLedger() {
        // Before the first refresh there is no result, and the tap is ignored without any message.
        val r = lastResult ?: return
        if (r.ledgerAmount <= 0.0) {
            Toast.makeText(requireContext(), R.string.quick_gauge_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // The id and timestamp come from two separate clock reads. Two saves in the same
        // millisecond would get the same id.
        LedgerStore.add(
            LedgerStore.Entry(
                id = "quick-" + System.currentTimeMillis(),
                category = LedgerStore.Category.WAGE,
                amount = r.ledgerAmount,
                note = getString(R.string.quick_note_wage, fmt(r.net)),
                timestamp = System.currentTimeMillis(),
            ),
        )
        Toast.makeText(requireContext(), R.string.quick_bar_saved, Toast.LENGTH_SHORT).show()
        // The "saved" label stays until the next refresh resets it.
        saveButton.setText(R.string.quick_bar_saved)
    }

    private fun showBasisDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.quick_basis_title)
            .setMessage(R.string.quick_basis_text)
            .setPositiveButton(R.string.common_confirm, null)
            .show()
    }

    /**
     * A key that is never set reads as 0.0, which the salary and ledger checks treat as empty.
     */
    private fun value(key: String): Double = values[key] ?: 0.0

    /**
     * Puts the escaped currency symbol in front of Money.format's text. All amount rows and the
     * conclusion use this.
     */
    private fun fmt(v: Double): String = "\u00a5" + Money.format(v)

    /**
     * KEY_MODE and KEY_VALUES are bundle keys for onSaveInstanceState. The others key both the
     * values map and the fields map, and they also name the entries inside the nested values
     * bundle.
     */
    companion object {
        private const val KEY_SALARY = "q_salary"
        private const val KEY_SOCIAL = "q_social"
        private const val KEY_SPECIAL = "q_special"
        private const val KEY_MONTHS = "q_months"
        private const val KEY_MODE = "quick_mode"
        private const val KEY_VALUES = "quick_values"
        private const val KEY_ANNUAL_INCOME = "q_annual_income"
        private const val KEY_ANNUAL_SOCIAL = "q_annual_social"
        private const val KEY_ANNUAL_SPECIAL = "q_annual_special"
        private const val KEY_ANNUAL_OTHER = "q_annual_other"
        private const val KEY_NET_TARGET = "q_net_target"
    }
}
