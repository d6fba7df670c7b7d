package com.garritec.route

import android.os.Looper
import java.net.ServerSocket
import java.net.Socket
import org.robolectric.Shadows.shadowOf

/** The stand-in server of stubs/, started on a free local port for a test. */
class Stub : AutoCloseable {
    val port = ServerSocket(0).use { it.localPort }
    private val proc = ProcessBuilder("python3", "stubs/server.py", "$port").inheritIO().start()
    val setup = "GLIMR1 route=http://127.0.0.1:$port/route find=http://127.0.0.1:$port/search"

    init {
        var tries = 0
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure && tries++ < 500) Thread.sleep(20)
    }

    override fun close() { proc.destroy() }

    companion object {
        /** Runs the main looper until [done], for work that Fetch's thread posts back. */
        fun await(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }
}
