/*
 * Shows three switchable calculators: monthly social-insurance and housing-fund contributions for
 * the chosen city, provident-fund withdrawal, and retirement date with a rough pension. Every
 * numeric input lives in the `values` map, keyed by a field key. Each FormFieldView writes its new
 * value there and calls refresh, which recomputes all three panels from `values` and `city` and
 * hands the rows to ResultRenderer. Saved state is read back before the forms are built, so
 * restored inputs take the place of defaults. The city chips also persist the choice to CalcPrefs
 * and may reset the fund rate.
 */
package com.galrivex.salarybook.ui.main

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.CalcPrefs
import com.galrivex.salarybook.tax.City
import com.galrivex.salarybook.tax.FundWithdrawalScenario
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.tax.ProvidentFundCalculator
import com.galrivex.salarybook.tax.ProvidentFundInput
import com.galrivex.salarybook.tax.RetirementAgeCalculator
import com.galrivex.salarybook.tax.SocialInsuranceCalculator
import com.galrivex.salarybook.tax.WorkerCategory
import com.galrivex.salarybook.tool.FieldSpec
import com.galrivex.salarybook.tool.FieldType
import com.galrivex.salarybook.tool.ResultRow
import com.galrivex.salarybook.tool.RowStyle
import com.galrivex.salarybook.tool.SelectOption
import com.galrivex.salarybook.tool.labelRes
import com.galrivex.salarybook.ui.aux.FragmentHostActivity
import com.galrivex.salarybook.ui.calc.ResultRenderer
import com.galrivex.salarybook.ui.widget.FormFieldView
import com.galrivex.salarybook.ui.widget.enableCardRipple
import java.util.Calendar

/**
 * 五险一金 / 公积金 / 退休年龄
 */
class SecurityFragment : Fragment() {

    private lateinit var cityContainer: LinearLayout
    private lateinit var socialForm: LinearLayout
    private lateinit var socialTable: LinearLayout
    private lateinit var socialWarning: TextView

    private lateinit var tvSocialSummary: TextView
    private lateinit var btnExpandSocial: TextView
    /**
     * Holds the per-item table; its visibility follows socialBreakdownExpanded through
     * syncSocialBreakdown.
     */
    private lateinit var panelSocialBreakdown: View
    private var socialBreakdownExpanded = false

    private lateinit var fundForm: LinearLayout
    private lateinit var fundResult: LinearLayout
    private lateinit var retireForm: LinearLayout
    private lateinit var retireResult: LinearLayout

    private lateinit var panelSocial: View
    private lateinit var panelFund: View
    private lateinit var panelRetire: View
    private lateinit var cardModeSocial: View
    private lateinit var cardModeFund: View
    private lateinit var cardModeRetire: View

    /**
     * Decides which of the three panels is shown; saved as its ordinal, so reordering SecMode
     * changes how saved state maps back.
     */
    private var secMode: SecMode = SecMode.SOCIAL

    /**
     * Form views by field key; read only by the city chip handler, to push a new fund rate into
     * the visible field.
     */
    private val fields = linkedMapOf<String, FormFieldView>()
    /**
     * Current input values by field key and the only source the refresh methods read; insertion
     * order follows the order fields are added.
     */
    private val values = linkedMapOf<String, Double>()

    /**
     * Replaced in onViewCreated by the saved key or CalcPrefs.city before anything reads it.
     */
    private var city: City = CalcPrefs.city

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_security, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cityContainer = view.findViewById(R.id.ll_cities)
        socialForm = view.findViewById(R.id.social_form)
        socialTable = view.findViewById(R.id.social_table)
        socialWarning = view.findViewById(R.id.tv_social_warning)
        tvSocialSummary = view.findViewById(R.id.tv_social_summary)
        btnExpandSocial = view.findViewById(R.id.btn_expand_social)
        panelSocialBreakdown = view.findViewById(R.id.panel_social_breakdown)
        fundForm = view.findViewById(R.id.fund_form)
        fundResult = view.findViewById(R.id.fund_result)
        retireForm = view.findViewById(R.id.retire_form)
        retireResult = view.findViewById(R.id.retire_result)
        panelSocial = view.findViewById(R.id.panel_social)
        panelFund = view.findViewById(R.id.panel_fund)
        panelRetire = view.findViewById(R.id.panel_retire)
        cardModeSocial = view.findViewById(R.id.card_mode_social)
        cardModeFund = view.findViewById(R.id.card_mode_fund)
        cardModeRetire = view.findViewById(R.id.card_mode_retire)

        // Must run before the build*Form calls, because addField keeps any value already in the
        // map and only falls back to its default when the key is absent.
        savedInstanceState?.getBundle(KEY_VALUES)?.let { b ->
            for (k in b.keySet()) values[k] = b.getDouble(k)
        }
        // An unknown or missing saved key falls back to the city stored in CalcPrefs.
        city = savedInstanceState?.getString(KEY_CITY)?.let { key -> City.values().find { it.key == key } }
            ?: CalcPrefs.city
        // A saved ordinal outside SecMode's range falls back to SOCIAL rather than throwing.
        savedInstanceState?.let { st ->
            secMode = SecMode.values().getOrElse(st.getInt(KEY_SEC_MODE, 0)) { SecMode.SOCIAL }
            socialBreakdownExpanded = st.getBoolean(KEY_SOCIAL_EXPAND, false)
        }

        setupSecModes()
        btnExpandSocial.setOnClickListener {
            socialBreakdownExpanded = !socialBreakdownExpanded
            syncSocialBreakdown()
        }
        // Applies the restored expanded flag once, since the listener only reacts to later clicks.
        syncSocialBreakdown()
        enableCardRipple(view.findViewById(R.id.card_special_entry))
        view.findViewById<TextView>(R.id.btn_open_special).setOnClickListener {
            startActivity(FragmentHostActivity.specialIntent(requireContext()))
        }

        buildCities()
        buildSocialForm()
        buildFundForm()
        buildRetireForm()
        // One full refresh after every form exists, so each panel shows results before any input
        // changes.
        refresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_CITY, city.key)
        outState.putInt(KEY_SEC_MODE, secMode.ordinal)
        outState.putBoolean(KEY_SOCIAL_EXPAND, socialBreakdownExpanded)
        // Inputs are flattened into a nested Bundle of doubles, one entry per key in `values`.
        val b = Bundle()
        values.forEach { (k, v) -> b.putDouble(k, v) }
        outState.putBundle(KEY_VALUES, b)
    }

    private fun setupSecModes() {
        bindSecCard(cardModeSocial, SecMode.SOCIAL, R.string.sec_mode_social, R.string.sec_mode_social_hint)
        bindSecCard(cardModeFund, SecMode.FUND, R.string.sec_mode_fund, R.string.sec_mode_fund_hint)
        bindSecCard(cardModeRetire, SecMode.RETIRE, R.string.sec_mode_retire, R.string.sec_mode_retire_hint)
        syncSecMode()
    }

    /**
     * Sets the card texts and makes a click switch mode; a click on the already active card does
     * nothing.
     */
    private fun bindSecCard(card: View, mode: SecMode, title: Int, hint: Int) {
        card.findViewById<TextView>(R.id.tv_mode_title).setText(title)
        card.findViewById<TextView>(R.id.tv_mode_hint).setText(hint)
        card.setOnClickListener {
            if (secMode != mode) {
                secMode = mode
                syncSecMode()
            }
        }
    }

    private fun syncSecMode() {
        panelSocial.visibility = if (secMode == SecMode.SOCIAL) View.VISIBLE else View.GONE
        panelFund.visibility = if (secMode == SecMode.FUND) View.VISIBLE else View.GONE
        panelRetire.visibility = if (secMode == SecMode.RETIRE) View.VISIBLE else View.GONE
        // The selected mode's card gets the selected background and the other two get the plain
        // one.
        listOf(
            SecMode.SOCIAL to cardModeSocial,
            SecMode.FUND to cardModeFund,
            SecMode.RETIRE to cardModeRetire,
        ).forEach { (mode, card) ->
            card.setBackgroundResource(
                if (mode == secMode) R.drawable.bg_card_selected else R.drawable.bg_card,
            )
        }
    }

    private fun syncSocialBreakdown() {
        panelSocialBreakdown.visibility = if (socialBreakdownExpanded) View.VISIBLE else View.GONE
        btnExpandSocial.setText(
            if (socialBreakdownExpanded) R.string.sec_social_collapse else R.string.sec_social_expand,
        )
    }

    /**
     * Builds one chip per profile in SocialInsuranceCalculator.PROFILES and tags it with its city
     * so syncCities can find the selected one.
     */
    private fun buildCities() {
        cityContainer.removeAllViews()
        for (profile in SocialInsuranceCalculator.PROFILES) {
            val chip = TextView(requireContext()).apply {
                text = getString(profile.city.labelRes())
                gravity = Gravity.CENTER
                setBackgroundResource(R.drawable.bg_chip_filter)
                setPadding(dp(16), 0, dp(16), 0)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(32)
                ).apply { marginEnd = dp(8) }
                setOnClickListener {
                    // Read before `city` is reassigned, so this is the old city's default personal
                    // rate as a percent, e.g. 0.07 gives 7.0.
                    val previousDefault = SocialInsuranceCalculator.profile(city).housingFund.personal * 100
                    city = profile.city
                    // 切换城市后，把公积金比例同步为该城市默认值(仅当用户未手动改过)
                    if (values[KEY_FUND_RATE] == null || values[KEY_FUND_RATE] == CalcPrefs.housingFundRate * 100 ||
                        values[KEY_FUND_RATE] == previousDefault) {
                        // The rate is replaced only when it is unset, equals the global rate, or
                        // equals the old city's default. For example, with a stored 7.0 and an old
                        // default of 7.0, a new city at 0.12 sets it to 12.0, while a custom 9.5
                        // is kept.
                        val cityDefaultRate = profile.housingFund.personal * 100
                        values[KEY_FUND_RATE] = cityDefaultRate
                        // The handler has already updated `values` and calls refresh itself, so it
                        // does not rely on the field's change callback.
                        fields[KEY_FUND_RATE]?.setValueSilent(cityDefaultRate)
                    }
                    // Persists the choice so later screens and a fresh start default to it.
                    CalcPrefs.city = city
                    syncCities()
                    refresh()
                }
                tag = profile.city
            }
            cityContainer.addView(chip)
        }
        syncCities()
    }

    private fun syncCities() {
        for (i in 0 until cityContainer.childCount) {
            // Children that are not TextViews are skipped; the selected chip is the one whose tag
            // equals `city`.
            val chip = cityContainer.getChildAt(i) as? TextView ?: continue
            val sel = chip.tag == city
            chip.isSelected = sel
            chip.setTextColor(
                ContextCompat.getColor(requireContext(),
                    if (sel) R.color.chip_selected_text else R.color.chip_normal_text)
            )
        }
    }

    private fun buildSocialForm() {
        socialForm.removeAllViews()
        // Defaults to the salary stored in CalcPrefs; the rate is kept as a percent (e.g. 0.12
        // becomes 12.0) and turned back into a fraction in refreshSocial.
        addField(socialForm, KEY_SALARY,
            FieldSpec(KEY_SALARY, R.string.sec_field_salary, FieldType.AMOUNT), CalcPrefs.monthlySalary)
        // 公积金比例默认取 CalcPrefs 全局值，城市切换时由上面的点击逻辑更新
        addField(socialForm, KEY_FUND_RATE,
            FieldSpec(KEY_FUND_RATE, R.string.sec_field_fund_rate, FieldType.PERCENT,
                suffixRes = R.string.unit_percent), CalcPrefs.housingFundRate * 100)
    }

    private fun buildFundForm() {
        fundForm.removeAllViews()
        addField(fundForm, KEY_FUND_BALANCE,
            FieldSpec(KEY_FUND_BALANCE, R.string.sec_field_fund_balance, FieldType.AMOUNT), 50000.0)
        addField(fundForm, KEY_FUND_MONTHLY,
            FieldSpec(KEY_FUND_MONTHLY, R.string.sec_field_fund_monthly, FieldType.AMOUNT), 2000.0)
        // Select fields store the enum ordinal as a double; refreshFund turns it back into an
        // index.
        val scenOpts = FundWithdrawalScenario.values().map { SelectOption(it.ordinal.toDouble(), getString(it.labelRes())) }
        addField(fundForm, KEY_FUND_SCENARIO,
            FieldSpec(KEY_FUND_SCENARIO, R.string.sec_field_scenario, FieldType.SELECT, options = scenOpts,
                suffixRes = 0),
            FundWithdrawalScenario.RENT.ordinal.toDouble())
    }

    private fun buildRetireForm() {
        retireForm.removeAllViews()
        addField(retireForm, KEY_BIRTH_YEAR,
            FieldSpec(KEY_BIRTH_YEAR, R.string.sec_field_birth_year, FieldType.INT, suffixRes = R.string.unit_year), 1990.0)
        addField(retireForm, KEY_BIRTH_MONTH,
            FieldSpec(KEY_BIRTH_MONTH, R.string.sec_field_birth_month, FieldType.INT, suffixRes = R.string.unit_month), 1.0)
        // Same ordinal-as-double scheme as the scenario select, turned back in refreshRetire.
        val catOpts = WorkerCategory.values().map { SelectOption(it.ordinal.toDouble(), getString(it.labelRes())) }
        addField(retireForm, KEY_CATEGORY,
            FieldSpec(KEY_CATEGORY, R.string.sec_field_category, FieldType.SELECT, options = catOpts,
                suffixRes = 0),
            WorkerCategory.MALE_SIXTY.ordinal.toDouble())
        addField(retireForm, KEY_PENSION_BASE,
            FieldSpec(KEY_PENSION_BASE, R.string.sec_field_pension_base, FieldType.AMOUNT), CalcPrefs.monthlySalary)
        addField(retireForm, KEY_MONTHS_SERVED,
            FieldSpec(KEY_MONTHS_SERVED, R.string.sec_field_months_served, FieldType.INT, suffixRes = R.string.unit_months), 360.0)
    }

    /**
     * Seeds `values` with the restored value or the default, binds the view to it, and makes every
     * later edit update the map and recompute all panels.
     */
    private fun addField(container: LinearLayout, key: String, spec: FieldSpec, def: Double) {
        val initial = values[key] ?: def
        values[key] = initial
        val v = FormFieldView(requireContext())
        v.bind(spec, initial)
        v.onValueChanged = { newValue ->
            values[key] = newValue
            refresh()
        }
        fields[key] = v
        container.addView(v)
    }

    /**
     * All three panels are recomputed on any change, hidden ones included, so switching mode needs
     * no extra work.
     */
    private fun refresh() {
        refreshSocial()
        refreshFund()
        refreshRetire()
    }

    private fun refreshSocial() {
        val salary = value(KEY_SALARY)
        // 公积金比例钳到 5-12% 后换算为小数
        val fundRatePct = value(KEY_FUND_RATE)
        // A rate typed outside the range is used at the nearest bound, e.g. 15 becomes 0.12 and 3
        // becomes 0.05; the field keeps showing what was typed.
        val fundRate = fundRatePct.coerceIn(5.0, 12.0) / 100.0
        val profile = SocialInsuranceCalculator.profile(city)
        // Returns per-item personal and employer amounts, both totals, and the contribution base
        // actually used.
        val r = SocialInsuranceCalculator.calculate(salary, profile, fundRate)
        val rows = mutableListOf<ResultRow>()
        r.items.forEach { i ->
            rows.add(ResultRow(
                getString(i.item.labelRes()),
                "${getString(R.string.sec_social_personal)} ${fmt(i.personalAmount)}" +
                        " ｜ ${getString(R.string.sec_social_employer)} ${fmt(i.employerAmount)}"))
        }
        rows.add(ResultRow(getString(R.string.sec_social_total_personal), fmt(r.personalTotal), RowStyle.HIGHLIGHT))
        rows.add(ResultRow(getString(R.string.sec_social_total_employer), fmt(r.employerTotal), RowStyle.HIGHLIGHT))
        rows.add(ResultRow(getString(R.string.sec_social_base), fmt(r.base)))
        // The employer ratio is employer total over salary, e.g. 3000 on 10000 gives 0.3; with no
        // positive salary it shows 0.
        rows.add(ResultRow(
            getString(R.string.sec_social_employer_cost),
            "${fmt(r.employerTotal)}，${getString(R.string.sec_social_employer_ratio,
                Money.formatPercent(if (salary > 0) r.employerTotal / salary else 0.0))}",
            RowStyle.POSITIVE))
        ResultRenderer.render(socialTable, rows)

        // The one-line summary stays visible when the breakdown is collapsed.
        tvSocialSummary.text = getString(
            R.string.sec_social_summary_line,
            fmt(r.personalTotal),
            fmt(r.employerTotal),
        )

        // 警示
        if (salary > 0 && r.base > salary) {
            // Checked first: a base above the salary means the salary was raised to the city
            // minimum, and this message replaces the burden warning.
            socialWarning.setText(R.string.sec_social_base_clamp)
            socialWarning.visibility = View.VISIBLE
        } else if (salary > 0 && (r.personalTotal / (salary - r.personalTotal)) > 0.25) {
            socialWarning.setText(R.string.sec_social_warning)
            socialWarning.visibility = View.VISIBLE
        } else {
            socialWarning.visibility = View.GONE
        }
    }

    private fun refreshFund() {
        val balance = value(KEY_FUND_BALANCE)
        val monthly = value(KEY_FUND_MONTHLY)
        // A stored ordinal outside the enum, e.g. -1, is mapped to the nearest valid index instead
        // of throwing.
        val scenIdx = value(KEY_FUND_SCENARIO).toInt().coerceIn(0, FundWithdrawalScenario.values().size - 1)
        val scen = FundWithdrawalScenario.values()[scenIdx]
        val r = ProvidentFundCalculator.calculate(
            ProvidentFundInput(
                accountBalance = balance,
                monthlyDeposit = monthly,
                scenario = scen,
            ),
            city,
        )
        val rows = mutableListOf<ResultRow>()
        rows.add(ResultRow(getString(R.string.sec_fund_total), fmt(r.withdrawable), RowStyle.HIGHLIGHT))
        // Lump-sum and monthly-quota rows appear only when positive, so a scenario with just one
        // kind of payout shows only that row.
        if (r.lumpSum > 0) rows.add(ResultRow(getString(R.string.sec_fund_lump), fmt(r.lumpSum)))
        if (r.monthlyQuota > 0) rows.add(ResultRow(getString(R.string.sec_fund_monthly_quota), fmt(r.monthlyQuota)))
        rows.add(ResultRow(getString(R.string.res_fund_city), getString(city.labelRes())))
        ResultRenderer.render(fundResult, rows)
    }

    private fun refreshRetire() {
        // Birth year and month are clamped before use, so any entry gives a valid date for the
        // calculator.
        val year = value(KEY_BIRTH_YEAR).toInt().coerceIn(1940, 2010)
        val month = value(KEY_BIRTH_MONTH).toInt().coerceIn(1, 12)
        val catIdx = value(KEY_CATEGORY).toInt().coerceIn(0, WorkerCategory.values().size - 1)
        val cat = WorkerCategory.values()[catIdx]
        val base = value(KEY_PENSION_BASE)
        // Negative months served count as zero, which gives a zero pension.
        val monthsServed = value(KEY_MONTHS_SERVED).coerceAtLeast(0.0)

        val r = RetirementAgeCalculator.calculate(year, month, cat)

        // 简化：仅按基础养老金估算 = 缴费基数 × 缴费年限 × 1%，忽略个人账户养老金
        val basePension = (base * 2.0) / 2.0 * (monthsServed / 12.0) * 0.01
        val total = Money.round(basePension)

        val today = Calendar.getInstance()
        // Counts whole months from this month to the retirement month, with both as year × 12 plus
        // a zero-based month. Calendar.MONTH is already zero-based and retireMonth is one-based,
        // hence the -1. Retiring in June two years after a January gives 24 + 5 = 29; a date in
        // the past gives 0.
        val monthsRemaining = run {
            val retireMonth = r.retireYear * 12 + (r.retireMonth - 1)
            val todayMonth = today.get(Calendar.YEAR) * 12 + today.get(Calendar.MONTH)
            (retireMonth - todayMonth).coerceAtLeast(0)
        }

        // Row order sets display order: dates and delay first, then the monthly and yearly pension
        // (monthly × 12), months left, and a caption note.
        val rows = listOf(
            ResultRow(getString(R.string.sec_retire_date),
                getString(R.string.sec_retire_date_format, r.retireYear, r.retireMonth),
                RowStyle.HIGHLIGHT),
            ResultRow(getString(R.string.sec_retire_original),
                getString(R.string.sec_retire_date_format, r.originalRetireYear, r.originalRetireMonth)),
            ResultRow(getString(R.string.sec_retire_delay),
                "${r.delayMonths} 个月"),
            ResultRow(getString(R.string.sec_pension_monthly), fmt(total), RowStyle.POSITIVE),
            ResultRow(getString(R.string.sec_pension_yearly), fmt(total * 12)),
            ResultRow(getString(R.string.sec_pension_years_left),
                getString(R.string.res_months_value, monthsRemaining)),
            ResultRow(getString(R.string.res_prompt),
                getString(R.string.sec_pension_note),
                RowStyle.CAPTION),
        )
        ResultRenderer.render(retireResult, rows)
    }

    /**
     * Keys never seeded read as 0.0.
     */
    private fun value(key: String): Double = values[key] ?: 0.0
    private fun fmt(amount: Double): String = "¥" + Money.format(amount)
    /**
     * Converts dp to pixels and truncates, e.g. 16 dp at density 2.75 gives 44 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private enum class SecMode { SOCIAL, FUND, RETIRE }

    companion object {
        /**
         * Bundle keys for saved state; the s_ keys name input fields and are also the keys inside
         * the saved values Bundle.
         */
        private const val KEY_VALUES = "sec_values"
        private const val KEY_CITY = "sec_city"
        private const val KEY_SEC_MODE = "sec_mode"
        private const val KEY_SOCIAL_EXPAND = "sec_social_expand"

        private const val KEY_SALARY = "s_salary"
        private const val KEY_FUND_RATE = "s_fund_rate"
        private const val KEY_FUND_BALANCE = "s_fund_balance"
        private const val KEY_FUND_MONTHLY = "s_fund_monthly"
        private const val KEY_FUND_SCENARIO = "s_fund_scenario"
        private const val KEY_BIRTH_YEAR = "s_birth_year"
        private const val KEY_BIRTH_MONTH = "s_birth_month"
        private const val KEY_CATEGORY = "s_category"
        private const val KEY_PENSION_BASE = "s_pension_base"
        private const val KEY_MONTHS_SERVED = "s_months_served"
    }
}
