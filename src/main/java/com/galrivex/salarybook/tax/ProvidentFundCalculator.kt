/*
 * Estimates how much of a provident fund balance can be withdrawn. A full-withdrawal scenario
 * returns the whole balance as a lump sum. Otherwise it returns a monthly quota, capped by the
 * city's rent limit, times an estimated number of months.
 */
package com.galrivex.salarybook.tax

object ProvidentFundCalculator {
    private const val DEFAULT_ESTIMATED_MONTHS = 12

    // 各城市公积金租房提取月最高限额（元）
    val RENT_MONTHLY_LIMITS = mapOf(
        City.BEIJING to 1500.0,
        City.SHANGHAI to 2000.0,
        City.SHENZHEN to 2000.0,
        City.GUANGZHOU to 2000.0,
        City.HANGZHOU to 2000.0,
    )
    const val DEFAULT_RENT_MONTHLY_LIMIT = 2000.0

    fun calculate(input: ProvidentFundInput, city: City): ProvidentFundResult {
        val balance = input.accountBalance.coerceAtLeast(0.0)
        // Cities missing from the map use the 2,000 default.
        val monthlyLimit = RENT_MONTHLY_LIMITS[city] ?: DEFAULT_RENT_MONTHLY_LIMIT

        return when {
            input.scenario.fullWithdrawal -> ProvidentFundResult(
                balance,
                balance,
                0.0,
                ProvidentFundNoteKind.LUMP_SUM,
            )
            else -> {
                val monthly = minOf(monthlyLimit, balance)
                // Months are the balance divided by the deposit, floored and at least 1. For
                // example, a balance of 30,000 with a deposit of 2,000 gives 15 months at 2,000,
                // for a maximum of 30,000.
                val months = if (input.monthlyDeposit > 0) {
                    (balance / input.monthlyDeposit).toInt().coerceAtLeast(1)
                } else {
                    // A zero or negative deposit uses 12 months.
                    DEFAULT_ESTIMATED_MONTHS
                }
                val max = minOf(balance, months * monthly)
                ProvidentFundResult(
                    max,
                    0.0,
                    monthly,
                    ProvidentFundNoteKind.MONTHLY_QUOTA,
                )
            }
        }
    }
}
