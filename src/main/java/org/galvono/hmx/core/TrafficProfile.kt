/*
 * Holds the HMX traffic limits, checks them against fixed ranges, writes them as JSON, compares
 * them with a requested profile and reads heartbeat bodies within its bounds.
 */
package org.galvono.hmx.core

/**
 * Параметры трафика HMX: границы heartbeat-интервалов, допустимый padding и idle-таймаут потоков.
 */
data class TrafficProfile(
    val heartbeatInitialSecs: Int = 20,
    val heartbeatMinSecs: Int = 1,
    val heartbeatMaxSecs: Int = 60,
    val heartbeatPaddingMaxBytes: Int = 256,
    val ackPaddingMaxBytes: Int = 256,
    val streamIdleTimeoutMs: Int = 90_000,
) {
    /**
     * Throws ProtocolException at the first field out of range; returning this lets a call chain
     * after construction.
     */
    fun validate(): TrafficProfile {
        if (heartbeatInitialSecs !in 1..60) throw ProtocolException("Неверный traffic profile HMX")
        if (heartbeatMinSecs !in 1..60) throw ProtocolException("Неверный traffic profile HMX")
        // The maximum may not be below the minimum, so the min..max range used by heartbeatDelay
        // is never empty.
        if (heartbeatMaxSecs !in heartbeatMinSecs..60) throw ProtocolException("Неверный traffic profile HMX")
        if (heartbeatPaddingMaxBytes !in 0..MAX_PADDING_BYTES) throw ProtocolException("Неверный traffic profile HMX")
        if (ackPaddingMaxBytes !in 0..MAX_PADDING_BYTES) throw ProtocolException("Неверный traffic profile HMX")
        // The idle timeout must outlast the longest heartbeat wait plus 10 s; with the defaults
        // max(20, 60) * 1000 + 10000 = 70000, so 90000 passes.
        val idleFloor = maxOf(heartbeatInitialSecs, heartbeatMaxSecs) * 1000 + MAX_STREAM_BUDGET_MS
        if (streamIdleTimeoutMs !in idleFloor..120_000) throw ProtocolException("Неверный traffic profile HMX")
        return this
    }

    /**
     * JSON is built from string templates; every field is an Int, so nothing needs escaping.
     */
    fun json(): String =
        """{"heartbeat_initial_secs":$heartbeatInitialSecs,"heartbeat_min_secs":$heartbeatMinSecs,""" +
            """"heartbeat_max_secs":$heartbeatMaxSecs,"heartbeat_padding_max_bytes":$heartbeatPaddingMaxBytes,""" +
            """"ack_padding_max_bytes":$ackPaddingMaxBytes,"stream_idle_timeout_ms":$streamIdleTimeoutMs}"""

    /**
     * True when this profile's padding and idle limits do not exceed the request's; heartbeat
     * seconds are not compared.
     */
    fun withinCaps(request: TrafficProfile): Boolean =
        heartbeatPaddingMaxBytes <= request.heartbeatPaddingMaxBytes &&
            ackPaddingMaxBytes <= request.ackPaddingMaxBytes &&
            streamIdleTimeoutMs <= request.streamIdleTimeoutMs

    /** Читает интервал heartbeat из первых двух байт тела (big-endian) и проверяет его по границам профиля. */
    fun heartbeatDelay(body: ByteArray): Int {
        // The allowed length is 2 to 2 + padding, so 2..258 with the default of 256; bytes after
        // the first two are padding and are never read.
        if (body.size !in HEARTBEAT_INTERVAL_BYTES..(HEARTBEAT_INTERVAL_BYTES + heartbeatPaddingMaxBytes)) throw ProtocolException("Неверная длина heartbeat")
        // For example, bytes 0x00 0x1E give 30 seconds.
        val seconds = ((body[0].toInt() and 0xff) shl 8) or (body[1].toInt() and 0xff)
        if (seconds !in heartbeatMinSecs..heartbeatMaxSecs) throw ProtocolException("Неверный интервал heartbeat")
        return seconds
    }

    private companion object {
        const val HEARTBEAT_INTERVAL_BYTES = 2
        const val MAX_PADDING_BYTES = 4096
        const val MAX_STREAM_BUDGET_MS = 10_000
    }
}
