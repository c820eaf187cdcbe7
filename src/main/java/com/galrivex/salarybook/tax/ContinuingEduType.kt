package com.galrivex.salarybook.tax

/** 继续教育类型（专项附加）。 */
enum class ContinuingEduType {
    /** 学历（学位）继续教育：400 元/月，最多计 48 个月。 */
    ACADEMIC,
    /** 职业资格等：3600 元/年。 */
    CERTIFICATE
}
