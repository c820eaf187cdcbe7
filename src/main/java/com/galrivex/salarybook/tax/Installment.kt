/*
 * One repayment period: payment split into principal and interest, and remaining balance.
 */
package com.galrivex.salarybook.tax

data class Installment(
    val period: Int,
    val payment: Double,
    val principal: Double,
    val interest: Double,
    val remaining: Double
)
