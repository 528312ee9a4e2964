/*
 * Carries one simulated request's outcome, id, millisecond timestamp and message.
 */
package com.zalbebex.taxlog.net.mock

data class MockSyncResponse(
    val success: Boolean,
    val requestId: String,
    val syncedAt: Long,
    val message: String,
)
