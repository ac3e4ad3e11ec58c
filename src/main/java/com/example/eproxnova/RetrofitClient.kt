/*
 * Builds one Retrofit instance with Gson conversion and creates the stream service from it once,
 * on first access to the object.
 */
package com.example.eproxnova

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private val retrofit = Retrofit.Builder()
        .baseUrl("http://eu.streamhost.example:8080/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val xstreamService: XstreamService = retrofit.create(XstreamService::class.java)
}
