/*
 * Tests WireCodec, which encodes a list of WireFrame values into one batch body and decodes it
 * back under WireLimits. One test round-trips every frame kind. The other damages a one-frame Fin
 * batch one byte position at a time, or tightens the limits, and checks the WireError that each
 * failure reports.
 */
package org.galvono.hmx.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class WireCodecTest {
    @Test
    fun everyFrameKindRoundTrips() {
        val frames = listOf(
            WireFrame.Open(1uL, Destination.Ipv4(byteArrayOf(127, 0, 0, 1)), 8080),
            WireFrame.Open(3uL, Destination.Ipv6(ByteArray(16) { it.toByte() }), 443),
            WireFrame.Open(5uL, Destination.Dns("example.test"), 80),
            WireFrame.OpenOk(1uL),
            WireFrame.OpenErr(3uL, 7, "нет"),
            WireFrame.Data(1uL, 10uL, byteArrayOf(1, 2, 3)),
            WireFrame.Fin(1uL, 13uL),
            WireFrame.Reset(5uL, 8, ""),
            WireFrame.Window(1uL, 65536uL),
            WireFrame.SessionWindow(1_000_000uL),
        )
        val decoded = WireCodec.decode(WireCodec.encode(frames))
        // Frames holding byte arrays are compared by kind and array content, because arrays take
        // part in equals by identity; the other frames are compared whole.
        assertEquals(frames.map { it.kind }, decoded.map { it.kind })
        assertArrayEquals(byteArrayOf(127, 0, 0, 1), ((decoded[0] as WireFrame.Open).destination as Destination.Ipv4).octets)
        assertArrayEquals(ByteArray(16) { it.toByte() }, ((decoded[1] as WireFrame.Open).destination as Destination.Ipv6).octets)
        assertEquals(frames[2], decoded[2])
        assertArrayEquals(byteArrayOf(1, 2, 3), (decoded[5] as WireFrame.Data).bytes)
        assertEquals(10uL, (decoded[5] as WireFrame.Data).offset)
        // The last four frames, Fin, Reset, Window and SessionWindow, compare whole.
        assertEquals(frames.drop(6), decoded.drop(6))
        // OpenOk and OpenErr, including the reason text, compare whole.
        assertEquals(frames.subList(3, 5), decoded.subList(3, 5))
    }

    @Test
    fun malformedBatchesAreRejectedWithTheirReason() {
        // A valid one-frame batch, which the edits below damage one byte position at a time.
        val good = WireCodec.encode(listOf(WireFrame.Fin(1uL, 0uL)))
        fun reason(body: ByteArray, limits: WireLimits = WireLimits()) =
            assertThrows(WireException::class.java) { WireCodec.decode(body, limits) }.reason
        assertEquals(WireError.EmptyBatch, reason(ByteArray(0)))
        // 10 bytes cut inside the frame header, while 20 bytes keep the header but cut its
        // payload.
        assertEquals(WireError.TruncatedHeader, reason(good.copyOf(10)))
        assertEquals(WireError.TruncatedPayload, reason(good.copyOf(20)))
        // Byte 5 holds flags and byte 7 a reserved field, and each must be zero.
        assertEquals(WireError.NonZeroFlags, reason(good.copyOf().also { it[5] = 1 }))
        assertEquals(WireError.NonZeroReserved, reason(good.copyOf().also { it[7] = 1 }))
        // 9 at byte 4 is not a known frame type.
        assertEquals(WireError.UnknownType, reason(good.copyOf().also { it[4] = 9 }))
        // Overwriting byte 15 with 2 yields a stream id that the decoder refuses.
        assertEquals(WireError.InvalidStreamId, reason(good.copyOf().also { it[15] = 2 }))
        // Two frames against a one-frame limit.
        assertEquals(WireError.TooManyFrames, reason(good + good, WireLimits(maxFramesPerBatch = 1)))
        // A 10-byte frame payload limit is itself invalid, so even a good batch is refused.
        assertEquals(WireError.InvalidLimits, reason(good, WireLimits(maxFramePayloadBytes = 10)))
        // A DNS name the wire cannot carry fails before anything is encoded.
        assertEquals(WireError.InvalidPayload, assertThrows(WireException::class.java) {
            WireCodec.encode(listOf(WireFrame.Open(1uL, Destination.Dns("1.2.3.4"), 80)))
        }.reason)
        // Encoding an empty list fails with the same reason as decoding an empty body.
        assertEquals(WireError.EmptyBatch, assertThrows(WireException::class.java) { WireCodec.encode(emptyList()) }.reason)
    }
}
