/*
 * Logs each request and response through android.util.Log, handing the work to okhttp's
 * HttpLoggingInterceptor at BODY level.
 */
package com.zalbebex.taxlog.net.http

import android.util.Log
import okhttp3.Interceptor
import okhttp3.logging.HttpLoggingInterceptor

class HttpLogger : Interceptor by (HttpLoggingInterceptor { Log.d("HttpLogger", it) }
    .apply { level = HttpLoggingInterceptor.Level.BODY })
