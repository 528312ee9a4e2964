/*
 * Persists up to MAX_PLANS family deduction plans as a single JSON array string under one
 * MMKVStore key. Every change calls load for the full list, edits it in memory and writes the
 * whole array back through persist. Each change returns the new list, so callers can refresh
 * without reading again. Stored text that fails to parse is deleted and read as an empty list, so
 * later writes start fresh.
 */
package com.zalbebex.taxlog.store

import com.zalbebex.taxlog.net.mock.MockSyncStatus
import com.zalbebex.taxlog.util.MMKVStore
import org.json.JSONArray
import org.json.JSONObject

object DeductionPlanStore {
    private const val KEY_PLANS = "family_deduction_plans"
    private const val MAX_PLANS = 20

    fun load(): List<DeductionPlanRecord> {
        val raw = MMKVStore.getString(KEY_PLANS, "")
        // A blank value means nothing has been saved yet, so parsing is skipped.
        if (raw.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { index ->
                val obj = arr.optJSONObject(index) ?: return@mapNotNull null
                // Entries that are not JSON objects are dropped. Missing fields fall back to zero,
                // an empty string, or LOCAL_DRAFT for the sync status.
                DeductionPlanRecord(
                    id = obj.optString("id"),
                    title = obj.optString("title"),
                    selfMonthly = obj.optDouble("selfMonthly", 0.0),
                    spouseMonthly = obj.optDouble("spouseMonthly", 0.0),
                    recommendedSelfMonthlyDed = obj.optDouble("recommendedSelfMonthlyDed", 0.0),
                    bestSplitLabel = obj.optString("bestSplitLabel", ""),
                    familyTaxSaved = obj.optDouble("familyTaxSaved", 0.0),
                    evidenceMemo = obj.optString("evidenceMemo", ""),
                    syncStatus = obj.optString("syncStatus", MockSyncStatus.LOCAL_DRAFT.name),
                    requestId = obj.optString("requestId", ""),
                    updatedAt = obj.optLong("updatedAt", 0L)
                )
            }
        } catch (e: Exception) {
            // Removing the key on any parse failure discards a corrupted array once, instead of
            // failing on every later load.
            MMKVStore.remove(KEY_PLANS)
            emptyList()
        }
    }

    fun upsert(record: DeductionPlanRecord): List<DeductionPlanRecord> {
        // The incoming record replaces any stored one with the same id. The list is then ordered
        // newest updatedAt first and cut to 20, so with 20 plans stored, adding a new id drops the
        // plan with the oldest updatedAt.
        val merged = (listOf(record) + load().filter { it.id != record.id }).sortedByDescending { it.updatedAt }.take(MAX_PLANS)
        persist(merged)
        return merged
    }

    fun updateSyncState(id: String, status: MockSyncStatus, requestId: String): List<DeductionPlanRecord> {
        val current = load().map {
            // An empty requestId keeps the previous one, and updatedAt is refreshed. The list is
            // not re-sorted here, and an unknown id leaves every record unchanged but still
            // rewrites the key.
            if (it.id == id) it.copy(syncStatus = status.name, requestId = requestId.ifEmpty { it.requestId }, updatedAt = System.currentTimeMillis()) else it
        }
        persist(current)
        return current
    }

    fun remove(id: String): List<DeductionPlanRecord> {
        // An id that is not present still triggers a write of the unchanged list.
        val updated = load().filterNot { it.id == id }
        persist(updated)
        return updated
    }

    private fun persist(records: List<DeductionPlanRecord>) {
        val arr = JSONArray()
        records.forEach {
            arr.put(JSONObject().apply {
                put("id", it.id)
                put("title", it.title)
                put("selfMonthly", it.selfMonthly)
                put("spouseMonthly", it.spouseMonthly)
                put("recommendedSelfMonthlyDed", it.recommendedSelfMonthlyDed)
                put("bestSplitLabel", it.bestSplitLabel)
                put("familyTaxSaved", it.familyTaxSaved)
                put("evidenceMemo", it.evidenceMemo)
                put("syncStatus", it.syncStatus)
                put("requestId", it.requestId)
                put("updatedAt", it.updatedAt)
            })
        }
        // Overwrites the whole stored array, and the key names must match the ones load reads.
        MMKVStore.putString(KEY_PLANS, arr.toString())
    }
}
