/*
 * Holds a computed mortgage: totals, the first row's payment and principal, and the per-period
 * schedule rows.
 */
package com.galrivex.salarybook.tax

data class MortgageResult(
    val loanAmount: Double,
    val annualRate: Double,
    val totalPeriods: Int,
    val monthlyPayment: Double,
    val totalInterest: Double,
    val totalPayment: Double,
    val firstPrincipal: Double,
    val schedule: List<Installment>,
    /** 贷款首次还款时间展示 */
    val firstPaymentLabel: String = "",
)
