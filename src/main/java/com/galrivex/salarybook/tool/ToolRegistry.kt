/*
 * Keeps a fixed catalogue of calculator tools and answers lookups against it. Each private factory
 * builds one ToolSpec that bundles an id, string and icon resources, a category, the input fields
 * with their defaults, comma-separated search keywords and a calculator. The factories run once,
 * when the object is first used, to fill the list; find, all and byCategory only read that list.
 * Field keys are shared constants, so several tools describe their inputs under the same key. Two
 * internal helpers format yuan amounts and tax bracket ranges for the tools.
 */
package com.galrivex.salarybook.tool

import android.content.Context
import com.galrivex.salarybook.R
import com.galrivex.salarybook.tax.FundWithdrawalScenario
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.tax.SocialInsuranceCalculator
import com.galrivex.salarybook.tax.TaxBracket
import com.galrivex.salarybook.tax.TaxBracketTable
import com.galrivex.salarybook.tax.WorkerCategory

/** All tools. Adding a tool = adding one [ToolSpec] here. */
object ToolRegistry {

    /**
     * Keys passed to FieldSpec to identify each input. Several are reused across tools: KEY_INCOME
     * by seven tools, KEY_CITY by two and KEY_PRINCIPAL by two. Changing a value here changes the
     * key for every tool that uses it.
     */
    const val KEY_INCOME = "income"
    const val KEY_COST = "cost"
    const val KEY_SALARY = "salary"
    const val KEY_SOCIAL = "social"
    const val KEY_SPECIAL = "special"
    const val KEY_MONTHS = "months"
    const val KEY_CITY = "city"
    const val KEY_NET_TARGET = "net_target"
    const val KEY_BIRTH_YEAR = "birth_year"
    const val KEY_BIRTH_MONTH = "birth_month"
    const val KEY_CATEGORY = "category"
    const val KEY_AGE = "age"
    const val KEY_PENSION_BASE = "pension_base"
    const val KEY_MONTHS_SERVED = "months_served"
    /**
     * Used by both the deposit tool and the car loan tool, with a different label resource in
     * each.
     */
    const val KEY_PRINCIPAL = "principal"
    const val KEY_DEPOSIT_RATE = "deposit_rate"
    const val KEY_DEPOSIT_MONTHS = "deposit_months"
    const val KEY_COMPOUND = "compound"
    const val KEY_LOAN_RATE = "loan_rate"
    const val KEY_LOAN_MONTHS = "loan_months"
    const val KEY_FUND_BALANCE = "fund_balance"
    const val KEY_FUND_MONTHLY = "fund_monthly"
    const val KEY_FUND_SCENARIO = "fund_scenario"
    const val KEY_FUND_RATE = "fund_rate"

    /**
     * Built once from the factories below; a factory that is not called here is never reachable
     * through find, all or byCategory. This order is the order all() returns and byCategory keeps.
     * The 16 ids listed are all distinct.
     */
    private val all: List<ToolSpec> = listOf(
        laborTool(),
        manuscriptTool(),
        royaltyTool(),
        incidentalTool(),
        dividendTool(),
        businessTool(),
        amountChineseTool(),
        retirementAgeTool(),
        retirementPensionTool(),
        socialInsuranceTool(),
        reverseSalaryTool(),
        taxRateTableTool(),
        depositTool(),
        carLoanTool(),
        fundWithdrawalTool(),
        taxCalendarTool(),
    )

    /**
     * Scans the list in order and returns the first spec whose id matches exactly, or null for an
     * unknown id. If two specs ever shared an id, the later one could not be found.
     */
    fun find(id: String): ToolSpec? = all.firstOrNull { it.id == id }

    /**
     * Returns the registry's own list rather than a copy. It is typed as read-only List.
     */
    fun all(): List<ToolSpec> = all

    /**
     * Keeps registration order and yields an empty list when no tool has the category. With the
     * list above, TAX gives 8 tools, FINANCE gives 5 and DAILY gives 3.
     */
    fun byCategory(category: ToolCategory): List<ToolSpec> =
        all.filter { it.category == category }

    /**
     * The calculator is given in two forms in this registry: a function reference such as
     * LaborToolRows::invoke, or an object passed directly, such as RoyaltyTool.
     */
    private fun laborTool() = ToolSpec(
        id = "labor",
        titleRes = R.string.tool_labor_title,
        iconRes = R.drawable.ic_tool_labor,
        summaryRes = R.string.tool_labor_summary,
        category = ToolCategory.TAX,
        fields = listOf(
            FieldSpec(KEY_INCOME, R.string.field_income, FieldType.AMOUNT, default = 10000.0),
        ),
        keywords = "劳务,外快,代开发票,预扣,兼职,劳务报酬",
        calculator = LaborToolRows::invoke,
    )

    /**
     * Has the same single income field as the labor tool, but its default is 5000.0 instead of
     * 10000.0.
     */
    private fun manuscriptTool() = ToolSpec(
        id = "manuscript",
        titleRes = R.string.tool_manuscript_title,
        iconRes = R.drawable.ic_tool_manuscript,
        summaryRes = R.string.tool_manuscript_summary,
        category = ToolCategory.TAX,
        fields = listOf(
            FieldSpec(KEY_INCOME, R.string.field_income, FieldType.AMOUNT, default = 5000.0),
        ),
        keywords = "稿酬,稿费,文章,写稿,出版,翻译,看书稿",
        calculator = ManuscriptTool::compute,
    )

    private fun royaltyTool() = ToolSpec(
        id = "royalty",
        titleRes = R.string.tool_royalty_title,
        iconRes = R.drawable.ic_tool_royalty,
        summaryRes = R.string.tool_royalty_summary,
        category = ToolCategory.TAX,
        fields = listOf(
            FieldSpec(KEY_INCOME, R.string.field_income, FieldType.AMOUNT, default = 10000.0),
        ),
        keywords = "特许权,版权,专利,授权,版税,使用费",
        calculator = RoyaltyTool,
    )

    /**
     * Reuses KEY_INCOME but labels the field with the prize-income string, so only the label tells
     * it apart from the other income tools.
     */
    private fun incidentalTool() = ToolSpec(
        id = "incidental",
        titleRes = R.string.tool_incidental_title,
        iconRes = R.drawable.ic_tool_incidental,
        summaryRes = R.string.tool_incidental_summary,
        category = ToolCategory.TAX,
        fields = listOf(
            FieldSpec(KEY_INCOME, R.string.field_prize_income, FieldType.AMOUNT, default = 10000.0),
        ),
        keywords = "中奖,彩票,抽奖,红包,偶然所得,中彩",
        calculator = IncidentalToolRows::invoke,
    )

    /**
     * Reuses KEY_INCOME with the dividend-income label and a default of 20000.0.
     */
    private fun dividendTool() = ToolSpec(
        id = "dividend",
        titleRes = R.string.tool_dividend_title,
        iconRes = R.drawable.ic_tool_dividend,
        summaryRes = R.string.tool_dividend_summary,
        category = ToolCategory.TAX,
        fields = listOf(
            FieldSpec(KEY_INCOME, R.string.field_dividend_income, FieldType.AMOUNT, default = 20000.0),
        ),
        keywords = "股息,红利,分红,股票,持股",
        calculator = DividendToolRows::invoke,
    )

    /**
     * The only tax tool with two inputs: annual income (default 300000.0) and cost (default
     * 100000.0).
     */
    private fun businessTool() = ToolSpec(
        id = "business",
        titleRes = R.string.tool_business_title,
        iconRes = R.drawable.ic_tool_business,
        summaryRes = R.string.tool_business_summary,
        category = ToolCategory.TAX,
        fields = listOf(
            FieldSpec(KEY_INCOME, R.string.field_annual_business_income, FieldType.AMOUNT, default = 300000.0),
            FieldSpec(KEY_COST, R.string.field_cost, FieldType.AMOUNT, default = 100000.0),
        ),
        keywords = "经营,个体,个体户,独资,合伙,网店,摆摊,老板",
        calculator = BusinessTool,
    )

    /**
     * Stores an arbitrary amount under KEY_INCOME. The default 123456.78 includes cents, so the
     * field carries fractional values.
     */
    private fun amountChineseTool() = ToolSpec(
        id = "amount_cn",
        titleRes = R.string.tool_amount_cn_title,
        iconRes = R.drawable.ic_tool_amount_cn,
        summaryRes = R.string.tool_amount_cn_summary,
        category = ToolCategory.DAILY,
        fields = listOf(
            FieldSpec(
                KEY_INCOME, R.string.field_amount, FieldType.AMOUNT, default = 123456.78,
            ),
        ),
        keywords = "大写,小写,金额中文,票据,财务,报销",
        calculator = AmountChineseTool,
    )

    /**
     * Birth year and month are INT fields with defaults 1980 and 1. The category select takes one
     * option per WorkerCategory constant, valued by its ordinal and given an empty label. The
     * default 0.0 therefore picks the first constant, and reordering the enum changes which
     * category a given value means.
     */
    private fun retirementAgeTool() = ToolSpec(
        id = "retirement_age",
        titleRes = R.string.tool_retirement_age_title,
        iconRes = R.drawable.ic_tool_retirement,
        summaryRes = R.string.tool_retirement_age_summary,
        category = ToolCategory.DAILY,
        fields = listOf(
            FieldSpec(
                KEY_BIRTH_YEAR, R.string.field_birth_year, FieldType.INT,
                default = 1980.0, suffixRes = R.string.unit_year,
            ),
            FieldSpec(
                KEY_BIRTH_MONTH, R.string.field_birth_month, FieldType.INT,
                default = 1.0, suffixRes = R.string.unit_month,
            ),
            FieldSpec(
                KEY_CATEGORY, R.string.field_worker_category, FieldType.SELECT, default = 0.0,
                options = WorkerCategory.values().map { SelectOption(it.ordinal.toDouble(), "") },
            ),
        ),
        keywords = "退休,延迟退休,退休年龄,几岁退休,退休时间",
        calculator = RetirementAgeTool::compute,
    )

    /**
     * Defaults describe retiring at 60 with a contribution base of 8000.0 and 360 months served,
     * which is 30 years.
     */
    private fun retirementPensionTool() = ToolSpec(
        id = "retirement_pension",
        titleRes = R.string.tool_pension_title,
        iconRes = R.drawable.ic_tool_pension,
        summaryRes = R.string.tool_pension_summary,
        category = ToolCategory.DAILY,
        fields = listOf(
            FieldSpec(
                KEY_AGE, R.string.field_retire_age, FieldType.INT,
                default = 60.0, suffixRes = R.string.unit_age,
            ),
            FieldSpec(KEY_PENSION_BASE, R.string.field_contribution_base, FieldType.AMOUNT, default = 8000.0),
            FieldSpec(
                KEY_MONTHS_SERVED, R.string.field_months_served, FieldType.INT,
                default = 360.0, suffixRes = R.string.unit_months,
            ),
        ),
        keywords = "养老金,退休金,社保金,退休工资,养老保险",
        calculator = RetirementPensionTool::compute,
    )

    /**
     * City options are valued by their index in SocialInsuranceCalculator.PROFILES and labelled
     * with that profile's city key. The default 0.0 selects the first profile. The fund rate is a
     * PERCENT field that defaults to 12.0.
     */
    private fun socialInsuranceTool() = ToolSpec(
        id = "social_insurance",
        titleRes = R.string.tool_social_title,
        iconRes = R.drawable.ic_tool_social,
        summaryRes = R.string.tool_social_summary,
        category = ToolCategory.FINANCE,
        fields = listOf(
            FieldSpec(KEY_SALARY, R.string.field_monthly_salary, FieldType.AMOUNT, default = 15000.0),
            FieldSpec(
                KEY_CITY, R.string.field_city, FieldType.SELECT, default = 0.0,
                options = SocialInsuranceCalculator.PROFILES.mapIndexed { index, p ->
                    SelectOption(index.toDouble(), p.city.key)
                },
            ),
            FieldSpec(
                KEY_FUND_RATE, R.string.field_fund_rate, FieldType.PERCENT,
                default = 12.0, suffixRes = R.string.unit_percent,
            ),
        ),
        keywords = "社保,五险,公积金,社保基数,单位缴,个人缴",
        calculator = SocialInsuranceTool,
    )

    /**
     * Four inputs: target net pay, social amount, special deduction and a month count that
     * defaults to 12.
     */
    private fun reverseSalaryTool() = ToolSpec(
        id = "reverse_salary",
        titleRes = R.string.tool_reverse_title,
        iconRes = R.drawable.ic_tool_reverse,
        summaryRes = R.string.tool_reverse_summary,
        category = ToolCategory.FINANCE,
        fields = listOf(
            FieldSpec(KEY_NET_TARGET, R.string.field_net_target, FieldType.AMOUNT, default = 15000.0),
            FieldSpec(KEY_SOCIAL, R.string.field_social, FieldType.AMOUNT, default = 2000.0),
            FieldSpec(KEY_SPECIAL, R.string.field_special_deduction, FieldType.AMOUNT, default = 1000.0),
            FieldSpec(
                KEY_MONTHS, R.string.field_months, FieldType.INT,
                default = 12.0, suffixRes = R.string.unit_months,
            ),
        ),
        keywords = "到手,倒推,反推,税前,发多少,到手价",
        calculator = ReverseSalaryTool::compute,
    )

    /**
     * With no fields, the input map carries no values. The result depends only on what
     * TaxRateTableCalculator builds.
     */
    private fun taxRateTableTool() = ToolSpec(
        id = "tax_rate_table",
        titleRes = R.string.tool_rate_table_title,
        iconRes = R.drawable.ic_tool_rate_table,
        summaryRes = R.string.tool_rate_table_summary,
        category = ToolCategory.TAX,
        fields = emptyList(),
        keywords = "税率,税率表,速查,个税税率,档位",
        calculator = TaxRateTableCalculator,
    )

    /**
     * The compound select has exactly two options, valued 0.0 and 1.0, both with empty labels; the
     * default is 0.0. The rate defaults to 2.6 percent over 12 months.
     */
    private fun depositTool() = ToolSpec(
        id = "deposit",
        titleRes = R.string.tool_deposit_title,
        iconRes = R.drawable.ic_tool_deposit,
        summaryRes = R.string.tool_deposit_summary,
        category = ToolCategory.FINANCE,
        fields = listOf(
            FieldSpec(KEY_PRINCIPAL, R.string.field_deposit_principal, FieldType.AMOUNT, default = 100000.0),
            FieldSpec(
                KEY_DEPOSIT_RATE, R.string.field_deposit_rate, FieldType.PERCENT,
                default = 2.6, suffixRes = R.string.unit_percent,
            ),
            FieldSpec(
                KEY_DEPOSIT_MONTHS, R.string.field_deposit_months, FieldType.INT,
                default = 12.0, suffixRes = R.string.unit_months,
            ),
            FieldSpec(
                KEY_COMPOUND, R.string.field_deposit_compound, FieldType.SELECT, default = 0.0,
                options = listOf(SelectOption(0.0, ""), SelectOption(1.0, "")),
            ),
        ),
        keywords = "存款,利息,银行,定期,活期,存钱,理财",
        calculator = DepositTool,
    )

    /**
     * Shares KEY_PRINCIPAL with the deposit tool. Defaults are a loan of 100000.0 at 3.5 percent
     * over 36 months.
     */
    private fun carLoanTool() = ToolSpec(
        id = "car_loan",
        titleRes = R.string.tool_car_loan_title,
        iconRes = R.drawable.ic_tool_car_loan,
        summaryRes = R.string.tool_car_loan_summary,
        category = ToolCategory.FINANCE,
        fields = listOf(
            FieldSpec(KEY_PRINCIPAL, R.string.field_car_loan_amount, FieldType.AMOUNT, default = 100000.0),
            FieldSpec(
                KEY_LOAN_RATE, R.string.field_car_loan_rate, FieldType.PERCENT,
                default = 3.5, suffixRes = R.string.unit_percent,
            ),
            FieldSpec(
                KEY_LOAN_MONTHS, R.string.field_car_loan_months, FieldType.INT,
                default = 36.0, suffixRes = R.string.unit_months,
            ),
        ),
        keywords = "车贷,汽车贷款,分期,月供",
        calculator = CarLoanTool,
    )

    /**
     * The city options are built the same way as in the social insurance tool, so a given index
     * names the same PROFILES entry in both tools. Scenario options use FundWithdrawalScenario
     * ordinals with empty labels, with the same reordering concern as WorkerCategory.
     */
    private fun fundWithdrawalTool() = ToolSpec(
        id = "fund_withdrawal",
        titleRes = R.string.tool_fund_withdraw_title,
        iconRes = R.drawable.ic_tool_fund_withdraw,
        summaryRes = R.string.tool_fund_withdraw_summary,
        category = ToolCategory.FINANCE,
        fields = listOf(
            FieldSpec(KEY_FUND_BALANCE, R.string.field_fund_balance, FieldType.AMOUNT, default = 50000.0),
            FieldSpec(KEY_FUND_MONTHLY, R.string.field_fund_monthly, FieldType.AMOUNT, default = 2000.0),
            FieldSpec(
                KEY_CITY, R.string.field_city, FieldType.SELECT, default = 0.0,
                options = SocialInsuranceCalculator.PROFILES.mapIndexed { index, p ->
                    SelectOption(index.toDouble(), p.city.key)
                },
            ),
            FieldSpec(
                KEY_FUND_SCENARIO, R.string.field_fund_scenario, FieldType.SELECT, default = 0.0,
                options = FundWithdrawalScenario.values().map { SelectOption(it.ordinal.toDouble(), "") },
            ),
        ),
        keywords = "公积金,提取,租房提取,买房提取,销户",
        calculator = FundWithdrawalToolRows::invoke,
    )

    /**
     * With no fields, TaxCalendarTool gets no user values to read.
     */
    private fun taxCalendarTool() = ToolSpec(
        id = "tax_calendar",
        titleRes = R.string.tool_calendar_title,
        iconRes = R.drawable.ic_tool_calendar,
        summaryRes = R.string.tool_calendar_summary,
        category = ToolCategory.TAX,
        fields = emptyList(),
        keywords = "日历,申报,报税,时间节点,截止日期",
        calculator = TaxCalendarTool,
    )

    /** Formats a yuan amount with a leading ¥ — shared helper for tools. */
    internal fun yuan(value: Double): String = "¥" + Money.format(value)

    /** Range label for bracket [index] of [table]. */
    internal fun bracketRange(ctx: Context, table: TaxBracketTable, index: Int, bracket: TaxBracket): String =
        if (index == 0) {
            // The index 0 case is checked first, so a table with a single bracket takes this
            // branch even though 0 is also its lastIndex. Only this bracket's upper limit and
            // quick deduction are shown. The index must lie within table.brackets.
            ctx.getString(
                R.string.res_bracket_range_first, yuan(bracket.upper),
                yuan(bracket.quickDeduction),
            )
        } else if (index == table.brackets.lastIndex) {
            // The last bracket has no upper limit, so only its lower bound is shown.
            ctx.getString(
                R.string.res_bracket_range_last, yuan(table.brackets[index - 1].upper),
                yuan(bracket.quickDeduction),
            )
        } else {
            // A middle bracket's lower bound is taken from the previous bracket's upper limit. For
            // example, index 2 shows brackets[1].upper to brackets[2].upper, followed by
            // brackets[2].quickDeduction, with every amount formatted by yuan.
            ctx.getString(
                R.string.res_bracket_range, yuan(table.brackets[index - 1].upper),
                yuan(bracket.upper), yuan(bracket.quickDeduction),
            )
        }
}
