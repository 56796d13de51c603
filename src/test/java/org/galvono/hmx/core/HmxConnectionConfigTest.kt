/*
 * Tests HmxConnectionConfig.fromBase64, which decodes a Base64 connection string holding either
 * TOML or JSON. It yields the proxy profile, session limits, batching, traffic profile, bootstrap
 * token and memory budget. tomlText() writes a complete TOML string whose token, listen address
 * and budget can be swapped. rejected() returns the ProfileException message for a bad string, and
 * each refusal changes one field so that its message identifies the rule broken.
 */
package org.galvono.hmx.core

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class HmxConnectionConfigTest {
    /**
     * 40 characters, the token used in the JSON strings.
     */
    private val token = "a".repeat(40)

    private fun encode(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    private fun rejected(text: String): String =
        assertThrows(ProfileException::class.java) { HmxConnectionConfig.fromBase64(encode(text)) }.message!!

    @Test
    fun tomlAndJsonConnectionStringsAreParsedAndBadOnesRefused() {
        val toml = HmxConnectionConfig.fromBase64(encode(tomlText()))
        // The proxy port 9000 comes from proxy_listen, and the TOML limits equal the SessionLimits
        // defaults.
        assertEquals(HmxProfile("https://origin.test", "/d/", 9000, "/m/"), toml.profile)
        assertEquals(SessionLimits(), toml.limits)
        assertEquals(TrafficProfile(), toml.traffic)

        // A JSON string gives only what it changes; the rest comes from the packaged defaults.
        val json = HmxConnectionConfig.fromBase64(
            encode("""{"version":1,"pc":{"bootstrap_token":"$token","origin":"https://origin.test"},"hmx":{"batch":{"flush_deadline_ms":7}}}"""),
        )
        assertEquals(HmxProfile(origin = "https://origin.test"), json.profile)
        assertEquals(Batching(flushDeadlineMs = 7), json.batching)
        assertEquals(token, json.bootstrapToken)
        // 16 777 216 bytes is the budget when the JSON string sets none.
        assertEquals(16_777_216L, json.sessionMemoryBudgetBytes)

        // A token containing a space is refused even from TOML.
        assertEquals("Неверный токен устройства", rejected(tomlText(tokenValue = "with space")))
        assertEquals("Неверный токен устройства", rejected("""{"version":1,"pc":{"bootstrap_token":"short"}}"""))
        assertEquals("Прокси должен слушать 127.0.0.1", rejected(tomlText(listen = "0.0.0.0:9000")))
        assertEquals("Неизвестное поле JSON", rejected("""{"version":1,"pc":{"bootstrap_token":"$token","extra":1}}"""))
        assertEquals("Неверный тип поля JSON", rejected("""{"version":1,"pc":{"streaming_receive":"yes"}}"""))
        assertEquals("Неподдерживаемая версия строки подключения", rejected("""{"version":2}"""))
        // Dropping the streaming_receive line, rather than setting it to false, is enough for
        // refusal.
        assertEquals("Нужен streaming_receive = true", rejected(tomlText().replace("streaming_receive = true", "")))
        // A budget of 1024 bytes is refused.
        assertEquals("Неверный бюджет памяти HMX", rejected(tomlText(budget = 1024)))
        // %%% is not Base64, so decoding fails before any parsing.
        assertEquals("Неверная строка подключения", assertThrows(ProfileException::class.java) { HmxConnectionConfig.fromBase64("%%%") }.message)
    }

    private fun tomlText(tokenValue: String = "t0ken", listen: String = "127.0.0.1:9000", budget: Long = 16_777_216) = """
        [pc]
        origin = "https://origin.test"
        discovery_path = "/d/"
        media_path_prefix = "/m/"
        proxy_listen = "$listen"
        bootstrap_token = "$tokenValue"
        streaming_receive = true
        [hmx.batch]
        max_frame_payload_bytes = 65536
        max_batch_bytes = 262144
        max_frames_per_batch = 1024
        target_batch_bytes = 262144
        flush_deadline_ms = 2
        [hmx.streams]
        max_active_streams = 128
        max_streams_total = 16384
        [hmx.flow]
        stream_window_bytes = 262144
        session_window_bytes = 4194304
        [hmx.memory]
        replay_budget_bytes = 8388608
        session_memory_budget_bytes = $budget
    """.trimIndent()
}
