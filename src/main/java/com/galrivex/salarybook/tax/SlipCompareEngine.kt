/*
 * Compares two monthly salary slips, A and B, without touching Android context, and produces a
 * report of display rows, net and tax deltas, tax-change factors and a summary. build runs
 * SlipCalculator.compute once per slip and derives the net and tax deltas from those results. It
 * then formats one CompareRow per RowKind, attributes the tax change to individual inputs, and
 * picks a summary string resource. Attribution recomputes tax for copies of A that each take one
 * field or field group from B. shareText only reads a finished report, so it must be given the
 * output of build.
 */
package com.galrivex.salarybook.tax

import com.galrivex.salarybook.R
import com.galrivex.salarybook.store.SlipStore
import kotlin.math.abs

/**
 * 工资单对比：A → B 纯函数。
 *
 * 设计原则：
 *  - 不依赖 Activity / Context（文案交给 Activity 通过 getString 翻译，
 *    Engine 只给 labelRes）；
 *  - 输入是两个 MonthlySlip，输出 CompareReport；
 *  - 复用 SlipCalculator.compute 保证「与月度口径一致」；
 *  - 归因做「单因素隔离」：把 base 的某一项替换为 other 的值，重新算一遍，
 *    得到该项对 taxThisMonth 的边际影响。
 */
object SlipCompareEngine {

    /** 一行 diff。 */
    data class CompareRow(
        val kind: RowKind,
        val valueA: String,            // 已格式化
        val valueB: String,
        val diffText: String?,         // "+¥266.67" / "-¥100.00" / "≠"
        val numericA: Double = 0.0,    // 数值形式
        val numericB: Double = 0.0
    )

    /**
     * Declaration order matches the order build lists rows in, so sections come out contiguous.
     * Rows with numeric = false carry text in valueA/valueB and leave numericA/numericB at 0.0.
     */
    enum class RowKind(val section: Section, val labelRes: Int, val numeric: Boolean = true) {
        // ─── 收入段
        GROSS(Section.INCOME, R.string.slip_line_gross),
        BONUS(Section.INCOME, R.string.slip_line_bonus),
        BONUS_MODE(Section.INCOME, R.string.compare_row_bonus_mode, numeric = false),
        // ─── 扣除段
        PENSION(Section.DEDUCTION, R.string.slip_line_pension),
        MEDICAL(Section.DEDUCTION, R.string.slip_line_medical),
        UNEMPLOYMENT(Section.DEDUCTION, R.string.slip_line_unemployment),
        HOUSING(Section.DEDUCTION, R.string.slip_line_housing),
        SPECIAL(Section.DEDUCTION, R.string.slip_line_special),
        OTHER(Section.DEDUCTION, R.string.slip_line_other),
        // ─── 落袋段
        TAX(Section.TAX, R.string.slip_line_tax),
        NET(Section.TAX, R.string.slip_line_net),
        // ─── 上下文
        TAXABLE_CUM(Section.CONTEXT, R.string.compare_row_taxable_cum),
        BRACKET(Section.CONTEXT, R.string.compare_row_bracket, numeric = false)
    }

    /**
     * Groups rows for display: income, deductions, the tax and net outcome, then context.
     */
    enum class Section { INCOME, DEDUCTION, TAX, CONTEXT }

    /** 归因贡献项。taxImpact 为正表示税涨、负表示税降。 */
    data class FactorContribution(
        val kind: FactorKind,
        val taxImpact: Double
    )

    /**
     * SOCIAL stands for the four personal social-insurance and housing-fund fields, which are
     * swapped as one group.
     */
    enum class FactorKind(val labelRes: Int) {
        GROSS(R.string.compare_factor_gross),
        SOCIAL(R.string.compare_factor_social),
        SPECIAL(R.string.compare_factor_special),
        OTHER(R.string.compare_factor_other),
        BONUS(R.string.compare_factor_bonus),
        BONUS_MODE(R.string.compare_factor_bonus_mode)
    }

    /** 主结果包。 */
    data class CompareReport(
        val slipA: SlipStore.MonthlySlip,
        val slipB: SlipStore.MonthlySlip,
        val computedA: SlipCalculator.Computed,
        val computedB: SlipCalculator.Computed,
        /** netB - netA（正 = 到手涨） */
        val netDelta: Double,
        /** taxB - taxA（正 = 税涨） */
        val taxDelta: Double,
        /** 展示行（按 RowKind 固定顺序） */
        val rows: List<CompareRow>,
        /** 归因因素：按 |taxImpact| 降序，最多 3 项 */
        val factors: List<FactorContribution>,
        /** 一句话摘要 i18n id（与参数） */
        val summaryMainRes: Int,
        val summaryMainArgs: Array<Any>,
        val summarySub: String
    )

    // ───────────────────────────── 公开入口 ─────────────────────────────

    fun build(a: SlipStore.MonthlySlip, b: SlipStore.MonthlySlip): CompareReport {
        val ca = SlipCalculator.compute(a)
        val cb = SlipCalculator.compute(b)

        /**
         * Both deltas are B minus A, so a positive netDelta means B takes home more and a positive
         * taxDelta means B pays more tax.
         */
        val netDelta = Money.round(cb.netTakeHome - ca.netTakeHome)
        val taxDelta = Money.round(cb.taxThisMonth - ca.taxThisMonth)

        /**
         * Money rows compare raw slip inputs, except TAX, NET and TAXABLE_CUM, which come from the
         * computed results.
         */
        val rows = listOf(
            // 收入
            rowMoney(RowKind.GROSS, a.gross, b.gross),
            rowMoney(RowKind.BONUS, a.bonusAmount, b.bonusAmount),
            rowText(
                RowKind.BONUS_MODE,
                bonusModeLabel(a.bonusStandalone),
                bonusModeLabel(b.bonusStandalone),
                a.bonusStandalone == b.bonusStandalone
            ),
            // 扣除
            rowMoney(RowKind.PENSION, a.pensionPersonal, b.pensionPersonal),
            rowMoney(RowKind.MEDICAL, a.medicalPersonal, b.medicalPersonal),
            rowMoney(RowKind.UNEMPLOYMENT, a.unemploymentPersonal, b.unemploymentPersonal),
            rowMoney(RowKind.HOUSING, a.housingFundPersonal, b.housingFundPersonal),
            rowMoney(RowKind.SPECIAL, a.specialDeductionMonthly, b.specialDeductionMonthly),
            rowMoney(RowKind.OTHER, a.otherDeductionMonthly, b.otherDeductionMonthly),
            // 落袋
            rowMoney(RowKind.TAX, ca.taxThisMonth, cb.taxThisMonth),
            rowMoney(RowKind.NET, ca.netTakeHome, cb.netTakeHome),
            // 上下文
            rowMoney(RowKind.TAXABLE_CUM, ca.salary.taxableCumulative, cb.salary.taxableCumulative),
            rowText(
                RowKind.BRACKET,
                formatBracket(ca),
                formatBracket(cb),
                ca.salary.bracket.rate == cb.salary.bracket.rate &&
                    ca.salary.bracket.quickDeduction == cb.salary.bracket.quickDeduction
            )
        )

        /**
         * ca is passed in so the baseline tax for A is not computed a second time.
         */
        val factors = attributeFactors(a, b, ca)

        /**
         * A 0.01 dead band keeps rounding noise from reading as a change: a netDelta of 0.005
         * picks the "same" message. The amount argument is passed in every branch, including the
         * "same" one.
         */
        val (mainRes, mainArgs) = when {
            netDelta > 0.01 -> R.string.compare_summary_net_up to
                arrayOf<Any>(Money.format(abs(netDelta)))
            netDelta < -0.01 -> R.string.compare_summary_net_down to
                arrayOf<Any>(Money.format(abs(netDelta)))
            else -> R.string.compare_summary_net_same to arrayOf<Any>(Money.format(abs(netDelta)))
        }
        /**
         * Stays empty when no factor survived the filter in attributeFactors. Otherwise it names
         * the factor count and the signed impact of the largest one, since the list is sorted.
         */
        val summarySub = if (factors.isEmpty()) "" else {
            val top = factors.first()
            "${factors.size} 项归因，首要影响 ${signedMoney(top.taxImpact)}"
        }

        return CompareReport(
            a, b, ca, cb, netDelta, taxDelta, rows, factors, mainRes, mainArgs, summarySub
        )
    }

    /** 拼一段可分享的对比文本 */
    fun shareText(report: CompareReport, labelA: String, labelB: String): String {
        val sb = StringBuilder()
        sb.append(labelB).append(" 对比 ").append(labelA).append("\n")
        sb.append("到手差额：").append(signedMoney(report.netDelta)).append("\n")
        sb.append("个税差额：").append(signedMoney(report.taxDelta)).append("\n")
        // Each line uses the enum constant name, for example GROSS, rather than the localized
        // labelRes.
        report.factors.take(3).forEach { f ->
            sb.append("· ").append(f.kind.name).append(' ')
                .append(signedMoney(f.taxImpact)).append("\n")
        }
        // trim drops the trailing newline left by the last appended line.
        return sb.toString().trim()
    }

    // ───────────────────────────── 内部 helper ─────────────────────────────

    private fun rowMoney(kind: RowKind, a: Double, b: Double): CompareRow {
        // The difference is rounded before the 0.005 test, so tiny float residue counts as no
        // change. For example, a = 100.00 and b = 366.67 gives "+¥266.67", while equal values give
        // a null diffText.
        val delta = Money.round(b - a)
        return CompareRow(
            kind,
            fmt(a), fmt(b),
            if (abs(delta) < 0.005) null else signedMoney(delta),
            a, b
        )
    }

    /**
     * Text rows only show whether the two values match; "≠" marks a difference, and the numeric
     * fields keep their 0.0 defaults.
     */
    private fun rowText(kind: RowKind, a: String, b: String, same: Boolean): CompareRow =
        CompareRow(kind, a, b, if (same) null else "≠")

    /** 单因素隔离：每个因素只把 A 中对应字段替换为 B 的值 */
    private fun attributeFactors(
        a: SlipStore.MonthlySlip,
        b: SlipStore.MonthlySlip,
        baseCompA: SlipCalculator.Computed
    ): List<FactorContribution> {
        val base = baseCompA.taxThisMonth
        val out = ArrayList<FactorContribution>()

        // Each scenario's impact is its recomputed tax minus A's baseline tax. Every factor is
        // measured against A separately, so the impacts need not add up to taxDelta.
        fun factorImpact(slip: SlipStore.MonthlySlip): Double =
            Money.round(SlipCalculator.compute(slip).taxThisMonth - base)

        // 收入：仅 gross
        out += FactorContribution(
            FactorKind.GROSS, factorImpact(a.copy(gross = b.gross))
        )
        // 社保四项一起替换，仅在合计有变化时计入
        val socialChanged = abs(a.socialTotal() - b.socialTotal()) > 0.01
        // The social group is skipped when the totals differ by 0.01 or less, even if individual
        // fields shifted against each other.
        if (socialChanged) {
            out += FactorContribution(
                FactorKind.SOCIAL, factorImpact(
                    a.copy(
                        pensionPersonal = b.pensionPersonal,
                        medicalPersonal = b.medicalPersonal,
                        unemploymentPersonal = b.unemploymentPersonal,
                        housingFundPersonal = b.housingFundPersonal
                    )
                )
            )
        }
        // SPECIAL, OTHER, GROSS and BONUS are always tried. A zero impact from them is removed
        // later by the filter.
        out += FactorContribution(
            FactorKind.SPECIAL, factorImpact(
                a.copy(specialDeductionMonthly = b.specialDeductionMonthly)
            )
        )
        out += FactorContribution(
            FactorKind.OTHER, factorImpact(
                a.copy(otherDeductionMonthly = b.otherDeductionMonthly)
            )
        )
        // 年终奖
        out += FactorContribution(
            FactorKind.BONUS, factorImpact(
                a.copy(bonusAmount = b.bonusAmount)
            )
        )
        // 计税模式只在「模式不同且任一方年终奖金额大于 0」时才是有意义的因素
        if (a.bonusStandalone != b.bonusStandalone &&
            (a.bonusAmount > 0 || b.bonusAmount > 0)) {
            // A mode switch is only evaluated when at least one slip has a positive bonus, because
            // with no bonus the mode has nothing to act on.
            out += FactorContribution(
                FactorKind.BONUS_MODE, factorImpact(
                    a.copy(bonusStandalone = b.bonusStandalone)
                )
            )
        }

        // Factors with an absolute impact under 0.01 are dropped, the rest are sorted by absolute
        // impact and the top three are kept. For example, +50, -120, +0.004, +30 and +10 become
        // -120, +50, +30.
        return out.filter { abs(it.taxImpact) >= 0.01 }
            .sortedByDescending { abs(it.taxImpact) }
            .take(3)
    }

    private fun fmt(v: Double): String = "¥" + Money.format(v)

    /**
     * Zero takes the "+" branch. Negatives format their absolute value so the minus sign is not
     * doubled, giving "-¥100.00".
     */
    private fun signedMoney(v: Double): String =
        if (v >= 0) "+¥${Money.format(v)}" else "-¥${Money.format(-v)}"

    /**
     * Shows the bracket rate as a percentage followed by its quick deduction. build compares both
     * parts with exact equality to decide the "≠" marker.
     */
    private fun formatBracket(c: SlipCalculator.Computed): String =
        "${Money.formatPercent(c.salary.bracket.rate)} · 速算 ${Money.format(c.salary.bracket.quickDeduction)}"

    /**
     * These labels are fixed Chinese text, not resource ids, so they appear as written in rows and
     * comparisons.
     */
    private fun bonusModeLabel(standalone: Boolean): String =
        if (standalone) "单独计税" else "并入综合所得"
}
