/*
 * Turns the income value in the parameter map into five display rows for dividend income. The tax
 * and net income come from FlatRateIncomeCalculator.dividendIncome, the rate is formatted as a
 * percentage, and a dividend tip and the shared disclaimer close the list as captions.
 */
package com.galrivex.salarybook.tool

import android.content.Context
import com.galrivex.salarybook.R
import com.galrivex.salarybook.tax.FlatRateIncomeCalculator
import com.galrivex.salarybook.tax.Money

/** 股息/红利所得：应纳税额、税后收入与税率。 */
object DividendToolRows {
    operator fun invoke(ctx: Context, p: Map<String, Double>): List<ResultRow> {
        // An absent income key counts as 0.0, so an empty map still produces every row instead of
        // failing.
        val result = FlatRateIncomeCalculator.dividendIncome(p[ToolRegistry.KEY_INCOME] ?: 0.0)
        return listOf(
            ResultRow(ctx.getString(R.string.res_tax_payable),
                ToolRegistry.yuan(result.tax), RowStyle.HIGHLIGHT),
            ResultRow(ctx.getString(R.string.res_tax_after_net),
                ToolRegistry.yuan(result.netIncome), RowStyle.POSITIVE),
            ResultRow(ctx.getString(R.string.res_rate),
                Money.formatPercent(result.rate)),
            ResultRow(ctx.getString(R.string.res_prompt),
                ctx.getString(R.string.res_tip_dividend), RowStyle.CAPTION),
            ResultRow(ctx.getString(R.string.res_disclaimer),
                ctx.getString(R.string.common_disclaimer), RowStyle.CAPTION),
        )
    }
}
