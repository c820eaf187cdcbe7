package com.galrivex.salarybook.net.api

import com.google.gson.annotations.SerializedName

/**
 * 功能：登录成功数据实体
 */
data class LoginData(
    @SerializedName("user") val user: UserInfo? = null,
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("token_type") val tokenType: String? = null
)
