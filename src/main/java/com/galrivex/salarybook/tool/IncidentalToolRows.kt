/*
 * Turns the income value into five rows for incidental income. Tax, net income and rate come from
 * FlatRateIncomeCalculator.incidentalIncome, followed by an incidental-income tip and the common
 * disclaimer as caption rows.
 */
package com.galrivex.salarybook.tool

import android.content.Context
import com.galrivex.salarybook.R
import com.galrivex.salarybook.tax.FlatRateIncomeCalculator
import com.galrivex.salarybook.tax.Money

/** 偶然所得：应纳税额、税后收入与税率。 */
object IncidentalToolRows {
    operator fun invoke(ctx: Context, p: Map<String, Double>): List<ResultRow> {
        // A missing income key is read as 0.0, so the list is built even when no income was
        // entered.
        val result = FlatRateIncomeCalculator.incidentalIncome(p[ToolRegistry.KEY_INCOME] ?: 0.0)
        return listOf(
            ResultRow(ctx.getString(R.string.res_tax_payable),
                ToolRegistry.yuan(result.tax), RowStyle.HIGHLIGHT),
            ResultRow(ctx.getString(R.string.res_tax_after_net),
                ToolRegistry.yuan(result.netIncome), RowStyle.POSITIVE),
            ResultRow(ctx.getString(R.string.res_rate),
                Money.formatPercent(result.rate)),
            ResultRow(ctx.getString(R.string.res_prompt),
                ctx.getString(R.string.res_tip_incidental), RowStyle.CAPTION),
            ResultRow(ctx.getString(R.string.res_disclaimer),
                ctx.getString(R.string.common_disclaimer), RowStyle.CAPTION),
        )
    }
}
