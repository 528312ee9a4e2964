/*
 * Builds one shared Retrofit client on the first init call: a lenient Gson, an OkHttpClient with
 * fixed timeouts and interceptors, then Retrofit bound to both. createService and gson() throw
 * until init has set the flag, so init must run first. Repeat init calls return early and keep the
 * first base URL and logging choice.
 */
package com.zalbebex.taxlog.net.http

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

// 单例模式
object NetworkManager {
	private lateinit var retrofit: Retrofit
	private lateinit var gson: Gson
	private lateinit var okHttpClient: OkHttpClient

	/**
	 * Volatile so that the unsynchronized checks in createService and gson() see the flag written
	 * inside synchronized init.
	 */
	@Volatile
	private var initialized = false

	@Synchronized
	fun init(context: Context, baseUrl: String = "https://partner.example/api/", enableLog: Boolean = true){
		// 只初始化一次
		if (initialized) {
			return
		}

		gson = GsonBuilder().setLenient().create()

		val interceptors = mutableListOf<Interceptor>()

		if (enableLog) {
			interceptors.add(HttpLogger())
		}

		// 公共请求头拦截器
		interceptors.add(CommonHeaderInterceptor())

		val builder = OkHttpClient.Builder()
			.connectTimeout(10, TimeUnit.SECONDS)
			.readTimeout(15, TimeUnit.SECONDS)
			.writeTimeout(15, TimeUnit.SECONDS)
			.callTimeout(30, TimeUnit.SECONDS)

		for (interceptor in interceptors) {
			builder.addInterceptor(interceptor)
		}

		okHttpClient = builder.build()

		retrofit = Retrofit.Builder()
			.baseUrl(baseUrl)
			.client(okHttpClient)
			.addConverterFactory(GsonConverterFactory.create(gson))
			.build()

		initialized = true
	}

	fun <T> createService(serviceClass: Class<T>):T{
		check(initialized) { "NetworkManager 必须先在 Application.onCreate 中调用 init() 初始化" }
		return retrofit.create(serviceClass)
	}

	inline fun <reified T> createService(): T {
		return createService(T::class.java)
	}

	@Synchronized
	fun resetForTest() {
		// Only clears the flag, so the next init rebuilds Gson, the client and Retrofit from its
		// new arguments.
		initialized = false
	}

	fun gson(): Gson{
		check(initialized) { "NetworkManager 必须先 init() 后才能使用 gson()" }
		return gson
	}
}
