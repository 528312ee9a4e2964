/*
 * Simulates network requests without Retrofit by posting a runnable to the main-thread Handler
 * after a delay. The runnable builds a MockSyncResponse and passes it to the callback on the main
 * thread. Each response gets a request id made of a prefix, a 14-digit second-level timestamp and
 * four random characters, in the form DED-<timestamp>-<4 chars>. Calls never queue or cancel one
 * another, because each call posts its own runnable.
 */
package com.zalbebex.taxlog.net.mock

import android.os.Handler
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 模拟接口（独立网络层，不走 Retrofit），通过延迟与回调模拟真实网络请求。
 *
 * Mock Client 模拟网络请求，不耦合任何 Repository。
 */
object MockApiClient {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SimpleDateFormat is not thread-safe, but here it is used only inside runnables on the main
     * looper, so every use runs on one thread.
     */
    private val seqFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())

    /**
     * 模拟保存专项扣除规划单上报。
     * @param simulateFailure true 时模拟失败
     */
    fun saveDeductionPlan(
        title: String,
        simulateFailure: Boolean = false,
        delayMs: Long = 440L,
        callback: (MockSyncResponse) -> Unit,
    ) {
        mainHandler.postDelayed({
            val now = System.currentTimeMillis()
            val ts = seqFormat.format(Date(now))
            // The first four characters of a UUID string are hex digits, so uppercasing gives
            // values such as 3F9A. Two calls in the same second share the timestamp and differ
            // only in this part.
            val rand = UUID.randomUUID().toString().take(4).uppercase(Locale.US)
            val requestId = "DED-$ts-$rand"
            if (simulateFailure) {
                callback(
                    MockSyncResponse(
                        success = false,
                        requestId = requestId,
                        syncedAt = now,
                        message = "模拟请求超时，规划单已存本地草案，可点击重试",
                    ),
                )
            } else {
                callback(
                    MockSyncResponse(
                        success = true,
                        requestId = requestId,
                        syncedAt = now,
                        message = "已归档「$title」（$requestId）",
                    ),
                )
            }
        }, delayMs)
    }

    /**
     * 模拟批量核验规划单，总是返回成功。
     */
    fun refreshPlansSync(
        count: Int,
        delayMs: Long = 350L,
        callback: (MockSyncResponse) -> Unit,
    ) {
        mainHandler.postDelayed({
            val now = System.currentTimeMillis()
            val ts = seqFormat.format(Date(now))
            val rand = UUID.randomUUID().toString().take(4).uppercase(Locale.US)
            val requestId = "SYNC-$ts-$rand"
            callback(
                MockSyncResponse(
                    success = true,
                    requestId = requestId,
                    syncedAt = now,
                    message = "已完成 $count 份家庭扣除规划单核验",
                ),
            )
        }, delayMs)
    }
}
