/*
 * Maps each constant of seven enums used by the tools to an Android string resource ID for
 * display. The result is an R.string ID that must be resolved against a Context, not the label
 * text itself. Each mapping is an exhaustive `when` with no else branch. Adding a constant to any
 * of these enums therefore stops compilation until its label is added here.
 */
package com.galrivex.salarybook.tool

import com.galrivex.salarybook.R
import com.galrivex.salarybook.tax.City
import com.galrivex.salarybook.tax.ContinuingEduType
import com.galrivex.salarybook.tax.FundWithdrawalScenario
import com.galrivex.salarybook.tax.ProvidentFundNoteKind
import com.galrivex.salarybook.tax.RentTier
import com.galrivex.salarybook.tax.SocialInsuranceItem
import com.galrivex.salarybook.tax.WorkerCategory

/* 各枚举类型对应的显示文案资源。 */

fun WorkerCategory.labelRes(): Int = when (this) {
    // The label depends only on the constant; the retirement-age fields that WorkerCategory
    // carries are not read here.
    WorkerCategory.MALE_SIXTY -> R.string.worker_cat_male_sixty
    WorkerCategory.FEMALE_FIFTY -> R.string.worker_cat_female_fifty
    WorkerCategory.FEMALE_FIFTY_FIVE -> R.string.worker_cat_female_fifty_five
}

fun FundWithdrawalScenario.labelRes(): Int = when (this) {
    FundWithdrawalScenario.RENT -> R.string.fund_scenario_rent
    FundWithdrawalScenario.BUY_HOUSE -> R.string.fund_scenario_buy_house
    FundWithdrawalScenario.LEAVE -> R.string.fund_scenario_leave
    FundWithdrawalScenario.RETIRE -> R.string.fund_scenario_retire
}

fun RentTier.labelRes(): Int = when (this) {
    RentTier.TIER_1 -> R.string.rent_tier_1
    RentTier.TIER_2 -> R.string.rent_tier_2
    RentTier.TIER_3 -> R.string.rent_tier_3
}

fun ContinuingEduType.labelRes(): Int = when (this) {
    ContinuingEduType.ACADEMIC -> R.string.edu_type_academic
    ContinuingEduType.CERTIFICATE -> R.string.edu_type_certificate
}

fun SocialInsuranceItem.labelRes(): Int = when (this) {
    SocialInsuranceItem.PENSION -> R.string.sec_item_pension
    SocialInsuranceItem.MEDICAL -> R.string.sec_item_medical
    SocialInsuranceItem.UNEMPLOYMENT -> R.string.sec_item_unemployment
    // HOUSING_FUND maps to the sec_item_fund key, so the resource name does not mirror the
    // constant name.
    SocialInsuranceItem.HOUSING_FUND -> R.string.sec_item_fund
}

fun City.labelRes(): Int = when (this) {
    City.BEIJING -> R.string.city_beijing
    City.SHANGHAI -> R.string.city_shanghai
    City.SHENZHEN -> R.string.city_shenzhen
    City.GUANGZHOU -> R.string.city_guangzhou
    City.HANGZHOU -> R.string.city_hangzhou
}

fun ProvidentFundNoteKind.labelRes(): Int = when (this) {
    ProvidentFundNoteKind.LUMP_SUM -> R.string.res_fund_note_lump
    ProvidentFundNoteKind.MONTHLY_QUOTA -> R.string.res_fund_note_monthly
}
