/*
 * Keeps an offline income ledger as one JSON array string under a single MMKV key, and turns
 * entries into tax figures. Each change (add, remove, update) reloads the full list, rebuilds it,
 * rewrites the whole array through persist and returns the new list, ordered newest first by
 * timestamp. evaluate sends each entry to a tax calculator chosen by its category, and summarize
 * adds those results into rounded totals.
 */
package com.galrivex.salarybook.store

import com.galrivex.salarybook.R
import com.galrivex.salarybook.tax.BusinessIncomeCalculator
import com.galrivex.salarybook.tax.ComprehensiveIncomeCalculator
import com.galrivex.salarybook.tax.FlatRateIncomeCalculator
import com.galrivex.salarybook.tax.Money
import com.galrivex.salarybook.tax.SalaryInput
import com.galrivex.salarybook.tax.TaxTables
import com.galrivex.salarybook.tax.WithholdingIncomeCalculator
import com.galrivex.salarybook.tax.WithholdingIncomeType
import com.galrivex.salarybook.util.MMKVStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * 收入流水 · 持久化与税额换算（离线，MMKV JSON）。
 */
object LedgerStore {

    /**
     * Storage key for the whole array; the other KEY_ constants are per-entry JSON field names
     * shared by load and persist, so renaming one leaves stored data unread.
     */
    private const val KEY_LEDGER = "income_ledger_v1"
    private const val KEY_ID = "id"
    private const val KEY_CATEGORY = "category"
    private const val KEY_AMOUNT = "amount"
    private const val KEY_NOTE = "note"
    private const val KEY_TIMESTAMP = "timestamp"
    private const val KEY_COST = "cost"

    /**
     * key is what gets persisted; fromKey maps any unknown or empty key to WAGE, so an entry
     * missing its category loads as a wage entry.
     */
    enum class Category(val key: String, val iconRes: Int, val titleRes: Int) {
        WAGE("wage", R.drawable.ic_ledger_wage, R.string.ledger_cat_wage),
        LABOR("labor", R.drawable.ic_ledger_labor, R.string.ledger_cat_labor),
        MANUSCRIPT("manuscript", R.drawable.ic_ledger_labor, R.string.ledger_cat_manuscript),
        DIVIDEND("dividend", R.drawable.ic_ledger_invest, R.string.ledger_cat_dividend),
        BONUS("bonus", R.drawable.ic_ledger_bonus, R.string.ledger_cat_bonus),
        BUSINESS("business", R.drawable.ic_ledger_business, R.string.ledger_cat_business);

        companion object {
            fun fromKey(key: String): Category =
                values().firstOrNull { it.key == key } ?: WAGE
        }
    }

    /**
     * cost is read only by the BUSINESS branch of evaluate.
     */
    data class Entry(
        val id: String,
        val category: Category,
        val amount: Double,
        val note: String,
        val timestamp: Long,
        val cost: Double = 0.0
    )

    data class Summary(
        val grossTotal: Double,
        val taxTotal: Double,
        val netTotal: Double,
        val settlementIncluded: Double
    )

    fun load(): List<Entry> {
        val raw = MMKVStore.getString(KEY_LEDGER, "")
        /**
         * Nothing stored yet, or a blank value, yields an empty list without parsing.
         */
        if (raw.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Missing fields fall back to the opt defaults ("" for strings, 0.0 for amounts, 0
                // for timestamp), so partial entries still load.
                Entry(
                    id = o.optString(KEY_ID),
                    category = Category.fromKey(o.optString(KEY_CATEGORY)),
                    amount = o.optDouble(KEY_AMOUNT, 0.0),
                    note = o.optString(KEY_NOTE),
                    timestamp = o.optLong(KEY_TIMESTAMP),
                    cost = o.optDouble(KEY_COST, 0.0)
                )
            }.sortedByDescending { it.timestamp }
        } catch (e: Exception) {
            // A parse failure deletes the stored ledger, so it is discarded and later loads start
            // empty.
            MMKVStore.remove(KEY_LEDGER)
            emptyList()
        }
    }

    fun add(entry: Entry): List<Entry> {
        // The new entry goes first; because the sort is stable, it stays ahead of older entries
        // with the same timestamp.
        val next = (listOf(entry) + load()).sortedByDescending { it.timestamp }
        persist(next)
        return next
    }

    fun remove(id: String): List<Entry> {
        // Drops every entry with that id, duplicates included; an unknown id still rewrites
        // storage unchanged.
        val next = load().filterNot { it.id == id }
        persist(next)
        return next
    }

    fun update(entry: Entry): List<Entry> {
        // An id with no match is not appended; the list is re-sorted because the replacement may
        // carry a new timestamp.
        val next = load()
            .map { if (it.id == entry.id) entry else it }
            .sortedByDescending { it.timestamp }
        persist(next)
        return next
    }

    fun clear() {
        MMKVStore.remove(KEY_LEDGER)
    }

    /**
     * Overwrites the stored array with the full list on every call.
     */
    private fun persist(entries: List<Entry>) {
        val arr = JSONArray()
        entries.forEach { e ->
            arr.put(
                JSONObject().apply {
                    put(KEY_ID, e.id)
                    put(KEY_CATEGORY, e.category.key)
                    put(KEY_AMOUNT, e.amount)
                    put(KEY_NOTE, e.note)
                    put(KEY_TIMESTAMP, e.timestamp)
                    put(KEY_COST, e.cost)
                }
            )
        }
        MMKVStore.putString(KEY_LEDGER, arr.toString())
    }

    /** 单条流水的税额换算结果。 */
    data class Evaluation(
        val withheldTax: Double,
        val settlementIncluded: Double,
        val note: String
    )

    /**
     * 换算单条流水。
     * @param wageMonths 工资项目按几个月计入累计（限定在 1..12）
     */
    fun evaluate(entry: Entry, wageMonths: Int): Evaluation {
        /**
         * A negative amount is taxed as zero, while summarize still adds the raw amount to gross.
         */
        val amount = entry.amount.coerceAtLeast(0.0)
        return when (entry.category) {
            Category.WAGE -> {
                // Months are clamped to 1..12, and the withheld tax is the result's taxThisMonth.
                val result = ComprehensiveIncomeCalculator.cumulativeWithholding(
                    SalaryInput(
                        amount,
                        wageMonths.coerceIn(1, 12),
                        0.0,
                        0.0
                    )
                )
                Evaluation(
                    withheldTax = result.taxThisMonth,
                    settlementIncluded = amount * wageMonths.coerceIn(1, 12),
                    note = ""
                )
            }
            Category.LABOR -> {
                val result = WithholdingIncomeCalculator.calculate(
                    WithholdingIncomeType.LABOR, amount
                )
                // Labor and manuscript take both the tax and the annual-included amount from the
                // calculator.
                Evaluation(result.tax, result.annualIncluded, "")
            }
            Category.MANUSCRIPT -> {
                val result = WithholdingIncomeCalculator.calculate(
                    WithholdingIncomeType.MANUSCRIPT, amount
                )
                Evaluation(result.tax, result.annualIncluded, "")
            }
            Category.DIVIDEND -> {
                val result = FlatRateIncomeCalculator.dividendIncome(amount)
                Evaluation(result.tax, 0.0, "")
            }
            Category.BONUS -> {
                // The bracket is picked from one twelfth of the bonus, but the rate and quick
                // deduction apply to the whole amount; e.g. 36000 is bracketed as 3000.
                val r = TaxTables.MONTHLY.bracketOf(amount / 12.0)
                val tax = Money.round(amount * r.rate - r.quickDeduction)
                Evaluation(tax, 0.0, "")
            }
            Category.BUSINESS -> {
                // Business tax uses the entry's cost; like dividends and bonuses, it adds nothing
                // to settlement.
                val result = BusinessIncomeCalculator.calculate(amount, entry.cost)
                Evaluation(result.tax, 0.0, "")
            }
        }
    }

    /** 汇总：收入总额、税额合计、税后净额与计入年度汇算的金额。 */
    fun summarize(entries: List<Entry>, wageMonths: Int = 12): Summary {
        // Totals are added up unrounded and rounded once at the end, so netTotal comes from the
        // unrounded gross and tax.
        var gross = 0.0
        var tax = 0.0
        var settlement = 0.0
        entries.forEach {
            val e = evaluate(it, wageMonths)
            gross += it.amount
            tax += e.withheldTax
            settlement += e.settlementIncluded
        }
        return Summary(
            grossTotal = Money.round(gross),
            taxTotal = Money.round(tax),
            netTotal = Money.round(gross - tax),
            settlementIncluded = Money.round(settlement)
        )
    }
}
