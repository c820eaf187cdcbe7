package com.galrivex.salarybook.tax

/**
 * 年终奖独立 vs 合并计算的对比结果。
 *
 * @property standaloneTax 年终奖独立计算的税额
 * @property standaloneNet 独立计算下实际到手金额
 * @property mergedTax 并入综合所得时奖金带来的税额（含奖金与不含奖金的年税之差）
 * @property mergedNet 合并计算下实际到手金额
 * @property mergedMinusStandalone 税额差异 = mergedTax - standaloneTax（正 = 并入多交）
 * @property standaloneBracket 独立计算情况下年终奖所落的档
 * @property recommended 建议用哪条
 */
data class BonusResult(
    val standaloneTax: Double,
    val standaloneNet: Double,
    val mergedTax: Double,
    val mergedNet: Double,
    val mergedMinusStandalone: Double,
    val standaloneBracket: TaxBracket,
    val recommended: MergeChoice
)
