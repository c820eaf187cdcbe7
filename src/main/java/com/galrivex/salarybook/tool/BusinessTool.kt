/*
 * Works out business-income tax from the income and cost parameters and lays out the result as
 * display rows. The calculator result supplies every figure, and the bracket it picked supplies
 * the rate and the quick deduction. The last two rows are a tip and a disclaimer.
 */
package com.galrivex.salarybook.tool

import android.content.Context
import com.galrivex.salarybook.R
import com.galrivex.salarybook.tax.BusinessIncomeCalculator
import com.galrivex.salarybook.tax.Money

internal object BusinessTool : (Context, Map<String, Double>) -> List<ResultRow> {
    override fun invoke(ctx: Context, params: Map<String, Double>): List<ResultRow> {
        // Income and cost each default to 0.0 when their key is missing, so the calculator always
        // gets two numbers.
        val r = BusinessIncomeCalculator.calculate(
            params[ToolRegistry.KEY_INCOME] ?: 0.0,
            params[ToolRegistry.KEY_COST] ?: 0.0,
        )
        // Payable tax and after-tax net come first and are styled. The inputs, taxable income,
        // rate and quick deduction follow as plain rows.
        return listOf(
            ResultRow(ctx.getString(R.string.res_tax_payable), ToolRegistry.yuan(r.tax), RowStyle.HIGHLIGHT),
            ResultRow(ctx.getString(R.string.res_tax_after_net), ToolRegistry.yuan(r.netIncome), RowStyle.POSITIVE),
            ResultRow(ctx.getString(R.string.field_annual_business_income), ToolRegistry.yuan(r.grossIncome)),
            ResultRow(ctx.getString(R.string.field_cost), ToolRegistry.yuan(r.cost)),
            ResultRow(ctx.getString(R.string.res_taxable), ToolRegistry.yuan(r.taxableIncome)),
            ResultRow(ctx.getString(R.string.res_rate), Money.formatPercent(r.bracket.rate)),
            ResultRow(ctx.getString(R.string.bonus_row_quick), ToolRegistry.yuan(r.bracket.quickDeduction)),
            ResultRow(ctx.getString(R.string.res_prompt), ctx.getString(R.string.res_tip_business), RowStyle.CAPTION),
            ResultRow(ctx.getString(R.string.res_disclaimer), ctx.getString(R.string.common_disclaimer), RowStyle.CAPTION),
        )
    }
}
