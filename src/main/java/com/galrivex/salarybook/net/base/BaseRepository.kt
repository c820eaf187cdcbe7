/*
 * Turns a suspending API call into a NetworkResult so that repository subclasses never have to
 * handle exceptions themselves. safeApiCall runs the call on the IO dispatcher. A business-success
 * response that carries data becomes Success. Every other outcome, whether a non-success code,
 * missing data or any thrown Throwable, becomes Failure. The Failure holds either the server or
 * HTTP code, or one of the negative local codes in the companion object.
 */
package com.galrivex.salarybook.net.base

import com.google.gson.JsonSyntaxException
import com.galrivex.salarybook.net.api.ApiConfig
import com.galrivex.salarybook.net.api.ApiException
import com.galrivex.salarybook.net.api.ApiResponse
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Repository 层基类。
 *
 * 负责调用挂起的 Retrofit 方法，在 IO dispatcher 中把 ApiResponse 解包为 NetworkResult 返回。
 * 成功判定为 `code == 0`，且 `data` 不为空。
 */
abstract class BaseRepository {

    /**
     * 协程中安全执行一次网络调用，并把结果转为 [NetworkResult]。
     *
     * 统一在 IO 线程调用，异常兜底为 [NetworkResult.Failure]。
     */
    protected suspend fun <T> safeApiCall(
        call: suspend () -> ApiResponse<T>
    ): NetworkResult<T> = withContext(Dispatchers.IO) {
        try {
            val response = call()
            if (response.code == ApiConfig.CODE_SUCCESS) {
                val data = response.data
                if (data != null) {
                    NetworkResult.Success(data)
                } else {
                    // 成功响应缺少 data 时归类为解析/数据异常。
                    NetworkResult.Failure(CODE_PARSE_ERROR, "响应数据为空")
                }
            } else {
                // A non-success business code is passed through unchanged, and a null or blank
                // server message is replaced by a generic text.
                NetworkResult.Failure(
                    code = response.code,
                    message = response.message?.takeIf { it.isNotBlank() } ?: "业务错误"
                )
            }
        } catch (e: ApiException) {
            // errorCode may be null, in which case it falls back to CODE_UNKNOWN.
            NetworkResult.Failure(e.errorCode ?: CODE_UNKNOWN, e.errorMessage)
        } catch (e: HttpException) {
            // Reading the error body is wrapped in runCatching, so a failed read still yields the
            // HTTP Failure. Readable body text takes precedence over the status message.
            val body = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
            NetworkResult.Failure(
                code = e.code(),
                message = body ?: e.message() ?: "HTTP 错误"
            )
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException and UnknownHostException both extend IOException, so they
            // must be caught before the IOException branch or they would be reported as generic IO
            // errors.
            NetworkResult.Failure(CODE_NET_TIMEOUT, "网络连接超时")
        } catch (e: UnknownHostException) {
            NetworkResult.Failure(CODE_NET_UNREACHABLE, "无法解析服务器地址")
        } catch (e: IOException) {
            NetworkResult.Failure(CODE_NET_IO, "网络异常：${e.message ?: "未知"}")
        } catch (e: JsonSyntaxException) {
            // JsonSyntaxException is unchecked and not an IOException, so it reaches this branch
            // rather than the one above.
            NetworkResult.Failure(CODE_PARSE_ERROR, "数据解析失败")
        } catch (e: Throwable) {
            NetworkResult.Failure(CODE_UNKNOWN, e.message ?: "未知异常")
        }
    }

    /**
     * The local codes are negative, which keeps them apart from the positive HTTP status codes
     * that the HttpException branch passes through.
     */
    companion object {
        // --- 本地错误码（用负数区分） ---
        const val CODE_UNKNOWN = -1
        const val CODE_NET_IO = -2
        const val CODE_NET_TIMEOUT = -3
        const val CODE_NET_UNREACHABLE = -4
        const val CODE_PARSE_ERROR = -5

    }
}
