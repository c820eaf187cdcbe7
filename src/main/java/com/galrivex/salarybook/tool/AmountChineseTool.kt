/*
 * Turns the income parameter into an amount written in Chinese characters, with the plain numeric
 * form and a tip beneath it, as three display rows.
 */
package com.galrivex.salarybook.tool

import android.content.Context
import com.galrivex.salarybook.R
import com.galrivex.salarybook.tax.ChineseAmountConverter

internal object AmountChineseTool : (Context, Map<String, Double>) -> List<ResultRow> {
    override fun invoke(ctx: Context, params: Map<String, Double>): List<ResultRow> {
        // A missing income key falls back to 0.0, so the rows are built even when no amount was
        // entered.
        val amount = params[ToolRegistry.KEY_INCOME] ?: 0.0
        return listOf(
            ResultRow(ctx.getString(R.string.res_amount_cn), ChineseAmountConverter.convert(amount), RowStyle.HIGHLIGHT),
            ResultRow(ctx.getString(R.string.res_amount_lower), ToolRegistry.yuan(amount)),
            ResultRow(ctx.getString(R.string.res_prompt), ctx.getString(R.string.res_tip_amount_cn), RowStyle.CAPTION),
        )
    }
}
