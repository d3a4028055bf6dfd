package com.brimevo.cuadra

import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** Starts the server stand-in (stubs/server) on a free port for one test class and points the app at it. */
object ServerStandIn {
    private var server: Process? = null

    /** `Socrata` and the base map's style are pointed at it too. */
    fun start() {
        val port = ServerSocket(0).use { it.localPort }
        val log = File("target/server-stand-in.log").also { it.parentFile.mkdirs() }
        val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/server/Server.java", "$port")
            .redirectErrorStream(true).redirectOutput(log).start()
        server = p
        val base = "http://127.0.0.1:$port"
        System.setProperty("cuadra.api", base)
        System.setProperty("cuadra.socrata", "$base/resource/4rxi-8m8d.json")
        System.setProperty("cuadra.tiles", "$base/styles/dark")
        val until = System.currentTimeMillis() + 60_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(p.isAlive && System.currentTimeMillis() < until) { "stand-in did not start: " + log.readText() }
            Thread.sleep(100)
        }
    }

    fun stop() { server?.run { destroy(); waitFor() } }
}

/** Waits for [cond], running what the main looper has queued meanwhile (services post their work there). */
fun eventually(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val until = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < until) { "not reached in $timeoutMs ms" }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}
