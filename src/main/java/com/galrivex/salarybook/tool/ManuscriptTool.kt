/*
 * Computes prepaid tax on manuscript-fee income by passing the income to
 * WithholdingIncomeCalculator with the MANUSCRIPT type. It then turns the result into an ordered
 * list of labelled display rows. The object keeps no state, and each call reads only the income
 * entry and the context's strings.
 */
package com.galrivex.salarybook.tool

import android.content.Context
import com.galrivex.salarybook.R
import com.galrivex.salarybook.tax.WithholdingIncomeCalculator
import com.galrivex.salarybook.tax.WithholdingIncomeType

/**
 * 稿酬：用 WithholdingIncomeCalculator 按 MANUSCRIPT 类型预缴计算并展示结果。
 */
internal object ManuscriptTool : Tool {

    /**
     * A missing income key becomes 0.0, so the calculator still runs and every money row is built
     * from its result.
     */
    override fun compute(ctx: Context, params: Map<String, Double>): List<ResultRow> {
        val result = WithholdingIncomeCalculator.calculate(
            WithholdingIncomeType.MANUSCRIPT,
            params[ToolRegistry.KEY_INCOME] ?: 0.0,
        )
        return listOf(
            ResultRow(ctx.getString(R.string.res_tax_prepaid), ToolRegistry.yuan(result.tax), RowStyle.HIGHLIGHT),
            ResultRow(ctx.getString(R.string.res_tax_after), ToolRegistry.yuan(result.netIncome), RowStyle.POSITIVE),
            ResultRow(ctx.getString(R.string.res_expense), ToolRegistry.yuan(result.expenseDeducted)),
            ResultRow(ctx.getString(R.string.res_taxable), ToolRegistry.yuan(result.taxableIncome)),
            ResultRow(ctx.getString(R.string.res_rate), "20%"),
            ResultRow(ctx.getString(R.string.res_annual_included), ToolRegistry.yuan(result.annualIncluded)),
            ResultRow(ctx.getString(R.string.res_prompt), ctx.getString(R.string.res_tip_manuscript), RowStyle.CAPTION),
            ResultRow(ctx.getString(R.string.res_disclaimer), ctx.getString(R.string.common_disclaimer), RowStyle.CAPTION),
        )
    }
}
