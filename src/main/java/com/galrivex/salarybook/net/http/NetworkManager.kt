/*
 * Builds one shared Gson, OkHttpClient and Retrofit on the first init call and hands out Retrofit
 * service proxies made from them. init must run before createService or gson. Both of those check
 * the volatile flag and throw IllegalStateException if it is false, and the flag is set only after
 * all three objects exist.
 */
package com.galrivex.salarybook.net.http

import android.content.Context
import com.galrivex.salarybook.net.api.ApiConfig
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * 全局网络入口。
 *
 * 使用方式：
 *   1. Application.onCreate 中调 [init]
 *   2. 业务层用 [createService] 拿 Retrofit 接口实例
 */
object NetworkManager {

    /**
     * createService and gson read this without the lock. Because it is volatile and written last
     * in init, a reader that sees true also sees the assigned gson, client and retrofit.
     */
    @Volatile
    private var initialized = false

    private lateinit var gson: Gson
    private lateinit var okHttpClient: OkHttpClient
    private lateinit var retrofit: Retrofit

    /**
     * 初始化网络层，幂等。
     * @param baseUrl 主 API 前缀，必须以 "/" 结尾
     * @param enableLog 是否打印请求/响应日志（建议仅 BuildConfig.DEBUG 时启用）
     */
    @Synchronized
    fun init(context: Context, baseUrl: String = "https://api.payroll-service.example/api/", enableLog: Boolean = true) {
        // A later call keeps the first client, so a different baseUrl or enableLog passed
        // afterwards is ignored.
        if (initialized) return

        gson = GsonBuilder().setLenient().create()

        // HttpLogger is added ahead of CommonHeaderInterceptor. It therefore sees the request
        // before that interceptor runs, and the response after that interceptor returns.
        val interceptors = buildList<Interceptor> {
            if (enableLog) add(HttpLogger())
            add(CommonHeaderInterceptor())
        }

        okHttpClient = OkHttpClient.Builder()
            .connectTimeout(ApiConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(ApiConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(ApiConfig.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(ApiConfig.CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .apply { interceptors.forEach { addInterceptor(it) } }
            .build()

        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        initialized = true
    }

    /** 按 Class 创建 Retrofit 接口实例，供 Java 侧调用。 */
    fun <T> createService(serviceClass: Class<T>): T {
        check(initialized) { "NetworkManager 必须先在 Application.onCreate 中调用 init() 初始化" }
        return retrofit.create(serviceClass)
    }

    /** Kotlin reified 语法糖。 */
    inline fun <reified T> createService(): T = createService(T::class.java)

    /** 仅用于单元测试重置。 */
    @Synchronized
    fun resetForTest() {
        // Only the flag is cleared; the old instances stay until the next init replaces them.
        initialized = false
    }

    fun gson(): Gson {
        check(initialized) { "NetworkManager 必须先 init() 后才能使用 gson()" }
        return gson
    }
}
