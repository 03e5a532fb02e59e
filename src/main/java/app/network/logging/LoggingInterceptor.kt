/*
 * OkHttp interceptor that writes the request's URL, method, headers and body to the error log
 * under the tag API, forwards the call, then logs the response status, elapsed time, headers and
 * body. The response is returned unchanged, and its body can still be read by the caller.
 */
package app.network.logging

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class LoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()

        Log.e("API", "━━━━━━━━━━ REQUEST ━━━━━━━━━━")
        Log.e("API", "URL      : ${request.url}")
        Log.e("API", "METHOD   : ${request.method}")
        Log.e("API", "HEADERS  : ${request.headers}")

        // The body is serialized into a separate buffer for logging, decoded with the content
        // type's charset or UTF-8 when none is given.
        request.body?.let { requestBody ->
            val buffer = okio.Buffer()
            requestBody.writeTo(buffer)
            Log.e("API", "BODY     : ${buffer.readString(requestBody.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8)}")
        } ?: Log.e("API", "BODY     : (no body)")

        // Only chain.proceed is timed, so the logged milliseconds cover the network call and later
        // interceptors, not the request logging above.
        val startNs = System.nanoTime()
        val response: Response = chain.proceed(request)
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)

        Log.e("API", "━━━━━━━━━━ RESPONSE ━━━━━━━━━━")
        Log.e("API", "URL      : ${response.request.url}")
        Log.e("API", "CODE     : ${response.code}")
        Log.e("API", "MESSAGE  : ${response.message}")
        Log.e("API", "TIME     : ${tookMs}ms")
        Log.e("API", "HEADERS  : ${response.headers}")

        val responseBody = response.body
        val source = responseBody?.source()
        // Asking for Long.MAX_VALUE bytes loads the whole response body into the source's buffer.
        source?.request(Long.MAX_VALUE)
        val buffer = source?.buffer
        val charset = responseBody?.contentType()?.charset(Charsets.UTF_8)
        // Reading from a clone leaves the buffered bytes in place for the caller; bodyString is
        // null when the response has no body.
        val bodyString = buffer?.clone()?.readString(charset ?: Charsets.UTF_8)

        Log.e("API", "BODY     : $bodyString")
        Log.e("API", "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")

        return response
    }
}
