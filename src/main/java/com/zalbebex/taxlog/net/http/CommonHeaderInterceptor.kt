/*
 * Adds the headers every request of the app carries: JSON accept type and the app version.
 */
package com.zalbebex.taxlog.net.http

import com.zalbebex.taxlog.BuildConfig
import okhttp3.Interceptor
import okhttp3.Response

class CommonHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
        chain.request().newBuilder()
            .header("Accept", "application/json")
            .header("X-App-Version", BuildConfig.VERSION_NAME)
            .build()
    )
}
