/*
 * One saved calculation, with its numeric inputs keyed by name.
 */
package com.zalbebex.taxlog.store

data class HistoryRecord(
    val toolId: String,
    val title: String,
    val summary: String,
    val timestamp: Long,
    val params: Map<String, Double>
)
