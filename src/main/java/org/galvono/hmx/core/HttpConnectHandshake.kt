/*
 * Parses the response head that a local proxy sends back to a CONNECT built by request().
 * consume() can be fed the head in any number of chunks and keeps the partial head between calls.
 * Once isComplete() is true it takes no more bytes, so anything after the blank line stays in the
 * buffer for the tunnel.
 */
package org.galvono.hmx.core

import java.io.IOException
import java.nio.ByteBuffer

/** Reads the local proxy's answer to a CONNECT, stopping right after the response head. */
class HttpConnectHandshake {
    private val head = StringBuilder()
    private var complete = false

    fun isComplete(): Boolean = complete

    @Throws(IOException::class)
    fun consume(input: ByteBuffer) {
        while (!complete && input.hasRemaining()) {
            head.append((input.get().toInt() and 0xff).toChar())
            if (head.length > MAX_HEAD) throw IOException("CONNECT response head too large")
            if (head.endsWith("\r\n\r\n")) {
                // Only the status line is checked: "HTTP/1.1 200 Connection established" passes,
                // while "HTTP/1.1 407 Proxy Authentication Required" or "HTTP/2 200" is refused.
                if (!Regex("HTTP/1\\.[01] 200( .*)?").matches(head.substring(0, head.indexOf("\r\n")))) {
                    throw IOException("CONNECT refused")
                }
                complete = true
            }
        }
    }

    companion object {
        private const val MAX_HEAD = 8192

        @JvmStatic
        fun request(host: String, port: Int): ByteArray =
            "CONNECT $host:$port HTTP/1.1\r\nHost: $host:$port\r\n\r\n".toByteArray(Charsets.US_ASCII)
    }
}
