/*
 * The four contribution kinds; calculate produces one result for each.
 */
package com.galrivex.salarybook.tax

/** 五险一金项目。 */
enum class SocialInsuranceItem {
    PENSION,
    MEDICAL,
    UNEMPLOYMENT,
    HOUSING_FUND,
}
