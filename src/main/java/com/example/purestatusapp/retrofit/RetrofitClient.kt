/*
 * Builds RetrofitInterfaces services, each time with a new OkHttp client and a lenient Gson
 * converter, so no instance is shared or cached between calls. Both clients allow 15 minutes to
 * connect, read and write. createApiService targets the app's base URL under the api/v3/ path and
 * logs requests through LoggingInterceptor. createGraphApiService targets the messaging base URL
 * instead. Both URLs and the token come from Secrets.
 */
package com.example.purestatusapp.retrofit

import android.content.Context
import com.example.purestatusapp.Secrets
import app.network.logging.LoggingInterceptor
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitClient {
    companion object {

        /**
         * Looks up the base URL in Secrets under the app's package name. The stored value must end
         * with a slash, because api/v3/ is appended to it directly.
         */
        private fun readBaseUrl(context: Context) : String {
            return Secrets().getBaseUrl("com.example.purestatusapp")
        }
        /**
         * The token is read from Secrets under the same package-name key as the base URL.
         */
        fun readToken(mContext: Context) : String {
            return Secrets().getToken("com.example.purestatusapp")
        }

        fun createApiService(mContext: Context): RetrofitInterfaces {

            val client: OkHttpClient = OkHttpClient.Builder()
                .addInterceptor(LoggingInterceptor())
                .connectTimeout(15, TimeUnit.MINUTES)
                .readTimeout(15, TimeUnit.MINUTES)
                .writeTimeout(15, TimeUnit.MINUTES)
                .build()

            val gson = GsonBuilder()
                .setLenient()
                .create()

            return Retrofit.Builder()
                .baseUrl(readBaseUrl(mContext)+"api/v3/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build()
                .create(RetrofitInterfaces::class.java)
        }

        /**
         * Unlike createApiService, this takes no Context and adds no LoggingInterceptor; its base
         * URL is the messaging API's, from the same settings (Secrets).
         */
        fun createGraphApiService(): RetrofitInterfaces {

            val client: OkHttpClient = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.MINUTES)
                .readTimeout(15, TimeUnit.MINUTES)
                .writeTimeout(15, TimeUnit.MINUTES)
                .build()

            val gson = GsonBuilder()
                .setLenient()
                .create()

            return Retrofit.Builder()
                .baseUrl(Secrets().getBaseUrl("messaging"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build()
                .create(RetrofitInterfaces::class.java)
        }
    }
}
