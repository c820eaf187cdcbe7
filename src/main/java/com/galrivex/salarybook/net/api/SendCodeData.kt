package com.galrivex.salarybook.net.api

import com.google.gson.annotations.SerializedName

/**
 * 功能：发送验证码数据实体
 * - 成功时返回布尔值 success
 */
data class SendCodeData(
    @SerializedName("success") val success: Boolean? = null
)
