package com.galrivex.salarybook.tax

/** 劳务报酬 / 稿酬 / 特许权使用费 预扣个人所得税。 */
enum class WithholdingIncomeType {
    /** 劳务报酬。 */
    LABOR,

    /** 稿酬。 */
    MANUSCRIPT,

    /** 特许权使用费。 */
    ROYALTY
}
