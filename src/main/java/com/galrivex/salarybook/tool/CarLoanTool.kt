/*
 * Works out an equal-payment car loan from the principal, annual rate and term parameters. It
 * converts the annual percentage to a monthly rate and takes the fixed payment from
 * MortgageCalculator.equalPayment. Interest and total cost are then derived from that payment.
 */
package com.galrivex.salarybook.tool

import android.content.Context
import com.galrivex.salarybook.R
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.tax.MortgageCalculator

internal object CarLoanTool : (Context, Map<String, Double>) -> List<ResultRow> {
    override fun invoke(ctx: Context, params: Map<String, Double>): List<ResultRow> {
        val principal = params[ToolRegistry.KEY_PRINCIPAL] ?: 0.0
        val annualPct = params[ToolRegistry.KEY_LOAN_RATE] ?: 0.0
        // The term defaults to 36 months and is truncated, then clamped to 1..120, so 0 becomes 1
        // and 200 becomes 120.
        val months = (params[ToolRegistry.KEY_LOAN_MONTHS] ?: 36.0).toInt().coerceIn(1, 120)
        // A negative rate is clamped to zero, and the rate is given as a percent. For example, 6%
        // gives 0.06 / 12 = 0.005 per month.
        val monthly = (annualPct.coerceAtLeast(0.0) / 100.0) / 12.0
        val payment = MortgageCalculator.equalPayment(principal, monthly, months)
        // Interest is every payment summed minus the principal, then rounded. The total adds the
        // principal back, so it matches the rounded interest.
        val interest = Money.round(months * payment - principal)
        val total = interest + principal
        return listOf(
            ResultRow(ctx.getString(R.string.res_car_monthly), ToolRegistry.yuan(payment), RowStyle.HIGHLIGHT),
            ResultRow(ctx.getString(R.string.res_car_interest), ToolRegistry.yuan(interest), RowStyle.POSITIVE),
            ResultRow(ctx.getString(R.string.res_car_total), ToolRegistry.yuan(total)),
            ResultRow(ctx.getString(R.string.res_car_principal), ToolRegistry.yuan(principal)),
            ResultRow(ctx.getString(R.string.res_car_periods), ctx.getString(R.string.res_months_value, months)),
            ResultRow(ctx.getString(R.string.res_prompt), ctx.getString(R.string.res_tip_car), RowStyle.CAPTION),
            ResultRow(ctx.getString(R.string.res_disclaimer), ctx.getString(R.string.common_disclaimer), RowStyle.CAPTION),
        )
    }
}
