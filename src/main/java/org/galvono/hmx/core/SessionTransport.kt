/*
 * stream hands frame lists to a callback, with a stop check defaulting to false; the other three
 * methods declare IOException.
 */
package org.galvono.hmx.core

import java.io.IOException

/**
 * Контракт реализации транспорта сессии.
 */
interface SessionTransport {
    fun stream(apply: (List<WireFrame>) -> Unit, shouldStop: () -> Boolean = { false })

    @Throws(IOException::class)
    fun sendBatch(body: ByteArray): ULong

    @Throws(IOException::class)
    fun drainReady(): Boolean

    @Throws(IOException::class)
    fun close()
}
