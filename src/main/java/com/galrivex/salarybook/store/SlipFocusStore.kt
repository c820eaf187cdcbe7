/*
 * Hands a year and month from save to a single later consume, which returns the pair and deletes
 * both keys.
 */
package com.galrivex.salarybook.store

import com.galrivex.salarybook.util.MMKVStore

/** 待打开的工资条年月（读取一次后清除）。 */
object SlipFocusStore {

    fun save(year: Int, month: Int) {
        MMKVStore.putInt("slip_focus_y", year)
        MMKVStore.putInt("slip_focus_m", month)
    }

    fun consume(): Pair<Int, Int>? {
        // Only the year key decides whether a pair is present.
        if (!MMKVStore.contains("slip_focus_y")) return null
        val y = MMKVStore.getInt("slip_focus_y")
        val m = MMKVStore.getInt("slip_focus_m")
        MMKVStore.remove("slip_focus_y")
        MMKVStore.remove("slip_focus_m")
        return y to m
    }
}
