/*
 * Estimates a retirement date by mapping numeric params to a birth year, a birth month and a
 * WorkerCategory, then passing them to RetirementAgeCalculator. It formats the adjusted date, the
 * original date, the delay and the category as rows. No state is kept between calls.
 */
package com.galrivex.salarybook.tool

import android.content.Context
import com.galrivex.salarybook.R
import com.galrivex.salarybook.tax.RetirementAgeCalculator
import com.galrivex.salarybook.tax.WorkerCategory

/**
 * 退休年龄测算：接 RetirementAgeCalculator 计算，返回延迟月数、实际退休时点。
 */
internal object RetirementAgeTool : Tool {

    override fun compute(ctx: Context, params: Map<String, Double>): List<ResultRow> {
        // The category param is an ordinal into WorkerCategory.values(), and a missing key gives
        // 0. An index outside the enum, such as 7.0 or -1.0, falls back to MALE_SIXTY, and
        // fractions are truncated, so 1.9 selects index 1.
        val category = WorkerCategory.values().getOrNull((params[ToolRegistry.KEY_CATEGORY] ?: 0.0).toInt())
            ?: WorkerCategory.MALE_SIXTY
        val result = RetirementAgeCalculator.calculate(
            params[ToolRegistry.KEY_BIRTH_YEAR]?.toInt() ?: 1980,
            params[ToolRegistry.KEY_BIRTH_MONTH]?.toInt() ?: 1,
            category,
        )
        return listOf(
            ResultRow(
                ctx.getString(R.string.res_retire_date),
                "${result.retireYear} 年 ${result.retireMonth} 月",
                RowStyle.HIGHLIGHT,
            ),
            ResultRow(ctx.getString(R.string.res_retire_original), "${result.originalRetireYear} 年 ${result.originalRetireMonth} 月"),
            ResultRow(ctx.getString(R.string.res_retire_delay), "${result.delayMonths} 个月"),
            ResultRow(ctx.getString(R.string.res_worker_category), ctx.getString(category.labelRes())),
            ResultRow(
                ctx.getString(R.string.res_prompt),
                ctx.getString(R.string.res_tip_retire, result.category.delayStepMonths, result.category.maxDelayMonths),
                RowStyle.CAPTION,
            ),
        )
    }
}
