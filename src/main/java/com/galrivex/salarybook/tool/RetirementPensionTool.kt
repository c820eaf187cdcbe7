/*
 * Estimates a monthly basic pension inline from a pension base and months of contributions, then
 * shows monthly and yearly amounts alongside the inputs as rows.
 */
package com.galrivex.salarybook.tool

import android.content.Context
import com.galrivex.salarybook.R
import com.galrivex.salarybook.tax.Money
import kotlin.ranges.coerceAtLeast

/**
 * 退休金估算：基础养老金 = 计发基数 × 2 / 2 × 缴费年限 × 1%。
 */
internal object RetirementPensionTool : Tool {

    override fun compute(ctx: Context, params: Map<String, Double>): List<ResultRow> {
        // The age is only echoed in a display row; it does not enter the pension arithmetic.
        val retireAge = params[ToolRegistry.KEY_AGE] ?: 60.0
        val pensionBase = params[ToolRegistry.KEY_PENSION_BASE] ?: 0.0
        // 缴费月数换算为年
        val yearsPaid = (params[ToolRegistry.KEY_MONTHS_SERVED] ?: 0.0).coerceAtLeast(0.0) / 12.0

        // Months were clamped to zero or more above, so a non-negative base gives a non-negative
        // result. For example, a base of 8000 with 180 months gives 15 years, and 8000 × 2 / 2 ×
        // 15 × 0.01 = 1200 per month.
        val basicPension = pensionBase * 2.0 / 2.0 * yearsPaid * 0.01

        return listOf(
            ResultRow(ctx.getString(R.string.res_pension_monthly), ToolRegistry.yuan(basicPension), RowStyle.HIGHLIGHT),
            ResultRow(ctx.getString(R.string.res_pension_yearly), ToolRegistry.yuan(basicPension * 12), RowStyle.POSITIVE),
            ResultRow(ctx.getString(R.string.res_retire_age), "$retireAge 岁"),
            ResultRow(ctx.getString(R.string.res_pay_years), "${Money.round(yearsPaid)} 年"),
            ResultRow(ctx.getString(R.string.res_pension_base), ToolRegistry.yuan(pensionBase)),
            ResultRow(ctx.getString(R.string.res_prompt), ctx.getString(R.string.res_tip_pension), RowStyle.CAPTION),
            ResultRow(ctx.getString(R.string.res_disclaimer), ctx.getString(R.string.common_disclaimer), RowStyle.CAPTION),
        )
    }
}
