/*
 * Builds a fixed tax-calendar summary from string resources. The input map is never read, so every
 * call yields the same rows for a given locale. The bonus row is the only one with a formatted
 * argument: its template takes the bonus policy end constant from TaxTables.
 */
package com.galrivex.salarybook.tool

import android.content.Context
import com.galrivex.salarybook.R
import com.galrivex.salarybook.tax.TaxTables

/**
 * It matches the same function type as the other tools, so it can be invoked the same way, but it
 * does not look at params.
 */
internal object TaxCalendarTool : (Context, Map<String, Double>) -> List<ResultRow> {
    /**
     * The bonus row passes TaxTables.ANNUAL_BONUS_POLICY_END into the policy-valid template.
     */
    override fun invoke(ctx: Context, params: Map<String, Double>): List<ResultRow> = listOf(
        ResultRow(ctx.getString(R.string.res_calendar_monthly), ctx.getString(R.string.res_calendar_monthly_value), RowStyle.HIGHLIGHT),
        ResultRow(ctx.getString(R.string.res_calendar_wage), ctx.getString(R.string.res_calendar_wage_value)),
        ResultRow(ctx.getString(R.string.res_calendar_bonus), ctx.getString(R.string.res_policy_valid_value, TaxTables.ANNUAL_BONUS_POLICY_END), RowStyle.HIGHLIGHT),
        ResultRow(ctx.getString(R.string.res_calendar_settle), ctx.getString(R.string.res_calendar_settle_value)),
        ResultRow(ctx.getString(R.string.res_calendar_channel), ctx.getString(R.string.res_calendar_channel_value)),
        ResultRow(ctx.getString(R.string.res_calendar_deduction), ctx.getString(R.string.res_calendar_deduction_value)),
        ResultRow(ctx.getString(R.string.res_calendar_report), ctx.getString(R.string.res_calendar_report_value)),
        ResultRow(ctx.getString(R.string.res_prompt), ctx.getString(R.string.res_tip_calendar), RowStyle.CAPTION),
        ResultRow(ctx.getString(R.string.res_disclaimer), ctx.getString(R.string.common_disclaimer), RowStyle.CAPTION),
    )

}
