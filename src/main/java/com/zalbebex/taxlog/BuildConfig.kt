package com.zalbebex.taxlog

/** 构建信息：与 AndroidManifest 的 versionName 保持一致。 */
object BuildConfig {
    const val VERSION_NAME = "1.0.0"
}
