/*
 * Builds the Retrofit ApiService, taking the base URL from the base_url string resource, which
 * Retrofit requires to end with a slash; Gson turns each response body into the declared type.
 */
package utils

import com.app.smartvpn.R
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import smart.ApiService
import smart.App

fun createHttpUtil(): ApiService = Retrofit.Builder()
    .baseUrl(App.context.getString(R.string.base_url))
    .client(OkHttpClient())
    .addConverterFactory(GsonConverterFactory.create())
    .build()
    .create(ApiService::class.java)
