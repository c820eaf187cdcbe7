/*
 * Computes withholding tax on one royalty payment and turns the result into display rows. A
 * missing income entry counts as 0.0. The income goes to WithholdingIncomeCalculator under the
 * ROYALTY type, and each row then formats one field of its result as yuan.
 */
package com.galrivex.salarybook.tool

import android.content.Context
import com.galrivex.salarybook.R
import com.galrivex.salarybook.tax.WithholdingIncomeCalculator
import com.galrivex.salarybook.tax.WithholdingIncomeType

internal object RoyaltyTool : (Context, Map<String, Double>) -> List<ResultRow> {
    override fun invoke(ctx: Context, params: Map<String, Double>): List<ResultRow> {
        val result = WithholdingIncomeCalculator.calculate(
            WithholdingIncomeType.ROYALTY,
            params[ToolRegistry.KEY_INCOME] ?: 0.0,
        )
        // Rows appear in this list order: tax and net income, styled for emphasis, come first, and
        // the captions come last. The rate row is fixed text and is not read from the calculator
        // result.
        return listOf(
            ResultRow(ctx.getString(R.string.res_tax_prepaid), ToolRegistry.yuan(result.tax), RowStyle.HIGHLIGHT),
            ResultRow(ctx.getString(R.string.res_tax_after), ToolRegistry.yuan(result.netIncome), RowStyle.POSITIVE),
            ResultRow(ctx.getString(R.string.res_expense), ToolRegistry.yuan(result.expenseDeducted)),
            ResultRow(ctx.getString(R.string.res_taxable), ToolRegistry.yuan(result.taxableIncome)),
            ResultRow(ctx.getString(R.string.res_rate), "20%"),
            ResultRow(ctx.getString(R.string.res_annual_included), ToolRegistry.yuan(result.annualIncluded)),
            ResultRow(ctx.getString(R.string.res_prompt), ctx.getString(R.string.res_tip_royalty), RowStyle.CAPTION),
            ResultRow(ctx.getString(R.string.res_disclaimer), ctx.getString(R.string.common_disclaimer), RowStyle.CAPTION),
        )
    }
}
