/*
 * Tests the rules that bind session parameters and flow control: validate() on SessionLimits,
 * Batching and TrafficProfile, heartbeat body parsing, and HmxFlowState's send and receive credit.
 * In flowCreditBoundsBothDirections, one stream is opened, confirmed, filled to its window and
 * granted more. It is then fed data to check the receive limit and the credit returned on
 * consumption. Each step depends on the state the earlier ones left.
 */
package org.galvono.hmx.core

import java.util.concurrent.ArrayBlockingQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionRulesTest {
    @Test
    fun limitsBatchingAndTrafficRangesChainOnEachOther() {
        // A 65536-byte batch limit is refused alongside the default 65536-byte frame payload
        // limit.
        assertThrows(ProtocolException::class.java) { SessionLimits(maxBatchBytes = 65536).validate() }
        assertThrows(ProtocolException::class.java) { SessionLimits(sessionWindowBytes = 1024).validate() }
        // With default limits a batch target of 65551 fails and 65552 passes, so the least valid
        // target lies 16 bytes above the 65536 frame payload limit.
        assertThrows(ProtocolException::class.java) { Batching(targetBatchBytes = 65551).validate(SessionLimits()) }
        assertEquals(Batching(targetBatchBytes = 65552), Batching(targetBatchBytes = 65552).validate(SessionLimits()))
        assertThrows(ProtocolException::class.java) { TrafficProfile(streamIdleTimeoutMs = 69_999).validate() }
        // RetryPolicy checks its attempt count at construction and throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { RetryPolicy(maxAttempts = 0) }
    }

    @Test
    fun heartbeatBodyCarriesAnIntervalWithinTheProfile() {
        val traffic = TrafficProfile(heartbeatPaddingMaxBytes = 4)
        // The first two bytes give the interval in seconds, big-endian, and the other four are
        // padding within the 4-byte cap.
        assertEquals(20, traffic.heartbeatDelay(byteArrayOf(0, 20, 9, 9, 9, 9)))
        // Five padding bytes exceed the 4-byte cap.
        assertEquals("Неверная длина heartbeat", assertThrows(ProtocolException::class.java) { traffic.heartbeatDelay(byteArrayOf(0, 20, 0, 0, 0, 0, 0)) }.message)
        // A single byte cannot hold the interval.
        assertEquals("Неверная длина heartbeat", assertThrows(ProtocolException::class.java) { traffic.heartbeatDelay(byteArrayOf(0)) }.message)
        // 61 s is refused as an interval while 20 s passes.
        assertEquals("Неверный интервал heartbeat", assertThrows(ProtocolException::class.java) { traffic.heartbeatDelay(byteArrayOf(0, 61)) }.message)
    }

    @Test
    fun flowCreditBoundsBothDirections() {
        val limits = SessionLimits(streamWindowBytes = 65536, sessionWindowBytes = 65536)
        val flow = HmxFlowState(limits)
        val outgoing = ArrayBlockingQueue<WireFrame>(64)
        val id = flow.open(Destination.Dns("example.test"), 80, outgoing)
        // Data that arrives before OpenOk is a protocol error.
        assertThrows(ProtocolException::class.java) { flow.applyServerBatch(listOf(WireFrame.Data(id, 0uL, byteArrayOf(1)))) }
        flow.applyServerBatch(listOf(WireFrame.OpenOk(id)))
        flow.waitOpen(id, 0)

        // The peer's window caps what may be sent until it grants more.
        val payload = ByteArray(70_000)
        var sent = 0
        while (true) {
            // tryQueueData returns how many bytes it queued starting at offset sent, and returns 0
            // once credit runs out.
            val count = flow.tryQueueData(id, payload, sent, outgoing)
            if (count == 0) break
            sent += count
        }
        // Both windows are 65536, so exactly 65536 of the 70 000 bytes go out.
        assertEquals(65536, sent)
        // Window values are absolute offsets: raising both to 70 000 frees 70 000 minus 65 536, or
        // 4 464 more bytes.
        flow.applyServerBatch(listOf(WireFrame.Window(id, 70_000uL), WireFrame.SessionWindow(70_000uL)))
        assertEquals(70_000 - 65536, flow.tryQueueData(id, payload, sent, outgoing))
        // A window below the one already granted is refused.
        assertThrows(ProtocolException::class.java) { flow.applyServerBatch(listOf(WireFrame.Window(id, 1uL))) }

        // Received bytes beyond the advertised window are a protocol error; consuming a quarter re-advertises.
        assertThrows(ProtocolException::class.java) { flow.applyServerBatch(listOf(WireFrame.Data(id, 0uL, ByteArray(65537)))) }
        flow.applyServerBatch(listOf(WireFrame.Data(id, 0uL, ByteArray(16384))))
        assertEquals(16384, (flow.takeIncoming(id, 0) as IncomingChunk.Data).bytes.size)
        val credit = flow.consumed(id, 16384)
        // Credit is an absolute offset: 16 384 consumed plus the 65 536 window gives 81 920, for
        // both the stream and the session.
        assertTrue(credit.contains(WireFrame.Window(id, 81920uL)))
        assertTrue(credit.contains(WireFrame.SessionWindow(81920uL)))
        // Consuming more than was received is an error.
        assertThrows(ProtocolException::class.java) { flow.consumed(id, 1) }
    }
}
