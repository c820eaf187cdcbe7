/*
 * Adds headers to every outgoing OkHttp request: a fixed User-Agent always, and a bearer
 * Authorization header only when an access token is stored.
 */
package com.galrivex.salarybook.net.http

import com.galrivex.salarybook.net.api.ApiConfig
import com.galrivex.salarybook.util.UserPrefs
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 公共请求头拦截器：注入公共 User-Agent 与 Bearer Token。
 *
 * Bearer Token 从 [UserPrefs] 读取。
 */
class CommonHeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val builder = original.newBuilder()
            .header(ApiConfig.HEADER_USER_AGENT, ApiConfig.USER_AGENT_DEFAULT)

        // The token is read on each request, so a newly stored token applies to the next call. A
        // null or empty token leaves any Authorization header already on the request untouched.
        val token = UserPrefs.getAccessToken()
        if (!token.isNullOrEmpty()) {
            builder.header(ApiConfig.HEADER_AUTHORIZATION, ApiConfig.BEARER_PREFIX + token)
        }
        return chain.proceed(builder.build())
    }
}
