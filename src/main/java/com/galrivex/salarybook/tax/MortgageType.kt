/*
 * Lists the three loan kinds: commercial, housing fund, or both combined.
 */
package com.galrivex.salarybook.tax

enum class MortgageType {
    COMMERCIAL,
    HOUSING_FUND,
    COMBINED,
}
