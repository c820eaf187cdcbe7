/*
 * Builds a fixed reference list of tax-rate rows that ignores user input: for each of
 * TaxTables.ANNUAL, MONTHLY and BUSINESS it adds a highlighted header row, then one row per
 * bracket, and it finishes with a policy end-date row and a caption-style disclaimer. The object
 * implements the same function type as ToolSpec.calculator, so it can be passed directly as a
 * calculator.
 */
package com.galrivex.salarybook.tool

import android.content.Context
import com.galrivex.salarybook.R
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.tax.TaxTables

/** 税率表：无需输入，结果区依次展示三套税率表的税率与区间、政策有效期和免责声明。 */
internal object TaxRateTableCalculator : (Context, Map<String, Double>) -> List<ResultRow> {
    /**
     * The inputs map is never read, so any map, including an empty one, yields identical rows that
     * depend only on ctx resources and TaxTables.
     */
    override fun invoke(ctx: Context, @Suppress("UNUSED_PARAMETER") inputs: Map<String, Double>): List<ResultRow> {
        val rows = mutableListOf<ResultRow>()

        rows += ResultRow(
            label = ctx.getString(R.string.res_annual_rate_table),
            value = ctx.getString(R.string.res_annual_rate_note),
            style = RowStyle.HIGHLIGHT,
        )
        // Bracket rows keep the order of the brackets list, and the index is passed alongside the
        // table because bracketRange takes both.
        TaxTables.ANNUAL.brackets.forEachIndexed { idx, b ->
            rows += ResultRow(
                ctx.getString(R.string.res_bracket_label, Money.formatPercent(b.rate)),
                ToolRegistry.bracketRange(ctx, TaxTables.ANNUAL, idx, b),
            )
        }

        rows += ResultRow(
            label = ctx.getString(R.string.res_bonus_rate_table),
            value = ctx.getString(R.string.res_bonus_rate_note),
            style = RowStyle.HIGHLIGHT,
        )
        // The MONTHLY table is the one listed under the bonus header.
        TaxTables.MONTHLY.brackets.forEachIndexed { idx, b ->
            rows += ResultRow(
                ctx.getString(R.string.res_bracket_label, Money.formatPercent(b.rate)),
                ToolRegistry.bracketRange(ctx, TaxTables.MONTHLY, idx, b),
            )
        }

        rows += ResultRow(
            label = ctx.getString(R.string.res_business_rate_table),
            value = ctx.getString(R.string.res_business_rate_note),
            style = RowStyle.HIGHLIGHT,
        )
        TaxTables.BUSINESS.brackets.forEachIndexed { idx, b ->
            rows += ResultRow(
                ctx.getString(R.string.res_bracket_label, Money.formatPercent(b.rate)),
                ToolRegistry.bracketRange(ctx, TaxTables.BUSINESS, idx, b),
            )
        }

        // 年终奖单独计税政策的截止日期
        rows += ResultRow(
            label = ctx.getString(R.string.res_policy_valid),
            value = ctx.getString(R.string.res_policy_valid_value, TaxTables.ANNUAL_BONUS_POLICY_END),
        )
        rows += ResultRow(
            label = ctx.getString(R.string.res_disclaimer),
            value = ctx.getString(R.string.common_disclaimer),
            style = RowStyle.CAPTION,
        )
        // Insertion order is the display order.
        return rows
    }
}
