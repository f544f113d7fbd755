package com.quaranex.max

import com.alibaba.fastjson2.JSON
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The stub API server (stubs/server/server.py) for tests. [start] runs it on the port of the
 * app's setting src/main/assets/server.json, once per JVM (a server already answering there is
 * used as it is), and brings its data back to stubs/server/data.json. It ends with the JVM.
 */
object StubServer {

    val base: String = JSON.parseObject(File("src/main/assets/server.json").readText())
        .getList("urls", String::class.java).first()

    private val client = OkHttpClient()
    private var process: Process? = null

    @Synchronized
    fun start() {
        if (!answers()) {
            process?.destroy()
            process = ProcessBuilder("python3", "stubs/server/server.py")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
                .also { Runtime.getRuntime().addShutdownHook(Thread(it::destroy)) }
            val deadline = System.currentTimeMillis() + 20_000
            while (!answers()) {
                check(System.currentTimeMillis() < deadline) { "The stub server does not answer on $base" }
                Thread.sleep(100)
            }
        }
        admin("test/reset")
    }

    /**
     * Posts [json] to a test-only path: "test/reset", or "test/set" to merge it into the data,
     * e.g. `{"upgrade": null}` or `{"fail": ["api/app/config"]}` (those paths answer code 500).
     */
    fun admin(path: String, json: String = "{}"): String {
        val body = json.toRequestBody("application/json".toMediaType())
        return call(Request.Builder().url(base + path).post(body).build())
    }

    /** The captcha last handed out for [token] (null: calls without a token). */
    fun captcha(token: String? = null): String? {
        val request = Request.Builder().url(base + "test/captcha").header("Authorization", token.orEmpty()).build()
        return JSON.parseObject(call(request)).getString("captcha")
    }

    private fun call(request: Request) = client.newCall(request).execute().use {
        check(it.isSuccessful) { "${request.url}: ${it.code}" }
        it.body!!.string()
    }

    private fun answers() = runCatching {
        client.newCall(Request.Builder().url(base).head().build()).execute().use { it.isSuccessful }
    }.getOrDefault(false)
}
