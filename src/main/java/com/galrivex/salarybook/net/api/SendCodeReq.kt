package com.galrivex.salarybook.net.api

import com.google.gson.annotations.SerializedName

/**
 * 功能：发送验证码请求体
 */
data class SendCodeReq(
    @SerializedName("phone") val phone: String,
    @SerializedName("package_name") val packageName: String
)
