/*
 * Builds Retrofit service proxies that decode JSON with Gson and use a 60-second connect timeout.
 * A non-null token adds a Bearer Authorization header to every request through an OkHttp
 * interceptor. A non-null baseUrl gets a new Retrofit instance; otherwise the shared builder for
 * the API base URL is used.
 */
package com.bravaren.islamicvideolectures.utils

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ClientApiServiceGenerator {

    val BASE_URL = "https://api.dailymotion.com"

    private val builder = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .addConverterFactory(GsonConverterFactory.create(getDefaultGson()))

    fun <S> createService(
        serviceClass: Class<S>,
        authToken: String?,
        baseUrl: String?
    ): S {

        // Each call builds its own client, so a token reaches only the service it was given for.
        val httpClient = OkHttpClient.Builder()
        // With a null token, requests go out with no Authorization header.
        if (authToken != null) {

            httpClient.addInterceptor { chain ->


                val original = chain.request()

                // Request customization: add request headers
                val requestBuilder = original.newBuilder()
                    .header("Authorization", "Bearer $authToken")
                // The original method and body are kept, so POST and other requests with a body
                // pass through unchanged apart from the header.
                val request = requestBuilder.method(original.method(), original.body()).build()

                chain.proceed(request)
            }
        }

        if (baseUrl != null) {
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(getDefaultGson()))
                .client(httpClient.connectTimeout(60, TimeUnit.SECONDS).build())
                .build()

            return retrofit.create(serviceClass)
        } else {
            val client = httpClient.connectTimeout(60, TimeUnit.SECONDS).build()
            // The shared builder keeps the client from the most recent call, and this Retrofit is
            // built from it.
            val retrofit = builder.client(client).build()
            return retrofit.create(serviceClass)
        }

    }

}
