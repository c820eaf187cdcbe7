package com.galrivex.salarybook.net.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * 功能：通用 API 定义
 */
interface ApiService {
    // 统一的数据提交接口
    @POST("common/submit")
    suspend fun submit(@Body body: Map<String, Any?>): ApiResponse<Any?>

    // 获取用户资料
    @GET("user/profile")
    suspend fun getUserProfile(): ApiResponse<Any?>
}
