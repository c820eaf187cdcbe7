package com.galrivex.salarybook.tax

/**
 * 匡算输入（金额按"元/月"）。
 */
data class SalaryInput(
    val monthlySalary: Double,        // 本月应发工资（元）
    val monthsPaid: Int = 12,         // 已发月数
    val socialInsurance: Double = 0.0, // 社保个人月负担（元）
    val specialDeductionMonthly: Double = 0.0, // 专项附加扣除月合计（元）
    val otherDeductionMonthly: Double = 0.0,   // 其它扣除月合计（元）
)
