/*
 * Shows a read-only mortgage breakdown: a summary line, a block of result rows and a table of the
 * first 12 repayment periods. Inputs arrive as extras written by the companion's intent() and,
 * after recreation, come back from the saved-state bundle, while the repayment method is read from
 * the intent in both cases. onContentReady finds the views, rebuilds the MortgageInput, sets the
 * method, then calls render. render computes one MortgageResult through calculate and fills the
 * summary, result rows, header and schedule from it. Nothing is stored beyond the instance-state
 * bundle.
 */
package com.galrivex.salarybook.ui.mortgage

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.galrivex.salarybook.R
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.tax.MortgageCalculator
import com.galrivex.salarybook.tax.MortgageInput
import com.galrivex.salarybook.tax.MortgageResult
import com.galrivex.salarybook.tax.RepaymentMethod
import com.galrivex.salarybook.tool.ResultRow
import com.galrivex.salarybook.tool.RowStyle
import com.galrivex.salarybook.ui.calc.BaseCalcActivity
import com.galrivex.salarybook.ui.calc.ResultRenderer

/**
 * 房贷明细页。**不落库**——入参 intent extras / instanceState 快照。
 */
class MortgageDetailActivity : BaseCalcActivity() {

    companion object {
        const val EXTRA_LOAN_AMOUNT = "loan_amount"
        const val EXTRA_ANNUAL_RATE = "annual_rate"
        const val EXTRA_YEARS = "years"
        const val EXTRA_FUND_AMOUNT = "fund_amount"
        const val EXTRA_FUND_RATE = "fund_rate"
        const val EXTRA_EQUAL_PAYMENT = "equal_payment"
        const val EXTRA_FIRST_MONTH = "first_month"
        const val EXTRA_FIRST_YEAR = "first_year"

        /**
         * Bundle keys for the saved-state copy: they hold the same input fields as the extras but
         * use their own names, and no key stores the repayment method.
         */
        private const val KEY_LOAN = "k_loan"
        private const val KEY_RATE = "k_rate"
        private const val KEY_YEARS = "k_years"
        private const val KEY_FUND = "k_fund"
        private const val KEY_FUND_RATE = "k_fund_rate"
        private const val KEY_FIRST_MONTH = "k_first_month"
        private const val KEY_FIRST_YEAR = "k_first_year"

        /** 预览还款期数 */
        private const val PREVIEW_PERIODS = 12
        // 还款明细列权重
        private const val COLUMN_NARROW = 0.6f
        /**
         * The period column gets 0.6 of a total weight of 3.6, so one sixth of the row, and each
         * of the other three columns gets about 28%. Header and rows use the same weights so their
         * columns line up.
         */
        private const val COLUMN_WIDE = 1.0f

        /** 构造跳转 Intent */
        fun intent(context: Context, input: MortgageInput, equalPayment: Boolean): Intent {
            // input.method is not put into the intent: the method travels only as the equalPayment
            // flag, where true means equal payment.
            return Intent(context, MortgageDetailActivity::class.java)
                .putExtra(EXTRA_LOAN_AMOUNT, input.loanAmount)
                .putExtra(EXTRA_ANNUAL_RATE, input.annualRate)
                .putExtra(EXTRA_YEARS, input.years)
                .putExtra(EXTRA_FUND_AMOUNT, input.fundAmount)
                .putExtra(EXTRA_FUND_RATE, input.fundAnnualRate)
                .putExtra(EXTRA_EQUAL_PAYMENT, equalPayment)
                .putExtra(EXTRA_FIRST_MONTH, input.firstPaymentMonth)
                .putExtra(EXTRA_FIRST_YEAR, input.firstPaymentYear)
        }
    }

    override fun layoutRes(): Int = R.layout.activity_mortgage_detail

    /**
     * Assigned in onContentReady and read by onSaveInstanceState and render, so it must be set
     * before either runs.
     */
    private lateinit var input: MortgageInput
    /**
     * Holds the EQUAL_PAYMENT default until onContentReady overwrites it from the intent flag.
     */
    private var method: RepaymentMethod = RepaymentMethod.EQUAL_PAYMENT

    private lateinit var summaryView: TextView
    private lateinit var scheduleTitle: TextView
    private lateinit var scheduleNote: TextView
    private lateinit var headerRow: LinearLayout
    private lateinit var scheduleContainer: LinearLayout
    private lateinit var resultContainer: LinearLayout

    override fun onContentReady(savedInstanceState: Bundle?) {
        // findViewById needs the layout from layoutRes() to be inflated already, so these lookups
        // come before render.
        summaryView = findViewById(R.id.tv_summary)
        scheduleTitle = findViewById(R.id.tv_schedule_title)
        scheduleNote = findViewById(R.id.tv_schedule_note)
        headerRow = findViewById(R.id.header_row)
        scheduleContainer = findViewById(R.id.schedule_container)
        resultContainer = findViewById(R.id.result_container)

        // The saved bundle is used only when it contains KEY_LOAN, otherwise the values come from
        // the extras. The method argument here is the field's value at this point, which is still
        // its declared default.
        input = if (savedInstanceState != null && savedInstanceState.containsKey(KEY_LOAN)) {
            MortgageInput(
                loanAmount = savedInstanceState.getDouble(KEY_LOAN),
                annualRate = savedInstanceState.getDouble(KEY_RATE),
                years = savedInstanceState.getInt(KEY_YEARS),
                method = method,
                fundAmount = savedInstanceState.getDouble(KEY_FUND),
                fundAnnualRate = savedInstanceState.getDouble(KEY_FUND_RATE),
                firstPaymentYear = savedInstanceState.getInt(KEY_FIRST_YEAR),
                firstPaymentMonth = savedInstanceState.getInt(KEY_FIRST_MONTH)
            )
        } else {
            // Missing extras fall back to 0, except years, which falls back to 30.
            MortgageInput(
                loanAmount = intent.getDoubleExtra(EXTRA_LOAN_AMOUNT, 0.0),
                annualRate = intent.getDoubleExtra(EXTRA_ANNUAL_RATE, 0.0),
                years = intent.getIntExtra(EXTRA_YEARS, 30),
                fundAmount = intent.getDoubleExtra(EXTRA_FUND_AMOUNT, 0.0),
                fundAnnualRate = intent.getDoubleExtra(EXTRA_FUND_RATE, 0.0),
                firstPaymentYear = intent.getIntExtra(EXTRA_FIRST_YEAR, 0),
                firstPaymentMonth = intent.getIntExtra(EXTRA_FIRST_MONTH, 0)
            )
        }
        // Read from the intent on every creation, including after a restore, because the saved
        // bundle has no method; a missing flag means equal payment.
        method = if (intent.getBooleanExtra(EXTRA_EQUAL_PAYMENT, true)) {
            RepaymentMethod.EQUAL_PAYMENT
        } else {
            RepaymentMethod.EQUAL_PRINCIPAL
        }

        render()
    }

    /**
     * Saves every input field except method, which onContentReady derives again from the intent.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putDouble(KEY_LOAN, input.loanAmount)
        outState.putDouble(KEY_RATE, input.annualRate)
        outState.putInt(KEY_YEARS, input.years)
        outState.putDouble(KEY_FUND, input.fundAmount)
        outState.putDouble(KEY_FUND_RATE, input.fundAnnualRate)
        outState.putInt(KEY_FIRST_MONTH, input.firstPaymentMonth)
        outState.putInt(KEY_FIRST_YEAR, input.firstPaymentYear)
    }

    private fun render() {
        val result = calculate()

        // The combined note is shown only when the fund covers part of the loan, and only for
        // equal payment. Equal principal still uses the combined calculation without the note.
        val combined = input.fundAmount > 0 && input.fundAmount < input.loanAmount &&
            method == RepaymentMethod.EQUAL_PAYMENT
        // The format arguments are the years as text, totalPeriods and the formatted monthly
        // payment. The combined-loan note goes on a new line, otherwise an empty string is
        // appended.
        summaryView.text = getString(
            R.string.mortgage_detail_summary,
            input.years.toString(), result.totalPeriods, fmt(result.monthlyPayment)
        ) + if (combined) {
            "\n" + getString(R.string.mortgage_detail_combined)
        } else {
            ""
        }

        // Five rows in a fixed order, and only the monthly payment is highlighted. The
        // first-payment label is built by MortgageCalculator from the raw year and month, which
        // may be the 0 defaults from the extras.
        ResultRenderer.render(
            resultContainer,
            listOf(
                ResultRow(getString(R.string.mortgage_row_loan_amount), fmt(result.loanAmount)),
                ResultRow(getString(R.string.mortgage_row_monthly), fmt(result.monthlyPayment), RowStyle.HIGHLIGHT),
                ResultRow(getString(R.string.mortgage_row_total_interest), fmt(result.totalInterest)),
                ResultRow(getString(R.string.mortgage_row_total_payment), fmt(result.totalPayment)),
                ResultRow(
                    getString(R.string.mortgage_row_first_payment),
                    MortgageCalculator.firstPaymentLabel(input.firstPaymentYear, input.firstPaymentMonth)
                )
            )
        )

        // Title and note both take PREVIEW_PERIODS, the same count that buildSchedule passes to
        // take().
        scheduleTitle.text = getString(R.string.mortgage_schedule_first_n, PREVIEW_PERIODS)
        scheduleNote.text = getString(R.string.mortgage_schedule_note, PREVIEW_PERIODS)

        buildHeader()
        buildSchedule(result)
    }

    /** 公积金只覆盖部分贷款时走组合算法，其它走单段 */
    private fun calculate(): MortgageResult {
        // Any fund goes through the combined path: a 1,000,000 loan with a 400,000 fund is split,
        // and a fund of 1,000,000 or more prices the whole loan at fundAnnualRate. With no fund
        // the loan is priced as one loan at annualRate.
        val combined = input.fundAmount > 0
        return if (combined) {
            MortgageCalculator.calculateCombined(input, method)
        } else {
            MortgageCalculator.calculateLoan(input.loanAmount, input.annualRate, input.years, method)
        }
    }

    /** 还款明细表头行（期数 / 月供 / 利息 / 剩余本金） */
    private fun buildHeader() {
        // Clearing first means a second call does not stack a second set of header cells.
        headerRow.removeAllViews()
        listOf(
            R.string.mortgage_schedule_period to COLUMN_NARROW,
            R.string.mortgage_schedule_payment to COLUMN_WIDE,
            R.string.mortgage_schedule_interest to COLUMN_WIDE,
            R.string.mortgage_schedule_remaining to COLUMN_WIDE
        ).forEach { (textRes, weight) ->
            headerRow.addView(TextView(this).apply {
                setText(textRes)
                setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
                // A width of 0 with a weight lets the weight alone decide the column width, the
                // same way cell() lays out the data cells.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight)
            })
        }
    }

    /** 还款明细预览（前 N 期）：每期 4 列 */
    private fun buildSchedule(result: MortgageResult) {
        scheduleContainer.removeAllViews()
        // The gap is split in half above and below each divider, so with a 16px gap the divider
        // has 8px on each side.
        val pad = resources.getDimensionPixelSize(R.dimen.element_gap)
        val dividerColor = ContextCompat.getColor(this, R.color.divider)

        // take() returns fewer rows when the schedule has fewer than 12 periods, and none when it
        // is empty, which leaves only the header.
        result.schedule.take(PREVIEW_PERIODS).forEachIndexed { i, installment ->
            if (i > 0) {
                // 行间分隔线
                scheduleContainer.addView(View(this).apply {
                    // A full-width line one pixel high, placed only between rows, so n rows get n
                    // - 1 dividers.
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1
                    ).apply { topMargin = pad / 2; bottomMargin = pad / 2 }
                    setBackgroundColor(dividerColor)
                })
            }
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            // The bold flag gives the period and payment columns the Secondary appearance, while
            // interest and remaining principal use Caption.
            row.addView(cell(installment.period.toString(), COLUMN_NARROW, bold = true))
            row.addView(cell(fmt(installment.payment), COLUMN_WIDE, bold = true))
            row.addView(cell(fmt(installment.interest), COLUMN_WIDE, bold = false))
            row.addView(cell(fmt(installment.remaining), COLUMN_WIDE, bold = false))
            scheduleContainer.addView(row)
        }
    }

    private fun cell(text: String, weight: Float, bold: Boolean): TextView =
        TextView(this).apply {
            this.text = text
            setTextAppearance(if (bold) R.style.TextAppearance_TaxCalc_Secondary else R.style.TextAppearance_TaxCalc_Caption)
            // Right-aligned so that amounts of different lengths end at the same edge in each
            // column.
            gravity = Gravity.END
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight)
        }

    /**
     * Adds the yuan sign in front of Money.format output. Every amount on the screen goes through
     * this helper, from the summary to the rows to the schedule.
     */
    private fun fmt(value: Double): String = "¥" + Money.format(value)
}
