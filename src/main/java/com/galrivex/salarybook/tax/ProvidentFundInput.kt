package com.galrivex.salarybook.tax

/** 公积金提取匡算输入。 */
data class ProvidentFundInput(
    val accountBalance: Double,
    val monthlyDeposit: Double = 0.0,
    val depositMonths: Int = 0,
    val scenario: FundWithdrawalScenario = FundWithdrawalScenario.RENT,
)
