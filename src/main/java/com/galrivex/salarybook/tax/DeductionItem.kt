package com.galrivex.salarybook.tax

/** 专项附加扣除项（七项）。 */
enum class DeductionItem(val order: Int) {
    /**
     * order values match declaration order and the item order used in
     * DeductionCalculator.calculate.
     */
    INFANT_CARE(1),           // 婴幼儿照护：2000元/孩/月
    CHILD_EDUCATION(2),       // 子女教育：2000元/孩/月
    CONTINUING_EDUCATION(3),  // 继续教育：400元/月(48月) 或 3600元/年
    SERIOUS_ILLNESS(4),       // 大病医疗：自付>15000的部分/年，80000上限（年一次性，不在月摊）
    HOUSING_LOAN_INTEREST(5), // 住房贷款利息：1000元/月
    HOUSING_RENT(6),          // 住房租金：按档位，房贷开启时不计
    ELDERLY_SUPPORT(7),       // 赡养老人：独生3000/月，非独生分摊≤1500/月
}
