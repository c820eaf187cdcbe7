package com.galrivex.salarybook.net.api

import com.google.gson.annotations.SerializedName

/**
 * 功能：服务端统一响应结构（code == 0 为成功）
 */
data class ApiResponse<T>(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: T? = null
)
