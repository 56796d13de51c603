package org.galvono.hmx.core

public data class WireLimits(
    public val maxBatchBytes: Int = 262144,
    public val maxFramePayloadBytes: Int = 65536,
    public val maxFramesPerBatch: Int = 1024
) {
    /**
     * The defaults pass: 262144 lies within 65552..1048576, and 1024 frames lies within 1..4096.
     */
    public fun validate() {
        // A full payload plus 16 bytes of frame overhead must fit into one batch.
        val valid = maxFramePayloadBytes in 1024..65536 &&
            maxBatchBytes in (maxFramePayloadBytes + HEADER_BYTES)..1048576 &&
            maxFramesPerBatch in 1..4096
        wireRequire(valid, WireError.InvalidLimits)
    }
}
