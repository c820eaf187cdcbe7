package com.galrivex.salarybook.tax

/** 房贷三类算法的语义类别。 */
enum class RateAlgorithm { LPR_BASE, DISCOUNT, SPREAD }
