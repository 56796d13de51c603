/*
 * Batch size and flush deadline settings, checked against session limits by validate before use.
 */
package org.galvono.hmx.core

/** Потолки батчинга и дедлайн сброса. */
data class Batching(
    val targetBatchBytes: Int = 256 * 1024,
    val flushDeadlineMs: Int = 2,
) {
    fun validate(limits: SessionLimits): Batching {
        // The target must hold one maximum frame payload plus its header, yet stay within the
        // session's batch cap.
        if (limits.maxFramePayloadBytes + HEADER_BYTES <= targetBatchBytes &&
            targetBatchBytes <= limits.maxBatchBytes &&
            flushDeadlineMs in 0..100
        ) return this
        throw ProtocolException("Неверные параметры batch")
    }
}
