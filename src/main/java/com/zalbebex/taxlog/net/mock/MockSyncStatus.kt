package com.zalbebex.taxlog.net.mock

/** 单份规划单的同步展示态（Demo） */
enum class MockSyncStatus {
    /** 仅本地草案，未上报 */
    LOCAL_DRAFT,
    /** 上报中 */
    SYNCING,
    /** 模拟已同步 */
    SYNCED,
    /** 模拟同步失败 */
    SYNC_FAILED,
}
