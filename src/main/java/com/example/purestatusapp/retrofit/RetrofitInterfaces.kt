/*
 * Declares the app's Retrofit calls: three form-encoded posts that return a Call to enqueue or
 * execute, and one suspend multipart upload. Relative paths resolve against whichever base URL the
 * Retrofit instance was built with. Every call takes its auth header value from the caller.
 */
package com.example.purestatusapp.retrofit

import com.example.purestatusapp.model.CreateMediaResponse
import com.example.purestatusapp.model.GetCompanyNumberResponse
import com.example.purestatusapp.model.LimitAvailableResponse
import com.example.purestatusapp.model.UploadFilesResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/**
 * The app server's calls (under "api/v3/", each with the app's token) and the messaging API's
 * media upload (under its own base URL, with the upload token as a Bearer).
 */
interface RetrofitInterfaces {

    @FormUrlEncoded
    @POST("limit-available")
    fun checkLimitAvailable(
        @Field("app_name") appName: String,
        @Field("last_optimized_media_id") lastOptimizedMediaId: String,
        @Field("platform") platform: String,
        @Header("Token") token: String
    ): Call<LimitAvailableResponse>

    @FormUrlEncoded
    @POST("company-number")
    fun getCompanyNumber(
        @Field("mode") mode: String,
        @Field("platform") platform: String,
        @Header("Token") token: String
    ): Call<GetCompanyNumberResponse>

    /**
     * Retrofit leaves out a null companyNumberId rather than sending an empty field.
     */
    @FormUrlEncoded
    @POST("create-media")
    fun createMedia(
        @Field("company_number_id") companyNumberId: Long?,
        @Field("media_ids") mediaIds: String,
        @Field("version") version: String,
        @Field("is_premium") isPremium: Int,
        @Field("language") language: String,
        @Field("trial") trial: Int,
        @Field("platform") platform: String,
        @Header("Token") token: String
    ): Call<CreateMediaResponse>

    /**
     * Because this is suspend with a Response return, a non-2xx reply doesn't throw; success is
     * read from isSuccessful. The Authorization value is sent exactly as given, so it must already
     * include the Bearer prefix, and the file part brings its own form name.
     */
    @Multipart
    @POST("{phone_number_id}/media")
    suspend fun uploadMedia(
        @Path("phone_number_id") phoneNumberId: Long,
        @Part("messaging_product") messagingProduct: RequestBody,
        @Part file: MultipartBody.Part,
        @Header("Authorization") authorization: String
    ): Response<UploadFilesResponse>
}
