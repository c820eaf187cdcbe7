/*
 * Runtime exception that carries an optional server error code alongside its message. The
 * one-argument constructor leaves the code null.
 */
package com.galrivex.salarybook.net.api

// 统一的业务异常，用于处理服务端返回的 error.code/message 与本地异常
class ApiException(

    val errorCode: Int?,
    val errorMessage: String

) : RuntimeException(errorMessage) {
    constructor(errorMessage: String) : this(null, errorMessage)

    override fun toString(): String = "ApiException(code=$errorCode, message=$errorMessage)"
}
