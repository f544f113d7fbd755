package com.quaranex.max.util

import com.alibaba.fastjson2.JSON
import com.alibaba.fastjson2.TypeReference
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Plain GET requests to other servers (danmaku and play-address parsing), answers read as JSON.
 */
@Singleton
class RequestUtils @Inject constructor() {

    @PublishedApi
    internal val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Runs on the IO dispatcher; a non-2xx answer throws.
     */
    suspend inline fun <reified T> get(url: String, headers: Map<String, String>): T =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(url).headers(headers.toHeaders()).build()
            client.newCall(request).execute().use { response ->
                check(response.isSuccessful) { "Request failed: ${response.code} $url" }
                JSON.parseObject(response.body!!.string(), object : TypeReference<T>() {})
            }
        }
}
