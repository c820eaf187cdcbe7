package com.galrivex.salarybook.tax

/** 延迟退休的职工类别。 */
enum class WorkerCategory(val originalAge: Int, val delayStepMonths: Int, val maxDelayMonths: Int, val targetAge: Int) {
    /** 男职工：原 60 岁，每 4 个月延 1 个月，最长 36 个月（延到 63 周岁）。 */
    MALE_SIXTY(originalAge = 60, delayStepMonths = 4, maxDelayMonths = 36, targetAge = 63),

    /** 女职工：原 50 岁，每 2 个月延 1 个月，最长 60 个月（延到 55 周岁）。 */
    FEMALE_FIFTY(originalAge = 50, delayStepMonths = 2, maxDelayMonths = 60, targetAge = 55),

    /** 女职工：原 55 岁，每 4 个月延 1 个月，最长 36 个月（延到 58 周岁）。 */
    FEMALE_FIFTY_FIVE(originalAge = 55, delayStepMonths = 4, maxDelayMonths = 36, targetAge = 58)
}
