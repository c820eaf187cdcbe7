/*
 * Edits the default calculation inputs held in CalcPrefs and shows a social-insurance estimate for
 * the chosen city. onContentReady copies the stored values into fields and binds four form fields.
 * Each field's callback writes its value back to CalcPrefs and calls refresh, which recomputes
 * through SocialInsuranceCalculator and redraws resultContainer with ResultRenderer. The fund rate
 * is kept here as a percent but stored as a fraction. Picking a city overwrites the fund rate with
 * that city's personal share before refresh runs.
 */
package com.galrivex.salarybook.ui.prefs

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.CalcPrefs
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.tax.SocialInsuranceCalculator
import com.galrivex.salarybook.tool.FieldType
import com.galrivex.salarybook.tool.ResultRow
import com.galrivex.salarybook.tool.RowStyle
import com.galrivex.salarybook.tool.SelectOption
import com.galrivex.salarybook.tool.labelRes
import com.galrivex.salarybook.ui.calc.BaseCalcActivity
import com.galrivex.salarybook.ui.calc.ResultRenderer
import com.galrivex.salarybook.ui.deduction.DeductionActivity
import com.galrivex.salarybook.ui.widget.FormFieldView

/**
 * 默认输入偏好 / 五险一金设置。
 * 提供按城市社保基数预估个人社保。
 */
class CalcPrefsActivity : BaseCalcActivity() {

    private var salary = 0.0
    private var social = 0.0
    private var fundRatePercent = 0.0
    /**
     * fundRateRow is kept so that onCityChanged can push a new rate into the field that is already
     * bound.
     */
    private lateinit var resultContainer: LinearLayout
    private lateinit var fundRateRow: FormFieldView

    override fun layoutRes(): Int = R.layout.activity_calc_prefs
    override fun titleRes(): Int? = R.string.arc_prefs_title
    override fun subtitleRes(): Int? = R.string.arc_prefs_desc

    override fun onContentReady(savedInstanceState: Bundle?) {
        resultContainer = findViewById(R.id.result_container)

        salary = CalcPrefs.monthlySalary
        social = CalcPrefs.socialInsuranceMonthly
        // CalcPrefs stores a fraction while the form works in percent, and the callback below
        // divides by 100 again, so an entry of 12 is saved as 0.12.
        fundRatePercent = CalcPrefs.housingFundRate * 100

        // After recreation the value saved in onSaveInstanceState is used; otherwise the CalcPrefs
        // value loaded above is used.
        bindFormField(
            R.id.form_container, KEY_SALARY, R.string.field_monthly_salary,
            hint = "0",
            default = savedInstanceState?.getDouble(KEY_SALARY) ?: salary,
        ) {
            salary = it; CalcPrefs.monthlySalary = it; refresh()
        }
        bindFormField(
            R.id.form_container, KEY_SOCIAL, R.string.field_social,
            hint = "0",
            default = savedInstanceState?.getDouble(KEY_SOCIAL) ?: social,
        ) {
            social = it; CalcPrefs.socialInsuranceMonthly = it; refresh()
        }
        // Option values are list positions held as doubles, so the selected value converts
        // straight back to a PROFILES index in onCityChanged.
        bindFormField(
            R.id.form_container, KEY_CITY, R.string.field_city,
            type = FieldType.SELECT, default = cityIndex(),
            options = SocialInsuranceCalculator.PROFILES.mapIndexed { i, p ->
                SelectOption(i.toDouble(), getString(p.city.labelRes()))
            },
        ) { onCityChanged(it.toInt()); refresh() }

        fundRateRow = bindFormField(
            R.id.form_container, KEY_FUND_RATE, R.string.field_fund_rate,
            type = FieldType.PERCENT, hint = "0", default = fundRatePercent,
            suffixRes = R.string.unit_percent,
        ) { fundRatePercent = it; CalcPrefs.housingFundRate = it / 100; refresh() }

        findViewById<TextView>(R.id.btn_reset).setOnClickListener { resetAll() }
        findViewById<TextView>(R.id.btn_deduction).setOnClickListener {
            startActivity(Intent(this, DeductionActivity::class.java))
        }
        refresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only salary and social go into the Bundle; city and fund rate are read back from
        // CalcPrefs on recreation, since their callbacks write there.
        super.onSaveInstanceState(outState)
        outState.putDouble(KEY_SALARY, salary)
        outState.putDouble(KEY_SOCIAL, social)
    }

    private fun cityIndex(): Double {
        // An unset or unknown city gives -1, which falls back to index 0, the first profile.
        val idx = SocialInsuranceCalculator.PROFILES.indexOfFirst { it.city == CalcPrefs.city }
        return if (idx < 0) 0.0 else idx.toDouble()
    }

    private fun onCityChanged(index: Int) {
        // An out-of-range index also falls back to the first profile.
        val profile = SocialInsuranceCalculator.PROFILES.getOrNull(index)
            ?: SocialInsuranceCalculator.PROFILES.first()
        CalcPrefs.city = profile.city
        // 选城市即把公积金个人比例带到对应价值提示，用户可再手改
        fundRatePercent = profile.housingFund.personal * 100
        // Keeps the visible rate field in step with the city; for example, a personal share of
        // 0.12 is shown as 12.
        fundRateRow.setValueSilent(fundRatePercent)
        CalcPrefs.housingFundRate = profile.housingFund.personal
    }

    private fun refresh() {
        // The profile is read from CalcPrefs rather than from a field, so CalcPrefs.city must be
        // updated before refresh runs, as the city callback does by calling onCityChanged first.
        val profile = CalcPrefs.currentProfile()
        val result = SocialInsuranceCalculator.calculate(salary, profile, fundRatePercent / 100)
        // 优先展示用户手填的个人社保；为 0 时用按城市估算值
        val displaySocial = if (social > 0) social else result.personalTotal
        ResultRenderer.render(
            resultContainer,
            listOf(
                ResultRow(
                    getString(R.string.prefs_row_city_base),
                    "¥${Money.format(profile.baseLower)} ~ ${Money.format(profile.baseUpper)}",
                ),
                ResultRow(
                    getString(R.string.prefs_row_fund_personal),
                    "${Money.formatPlain(fundRatePercent)}%",
                ),
                ResultRow(
                    getString(R.string.prefs_row_social_est),
                    "¥${Money.format(displaySocial)}",
                    RowStyle.HIGHLIGHT,
                ),
                ResultRow(
                    getString(R.string.prefs_row_social_note),
                    getString(
                        if (social > 0) R.string.prefs_social_manual
                        else R.string.prefs_social_by_city,
                    ),
                    RowStyle.CAPTION,
                ),
                ResultRow(
                    getString(R.string.prefs_row_disclaimer),
                    getString(R.string.common_disclaimer),
                    RowStyle.CAPTION,
                ),
            ),
        )
    }

    private fun resetAll() {
        // Asks for confirmation first; on confirm CalcPrefs is reset and the screen closes instead
        // of reloading its fields, while cancel changes nothing.
        AlertDialog.Builder(this)
            .setTitle(R.string.prefs_reset)
            .setMessage(R.string.prefs_reset_confirm)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                CalcPrefs.reset()
                Toast.makeText(this, R.string.prefs_reset_done, Toast.LENGTH_SHORT).show()
                finish()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    companion object {
        /**
         * KEY_SALARY and KEY_SOCIAL also serve as Bundle keys in onSaveInstanceState.
         */
        private const val KEY_SALARY = "prefs_salary"
        private const val KEY_SOCIAL = "prefs_social"
        private const val KEY_CITY = "prefs_city"
        private const val KEY_FUND_RATE = "prefs_fund_rate"
    }
}
