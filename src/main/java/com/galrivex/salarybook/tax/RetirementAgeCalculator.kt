package com.galrivex.salarybook.tax

/**
 * 法定退休年龄推算（纯函数，不联网）。
 *
 * 口径：政策自 2025 年 1 月起生效。
 *   - 原始退休年月 = 出生年 + 类别原始退休年龄，月份同出生月。
 *   - 若原始退休年月不早于政策起点，延长月数
 *     delayMonths = min(起点到原始退休年月的月数 / delayStepMonths + 1, maxDelayMonths)，否则为 0。
 */
object RetirementAgeCalculator {
    private const val POLICY_START_MONTH = 1
    private const val POLICY_START_YEAR = 2025

    /** 按出生年月与类别推算。 */
    fun calculate(birthYear: Int, birthMonth: Int, category: WorkerCategory): RetirementResult {
        // Out-of-range months are clamped, so 0 becomes 1 and 13 becomes 12.
        val m = birthMonth.coerceIn(1, 12)
        val originalRetireYear = birthYear + category.originalAge

        val elapsed = monthDiff(POLICY_START_YEAR, POLICY_START_MONTH, originalRetireYear, m)
        // No delay when original retirement falls before the policy start; the first month is
        // added from the policy start on, and integer division drops any partial step.
        val delayMonths = if (elapsed < 0) {
            0
        } else {
            (elapsed / category.delayStepMonths + 1).coerceAtMost(category.maxDelayMonths)
        }

        // 退休年月总积分，自动处理进位（如延长 13 个月 → 下一年同月后一个月）。
        val originalTotal = originalRetireYear * 12 + (m - 1)
        val total = originalTotal + delayMonths
        // Example: retiring 2030-11 plus 3 months gives total 24373, which is February 2031.
        val retireYear = Math.floorDiv(total, 12)
        val retireMonth = Math.floorMod(total, 12) + 1

        return RetirementResult(
            birthYear = birthYear,
            birthMonth = m,
            category = category,
            originalRetireYear = originalRetireYear,
            originalRetireMonth = m,
            delayMonths = delayMonths,
            retireYear = retireYear,
            retireMonth = retireMonth,
            affected = delayMonths > 0,
        )
    }

    private fun monthDiff(fromY: Int, fromM: Int, toY: Int, toM: Int): Int =
        (toY - fromY) * 12 + (toM - fromM)
}
