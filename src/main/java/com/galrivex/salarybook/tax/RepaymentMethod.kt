package com.galrivex.salarybook.tax

/** 房贷还款方式（等额本息 / 等额本金）。 */
enum class RepaymentMethod { EQUAL_PAYMENT, EQUAL_PRINCIPAL }
