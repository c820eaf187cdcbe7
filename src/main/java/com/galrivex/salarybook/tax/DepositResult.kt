/*
 * Deposit outcome: maturity total, earned interest, and interest-to-principal ratio.
 */
package com.galrivex.salarybook.tax

data class DepositResult(
    val totalAmount: Double,
    val interest: Double,
    val effectiveRate: Double
)
