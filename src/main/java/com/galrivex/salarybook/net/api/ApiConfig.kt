package com.galrivex.salarybook.net.api

/**
 * 功能：网络层常量与配置
 * - 统一管理 BaseUrl、超时、请求头、状态码等
 */
object ApiConfig {
    // 默认 BaseUrl
    const val BASE_URL: String = "https://api.company.example/api/"

    // Debug 环境 BaseUrl
    const val DEBUG_BASE_URL: String = "https://api.company.example/api/"

    // Release 环境 BaseUrl
    const val RELEASE_BASE_URL: String = "https://api.company.example/api/"

    // 依据构建类型返回当前 BaseUrl
    fun currentBaseUrl(isDebug: Boolean): String = if (isDebug) DEBUG_BASE_URL else RELEASE_BASE_URL

    // 请求头键
    const val HEADER_AUTHORIZATION: String = "Authorization"
    /**
     * The trailing space separates the scheme from the token, e.g. "Bearer " + "abc" gives "Bearer
     * abc".
     */
    const val BEARER_PREFIX: String = "Bearer "
    const val HEADER_USER_AGENT: String = "User-Agent"

    // User-Agent 默认值
    const val USER_AGENT_DEFAULT: String = "SalaryBook/1.0 (com.juyou.mingxitaxhub; Android)"

    // 超时配置（秒）
    const val CONNECT_TIMEOUT_SECONDS: Long = 10L
    const val WRITE_TIMEOUT_SECONDS: Long = 15L
    const val READ_TIMEOUT_SECONDS: Long = 15L
    /**
     * This caps the whole call. Connect, write and read can add up to 10 + 15 + 15 = 40 seconds,
     * so a slow request may be ended here first.
     */
    const val CALL_TIMEOUT_SECONDS: Long = 30L

    // 业务状态码约定
    const val CODE_SUCCESS: Int = 0
    // v2 成功码
    const val CODE_SUCCESS_V2: Int = 1
    // 以 HTTP 200 表示的成功码
    const val CODE_HTTP_OK: Int = 200

    /**
     * 功能：业务成功码判断（兼容 0 / 1 / 200）
     */
    fun isSuccessV2(code: Int?): Boolean = code == CODE_SUCCESS || code == CODE_SUCCESS_V2 || code == CODE_HTTP_OK

    /**
     * 功能：仅按新版 v2 成功码判断（1）
     */
    fun isSuccessV2Strict(code: Int?): Boolean = code == CODE_SUCCESS_V2
}
