/*
 * One saved calculation entry: tool id, texts, timestamp and named numeric parameters.
 */
package com.galrivex.salarybook.store

data class HistoryRecord(
    val toolId: String,
    val title: String,
    val summary: String,
    val timestamp: Long,
    val params: Map<String, Double>
)
