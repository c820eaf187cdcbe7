/*
 * Builds the rows for the provident fund withdrawal tool. The scenario and city arrive as Double
 * indexes in the parameter map and are turned into a FundWithdrawalScenario entry and a profile
 * city. Those two values, with the balance and monthly deposit, go into
 * ProvidentFundCalculator.calculate. Its result fills seven rows in fixed order.
 */
package com.galrivex.salarybook.tool

import android.content.Context
import com.galrivex.salarybook.R
import com.galrivex.salarybook.tax.FundWithdrawalScenario
import com.galrivex.salarybook.tax.ProvidentFundCalculator
import com.galrivex.salarybook.tax.ProvidentFundInput
import com.galrivex.salarybook.tax.SocialInsuranceCalculator

/** 公积金提取：按场景与城市计算可提取金额。 */
object FundWithdrawalToolRows {
    operator fun invoke(ctx: Context, p: Map<String, Double>): List<ResultRow> {
        // toInt truncates the Double, so 1.0 and 1.9 both pick entry 1. A missing key picks index
        // 0, and a negative or too-large index falls back to RENT.
        val scenario =
            FundWithdrawalScenario.entries.getOrNull((p[ToolRegistry.KEY_FUND_SCENARIO] ?: 0.0).toInt())
                ?: FundWithdrawalScenario.RENT
        // Cities follow the same index rule, but an out-of-range index uses the first profile's
        // city, so PROFILES must be non-empty or first() throws.
        val city = SocialInsuranceCalculator.PROFILES.getOrNull((p[ToolRegistry.KEY_CITY] ?: 0.0).toInt())?.city
            ?: SocialInsuranceCalculator.PROFILES.first().city

        val result = ProvidentFundCalculator.calculate(
            ProvidentFundInput(
                accountBalance = p[ToolRegistry.KEY_FUND_BALANCE] ?: 0.0,
                monthlyDeposit = p[ToolRegistry.KEY_FUND_MONTHLY] ?: 0.0,
                scenario = scenario,
            ),
            city,
        )

        return buildList {
            add(ResultRow(ctx.getString(R.string.res_fund_total),
                ToolRegistry.yuan(result.withdrawable), RowStyle.HIGHLIGHT))
            // Only one of these two rows is added. A positive lumpSum shows the lump amount; zero
            // or a negative value shows monthlyQuota instead.
            if (result.lumpSum > 0) add(ResultRow(ctx.getString(R.string.res_fund_lump),
                ToolRegistry.yuan(result.lumpSum), RowStyle.POSITIVE))
            else add(ResultRow(ctx.getString(R.string.res_fund_quota),
                ToolRegistry.yuan(result.monthlyQuota), RowStyle.POSITIVE))
            // This row repeats the raw balance input rather than any figure from the calculator.
            add(ResultRow(ctx.getString(R.string.res_fund_balance),
                ToolRegistry.yuan(p[ToolRegistry.KEY_FUND_BALANCE] ?: 0.0)))
            add(ResultRow(ctx.getString(R.string.res_fund_scenario), ctx.getString(scenario.labelRes())))
            add(ResultRow(ctx.getString(R.string.res_fund_city), ctx.getString(city.labelRes())))
            add(ResultRow(ctx.getString(R.string.res_prompt), ctx.getString(result.noteKind.labelRes()), RowStyle.CAPTION))
            add(ResultRow(ctx.getString(R.string.res_disclaimer),
                ctx.getString(R.string.common_disclaimer), RowStyle.CAPTION))
        }
    }
}
