/*
 * Keeps monthly salary slips as one JSON string in the key-value store. Nothing is cached, so
 * every call reads and decodes the whole array through loadAll. save and delete load the full
 * list, filter it by year and month, and pass the result to persist, which rewrites the entire
 * string. encode and parse must agree on field names.
 */
package com.galrivex.salarybook.store

import com.galrivex.salarybook.util.MMKVStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * 月度工资条档案的本地持久化层。
 *
 * 以 JSON 数组存储在 MMKV key `monthly_slip_v1` 下，按 (year, month) 一月一条；
 * 同月后存的覆盖前一条，写入时按年、月倒序排列。
 */
object SlipStore {

    /**
     * Changing this key hides all slips saved so far, since loadAll would then see a blank value
     * and return an empty list.
     */
    private const val KEY_SLIPS = "monthly_slip_v1"

    /** 按 (year, month) 唯一键；同一键覆盖式保存——同月后存的覆盖前一条，避免重复堆积脏数据。 */
    data class MonthlySlip(
        val year: Int,
        val month: Int,
        val gross: Double = 0.0,           //当月应发
        val pensionPersonal: Double = 0.0, //当月个人养老
        val medicalPersonal: Double = 0.0, //当月个人医疗
        val unemploymentPersonal: Double = 0.0, //当月个人失业
        val housingFundPersonal: Double = 0.0,  //当月个人公积金
        val specialDeductionMonthly: Double = 0.0, //当月专项扣除合计
        val otherDeductionMonthly: Double = 0.0,   //当月其它扣除
        val bonusAmount: Double = 0.0,            //当月发放的年终奖金额（0 表示当月无年终奖）
        val bonusStandalone: Boolean = true,      //该笔年终奖是单独计算(true)还是并入当月(false)
        val savedAt: Long = System.currentTimeMillis()
    ) {
        /** 主键，形如 `year_month` —— 一月一档。 */
        fun key(): String = "${year}_$month"

        /** 五险一金个人缴存合计 = 养老 + 医疗 + 失业 + 公积金。 */
        fun socialTotal(): Double = pensionPersonal + medicalPersonal + unemploymentPersonal + housingFundPersonal
    }

    fun loadAll(): List<MonthlySlip> {
        val raw = MMKVStore.getString(KEY_SLIPS, "")
        if (raw.isBlank()) return emptyList()
        return try {
            // Entries that are not JSON objects are skipped. A string that does not parse as an
            // array gives an empty list, not an exception.
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { parse(it) } }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** 取指定月份档案；该月尚未保存返回 null。 */
    fun load(year: Int, month: Int): MonthlySlip? =
        loadAll().firstOrNull { it.year == year && it.month == month }

    /** 覆盖式保存：同 (year, month) 旧条先移除再追加（保存时间取当前时间），列表按最新月份在前排序。 */
    fun save(slip: MonthlySlip) {
        // Filtering before the add ensures at most one entry per year and month, even when the
        // caller passes a slip for a month already stored.
        val list = loadAll().filterNot { it.year == slip.year && it.month == slip.month }.toMutableList()
        list.add(slip.copy(savedAt = System.currentTimeMillis()))
        persist(list)
    }

    /**
     * Deleting a month that was never saved still rewrites the store with the same contents.
     */
    fun delete(year: Int, month: Int) {
        persist(loadAll().filterNot { it.year == year && it.month == month })
    }

    fun count(): Int = loadAll().size

    /** 已保存月份集合。 */
    fun savedMonths(): Set<Pair<Int, Int>> = loadAll().map { it.year to it.month }.toSet()

    private fun persist(list: List<MonthlySlip>) {
        val arr = JSONArray()
        // Sorting happens here, not on load, so loadAll returns the stored order: 2024-01 comes
        // before 2023-12.
        list.sortedWith(compareByDescending<MonthlySlip> { it.year }.thenByDescending { it.month })
            .forEach { arr.put(encode(it)) }
        MMKVStore.putString(KEY_SLIPS, arr.toString())
    }

    /**
     * Short keys such as "pension" are the stored format. parse reads the same names, so renaming
     * one side loses those values for existing data.
     */
    private fun encode(s: MonthlySlip): JSONObject = JSONObject().apply {
        put("year", s.year)
        put("month", s.month)
        put("gross", s.gross)
        put("pension", s.pensionPersonal)
        put("medical", s.medicalPersonal)
        put("unemployment", s.unemploymentPersonal)
        put("housing", s.housingFundPersonal)
        put("special", s.specialDeductionMonthly)
        put("other", s.otherDeductionMonthly)
        put("bonus", s.bonusAmount)
        put("bonusStandalone", s.bonusStandalone)
        put("savedAt", s.savedAt)
    }

    /**
     * Missing amounts read as 0.0. month is clamped, so a stored 0 reads as 1 and 13 reads as 12.
     * A missing savedAt takes the time of the read.
     */
    private fun parse(o: JSONObject): MonthlySlip = MonthlySlip(
        year = o.optInt("year"),
        month = o.optInt("month").coerceIn(1, 12),
        gross = o.optDouble("gross", 0.0),
        pensionPersonal = o.optDouble("pension", 0.0),
        medicalPersonal = o.optDouble("medical", 0.0),
        unemploymentPersonal = o.optDouble("unemployment", 0.0),
        housingFundPersonal = o.optDouble("housing", 0.0),
        specialDeductionMonthly = o.optDouble("special", 0.0),
        otherDeductionMonthly = o.optDouble("other", 0.0),
        bonusAmount = o.optDouble("bonus", 0.0),
        bonusStandalone = o.optBoolean("bonusStandalone", true),
        savedAt = o.optLong("savedAt", System.currentTimeMillis())
    )
}
