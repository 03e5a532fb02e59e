package app.network.logging

import android.util.Log
import e7.d_2
import java.util.concurrent.TimeUnit
import u7.D_2
import u7.F_2
import u7.x_2

class LoggingInterceptor : x_2 {
    override fun a(chain: x_2.a_2): F_2 {
        val request: D_2 = chain.c()

        Log.e("API", "━━━━━━━━━━ REQUEST ━━━━━━━━━━")
        Log.e("API", "URL      : ${request.i()}")
        Log.e("API", "METHOD   : ${request.f()}")
        Log.e("API", "HEADERS  : ${request.d()}")

        request.a()?.let { requestBody ->
            val buffer = okio.Buffer()
            requestBody.j(buffer)
            Log.e("API", "BODY     : ${buffer.readString(requestBody.b()?.b(d_2.b) ?: d_2.b)}")
        } ?: Log.e("API", "BODY     : (no body)")

        val startNs = System.nanoTime()
        val response: F_2 = chain.d(request)
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)

        Log.e("API", "━━━━━━━━━━ RESPONSE ━━━━━━━━━━")
        Log.e("API", "URL      : ${response.P().i()}")
        Log.e("API", "CODE     : ${response.c()}")
        Log.e("API", "MESSAGE  : ${response.A()}")
        Log.e("API", "TIME     : ${tookMs}ms")
        Log.e("API", "HEADERS  : ${response.x()}")

        val responseBody = response.a()
        val source = responseBody?.x()
        source?.f0(Long.MAX_VALUE)
        val buffer = source?.buffer
        val charset = responseBody?.f()?.b(d_2.b)
        val bodyString = buffer?.clone()?.readString(charset ?: d_2.b)

        Log.e("API", "BODY     : $bodyString")
        Log.e("API", "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")

        return response
    }
}
