/*
 * Immutable record of a saved deduction plan with self and spouse figures, tax saved and memo
 * text.
 */
package com.zalbebex.taxlog.store

/**
 * Defaults are LOCAL_DRAFT status, an empty requestId and the creation time in epoch milliseconds.
 */
data class DeductionPlanRecord(
    val id: String,
    val title: String,
    val selfMonthly: Double,
    val spouseMonthly: Double,
    val recommendedSelfMonthlyDed: Double,
    val bestSplitLabel: String,
    val familyTaxSaved: Double,
    val evidenceMemo: String,
    val syncStatus: String = "LOCAL_DRAFT",
    val requestId: String = "",
    val updatedAt: Long = System.currentTimeMillis()
)
