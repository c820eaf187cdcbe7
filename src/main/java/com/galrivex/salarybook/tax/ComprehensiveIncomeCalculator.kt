/*
 * Computes income tax with stateless functions that take an input record and return a result
 * record. cumulativeWithholding spreads a cumulative tax evenly over the paid months.
 * reverseFromNetSalary calls cumulativeWithholding repeatedly to search for a gross salary.
 * annualSettlement and compareAnnualBonus both price taxable income with the annual bracket table,
 * and their money results pass through Money.round.
 */
package com.galrivex.salarybook.tax

/**
 * 综合所得核心计算（纯函数）。
 * 累计预扣（工资薪金）、全年一次性奖金单独计税与并入综合所得比较、年度汇算清缴、工资倒推。
 *
 * 1. 累计预扣预缴：按 (累计收入 - 累计5000×月 - 累计社保 - 累计专项附加 - 累计其他) 套累计预扣税率表。
 * 2. 全年一次性奖金单独计税：奖金÷12 定月度档，奖金 × 税率 - 速算扣除数。
 * 3. 合并计税：奖金计入当年综合所得（减除社保 + 60000 + 专项附加 + 其他），含奖金与不含奖金的年税之差即奖金税额。
 * 4. 年度汇算清缴：综合所得 = 工资 + (劳务 + 稿酬 + 版税)×0.8；减除 = 社保 + 6万 + 专项附加 + 其他 + 捐赠。
 */
object ComprehensiveIncomeCalculator {

    /**
     * 累计预扣法（月薪制）。
     * - taxableIncome = max(0, 月薪×月数 - 5000×月数 - (社保 + 专项附加 + 其他)×月数)。
     * - annualTax = max(0, rate × taxableIncome - quickDeduction)；monthlyTax = annualTax / 月数。
     * - netIncome = 月薪 - 社保 - monthlyTax。
     * - effectiveRate = monthlyTax / 月薪（月薪为 0 时为 0）。
     * 月数 coerce 到 1..12。
     */
    fun cumulativeWithholding(input: SalaryInput): SalaryResult {
        // Months are clamped to 1..12 and negative amounts count as zero, so the divisor m is
        // never zero.
        val months = input.monthsPaid.coerceIn(1, 12)
        val monthly = input.monthlySalary.coerceAtLeast(0.0)
        val m = months.toDouble()

        val basicTotal = TaxTables.MONTHLY_BASIC_DEDUCTION * m
        val socialTotal = input.socialInsurance.coerceAtLeast(0.0) * m
        val specialTotal = input.specialDeductionMonthly.coerceAtLeast(0.0) * m
        val otherTotal = input.otherDeductionMonthly.coerceAtLeast(0.0) * m

        // Each cumulative figure is the monthly amount times the months, which matches a
        // year-to-date calculation in which every month is the same. Negative taxable income
        // becomes zero.
        val taxableIncome = (monthly * m - basicTotal - socialTotal - specialTotal - otherTotal)
            .coerceAtLeast(0.0)

        val bracket = TaxTables.CUMULATIVE_WITHHOLDING.bracketOf(taxableIncome)
        // Rounded first and then clamped, so a quick deduction larger than rate × income gives
        // zero tax instead of a negative one.
        val cumulativeTax = Money.round(bracket.rate * taxableIncome - bracket.quickDeduction).coerceAtLeast(0.0)
        // The month's tax is the cumulative tax averaged over the months, so 900 over 3 months
        // gives 300. After rounding, monthlyTax × months can differ slightly from cumulativeTax.
        val monthlyTax = Money.round(cumulativeTax / m)
        // Net pay subtracts only social insurance and tax; special and other deductions lower the
        // tax but are not taken from pay.
        val netIncome = Money.round(monthly - input.socialInsurance.coerceAtLeast(0.0) - monthlyTax)
        val effectiveRate = if (monthly > 0.0) monthlyTax / monthly else 0.0

        return SalaryResult(
            taxThisMonth = monthlyTax,
            netIncome = netIncome,
            taxCumulative = cumulativeTax,
            taxableCumulative = taxableIncome,
            bracket = bracket,
            effectiveRate = effectiveRate
        )
    }

    /**
     * 年度汇算清缴。
     * - 综合所得 = 工资 + (劳务 + 稿酬 + 版税) × 0.8
     * - 减除 = 社保 + 60000 + 专项附加 + 其他 + 捐赠
     * - settlement = 已预缴 - 年税；正为退税，负为补税。
     */
    fun annualSettlement(input: SettlementInput): SettlementResult {
        // These incomes are not clamped, and only their sum is scaled by ANNUAL_INCLUSION_RATIO;
        // salary is included whole.
        val otherComprehensive = input.laborIncome + input.manuscriptIncome + input.royaltyIncome
        val grossComprehensiveIncome = Money.round(
            input.salaryIncome + otherComprehensive * TaxTables.ANNUAL_INCLUSION_RATIO
        )

        val totalDeduction = Money.round(
            input.socialInsuranceAnnual +
                TaxTables.ANNUAL_BASIC_DEDUCTION +
                input.specialDeductionAnnual +
                input.otherDeductionAnnual +
                input.donationAnnual
        )

        val taxableIncome = (grossComprehensiveIncome - totalDeduction).coerceAtLeast(0.0)
        val bracket = TaxTables.ANNUAL.bracketOf(taxableIncome)
        val annualTax = TaxTables.ANNUAL.taxOf(taxableIncome)

        // A positive value means tax was overpaid: prepaid 12000 against an annual tax of 10800
        // gives 1200, which fills refund while additionalTax stays 0. A negative value fills
        // additionalTax instead.
        val settlement = Money.round(input.prepaidTax - annualTax)

        return SettlementResult(
            totalIncome = grossComprehensiveIncome,
            deductions = totalDeduction,
            taxableIncome = taxableIncome,
            bracket = bracket,
            taxPayable = annualTax,
            refundOrPay = settlement,
            refund = settlement.coerceAtLeast(0.0),
            additionalTax = (-settlement).coerceAtLeast(0.0),
        )
    }

    /**
     * 全年一次性奖金单独计税 vs 并入综合所得，选税额较少者（相等时选单独计税）。
     * - 单独：奖金÷12 定月度档，税额 = max(0, 奖金 × 税率 - 速算扣除数)，奖金到手 = 奖金 - 单独税额。
     * - 合并：含奖金的年度税额与不含奖金的年度税额之差即奖金税额 Tbonus（减除社保 + 60000 + 专项 + 其他）。
     * - 奖金合并到手 = 奖金 - Tbonus；合并相对单独多交 = Tbonus - 单独税额。
     */
    fun compareAnnualBonus(input: BonusInput): BonusResult {
        val bonus = input.bonusAmount.coerceAtLeast(0.0)
        val monthlyEquivalent = bonus / 12.0
        // The bracket is chosen from the monthly table using one twelfth of the bonus, so 36000 is
        // looked up as 3000. The rate is then applied to the whole bonus.
        val bonusBracket = TaxTables.MONTHLY.bracketOf(monthlyEquivalent)
        val standaloneTaxRounded = Money.round(bonusBracket.rate * bonus - bonusBracket.quickDeduction).coerceAtLeast(0.0)
        val bonusTakeStandalone = Money.round(bonus - standaloneTaxRounded)

        // 不含奖金时基准税额（社保 + 6万 + 专项 + 其他）
        val baseTax = (input.otherComprehensiveIncome -
            (input.socialInsuranceAnnual + TaxTables.ANNUAL_BASIC_DEDUCTION + input.specialDeductionAnnual +
                input.otherDeductionAnnual))
            .coerceAtLeast(0.0)
            .let { TaxTables.ANNUAL.taxOf(it) }

        // 奖金税额 = 含奖金年税 - 不含奖金年税（差额法）
        val taxWithBonus = (input.otherComprehensiveIncome + bonus -
            (input.socialInsuranceAnnual + TaxTables.ANNUAL_BASIC_DEDUCTION + input.specialDeductionAnnual +
                input.otherDeductionAnnual))
            .coerceAtLeast(0.0)
            .let { TaxTables.ANNUAL.taxOf(it) }
        // taxWithBonus and baseTax subtract the same deductions and each clamps at zero, so their
        // difference is the extra annual tax the bonus causes. The final clamp keeps that
        // difference non-negative.
        val mergedTax = Money.round(taxWithBonus - baseTax).coerceAtLeast(0.0)
        val bonusTakeMerged = Money.round(bonus - mergedTax)
        // Positive when merging costs more than standalone taxation.
        val mergedDelta = Money.round(mergedTax - standaloneTaxRounded)

        // Uses <= so that a tie recommends STANDALONE.
        val choice = if (standaloneTaxRounded <= mergedTax) MergeChoice.STANDALONE else MergeChoice.MERGED

        return BonusResult(
            standaloneTax = standaloneTaxRounded,
            standaloneNet = bonusTakeStandalone,
            mergedTax = mergedTax,
            mergedNet = bonusTakeMerged,
            mergedMinusStandalone = mergedDelta,
            standaloneBracket = bonusBracket,
            recommended = choice
        )
    }

    /**
     * 工资倒推：给定目标月到手 netTarget、月数、社保、专项附加，二分 100 次求月薪。
     * 到手低于目标时抬高下界，否则压低上界，返回区间中点。
     */
    fun reverseFromNetSalary(
        netTarget: Double,
        monthsPaid: Int,
        socialInsurance: Double,
        specialDeductionMonthly: Double
    ): Double {
        var low = 0.0
        val target = netTarget.coerceAtLeast(0.0)
        // 上界：到手目标 + 社保 + 足够大常数
        var high = target + socialInsurance + 1_000_000.0
        // Bisection on monthly salary: each step keeps the half in which net pay crosses the
        // target, so it finds the boundary only while net pay rises with salary. The upper bound
        // already exceeds target plus social insurance, the least a salary needs before any tax.
        // If the needed salary lies above that bound, the result settles at the bound.
        repeat(100) {
            val mid = (low + high) / 2
            val result = cumulativeWithholding(
                SalaryInput(
                    monthlySalary = mid,
                    monthsPaid = monthsPaid,
                    socialInsurance = socialInsurance,
                    specialDeductionMonthly = specialDeductionMonthly
                )
            )
            if (result.netIncome < target) {
                low = mid
            } else {
                high = mid
            }
        }
        // After 100 halvings the interval is far narrower than a cent, so the midpoint stands for
        // the boundary salary.
        return Money.round((low + high) / 2)
    }
}
