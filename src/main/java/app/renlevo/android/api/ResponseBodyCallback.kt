/*
 * Hands an OkHttp response back to a suspended caller as a String. Every path through onFailure
 * and onResponse resumes the continuation once and then returns. The checks run in a fixed order:
 * HTTP status, then missing body, then declared Content-Length, then a bounded pre-read, so an
 * oversized body is rejected before it is decoded.
 */
package app.renlevo.android.api

import app.renlevo.android.model.ResponseSizeLimit
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// 将 OkHttp 响应体读取为 String
// 通过 CancellableContinuation 将 OkHttp Callback 的结果交还协程
internal class ResponseBodyCallback(
    private val continuation: CancellableContinuation<String>,
) : Callback {
    override fun onFailure(call: Call, e: java.io.IOException) {
        continuation.resumeWithException(ApiErrors.NetworkException(e))
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every early return below.
        response.use { r ->
            if (!r.isSuccessful) {
                continuation.resumeWithException(ApiErrors.HttpStatusException(r.code))
                return
            }
            // A null body resumes with an empty string, not an error.
            val body = r.body ?: run {
                continuation.resume("")
                return
            }

            // Fail fast by Content-Length before any body read.
            val contentLength = body.contentLength()
            // A Content-Length of -1 means the length is unknown and skips this check, leaving the
            // bounded read below to enforce the cap.
            if (contentLength >= 0 && ResponseSizeLimit.isTooLarge(contentLength)) {
                continuation.resumeWithException(
                    ApiErrors.ResponseTooLargeException(contentLength)
                )
                return
            }

            // Buffer at most one byte over the 32 MiB cap; also covers a missing or wrong Content-Length.
            val source = body.source()
            runCatching {
                // runCatching ignores an IOException from this pre-read, so the size check still
                // sees whatever was buffered.
                source.request(33_554_433L)
            }
            // For example, a 40 MiB body without a length stops buffering at 33,554,433 bytes and
            // is reported with that buffered size.
            if (source.buffer.size > 33_554_432L) {
                continuation.resumeWithException(
                    ApiErrors.ResponseTooLargeException(source.buffer.size)
                )
                return
            }

            // 读取为 UTF-8 字符串；读取失败视为网络错误。
            val s = try {
                source.readUtf8()
            } catch (e: java.io.IOException) {
                continuation.resumeWithException(ApiErrors.NetworkException(e))
                return
            }
            continuation.resume(s)
        }
    }
}
