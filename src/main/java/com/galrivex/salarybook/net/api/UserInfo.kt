package com.galrivex.salarybook.net.api

import com.google.gson.annotations.SerializedName

/**
 * 功能：用户信息实体（登录成功返回与 /auth/me 复用）
 */
data class UserInfo(
    @SerializedName("id") val id: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("nickname") val nickname: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("user_id") val userId: Long? = null
)
