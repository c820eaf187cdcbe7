/*
 * Checks each tax and money calculator against figures worked by hand, one test per calculator.
 * Each test calls the calculator's entry point directly with plain arguments and compares the
 * result fields. Doubles are compared within half a cent through eq, unless a test passes a wider
 * tolerance. No Android code or storage runs here; SlipStore.MonthlySlip serves only as the input
 * record of the slip comparison engine.
 */
package com.galrivex.salarybook.tax

import com.galrivex.salarybook.store.SlipStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Expected figures are worked by hand from the rules, noted beside each check. */
class TaxCalculatorsTest {

    /**
     * The default tolerance of 0.005 is half a cent, so results must agree to the cent.
     */
    private fun eq(expected: Double, actual: Double, delta: Double = 0.005) = assertEquals(expected, actual, delta)

    @Test fun monthlyWithholding() {
        // 12 × (15000 − 5000 − 1500 − 2000) = 78000 → 10 % − 2520 = 5280, 440 a month.
        val r = ComprehensiveIncomeCalculator.cumulativeWithholding(SalaryInput(15000.0, 12, 1500.0, 2000.0))
        eq(78000.0, r.taxableCumulative); eq(5280.0, r.taxCumulative); eq(440.0, r.taxThisMonth)
        // The net is 15000 − 1500 − 440 = 13060. The 2000 deduction lowers the tax but is not
        // taken from pay.
        eq(13060.0, r.netIncome)
    }

    @Test fun annualSettlementCountsLabourOnce() {
        // Labour 10000 counts as 8000: 120000 + 8000 − (12000 + 60000 + 24000) = 32000 → 3 % = 960.
        val r = ComprehensiveIncomeCalculator.annualSettlement(
            SettlementInput(
                salaryIncome = 120000.0, laborIncome = 10000.0,
                socialInsuranceAnnual = 12000.0, specialDeductionAnnual = 24000.0, prepaidTax = 3000.0,
            )
        )
        eq(128000.0, r.totalIncome); eq(96000.0, r.deductions); eq(960.0, r.taxPayable)
        // The refund is the prepaid 3000 − 960 = 2040, and additionalTax stays 0 because the
        // prepaid tax exceeds what is payable.
        eq(2040.0, r.refund); eq(0.0, r.additionalTax)
    }

    @Test fun bonusStandaloneVersusMerged() {
        // 36000 ÷ 12 = 3000 → 3 % → 1080 alone. Merged on 200000: 176000 → 18280, 140000 → 11480, so 6800.
        val high = ComprehensiveIncomeCalculator.compareAnnualBonus(BonusInput(36000.0, 200000.0))
        // mergedMinusStandalone is 6800 − 1080 = 5720, and with the merged tax higher the
        // standalone mode is the one recommended.
        eq(1080.0, high.standaloneTax); eq(6800.0, high.mergedTax); eq(5720.0, high.mergedMinusStandalone)
        assertEquals(MergeChoice.STANDALONE, high.recommended)
        // Without other income the bonus stays under the 60000 basic deduction: merged costs 0.
        val low = ComprehensiveIncomeCalculator.compareAnnualBonus(BonusInput(36000.0))
        // The standalone tax is still 1080 here, so the merged tax of 0 makes merging the cheaper
        // choice.
        eq(0.0, low.mergedTax); assertEquals(MergeChoice.MERGED, low.recommended)
    }

    @Test fun reverseSalary() {
        // In the 10 % bracket net = S − 2000 − (0.1 (S − 8000) − 210) = 0.9 S − 990 = 15000 → S = 17766.67.
        eq(17766.67, ComprehensiveIncomeCalculator.reverseFromNetSalary(15000.0, 12, 2000.0, 1000.0), 0.011)
    }

    @Test fun socialInsuranceByCity() {
        // Beijing 10000: 800 + 200 + 50 + 1200 personal, 1600 + 1000 + 50 + 1200 employer.
        val bj = SocialInsuranceCalculator.calculate(10000.0, SocialInsuranceCalculator.profile(City.BEIJING))
        // The total is 2250 + 3850 = 6100, the personal and employer sides added together.
        eq(2250.0, bj.personalTotal); eq(3850.0, bj.employerTotal); eq(6100.0, bj.total)
        // Hangzhou 20000: 1600 + 400 + 100 + 2400 personal; Beijing 50000 is capped at its base 35283.
        eq(4500.0, SocialInsuranceCalculator.calculate(20000.0, SocialInsuranceCalculator.profile(City.HANGZHOU)).personalTotal)
        // Only base is checked here, so this case confirms the ceiling is applied but says nothing
        // of the totals.
        eq(35283.0, SocialInsuranceCalculator.calculate(50000.0, SocialInsuranceCalculator.profile(City.BEIJING)).base)
    }

    @Test fun specialDeductions() {
        // Child 2000 + certificate 3600/12 + loan 1000 (rent dropped) + shared elderly 1000 = 4300;
        // illness 40000 − 15000 = 25000 a year.
        val r = DeductionCalculator.calculate(
            DeductionInput(
                childCount = 1, continuingEduType = ContinuingEduType.CERTIFICATE, medicalSelfPaid = 40000.0,
                housingLoanEnabled = true, rentEnabled = true,
                elderlyEnabled = true, elderlySoleChild = false, elderlySharedMonthly = 1000.0,
            )
        )
        // The annual total is 4300 × 12 + 25000 = 51600 + 25000 = 76600. The illness amount is
        // counted only once a year.
        eq(4300.0, r.monthlyTotal); eq(25000.0, r.annualOnlyTotal); eq(76600.0, r.annualTotal)
        // The loan and rent switches are both on, which raises the exclusion flag and sets rent to
        // 0.
        eq(0.0, r.monthlyByItem.getValue(DeductionItem.HOUSING_RENT)); assertTrue(r.mutualExclusion)
        // A 24-month degree still counts 400 a month within one year.
        val academic = DeductionInput(continuingEduType = ContinuingEduType.ACADEMIC, continuingEduMonths = 24)
        eq(400.0, DeductionCalculator.calculate(academic).monthlyByItem.getValue(DeductionItem.CONTINUING_EDUCATION))
    }

    @Test fun providentFundWithdrawal() {
        // Rent in Beijing: 1500 a month for 10000 / 2000 = 5 months = 7500; leaving takes it all.
        val rent = ProvidentFundCalculator.calculate(ProvidentFundInput(10000.0, 2000.0), City.BEIJING)
        eq(7500.0, rent.withdrawable); eq(1500.0, rent.monthlyQuota)
        val leave = ProvidentFundCalculator.calculate(
            ProvidentFundInput(10000.0, scenario = FundWithdrawalScenario.LEAVE), City.BEIJING
        )
        // Leaving pays out the whole 10000 balance in one lump sum.
        eq(10000.0, leave.lumpSum)
    }

    @Test fun retirementAge() {
        // Women (50) born 1990-01 reach the full 60 months: 2045-01; men born 1980-01 the full 36: 2043-01.
        val f = RetirementAgeCalculator.calculate(1990, 1, WorkerCategory.FEMALE_FIFTY)
        assertEquals(2045 to 1, f.retireYear to f.retireMonth)
        val m = RetirementAgeCalculator.calculate(1980, 1, WorkerCategory.MALE_SIXTY)
        assertEquals(2043 to 1, m.retireYear to m.retireMonth)
        // Someone born in mid-1960 is expected to be untouched by the added months, so affected is
        // false.
        assertFalse(RetirementAgeCalculator.calculate(1960, 6, WorkerCategory.MALE_SIXTY).affected)
        // From 2025-01 on the first month is added: step count + 1.
        for ((born, retires) in listOf(
            Triple(1965, 1, WorkerCategory.MALE_SIXTY) to (2025 to 2),
            Triple(1965, 5, WorkerCategory.MALE_SIXTY) to (2025 to 7),
            Triple(1975, 6, WorkerCategory.FEMALE_FIFTY_FIVE) to (2031 to 11),
        )) {
            // Each case pairs a birth year, birth month and category with the expected retirement
            // year and month.
            val r = RetirementAgeCalculator.calculate(born.first, born.second, born.third)
            assertEquals(retires, r.retireYear to r.retireMonth)
        }
    }

    @Test fun mortgage() {
        // 1,000,000 over 30 years at 4.2 %: annuity 4890.17; equal principal starts 2777.78 + 3500
        // and pays 3500 × 361 / 2 = 631750 interest.
        val pay = MortgageCalculator.calculateLoan(1_000_000.0, 4.2, 30, RepaymentMethod.EQUAL_PAYMENT)
        // 4890.17 × 360 − 1000000 = 760461.20, which is 0.63 off the expected interest. The 2.0
        // tolerance absorbs that gap from rounding the payment.
        eq(4890.17, pay.monthlyPayment); eq(760461.83, pay.totalInterest, 2.0)
        val principal = MortgageCalculator.calculateLoan(1_000_000.0, 4.2, 30, RepaymentMethod.EQUAL_PRINCIPAL)
        // 6277.78 is 1000000 ÷ 360 = 2777.78 of principal plus the first month's interest of
        // 1000000 × 4.2 % ÷ 12 = 3500.
        eq(6277.78, principal.monthlyPayment); eq(631750.0, principal.totalInterest, 2.0)
    }

    @Test fun deposit() {
        // 100000 at 2.6 % for 12 months: simple 2600; monthly compounding 100000 × (1 + 0.026/12)^12.
        eq(102600.0, DepositCalculator.calculate(DepositInput(100000.0, 2.6, 12)).totalAmount)
        // The fourth argument set to true switches the deposit from simple interest to monthly
        // compounding.
        eq(102631.21, DepositCalculator.calculate(DepositInput(100000.0, 2.6, 12, true)).totalAmount)
    }

    @Test fun amountInChinese() {
        assertEquals("壹拾贰万伍仟元整", ChineseAmountConverter.convert(125000.0))
        // Both the zero thousands and the zero tens of 300504.23 must each produce one 零.
        assertEquals("叁拾万零伍佰零肆元贰角叁分", ChineseAmountConverter.convert(300504.23))
        // An all-zero 万 section before a four-digit section still reads 零.
        assertEquals("壹亿零壹仟元整", ChineseAmountConverter.convert(100001000.0))
    }

    @Test fun labourManuscriptRoyaltyWithholding() {
        // Labour 30000 − 20 % = 24000 → 30 % − 2000 = 5200; the annual figure is that 24000, not 19200.
        val labour = WithholdingIncomeCalculator.calculate(WithholdingIncomeType.LABOR, 30000.0)
        // The tax is 24000 × 30 % − 2000 = 5200, and annualIncluded keeps that 24000.
        eq(5200.0, labour.tax); eq(24000.0, labour.annualIncluded)
        // Labour 3000 − 800 = 2200 → 440.
        eq(440.0, WithholdingIncomeCalculator.calculate(WithholdingIncomeType.LABOR, 3000.0).tax)
        // Manuscript 10000 → 8000 × 0.7 = 5600 → 1120; royalty 10000 → 8000 → 1600.
        val manuscript = WithholdingIncomeCalculator.calculate(WithholdingIncomeType.MANUSCRIPT, 10000.0)
        // annualIncluded is the figure after the 0.7 factor, 5600, and not the 8000.
        eq(1120.0, manuscript.tax); eq(5600.0, manuscript.annualIncluded)
        val royalty = WithholdingIncomeCalculator.calculate(WithholdingIncomeType.ROYALTY, 10000.0)
        eq(1600.0, royalty.tax); eq(8000.0, royalty.annualIncluded)
    }

    @Test fun businessIncome() {
        // 300000 − 100000 = 200000 → 20 % − 10500 = 29500.
        val r = BusinessIncomeCalculator.calculate(300000.0, 100000.0)
        // netIncome is 300000 − 29500, which takes the tax from the first argument rather than
        // from the 200000 left after costs.
        eq(29500.0, r.tax); eq(270500.0, r.netIncome)
    }

    @Test fun slipCompareSeparatesBonusAmountFromMode() {
        // 48000 merged onto 120000 of salary costs 8280 − 3480 = 4800; standalone it costs 4590.
        // Dropping the bonus saves 4800, switching the mode alone saves 210.
        val a = SlipStore.MonthlySlip(2024, 12, gross = 10000.0, bonusAmount = 48000.0, bonusStandalone = false)
        // The second slip drops the bonus and switches the mode at once. The factors must come in
        // the order BONUS, then BONUS_MODE, with these amounts.
        val report = SlipCompareEngine.build(a, a.copy(bonusAmount = 0.0, bonusStandalone = true))
        assertEquals(
            listOf(SlipCompareEngine.FactorKind.BONUS to -4800.0, SlipCompareEngine.FactorKind.BONUS_MODE to -210.0),
            report.factors.map { it.kind to it.taxImpact }
        )
    }
}
