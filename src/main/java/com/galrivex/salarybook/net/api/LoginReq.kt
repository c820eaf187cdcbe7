package com.galrivex.salarybook.net.api

import com.google.gson.annotations.SerializedName

/**
 * 功能：登录请求体
 */
data class LoginReq(
    @SerializedName("phone") val phone: String,
    @SerializedName("code") val code: String,
    @SerializedName("app_name") val appName: String? = null,
    @SerializedName("package_name") val packageName: String? = null
)
