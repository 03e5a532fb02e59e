package com.example.purestatusapp.retrofit

import android.content.Context
import com.example.purestatusapp.Secrets
import app.network.logging.LoggingInterceptor
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import u7.A_2

class RetrofitClient {
    companion object {

        /**
         * The context is unused. The value comes from Secrets, keyed by the package name string.
         */
        private fun readBaseUrl(context: Context) : String {
            return Secrets().getBaseUrl("com.example.purestatusapp")
        }
        fun readToken(mContext: Context) : String {
            return Secrets().getToken("com.example.purestatusapp")
        }

        fun createApiService(mContext: Context): RetrofitInterfaces {

            val client: A_2 = A_2.b_2()
                .a(LoggingInterceptor())
                .c(15, TimeUnit.MINUTES)
                .e(15, TimeUnit.MINUTES)
                .d(15, TimeUnit.MINUTES)
                .b()

            val gson = GsonBuilder()
                .d()
                .b()

            // Plain string concatenation, so the stored base URL must end with a slash or
            // "api/v3/" runs into its last path segment.
            return E7.A_2.b_2()
                .b(readBaseUrl(mContext)+"api/v3/")
                .a(F7.a_2.f(gson))
                .f(client)
                .d()
                .b(RetrofitInterfaces::class.java)
        }

        /**
         * Unlike createApiService, this takes no Context, adds no LoggingInterceptor, and fixes
         * its base URL in code.
         */
        fun createGraphApiService(): RetrofitInterfaces {

            val client: A_2 = A_2.b_2()
                .c(15, TimeUnit.MINUTES)
                .e(15, TimeUnit.MINUTES)
                .d(15, TimeUnit.MINUTES)
                .b()

            val gson = GsonBuilder()
                .d()
                .b()

            return E7.A_2.b_2()
                .b("https://graph.facebook.com/v24.0/")
                .a(F7.a_2.f(gson))
                .f(client)
                .d()
                .b(RetrofitInterfaces::class.java)
        }
    }
}
