/*
 * Keeps calculation history as a single JSON array string in the key-value store, with at most one
 * entry per tool. add reads the stored list through load, merges the new record and writes
 * everything back through persist. parseParams rebuilds each record's parameter map when reading.
 * Nothing is cached, so each call rereads storage.
 */
package com.galrivex.salarybook.store

import com.galrivex.salarybook.util.MMKVStore
import org.json.JSONArray
import org.json.JSONObject

object HistoryStore {
    private const val KEY_HISTORY = "calc_history"
    private const val KEY_TOOL_ID = "toolId"
    private const val KEY_TITLE = "title"
    private const val KEY_SUMMARY = "summary"
    private const val KEY_TIMESTAMP = "timestamp"
    private const val KEY_PARAMS = "params"
    const val MAX_RECORDS = 10

    fun load(): List<HistoryRecord> {
        val raw = MMKVStore.getString(KEY_HISTORY, "")
        // A blank stored value returns an empty list without parsing.
        if (raw.isBlank()) return emptyList()
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                HistoryRecord(
                    toolId = item.optString(KEY_TOOL_ID),
                    title = item.optString(KEY_TITLE),
                    summary = item.optString(KEY_SUMMARY),
                    timestamp = item.optLong(KEY_TIMESTAMP),
                    params = parseParams(item.optJSONObject(KEY_PARAMS))
                )
            }
        } catch (_: Exception) {
            // Unparseable text is deleted so later loads start empty instead of failing again.
            MMKVStore.remove(KEY_HISTORY)
            emptyList()
        }
    }

    fun add(record: HistoryRecord): List<HistoryRecord> {
        // Removing records with the same toolId keeps one entry per tool, so the new record
        // replaces the older one.
        val existing = load().filterNot { it.toolId == record.toolId }
        // Sorting comes before trimming: with eleven records, the ten latest timestamps stay, so a
        // new record with an old timestamp can itself be cut.
        val refreshed = (listOf(record) + existing)
            .sortedByDescending { it.timestamp }
            .take(MAX_RECORDS)
        persist(refreshed)
        return refreshed
    }

    fun clear() {
        MMKVStore.remove(KEY_HISTORY)
    }

    private fun persist(records: List<HistoryRecord>) {
        val array = JSONArray()
        records.forEach { record ->
            val item = JSONObject().apply {
                put(KEY_TOOL_ID, record.toolId)
                put(KEY_TITLE, record.title)
                put(KEY_SUMMARY, record.summary)
                put(KEY_TIMESTAMP, record.timestamp)
                val paramsObject = JSONObject()
                record.params.forEach { (key, value) ->
                    paramsObject.put(key, value)
                }
                put(KEY_PARAMS, paramsObject)
            }
            array.put(item)
        }
        // This overwrites the stored value, so callers must pass the complete list.
        MMKVStore.putString(KEY_HISTORY, array.toString())
    }

    /**
     * Null gives an empty map; values that cannot be read as numbers become 0.0.
     */
    private fun parseParams(obj: JSONObject?): Map<String, Double> {
        if (obj == null) return emptyMap()
        val map = linkedMapOf<String, Double>()
        obj.keys().forEach { key ->
            map[key] = obj.optDouble(key, 0.0)
        }
        return map
    }
}
