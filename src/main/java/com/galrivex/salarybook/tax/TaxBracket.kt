package com.galrivex.salarybook.tax

/** 一档：浮点 upper，适用 taxable <= upper；最高档用 Double.MAX_VALUE 兜底。 */
data class TaxBracket(val upper: Double, val rate: Double, val quickDeduction: Double)
