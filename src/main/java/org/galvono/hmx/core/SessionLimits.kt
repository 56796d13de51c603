/*
 * Per-session limits on frame payloads, batches, streams, flow-control windows and replay budget.
 * validate checks each field against fixed bounds and against the other fields, then returns the
 * same instance so it can be chained. noLargerThan compares every field with another set, and
 * wireLimits copies the three framing limits into WireLimits.
 */
package org.galvono.hmx.core

data class SessionLimits(
    val maxFramePayloadBytes: Int = 64 * 1024,
    val maxBatchBytes: Int = 256 * 1024,
    val maxFramesPerBatch: Int = 1024,
    val maxActiveStreams: Int = 128,
    val maxStreamsTotal: Int = 16384,
    val streamWindowBytes: Int = 256 * 1024,
    val sessionWindowBytes: Int = 4 * 1024 * 1024,
    val replayBudgetBytes: Int = 8 * 1024 * 1024,
) {
    fun validate(): SessionLimits {
        // Several ranges depend on earlier fields. With defaults, 262144 batch bytes must be at
        // least 65536 plus HEADER_BYTES, and the stream window may sit 8 bytes below the payload
        // size.
        if (maxFramePayloadBytes !in 1024..65_536 ||
            maxBatchBytes !in (maxFramePayloadBytes + HEADER_BYTES)..1_048_576 ||
            maxFramesPerBatch !in 1..4_096 ||
            maxActiveStreams !in 1..1_024 ||
            maxStreamsTotal !in maxActiveStreams..65_536 ||
            streamWindowBytes !in (maxFramePayloadBytes - 8)..16_777_216 ||
            sessionWindowBytes !in streamWindowBytes..67_108_864 ||
            replayBudgetBytes !in maxBatchBytes..67_108_864
        ) throw ProtocolException("Неверные лимиты HMX")
        return this
    }

    fun noLargerThan(request: SessionLimits): Boolean =
        maxFramePayloadBytes <= request.maxFramePayloadBytes &&
            maxBatchBytes <= request.maxBatchBytes &&
            maxFramesPerBatch <= request.maxFramesPerBatch &&
            maxActiveStreams <= request.maxActiveStreams &&
            maxStreamsTotal <= request.maxStreamsTotal &&
            streamWindowBytes <= request.streamWindowBytes &&
            sessionWindowBytes <= request.sessionWindowBytes &&
            replayBudgetBytes <= request.replayBudgetBytes

    fun wireLimits(): WireLimits = WireLimits(
        maxBatchBytes = maxBatchBytes,
        maxFramePayloadBytes = maxFramePayloadBytes,
        maxFramesPerBatch = maxFramesPerBatch,
    )
}
