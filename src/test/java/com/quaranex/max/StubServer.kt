package com.quaranex.max

import com.alibaba.fastjson2.JSON
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The stub API server (stubs/server/server.py) for tests. [start] runs it on the port of the
 * app's setting src/main/assets/server.json, once per JVM (a server already answering there is
 * used as it is), and brings its data back to stubs/server/data.json. It ends with the JVM.
 */
object StubServer {

    val base: String = JSON.parseObject(File("src/main/assets/server.json").readText())
        .getList("urls", String::class.java).first()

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

    /** Ends the server [start] ran, so nothing answers on [base] until the next [start]. */
    @Synchronized
    fun stop() {
        process?.run { destroy(); waitFor() }
        process = null
        check(!answers()) { "A server this JVM did not start answers on $base" }
    }

    /**
     * Posts [json] to a test-only path: "test/reset", or "test/set" to merge it into the data,
     * e.g. `{"upgrade": null}` or `{"fail": ["api/app/config"]}` (those paths answer code 500).
     */
    fun admin(path: String, json: String = "{}"): String = call(path, "POST") {
        setRequestProperty("Content-Type", "application/json")
        doOutput = true
        outputStream.use { it.write(json.toByteArray()) }
    }

    /** The captcha last handed out for [token] (null: calls without a token). */
    fun captcha(token: String? = null): String? =
        JSON.parseObject(call("test/captcha", "GET") { setRequestProperty("Authorization", token.orEmpty()) })
            .getString("captcha")

    /** Plain HttpURLConnection: OkHttp outside a Robolectric sandbox would load android.os.Build. */
    private fun call(path: String, method: String, send: HttpURLConnection.() -> Unit): String {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.send()
            check(connection.responseCode == 200) { "$base$path: ${connection.responseCode}" }
            return connection.inputStream.use { it.readBytes().decodeToString() }
        } finally {
            connection.disconnect()
        }
    }

    private fun answers() = runCatching { call("", "HEAD") {} }.isSuccess
}
