/*
 * Works back from a target take-home monthly salary to the pre-tax monthly salary. It then runs
 * the cumulative withholding calculation on that pre-tax figure, so the rows show this month's
 * tax, the cumulative taxable amount and the bracket rate. Both calculator calls use the same
 * months, social and special values, and the second call depends on the first's output.
 */
package com.galrivex.salarybook.tool

import android.content.Context
import com.galrivex.salarybook.R
import com.galrivex.salarybook.tax.ComprehensiveIncomeCalculator
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.tax.SalaryInput
import kotlin.ranges.coerceIn

/**
 * 反算税前月薪：按目标到手月薪反算税前，并展示累计预扣结果。
 */
internal object ReverseSalaryTool : Tool {

    override fun compute(ctx: Context, params: Map<String, Double>): List<ResultRow> {
        val netTarget = params[ToolRegistry.KEY_NET_TARGET] ?: 0.0
        // Months is truncated and clamped to 1..12, so 0 becomes 1, 15 becomes 12, and a missing
        // key means 12.
        val months = (params[ToolRegistry.KEY_MONTHS] ?: 12.0).toInt().coerceIn(1, 12)
        val social = params[ToolRegistry.KEY_SOCIAL] ?: 0.0
        val special = params[ToolRegistry.KEY_SPECIAL] ?: 0.0

        val grossMonthly = ComprehensiveIncomeCalculator.reverseFromNetSalary(
            netTarget, months, social, special,
        )
        val result = ComprehensiveIncomeCalculator.cumulativeWithholding(
            SalaryInput(grossMonthly, months, social, special),
        )
        return listOf(
            ResultRow(ctx.getString(R.string.res_gross_monthly), ToolRegistry.yuan(grossMonthly), RowStyle.HIGHLIGHT),
            ResultRow(ctx.getString(R.string.res_gross_annual), ToolRegistry.yuan(grossMonthly * months), RowStyle.POSITIVE),
            ResultRow(ctx.getString(R.string.res_tax_month), ToolRegistry.yuan(result.taxThisMonth)),
            ResultRow(ctx.getString(R.string.res_taxable_cum), ToolRegistry.yuan(result.taxableCumulative)),
            ResultRow(ctx.getString(R.string.res_rate), Money.formatPercent(result.bracket.rate)),
            ResultRow(ctx.getString(R.string.res_prompt), ctx.getString(R.string.res_tip_reverse), RowStyle.CAPTION),
            ResultRow(ctx.getString(R.string.res_disclaimer), ctx.getString(R.string.common_disclaimer), RowStyle.CAPTION),
        )
    }
}
