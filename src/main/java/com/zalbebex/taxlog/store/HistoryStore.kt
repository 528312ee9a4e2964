/*
 * Keeps a short calculation history as a JSON array string under one MMKVStore key. It holds at
 * most one entry per toolId and MAX_RECORDS entries overall. add reloads the stored list, replaces
 * that tool's earlier entry, orders newest first and writes everything back. load rebuilds the
 * records, and parseParams turns each nested params object into a map.
 */
package com.zalbebex.taxlog.store

import com.zalbebex.taxlog.util.MMKVStore
import org.json.JSONArray
import org.json.JSONObject

object HistoryStore {

    private const val KEY_HISTORY = "calc_history"
    private const val KEY_TOOL_ID = "toolId"
    private const val KEY_TITLE = "title"
    private const val KEY_SUMMARY = "summary"
    private const val KEY_TIMESTAMP = "timestamp"
    private const val KEY_PARAMS = "params"
    /**
     * Public so callers can know the history size limit.
     */
    const val MAX_RECORDS = 10

    fun load(): List<HistoryRecord> {
        val raw = MMKVStore.getString(KEY_HISTORY, "")
        if (raw.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { index ->
                val obj = arr.optJSONObject(index) ?: return@mapNotNull null
                // Missing text fields read as empty strings, a missing timestamp as 0, and absent
                // params as an empty map.
                HistoryRecord(
                    toolId = obj.optString(KEY_TOOL_ID),
                    title = obj.optString(KEY_TITLE),
                    summary = obj.optString(KEY_SUMMARY),
                    timestamp = obj.optLong(KEY_TIMESTAMP),
                    params = parseParams(obj.optJSONObject(KEY_PARAMS))
                )
            }
        } catch (e: Exception) {
            // Deleting unparseable data lets the next add start from an empty history.
            MMKVStore.remove(KEY_HISTORY)
            emptyList()
        }
    }

    fun add(record: HistoryRecord): List<HistoryRecord> {
        // Entries are deduplicated by toolId, so rerunning a tool replaces its entry. With ten
        // tools stored, an eleventh drops the one with the oldest timestamp.
        val updated = (listOf(record) + load().filterNot { it.toolId == record.toolId })
            .sortedByDescending { it.timestamp }
            .take(MAX_RECORDS)
        persist(updated)
        return updated
    }

    fun clear() {
        // Once the key is removed, the next load sees a blank value and returns an empty list.
        MMKVStore.remove(KEY_HISTORY)
    }

    private fun persist(records: List<HistoryRecord>) {
        val arr = JSONArray()
        records.forEach {
            arr.put(
                JSONObject().apply {
                    put(KEY_TOOL_ID, it.toolId)
                    put(KEY_TITLE, it.title)
                    put(KEY_SUMMARY, it.summary)
                    put(KEY_TIMESTAMP, it.timestamp)
                    put(KEY_PARAMS, JSONObject().apply {
                        it.params.forEach { (key, value) -> put(key, value) }
                    })
                }
            )
        }
        MMKVStore.putString(KEY_HISTORY, arr.toString())
    }

    private fun parseParams(obj: JSONObject?): Map<String, Double> {
        if (obj == null) return emptyMap()
        val map = mutableMapOf<String, Double>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Values that cannot be read as a number become 0.0.
            map[key] = obj.optDouble(key, 0.0)
        }
        return map
    }
}
