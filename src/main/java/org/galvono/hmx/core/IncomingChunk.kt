/*
 * Results of reading a stream: payload bytes, end of data, closure, or an elapsed wait.
 */
package org.galvono.hmx.core

sealed interface IncomingChunk {
    data class Data(val bytes: ByteArray) : IncomingChunk

    data object Fin : IncomingChunk

    data object Closed : IncomingChunk

    data object Timeout : IncomingChunk
}
