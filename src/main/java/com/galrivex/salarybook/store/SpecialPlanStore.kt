/*
 * Persists a list of deduction items, plus an assumed salary and month count, as key–value entries
 * in MMKV. save writes the item list as a JSON array, and load parses it back. load falls back to
 * defaultItems when the stored string is blank, is an empty array or fails to parse. totalMonthly
 * calls load only when no list is passed in. The assumed salary and month count are clamped both
 * when written and when read.
 */
package com.galrivex.salarybook.store

import com.galrivex.salarybook.tax.TaxTables
import com.galrivex.salarybook.util.MMKVStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * 专项附加扣除计划本地存储，共 7 类。
 *
 * 每项包含：
 *   - boolean 是否启用
 *   - double  月度金额
 *   - int     起始月份（1-12）
 *
 * 持久化为 JSON 数组到 MMKV，key = special_plan_v1。
 */
object SpecialPlanStore {

    /**
     * The item array and the two assumed values live under separate keys, so saving one never
     * overwrites the others.
     */
    private const val KEY_ITEMS = "special_plan_v1"
    private const val KEY_ASSUME_SALARY = "special_assume_salary_v1"
    private const val KEY_ASSUME_MONTH = "special_assume_month_v1"

    /**
     * key is the string stored in each JSON object's "type" field; fromKey maps it back and
     * returns null for unknown strings.
     */
    enum class ItemType(val key: String) {
        CHILD_EDUCATION("child_edu"),       // 子女教育 2000
        CONTINUING_EDUCATION("cont_edu"),   // 继续教育 400
        HOUSING_LOAN("housing_loan"),       // 住房贷款利息 1000
        HOUSING_RENT("housing_rent"),       // 住房租金 1500
        ELDERLY("elderly"),                 // 赡养老人 3000
        INFANT("infant"),                   // 3 岁以下婴幼儿照护 2000
        SERIOUS_ILLNESS("illness");         // 大病医疗

        companion object {
            fun fromKey(key: String): ItemType? = values().firstOrNull { it.key == key }
        }
    }

    data class Item(
        val type: ItemType,
        val enabled: Boolean = false,
        val monthlyAmount: Double = 0.0,
        val startMonth: Int = 1
    )

    /** 默认 7 类，均未启用。 */
    fun defaultItems(): List<Item> = listOf(
        Item(ItemType.CHILD_EDUCATION, false, TaxTables.CHILD_EDUCATION_MONTHLY),
        Item(ItemType.CONTINUING_EDUCATION, false, TaxTables.CONTINUING_EDU_ACADEMIC_MONTHLY),
        Item(ItemType.HOUSING_LOAN, false, TaxTables.HOUSING_LOAN_MONTHLY),
        Item(ItemType.HOUSING_RENT, false, TaxTables.RENT_TIER_1),
        Item(ItemType.ELDERLY, false, TaxTables.ELDERLY_SOLE_MONTHLY),
        Item(ItemType.INFANT, false, TaxTables.INFANT_CARE_MONTHLY),
        Item(ItemType.SERIOUS_ILLNESS, false, 0.0)
    )

    /**
     * Entries that are not objects or have an unknown type are dropped, so the result can hold
     * fewer than seven items, or none at all. startMonth is clamped, e.g. 0 becomes 1 and 15
     * becomes 12.
     */
    fun load(): List<Item> {
        val s = MMKVStore.getString(KEY_ITEMS, "")
        if (s.isBlank()) return defaultItems()
        return try {
            val arr = JSONArray(s)
            // This return exits load itself, not just the try block.
            if (arr.length() == 0) return defaultItems()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val tp = ItemType.fromKey(o.optString("type")) ?: return@mapNotNull null
                Item(
                    type = tp,
                    enabled = o.optBoolean("enabled", false),
                    monthlyAmount = o.optDouble("amount", 0.0),
                    startMonth = o.optInt("startMonth", 1).coerceIn(1, 12)
                )
            }
        } catch (e: Exception) {
            // Any parse exception, such as a malformed JSON string, yields the defaults instead of
            // failing.
            defaultItems()
        }
    }

    /**
     * Overwrites the whole stored list with items in the given order, duplicates included; values
     * are written unclamped, and startMonth is only clamped later by load.
     */
    fun save(items: List<Item>) {
        val arr = JSONArray()
        items.forEach { item ->
            arr.put(JSONObject().apply {
                put("type", item.type.key)
                put("enabled", item.enabled)
                put("amount", item.monthlyAmount)
                put("startMonth", item.startMonth)
            })
        }
        MMKVStore.putString(KEY_ITEMS, arr.toString())
    }

    /** 已启用项的月度金额合计（负数按 0 计）。 */
    fun totalMonthly(items: List<Item> = load()): Double =
        items.filter { it.enabled }.sumOf { it.monthlyAmount.coerceAtLeast(0.0) }

    /** 假设工资，不小于 0。 */
    fun assumeSalary(): Double =
        MMKVStore.getDouble(KEY_ASSUME_SALARY, 15000.0).coerceAtLeast(0.0)

    /** 已申报月数（1-12）。 */
    fun assumeMonthsPaid(): Int =
        MMKVStore.getInt(KEY_ASSUME_MONTH, 12).coerceIn(1, 12)

    /**
     * Clamps before storing, e.g. salary -500 is stored as 0 and monthsPaid 0 as 1.
     */
    fun saveAssume(salary: Double, monthsPaid: Int) {
        MMKVStore.putDouble(KEY_ASSUME_SALARY, salary.coerceAtLeast(0.0))
        MMKVStore.putInt(KEY_ASSUME_MONTH, monthsPaid.coerceIn(1, 12))
    }
}
