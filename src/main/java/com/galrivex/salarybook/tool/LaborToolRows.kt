/*
 * Runs the LABOR case of WithholdingIncomeCalculator on the income value and lays the result out
 * as eight rows. These show the prepaid tax (highlighted), net income, the deducted expense,
 * taxable income, the bracket rate and the amount counted toward the annual settlement. A labor
 * tip and the disclaimer follow as captions.
 */
package com.galrivex.salarybook.tool

import android.content.Context
import com.galrivex.salarybook.R
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.tax.WithholdingIncomeCalculator
import com.galrivex.salarybook.tax.WithholdingIncomeType

/** 劳务报酬：预扣税额 + 纳入年度汇算的收入。 */
object LaborToolRows {
    operator fun invoke(ctx: Context, p: Map<String, Double>): List<ResultRow> {
        // An absent income key becomes 0.0.
        val result = WithholdingIncomeCalculator.calculate(WithholdingIncomeType.LABOR, p[ToolRegistry.KEY_INCOME] ?: 0.0)
        // The rate row reads result.bracket.rate, so it shows the rate of the bracket the
        // calculator applied rather than a single fixed rate.
        return listOf(
            ResultRow(ctx.getString(R.string.res_tax_prepaid),
                ToolRegistry.yuan(result.tax), RowStyle.HIGHLIGHT),
            ResultRow(ctx.getString(R.string.res_tax_after),
                ToolRegistry.yuan(result.netIncome), RowStyle.POSITIVE),
            ResultRow(ctx.getString(R.string.res_expense),
                ToolRegistry.yuan(result.expenseDeducted)),
            ResultRow(ctx.getString(R.string.res_taxable),
                ToolRegistry.yuan(result.taxableIncome)),
            ResultRow(ctx.getString(R.string.res_rate),
                Money.formatPercent(result.bracket.rate)),
            ResultRow(ctx.getString(R.string.res_annual_included),
                ToolRegistry.yuan(result.annualIncluded)),
            ResultRow(ctx.getString(R.string.res_prompt),
                ctx.getString(R.string.res_tip_labor), RowStyle.CAPTION),
            ResultRow(ctx.getString(R.string.res_disclaimer),
                ctx.getString(R.string.common_disclaimer), RowStyle.CAPTION),
        )
    }
}
