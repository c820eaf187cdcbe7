/*
 * Keeps the calculator inputs (salary, city, housing fund rate, special deductions and mortgage
 * figures) in MMKVStore. Each property reads or writes its own key on every access rather than
 * caching. Every numeric setter clamps before writing, and several getters clamp again on read, so
 * stored values stay bounded. housingFundRate and currentProfile depend on city, and
 * loadDeductionMonthlyTotal feeds the stored deduction set into DeductionCalculator. reset removes
 * the listed keys, after which every getter falls back to its default.
 */
package com.galrivex.salarybook.store

import com.galrivex.salarybook.tax.City
import com.galrivex.salarybook.tax.ContinuingEduType
import com.galrivex.salarybook.tax.DeductionCalculator
import com.galrivex.salarybook.tax.DeductionInput
import com.galrivex.salarybook.tax.RentTier
import com.galrivex.salarybook.tax.SocialInsuranceCalculator
import com.galrivex.salarybook.tax.SocialInsuranceProfile
import com.galrivex.salarybook.tax.TaxTables
import com.galrivex.salarybook.util.MMKVStore

/**
 * 计算器工具输入持久化（所有 Key 以 "calc_" 为前缀）。
 */
object CalcPrefs {
    private const val KEY_MONTHLY_SALARY = "calc_monthly_salary"
    private const val KEY_MONTHS_PAID = "calc_months_paid"
    private const val KEY_SOCIAL_MONTHLY = "calc_social_monthly"
    private const val KEY_CITY = "calc_city"
    private const val KEY_FUND_RATE = "calc_fund_rate"

    /** 税前月薪（元） */
    var monthlySalary: Double
        get() = MMKVStore.getDouble(KEY_MONTHLY_SALARY, 15000.0)
        set(value) = MMKVStore.putDouble(KEY_MONTHLY_SALARY, value.coerceAtLeast(0.0))

    /** 已缴月数 1-12 */
    var monthsPaid: Int
        get() = MMKVStore.getInt(KEY_MONTHS_PAID, 12).coerceIn(1, 12)
        set(value) = MMKVStore.putInt(KEY_MONTHS_PAID, value.coerceIn(1, 12))

    /** 月社保+公积金总扣（元） */
    var socialInsuranceMonthly: Double
        get() = MMKVStore.getDouble(KEY_SOCIAL_MONTHLY, 0.0)
        set(value) = MMKVStore.putDouble(KEY_SOCIAL_MONTHLY, value.coerceAtLeast(0.0))

    /** 当前城市；MMKV 中可能存“城市 key”，也可能存“中文城市名”，这里兼容 */
    var city: City
        get() {
            // BEIJING's key is used when nothing is stored. A stored value is matched against City
            // keys first, then against Chinese city names, and anything else yields BEIJING. The
            // setter always writes value.key, so a stored name is replaced by a key on the next
            // write.
            val raw = MMKVStore.getString(KEY_CITY, City.BEIJING.key)
            City.values().firstOrNull { it.key == raw }?.let { return it }
            // 兼容中文城市名
            return when (raw) {
                "北京" -> City.BEIJING
                "上海" -> City.SHANGHAI
                "广州" -> City.GUANGZHOU
                "深圳" -> City.SHENZHEN
                "杭州" -> City.HANGZHOU
                else -> City.BEIJING
            }
        }
        set(value) = MMKVStore.putString(KEY_CITY, value.key)

    /** 公积金比例；未存值时返回该城市默认值 */
    var housingFundRate: Double
        get() {
            // NaN marks the absent value, so any real stored number, including 0.0, is returned
            // unchanged. Only a missing value falls through to the current city's personal rate.
            // Example: setting 0.15 stores 0.12, and reading then returns 0.12 whatever the city.
            val stored = MMKVStore.getDouble(KEY_FUND_RATE, Double.NaN)
            if (!stored.isNaN()) return stored
            return SocialInsuranceCalculator.profile(city).housingFund.personal
        }
        set(value) = MMKVStore.putDouble(KEY_FUND_RATE, value.coerceIn(0.05, 0.12))

    /**
     * Reads city from storage on each call, so it follows the latest saved city.
     */
    fun currentProfile(): SocialInsuranceProfile = SocialInsuranceCalculator.profile(city)

    // ---- 专项附加扣除 ----
    private const val KEY_PREFIX = "calc_"
    private const val KEY_INFANT_COUNT = "calc_ded_infant"
    private const val KEY_CHILD_COUNT = "calc_ded_child"
    private const val KEY_EDU_TYPE = "calc_ded_edu_type"
    private const val KEY_EDU_MONTHS = "calc_ded_edu_months"
    private const val KEY_MEDICAL_SELF_PAID = "calc_ded_medical"
    private const val KEY_HOUSING_LOAN = "calc_ded_loan"
    private const val KEY_RENT_ENABLED = "calc_ded_rent"
    private const val KEY_RENT_TIER = "calc_ded_rent_tier"
    private const val KEY_ELDERLY_ENABLED = "calc_ded_elderly_enabled"
    private const val KEY_ELDERLY_SOLE = "calc_ded_elderly_sole"
    private const val KEY_ELDERLY_SHARED = "calc_ded_elderly_shared"

    /** 读取「专项附加扣除」。 */
    fun loadDeductionInput(): DeductionInput {
        // Counts are floored at 0 on read, so a stored -1 becomes 0.
        val infant = MMKVStore.getInt(KEY_INFANT_COUNT, 0).coerceAtLeast(0)
        val child = MMKVStore.getInt(KEY_CHILD_COUNT, 0).coerceAtLeast(0)
        val eduTypeRaw = MMKVStore.getString(KEY_EDU_TYPE, "")
        // Only the two exact enum names map to a type; the empty default or any other text gives
        // null.
        val eduType = when (eduTypeRaw) {
            "ACADEMIC" -> ContinuingEduType.ACADEMIC
            "CERTIFICATE" -> ContinuingEduType.CERTIFICATE
            else -> null
        }
        // Months are clamped to 0..TaxTables.CONTINUING_EDU_ACADEMIC_MONTHS on read.
        // saveDeductionInput only floors them at 0, so the upper bound is applied here.
        val eduMonths = MMKVStore.getInt(KEY_EDU_MONTHS, 0).coerceIn(0, TaxTables.CONTINUING_EDU_ACADEMIC_MONTHS)
        val medical = MMKVStore.getDouble(KEY_MEDICAL_SELF_PAID, 0.0).coerceAtLeast(0.0)
        val loan = MMKVStore.getBoolean(KEY_HOUSING_LOAN, false)
        val rentEnabled = MMKVStore.getBoolean(KEY_RENT_ENABLED, false)
        val rentTierRaw = MMKVStore.getString(KEY_RENT_TIER, "")
        // An unknown or empty tier name falls back to TIER_1, even when rent is disabled.
        val rentTier = RentTier.values().firstOrNull { it.name == rentTierRaw }
            ?: RentTier.TIER_1
        val elderlyEnabled = MMKVStore.getBoolean(KEY_ELDERLY_ENABLED, false)
        val elderlySole = MMKVStore.getBoolean(KEY_ELDERLY_SOLE, true)
        // With nothing stored, the shared amount starts at ELDERLY_SHARED_MAX, and any stored
        // value is clamped into 0..ELDERLY_SHARED_MAX. The sole-child flag above defaults to true.
        val elderlyShared = MMKVStore.getDouble(KEY_ELDERLY_SHARED, TaxTables.ELDERLY_SHARED_MAX)
            .coerceIn(0.0, TaxTables.ELDERLY_SHARED_MAX)
        return DeductionInput(
            infantCount = infant,
            childCount = child,
            continuingEduType = eduType,
            continuingEduMonths = eduMonths,
            medicalSelfPaid = medical,
            housingLoanEnabled = loan,
            rentEnabled = rentEnabled,
            rentTier = rentTier,
            elderlyEnabled = elderlyEnabled,
            elderlySoleChild = elderlySole,
            elderlySharedMonthly = elderlyShared
        )
    }

    /**
     * Writes every field of the input. Enum fields are stored by name, and a null education type
     * is stored as an empty string, which loadDeductionInput reads back as null.
     * elderlySharedMonthly is written as given and bounded only when read.
     */
    fun saveDeductionInput(input: DeductionInput) {
        MMKVStore.putInt(KEY_INFANT_COUNT, input.infantCount.coerceAtLeast(0))
        MMKVStore.putInt(KEY_CHILD_COUNT, input.childCount.coerceAtLeast(0))
        MMKVStore.putString(KEY_EDU_TYPE, input.continuingEduType?.name ?: "")
        MMKVStore.putInt(KEY_EDU_MONTHS, input.continuingEduMonths.coerceAtLeast(0))
        MMKVStore.putDouble(KEY_MEDICAL_SELF_PAID, input.medicalSelfPaid.coerceAtLeast(0.0))
        MMKVStore.putBoolean(KEY_HOUSING_LOAN, input.housingLoanEnabled)
        MMKVStore.putBoolean(KEY_RENT_ENABLED, input.rentEnabled)
        MMKVStore.putString(KEY_RENT_TIER, input.rentTier.name)
        MMKVStore.putBoolean(KEY_ELDERLY_ENABLED, input.elderlyEnabled)
        MMKVStore.putBoolean(KEY_ELDERLY_SOLE, input.elderlySoleChild)
        MMKVStore.putDouble(KEY_ELDERLY_SHARED, input.elderlySharedMonthly)
    }

    /** 当前保存的扣除组合每月合计（元） */
    fun loadDeductionMonthlyTotal(): Double =
        DeductionCalculator.calculate(loadDeductionInput()).monthlyTotal

    // ---- 房贷/房价 输入 ----
    private const val KEY_LOAN_AMOUNT = "calc_loan_amount"
    private const val KEY_LOAN_YEARS = "calc_loan_years"
    private const val KEY_FUND_AMOUNT = "calc_fund_amount"
    private const val KEY_HOUSE_PRICE = "calc_house_price"
    private const val KEY_HOUSE_AREA = "calc_house_area"
    private const val KEY_DOWN_PAYMENT = "calc_down_payment"
    private const val KEY_RATE_PARAM = "calc_rate_param"
    private const val KEY_FIRST_MONTH = "calc_first_month"

    /**
     * Defaults to 1,000,000 when unset; negative values are stored as 0.
     */
    var loanAmount: Double
        get() = MMKVStore.getDouble(KEY_LOAN_AMOUNT, 1_000_000.0)
        set(value) = MMKVStore.putDouble(KEY_LOAN_AMOUNT, value.coerceAtLeast(0.0))

    /**
     * Clamped to 1..30 on both read and write, so a stored 40 reads as 30.
     */
    var loanYears: Int
        get() = MMKVStore.getInt(KEY_LOAN_YEARS, 30).coerceIn(1, 30)
        set(value) = MMKVStore.putInt(KEY_LOAN_YEARS, value.coerceIn(1, 30))

    var fundAmount: Double
        get() = MMKVStore.getDouble(KEY_FUND_AMOUNT, 0.0)
        set(value) = MMKVStore.putDouble(KEY_FUND_AMOUNT, value.coerceAtLeast(0.0))

    var housePrice: Double
        get() = MMKVStore.getDouble(KEY_HOUSE_PRICE, 3_000_000.0)
        set(value) = MMKVStore.putDouble(KEY_HOUSE_PRICE, value.coerceAtLeast(0.0))

    var houseArea: Double
        get() = MMKVStore.getDouble(KEY_HOUSE_AREA, 90.0)
        set(value) = MMKVStore.putDouble(KEY_HOUSE_AREA, value.coerceAtLeast(0.0))

    /** 首付比例% */
    var downPaymentRatio: Double
        get() = MMKVStore.getDouble(KEY_DOWN_PAYMENT, 30.0).coerceIn(0.0, 100.0)
        set(value) = MMKVStore.putDouble(KEY_DOWN_PAYMENT, value.coerceIn(0.0, 100.0))

    var rateParam: Double
        get() = MMKVStore.getDouble(KEY_RATE_PARAM, 9.0)
        set(value) = MMKVStore.putDouble(KEY_RATE_PARAM, value.coerceAtLeast(0.0))

    /**
     * Clamped to 0..12 on read and write, with 0 as the default.
     */
    var firstPaymentMonth: Int
        get() = MMKVStore.getInt(KEY_FIRST_MONTH, 0).coerceIn(0, 12)
        set(value) = MMKVStore.putInt(KEY_FIRST_MONTH, value.coerceIn(0, 12))

    /** 清空所有工具输入（含城市、扣除、房贷等）。 */
    fun reset() {
        // Keys are listed one by one, so a key added to this object is cleared only if it is also
        // added here.
        val keys = listOf(
            KEY_MONTHLY_SALARY, KEY_MONTHS_PAID, KEY_SOCIAL_MONTHLY,
            KEY_CITY, KEY_FUND_RATE,
            // 扣除
            KEY_INFANT_COUNT, KEY_CHILD_COUNT, KEY_EDU_TYPE, KEY_EDU_MONTHS,
            KEY_MEDICAL_SELF_PAID, KEY_HOUSING_LOAN, KEY_RENT_ENABLED, KEY_RENT_TIER,
            KEY_ELDERLY_ENABLED, KEY_ELDERLY_SOLE, KEY_ELDERLY_SHARED,
            // 房贷
            KEY_LOAN_AMOUNT, KEY_LOAN_YEARS, KEY_FUND_AMOUNT, KEY_HOUSE_PRICE,
            KEY_HOUSE_AREA, KEY_DOWN_PAYMENT, KEY_RATE_PARAM, KEY_FIRST_MONTH
        )
        keys.forEach { MMKVStore.remove(it) }
    }
}
