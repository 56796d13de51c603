/*
 * Tests ControlCodec, which builds the create request body and parses the create, status and error
 * replies of the control channel. reply() writes a full, valid create response in which the frame
 * payload size, the ack padding cap and the header names can be varied. Each refusal test changes
 * one thing in that reply. parseCreateResponse takes a token that the returned session token must
 * differ from, and optionally the limits that were asked for.
 */
package org.galvono.hmx.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ControlCodecTest {
    /**
     * 43 characters, used as the session token that the reply returns.
     */
    private val token = "A".repeat(42) + "A"

    /**
     * names is spliced in after "operation":, so its first quoted value is the operation header
     * and the rest supplies the following keys.
     */
    private fun reply(payloadBytes: Int = 65536, ackPadding: Int = 256, names: String = "\"x-op\",\"session\":\"x-s\",\"batch_seq\":\"x-b\",\"s2c_ack\":\"x-a\",\"c2s_ack\":\"x-c\"") =
        """{"version":1,"session_id":"${"0123456789abcdef".repeat(2)}","session_token":"$token",""" +
            """"header_names_mode":"configured","header_names":{"operation":$names},""" +
            """"limits":{"max_frame_payload_bytes":$payloadBytes,"max_batch_bytes":262144,"max_frames_per_batch":1024,""" +
            """"max_active_streams":128,"max_streams_total":16384,"stream_window_bytes":262144,""" +
            """"session_window_bytes":4194304,"replay_budget_bytes":8388608},""" +
            """"batching":{"target_batch_bytes":262144,"flush_deadline_ms":2},""" +
            """"timers":{"poll_wait_ms":20000,"resume_grace_ms":30000,"connect_timeout_ms":10000},""" +
            """"traffic":{"heartbeat_initial_secs":20,"heartbeat_min_secs":1,"heartbeat_max_secs":60,""" +
            """"heartbeat_padding_max_bytes":256,"ack_padding_max_bytes":$ackPadding,"stream_idle_timeout_ms":90000},""" +
            """"c2s_accepted":"0","s2c_acked":"0"}"""

    @Test
    fun createRequestAndResponsesAreBuiltAndParsed() {
        val body = String(ControlCodec.createBody())
        assertTrue(body.startsWith("{\"operation\":\"create\",\"version\":1,\"limits\":{\"max_frame_payload_bytes\":65536,"))
        assertTrue(body.endsWith(",\"traffic\":${TrafficProfile().json()}}"))

        // The reply's limits equal the SessionLimits defaults, and the header names come back in
        // the order operation, session, batch, s2c ack, c2s ack.
        val created = ControlCodec.parseCreateResponse(reply().toByteArray(), "bootstrap")
        assertEquals(HeaderNames("x-op", "x-s", "x-b", "x-a", "x-c"), created.names)
        assertEquals(token, created.token)
        assertEquals(SessionTimers(20000, 30000, 10000), created.timers)
        assertEquals(SessionLimits(), created.limits)

        val status = ControlCodec.parseStatusResponse(
            """{"version":1,"state":"active","c2s_accepted":"5","s2c_issued":"9","s2c_acked":"7"}""".toByteArray(),
        )
        // Counters arrive as decimal strings and are parsed into unsigned longs.
        assertEquals(SessionStatus(5uL, 9uL, 7uL), status)
        assertEquals("session_expired", ControlCodec.parseErrorCode("""{"error":"session_expired"}""".toByteArray()))
        // An error code that is not in the accepted form yields null rather than an exception.
        assertNull(ControlCodec.parseErrorCode("""{"error":"Bad Code"}""".toByteArray()))
    }

    @Test
    fun repliesOutsideTheRequestOrTheRulesAreRefused() {
        fun refused(text: String) = assertThrows(ProtocolException::class.java) {
            ControlCodec.parseCreateResponse(text.toByteArray(), "bootstrap")
        }.message
        // An ack padding cap of 512 is above the traffic caps sent in the request.
        assertEquals("Сервер превысил traffic caps", refused(reply(ackPadding = 512)))
        assertEquals("Сервер вернул несовместимые параметры сессии",
            assertThrows(ProtocolException::class.java) {
                // The reply's 65536-byte frame payload is larger than the 32768 asked for here.
                ControlCodec.parseCreateResponse(reply().toByteArray(), "bootstrap", SessionLimits(maxFramePayloadBytes = 32768, streamWindowBytes = 262144))
            }.message)
        // The session header reuses the operation header's name.
        assertEquals("Неверные имена заголовков HMX", refused(reply(names = "\"x-op\",\"session\":\"x-op\",\"batch_seq\":\"x-b\",\"s2c_ack\":\"x-a\",\"c2s_ack\":\"x-c\"")))
        assertEquals("Неверный session token", assertThrows(ProtocolException::class.java) {
            // A session token equal to the token passed in is refused.
            ControlCodec.parseCreateResponse(reply().toByteArray(), token)
        }.message)
        // Removing s2c_acked leaves the field set incomplete.
        assertEquals("Неверные поля create response", refused(reply().replace(",\"s2c_acked\":\"0\"", "")))
        // At most four s2c batches may stay unacked.
        assertEquals("Несогласованные счётчики HMX", assertThrows(ProtocolException::class.java) {
            // 10 issued minus 5 acked leaves 5 unacked batches, one over that bound.
            ControlCodec.parseStatusResponse("""{"version":1,"state":"active","c2s_accepted":"0","s2c_issued":"10","s2c_acked":"5"}""".toByteArray())
        }.message)
        // A decimal with a leading zero is not canonical.
        assertThrows(ProtocolException::class.java) { ControlCodec.canonicalDecimal("01") }
    }
}
