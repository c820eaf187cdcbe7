/*
 * Logs every HTTP exchange passing through the OkHttp chain to logcat at INFO level. intercept
 * logs the request before proceeding, measures the elapsed time, and then logs either the response
 * or the IO failure before rethrowing it. Bodies become text through formatRequestBody and
 * formatResponseBody unless their declared length exceeds maxBodyLogSize. All output goes through
 * logChunked, which splits long text. When enabled is false the request passes through with
 * nothing logged.
 */
package com.galrivex.salarybook.net.http

import android.util.Log
import com.galrivex.salarybook.net.api.ApiConfig
import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer

/**
 * 轻量 HTTP 日志拦截器。
 *
 * 基于 [Log.println] 输出请求与响应的 Headers 和 Body，按 [CHUNK_LOG_SIZE] 字符切片；
 * Body 大小超过 [maxBodyLogSize] 时跳过 Body 仅打印长度。通过构造参数 enabled 控制开关。
 */
class HttpLogger(
    private val tag: String = DEFAULT_TAG,
    private val enabled: Boolean = true,
    private val maxBodyLogSize: Long = DEFAULT_MAX_BODY_LOG_SIZE
) : Interceptor {

    companion object {
        /** 输出 Log TAG。 */
        const val DEFAULT_TAG: String = "HttpLogger"

        /** Body 默认最大记录字节数（2MB），超过则跳过 Body 仅打印长度。 */
        private const val DEFAULT_MAX_BODY_LOG_SIZE: Long = 2L * 1024 * 1024

        /** 单条日志最大字符数。 */
        private const val CHUNK_LOG_SIZE: Int = 3800

        /**
         * The header divider opens each request entry and the footer divider closes each response
         * entry, which lets their pieces be grouped in the log.
         */
        private const val HEADER_DIVIDER = "\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500 HTTP \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"
        private const val FOOTER_DIVIDER = "\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500 HTTP END \u2500\u2500\u2500\u2500"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        // 未启用时直接放行。
        if (!enabled) {
            return chain.proceed(chain.request())
        }

        val request = chain.request()
        // nanoTime is monotonic, so it suits elapsed-time measurement. toMillis truncates, so
        // 1,999,999 ns is logged as 1 ms.
        val startNs = System.nanoTime()

        logRequest(request)

        return try {
            val response = chain.proceed(request)
            val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)
            logResponse(response, tookMs)
            response
        } catch (e: IOException) {
            val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)
            logChunked("→→→ IO 异常（耗时 $tookMs ms） ${request.url}\n异常信息: ${e.javaClass.simpleName} - ${e.message}")
            throw e
        }
    }

    /** 打印请求：方法 + URL + Headers + Body。 */
    private fun logRequest(request: Request) {
        val sb = StringBuilder()
        sb.append("→ ")
            .append(request.method).append(' ').append(request.url)
            .append('\n')

        val headers = request.headers
        sb.append("Headers (").append(headers.size).append("):\n")
        // Authorization is matched case-insensitively and its value is replaced by a mask.
        for (i in 0 until headers.size) {
            // Authorization 的值不写入日志。
            val value = if (headers.name(i).equals(ApiConfig.HEADER_AUTHORIZATION, ignoreCase = true)) "***" else headers.value(i)
            sb.append(headers.name(i)).append(": ").append(value).append('\n')
        }

        val body = request.body
        if (body != null) {
            sb.append('\n').append("请求体:").append('\n')
            sb.append(formatRequestBody(body))
        }
        // trimEnd drops the trailing newlines left by the header loop before the entry is emitted.
        logChunked("$HEADER_DIVIDER\n${sb.toString().trimEnd()}\n")
    }

    /** 打印响应：状态码 + 消息 + URL + 耗时 + Headers + Body。 */
    private fun logResponse(response: Response, costMs: Long) {
        val sb = StringBuilder()
        val code = response.code
        // A blank status message is logged as OK whatever the status code is.
        val msg = response.message.ifBlank { "OK" }
        sb.append("← ")
            .append(code).append(' ').append(msg).append(' ')
            .append(response.request.url)
            .append(" (耗时 ").append(costMs).append(" ms)")
            .append('\n')

        val headers = response.headers
        sb.append("Headers (").append(headers.size).append("):\n")
        for (i in 0 until headers.size) {
            sb.append(headers.name(i)).append(": ").append(headers.value(i)).append('\n')
        }

        val body = response.body
        if (body != null) {
            sb.append('\n').append("响应体:").append('\n')
            sb.append(formatResponseBody(body))
        }
        logChunked(sb.toString().trimEnd() + "\n$FOOTER_DIVIDER")
    }

    /**
     * 格式化 Body 为字符串，超过阈值仅返回长度提示。
     */
    private fun formatRequestBody(body: RequestBody): String {
        val length = body.contentLength()
        // contentLength returns -1 when the length is unknown, so such bodies are never skipped.
        // With the default 2,097,152-byte limit, a declared 3 MB body is skipped.
        if (length > maxBodyLogSize) {
            return "[Body 过大跳过] length=$length bytes, type=${body.contentType()}"
        }
        return try {
            val sink = Buffer()
            // The body is written into a separate Buffer, so the logged text comes from that copy
            // rather than from the request sent onward.
            body.writeTo(sink)
            sink.readString(pickCharset(body.contentType()))
        } catch (t: Throwable) {
            "[无法读取 Body] ${t.javaClass.simpleName}: ${t.message}"
        }
    }

    /** 同 [formatRequestBody]；读取缓冲区的副本，不消耗原 body。 */
    private fun formatResponseBody(body: ResponseBody): String {
        val length = body.contentLength()
        if (length > maxBodyLogSize) {
            return "[Body 过大跳过] length=$length bytes, type=${body.contentType()}"
        }
        return try {
            val source = body.source()
            // request(Long.MAX_VALUE) buffers the whole body. Reading from a clone of the buffer
            // leaves the original bytes in place for the downstream reader of the response.
            source.request(Long.MAX_VALUE)
            source.buffer.clone().readString(pickCharset(body.contentType()))
        } catch (t: Throwable) {
            "[无法读取 Body] ${t.javaClass.simpleName}: ${t.message}"
        }
    }

    /** 根据 contentType 选择字符集，缺省回退 UTF-8。 */
    private fun pickCharset(contentType: MediaType?): Charset {
        // A charset parameter in the Content-Type, such as charset=GBK, is used directly. If the
        // type or the parameter is absent, UTF-8 is used.
        return contentType?.charset() ?: Charsets.UTF_8
    }

    /**
     * 按 [CHUNK_LOG_SIZE] 切片输出。
     */
    private fun logChunked(msg: String) {
        // Longer text is cut by character count, not at line breaks: an 8000-character entry is
        // printed as 3800, 3800 and 400 characters.
        if (msg.length <= CHUNK_LOG_SIZE) {
            Log.println(Log.INFO, tag, msg)
            return
        }
        var i = 0
        while (i < msg.length) {
            val end = (i + CHUNK_LOG_SIZE).coerceAtMost(msg.length)
            Log.println(Log.INFO, tag, msg.substring(i, end))
            i = end
        }
    }
}
