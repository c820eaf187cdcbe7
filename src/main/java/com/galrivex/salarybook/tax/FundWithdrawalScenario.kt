package com.galrivex.salarybook.tax

/**
 * Housing-fund ("公积金") withdrawal scenario; [fullWithdrawal] marks whether
 * the whole balance is withdrawn.
 */
enum class FundWithdrawalScenario(val fullWithdrawal: Boolean) {
    /** 租房提取 */
    RENT(false),
    /** 购房提取 */
    BUY_HOUSE(true),
    /** 离职提取 */
    LEAVE(true),
    /** 退休提取 */
    RETIRE(true),
}
