/*
 * Retrofit suspend endpoints for the v2 login flow: send a code, log in with it, and fetch the
 * current user. Each endpoint returns an ApiResponse wrapper.
 */
package com.galrivex.salarybook.net.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * 功能：登录与鉴权接口定义（v2）
 */
interface AuthApiService {
    @POST("auth/send_code/v2")
    suspend fun sendCode(@Body req: SendCodeReq): ApiResponse<SendCodeData>

    @POST("auth/login/v2")
    suspend fun login(@Body req: LoginReq): ApiResponse<LoginData>

    /**
     * This method takes no parameters, so it adds no Authorization header itself.
     */
    @GET("auth/me/v2")
    suspend fun me(): ApiResponse<UserInfo>
}
