/*
 * Works out a fixed-term deposit, simple or compound, from the principal, rate, term and compound
 * flag. It sends these to DepositCalculator as a DepositInput and lays out the result as display
 * rows. Both the effective yield and an annualised rate are shown.
 */
package com.galrivex.salarybook.tool

import android.content.Context
import com.galrivex.salarybook.R
import com.galrivex.salarybook.tax.DepositCalculator
import com.galrivex.salarybook.tax.DepositInput
import com.galrivex.salarybook.tax.Money

internal object DepositTool : (Context, Map<String, Double>) -> List<ResultRow> {
    override fun invoke(ctx: Context, params: Map<String, Double>): List<ResultRow> {
        val principal = params[ToolRegistry.KEY_PRINCIPAL] ?: 0.0
        // The term defaults to 12 months and is truncated toward zero, so 6.7 becomes 6. It is
        // then clamped to 1..DepositCalculator.MAX_MONTHS, which also keeps the exponent below
        // from dividing by zero.
        val months = (params[ToolRegistry.KEY_DEPOSIT_MONTHS] ?: 12.0).toInt().coerceIn(1, DepositCalculator.MAX_MONTHS)
        // Compounding is on only when the flag truncates to 1. A missing key, 0 or 2 all mean
        // simple interest.
        val isCompound = (params[ToolRegistry.KEY_COMPOUND] ?: 0.0).toInt() == 1
        val r = DepositCalculator.calculate(
            DepositInput(
                principal,
                params[ToolRegistry.KEY_DEPOSIT_RATE] ?: 0.0,
                months,
                isCompound,
            ),
        )
        // Annualised rate: compounded effective rate scaled to twelve months, otherwise the entered rate
        val nominalApr = if (isCompound) {
            // For example, an effective 3% over 6 months gives 1.03^(12/6) − 1 = 0.0609, or about
            // 6.09% a year.
            Math.pow(r.effectiveRate + 1.0, 12.0 / months) - 1.0
        } else {
            (params[ToolRegistry.KEY_DEPOSIT_RATE] ?: 0.0).coerceAtLeast(0.0) / 100.0
        }
        // Total and interest lead and are styled. The principal, term, yield and annualised rate
        // follow, with a tip and a disclaimer at the end.
        return listOf(
            ResultRow(ctx.getString(R.string.res_deposit_total), ToolRegistry.yuan(r.totalAmount), RowStyle.HIGHLIGHT),
            ResultRow(ctx.getString(R.string.res_deposit_interest), ToolRegistry.yuan(r.interest), RowStyle.POSITIVE),
            ResultRow(ctx.getString(R.string.res_deposit_principal), ToolRegistry.yuan(principal)),
            ResultRow(ctx.getString(R.string.res_deposit_months), ctx.getString(R.string.res_months_value, months)),
            ResultRow(ctx.getString(R.string.res_deposit_yield), Money.formatPercent(r.effectiveRate)),
            ResultRow(ctx.getString(R.string.res_deposit_annual), Money.formatPercent(nominalApr)),
            ResultRow(ctx.getString(R.string.res_prompt), ctx.getString(R.string.res_tip_deposit), RowStyle.CAPTION),
            ResultRow(ctx.getString(R.string.res_disclaimer), ctx.getString(R.string.common_disclaimer), RowStyle.CAPTION),
        )
    }
}
