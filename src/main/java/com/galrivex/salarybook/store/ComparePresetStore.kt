/*
 * Passes a pair of year-month selections to the salary comparison as a one-shot handoff.
 * savePreset writes four ints, and consumePreset returns them once and then clears them. The store
 * also keeps the last comparison summary text, which clearPreset does not touch.
 */
package com.galrivex.salarybook.store

import com.galrivex.salarybook.util.MMKVStore

/**
 * 薪资对比的月份预设：存入两个年月，读取一次后即清除。
 */
object ComparePresetStore {
    private const val KEY_A_Y = "compare_preset_a_y"
    private const val KEY_A_M = "compare_preset_a_m"
    private const val KEY_B_Y = "compare_preset_b_y"
    private const val KEY_B_M = "compare_preset_b_m"
    /** 上次对比的摘要文本 */
    private const val KEY_LAST_SUMMARY = "compare_last_summary"

    data class Preset(val yearA: Int, val monthA: Int, val yearB: Int, val monthB: Int)

    fun savePreset(yearA: Int, monthA: Int, yearB: Int, monthB: Int) {
        MMKVStore.putInt(KEY_A_Y, yearA)
        MMKVStore.putInt(KEY_A_M, monthA)
        MMKVStore.putInt(KEY_B_Y, yearB)
        MMKVStore.putInt(KEY_B_M, monthB)
    }

    /** 读取并清除预设。无预设返回 null。 */
    fun consumePreset(): Preset? {
        // Presence is judged by the year A key alone. If the other three keys are missing, they
        // are read with MMKVStore.getInt's default.
        if (!MMKVStore.contains(KEY_A_Y)) return null
        val p = Preset(
            MMKVStore.getInt(KEY_A_Y),
            MMKVStore.getInt(KEY_A_M),
            MMKVStore.getInt(KEY_B_Y),
            MMKVStore.getInt(KEY_B_M)
        )
        clearPreset()
        return p
    }

    fun clearPreset() {
        MMKVStore.remove(KEY_A_Y)
        MMKVStore.remove(KEY_A_M)
        MMKVStore.remove(KEY_B_Y)
        MMKVStore.remove(KEY_B_M)
    }

    fun saveLastSummary(text: String) {
        MMKVStore.putString(KEY_LAST_SUMMARY, text)
    }

    fun lastSummary(): String = MMKVStore.getString(KEY_LAST_SUMMARY, "")
}
