/*
 * Estimates social insurance and housing fund contributions for a salary and a city profile chosen
 * by index. Input is resolved in order: city index, then profile, then fund rate, then salary.
 * These values go to SocialInsuranceCalculator, and its result is laid out as rows: totals, base
 * and its bounds, one row per item, then tips. Missing parameters fall back to defaults and never
 * raise an error.
 */
package com.galrivex.salarybook.tool

import android.content.Context
import com.galrivex.salarybook.R
import com.galrivex.salarybook.tax.SocialInsuranceCalculator

internal object SocialInsuranceTool : (Context, Map<String, Double>) -> List<ResultRow> {
    override fun invoke(ctx: Context, params: Map<String, Double>): List<ResultRow> {
        // The index is truncated toward zero, so 2.7 selects profile 2. An index that is negative
        // or past the end makes getOrNull return null, and the first profile is used instead.
        val cityIndex = (params[ToolRegistry.KEY_CITY] ?: 0.0).toInt()
        val profile = SocialInsuranceCalculator.PROFILES.getOrNull(cityIndex)
            ?: SocialInsuranceCalculator.PROFILES.first()
        // The parameter is a percentage. A value of 12 becomes a rate of 0.12. With no value, the
        // profile's own personal rate is scaled up by 100 and back down, so the profile rate is
        // used unchanged.
        val fundRate = (params[ToolRegistry.KEY_FUND_RATE] ?: (profile.housingFund.personal * 100.0)) / 100.0
        val result = SocialInsuranceCalculator.calculate(
            params[ToolRegistry.KEY_SALARY] ?: 0.0,
            profile,
            fundRate,
        )
        val rows = mutableListOf<ResultRow>()
        rows += ResultRow(
            ctx.getString(R.string.res_social_personal_total),
            ToolRegistry.yuan(result.personalTotal),
            RowStyle.HIGHLIGHT,
        )
        rows += ResultRow(
            ctx.getString(R.string.res_social_employer_total),
            ToolRegistry.yuan(result.employerTotal),
        )
        rows += ResultRow(ctx.getString(R.string.res_social_total), ToolRegistry.yuan(result.total), RowStyle.POSITIVE)
        rows += ResultRow(ctx.getString(R.string.res_social_base), ToolRegistry.yuan(result.base))
        rows += ResultRow(ctx.getString(R.string.res_social_base_lower), ToolRegistry.yuan(profile.baseLower))
        rows += ResultRow(ctx.getString(R.string.res_social_base_upper), ToolRegistry.yuan(profile.baseUpper))
        // Each contribution item adds one row. Its label comes from the item's labelRes(), and its
        // value holds the personal and employer amounts in one formatted string.
        result.items.forEach { item ->
            rows += ResultRow(
                ctx.getString(item.item.labelRes()),
                ctx.getString(
                    R.string.res_social_item_pair,
                    ToolRegistry.yuan(item.personalAmount),
                    ToolRegistry.yuan(item.employerAmount),
                ),
            )
        }
        // This tip appears only when the calculated base is below the entered salary. A missing
        // salary counts as 0.0, so in that case the tip never appears.
        if (result.base < (params[ToolRegistry.KEY_SALARY] ?: 0.0)) {
            rows += ResultRow(
                ctx.getString(R.string.res_prompt),
                ctx.getString(R.string.res_tip_social_clamp),
                RowStyle.CAPTION,
            )
        }
        rows += ResultRow(ctx.getString(R.string.res_prompt), ctx.getString(R.string.res_tip_social), RowStyle.CAPTION)
        rows += ResultRow(ctx.getString(R.string.res_disclaimer), ctx.getString(R.string.common_disclaimer), RowStyle.CAPTION)
        return rows
    }
}
