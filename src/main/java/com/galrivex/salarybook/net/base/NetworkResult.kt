package com.galrivex.salarybook.net.base

/**
 * 统一的网络结果封装。
 *
 * 成功/失败两种结果，可通过 [isSuccess] 判断。
 */
sealed class NetworkResult<out T> {

    /** 请求成功，携带业务数据。 */
    data class Success<T>(val data: T) : NetworkResult<T>()

    /** 请求失败，携带错误码与错误信息。 */
    data class Failure(val code: Int, val message: String) : NetworkResult<Nothing>()

    /** 是否成功。 */
    val isSuccess: Boolean
        get() = this is Success
}
