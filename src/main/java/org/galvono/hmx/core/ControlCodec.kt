/*
 * Builds the HMX session-create request as JSON and strictly validates the server's create, status
 * and error JSON replies. Every reply goes through one shared parser, which accepts only objects,
 * strings and integers and rejects duplicate keys and trailing data. Typed accessors then check
 * that each object has exactly the expected keys and that every field has the right type and
 * range. A create reply is accepted only if the limits, batching and traffic it grants are no
 * larger than what the client asked for. Any rejection is raised as a ProtocolException.
 */
package org.galvono.hmx.core

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.core.StreamReadConstraints
import com.fasterxml.jackson.core.StreamReadFeature
import java.nio.charset.StandardCharsets
import java.util.Base64

object ControlCodec {
    /**
     * A single shared factory. Strict duplicate detection makes the parser reject repeated keys,
     * and the read constraints cap total size, nesting depth and the lengths of strings and
     * numbers before readObject sees any value.
     */
    private val factory = JsonFactory.builder()
        .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
        .streamReadConstraints(
            StreamReadConstraints.builder()
                .maxDocumentLength(8192)
                .maxNestingDepth(8)
                .maxStringLength(8192)
                .maxNumberLength(64)
                .build()
        )
        .build()

    /**
     * Builds the JSON by string concatenation. The fields are appended in a fixed order and the
     * numbers are written unquoted, and the same key names are read back from the server's reply.
     */
    fun createBody(
        limits: SessionLimits = SessionLimits(),
        batching: Batching = Batching(),
        traffic: TrafficProfile = TrafficProfile(),
    ): ByteArray {
        traffic.validate()
        // Batching is validated against the limits, so the limits must pass their own validation
        // first.
        limits.validate(); batching.validate(limits)
        val json = buildString {
            append("{\"operation\":\"create\",\"version\":1,\"limits\":{")
            append("\"max_frame_payload_bytes\":").append(limits.maxFramePayloadBytes)
            append(",\"max_batch_bytes\":").append(limits.maxBatchBytes)
            append(",\"max_frames_per_batch\":").append(limits.maxFramesPerBatch)
            append(",\"max_active_streams\":").append(limits.maxActiveStreams)
            append(",\"max_streams_total\":").append(limits.maxStreamsTotal)
            append(",\"stream_window_bytes\":").append(limits.streamWindowBytes)
            append(",\"session_window_bytes\":").append(limits.sessionWindowBytes)
            append(",\"replay_budget_bytes\":").append(limits.replayBudgetBytes)
            append("},\"batching\":{\"target_batch_bytes\":").append(batching.targetBatchBytes)
            append(",\"flush_deadline_ms\":").append(batching.flushDeadlineMs)
            append("},\"traffic\":").append(traffic.json())
            append("}")
        }
        val bytes = json.toByteArray(StandardCharsets.UTF_8)
        // Uses the same 8192-byte ceiling as the parser's maxDocumentLength.
        if (bytes.size > 8192) throw ProtocolException("Слишком большой create request")
        return bytes
    }

    /**
     * The requested values default to the same defaults as createBody, so the response is compared
     * against what was actually sent only if the caller passes the same arguments to both.
     */
    fun parseCreateResponse(
        bytes: ByteArray,
        bootstrapToken: String,
        requestedLimits: SessionLimits = SessionLimits(),
        requestedBatching: Batching = Batching(),
        requestedTraffic: TrafficProfile = TrafficProfile(),
    ): CreateResult {
        if (bytes.isEmpty() || bytes.size > 8192) throw ProtocolException("Неверный размер create response")
        val root = try {
            factory.createParser(bytes).use { parser ->
                if (parser.nextToken() != JsonToken.START_OBJECT) throw ProtocolException("Create response должен быть объектом")
                val value = parser.readObject()
                // After the root object closes, the next token must be end of input. For example,
                // `{}{}` or `{} x` is rejected.
                if (parser.nextToken() != null) throw ProtocolException("Лишние данные после create response")
                value
            }
        } catch (_: JsonProcessingException) { throw ProtocolException("Неверный JSON create response") }
        // Requires an exact key set: a missing key or any extra key both fail.
        root.expectKeys("version", "session_id", "session_token", "header_names_mode", "header_names", "limits", "batching", "timers", "traffic", "c2s_accepted", "s2c_acked")
        if (root.int("version") != 1) throw ProtocolException("Неверная версия HMX")
        val sessionId = root.string("session_id")
        if (!Regex("[0-9a-f]{32}").matches(sessionId)) throw ProtocolException("Неверный session ID")
        val token = root.string("session_token")
        val decoded = try { Base64.getUrlDecoder().decode(token) } catch (_: IllegalArgumentException) { throw ProtocolException("Неверный session token") }
        // The token must decode to exactly 32 bytes and re-encode to the identical unpadded
        // URL-safe string, so padded or non-canonical spellings are rejected. It must also differ
        // from the bootstrap token.
        if (decoded.size != 32 || Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) != token || token == bootstrapToken) throw ProtocolException("Неверный session token")
        val mode = root.string("header_names_mode")
        if (mode != "configured" && mode != "per_session_random") throw ProtocolException("Неверный header_names_mode")
        val namesObject = root.obj("header_names")
        namesObject.expectKeys("operation", "session", "batch_seq", "s2c_ack", "c2s_ack")
        val names = HeaderNames(namesObject.string("operation"), namesObject.string("session"), namesObject.string("batch_seq"), namesObject.string("s2c_ack"), namesObject.string("c2s_ack")).validate()
        val limitsObject = root.obj("limits")
        limitsObject.expectKeys("max_frame_payload_bytes", "max_batch_bytes", "max_frames_per_batch", "max_active_streams", "max_streams_total", "stream_window_bytes", "session_window_bytes", "replay_budget_bytes")
        val limits = SessionLimits(limitsObject.int("max_frame_payload_bytes"), limitsObject.int("max_batch_bytes"), limitsObject.int("max_frames_per_batch"), limitsObject.int("max_active_streams"), limitsObject.int("max_streams_total"), limitsObject.int("stream_window_bytes"), limitsObject.int("session_window_bytes"), limitsObject.int("replay_budget_bytes")).validate()
        val batchingObject = root.obj("batching")
        batchingObject.expectKeys("target_batch_bytes", "flush_deadline_ms")
        val batching = Batching(batchingObject.int("target_batch_bytes"), batchingObject.int("flush_deadline_ms")).validate(limits)
        val trafficObject = root.obj("traffic")
        trafficObject.expectKeys("heartbeat_initial_secs", "heartbeat_min_secs", "heartbeat_max_secs", "heartbeat_padding_max_bytes", "ack_padding_max_bytes", "stream_idle_timeout_ms")
        val traffic = TrafficProfile(trafficObject.int("heartbeat_initial_secs"), trafficObject.int("heartbeat_min_secs"), trafficObject.int("heartbeat_max_secs"), trafficObject.int("heartbeat_padding_max_bytes"), trafficObject.int("ack_padding_max_bytes"), trafficObject.int("stream_idle_timeout_ms")).validate()
        // The server's traffic profile is checked against the caps the client requested, not
        // merely validated on its own.
        if (!traffic.withinCaps(requestedTraffic)) throw ProtocolException("Сервер превысил traffic caps")
        val timersObject = root.obj("timers")
        timersObject.expectKeys("poll_wait_ms", "resume_grace_ms", "connect_timeout_ms")
        val timers = SessionTimers(timersObject.int("poll_wait_ms"), timersObject.int("resume_grace_ms"), timersObject.int("connect_timeout_ms"))
        // The server may only tighten the limits and batching the client requested. Every timer
        // must be positive. Both counters must be the literal string "0", so "00" or a numeric 0
        // fails for a new session.
        if (!limits.noLargerThan(requestedLimits) || batching.targetBatchBytes > requestedBatching.targetBatchBytes || batching.flushDeadlineMs > requestedBatching.flushDeadlineMs || timers.pollWaitMs <= 0 || timers.resumeGraceMs <= 0 || timers.connectTimeoutMs <= 0 || root.string("c2s_accepted") != "0" || root.string("s2c_acked") != "0") throw ProtocolException("Сервер вернул несовместимые параметры сессии")
        return CreateResult(sessionId, token, mode, names, limits, batching, timers, traffic)
    }

    /**
     * maxOutstandingS2c bounds how many server-to-client batches may be issued but not yet
     * acknowledged.
     */
    fun parseStatusResponse(bytes: ByteArray, maxOutstandingS2c: ULong = 4uL): SessionStatus {
        val root = parseObject(bytes, 4096)
        root.expectKeys("version", "state", "c2s_accepted", "s2c_issued", "s2c_acked")
        if (root.int("version") != 1 || root.string("state") != "active") throw ProtocolException("Неверное состояние HMX")
        val status = SessionStatus(canonicalDecimal(root.string("c2s_accepted")), canonicalDecimal(root.string("s2c_issued")), canonicalDecimal(root.string("s2c_acked")))
        // Checking acked > issued first keeps the unsigned subtraction from wrapping. For example,
        // issued 10 and acked 7 leaves 3 outstanding, which passes the default of 4, while issued
        // 10 and acked 5 leaves 5 and fails.
        if (status.s2cAcked > status.s2cIssued || status.s2cIssued - status.s2cAcked > maxOutstandingS2c) throw ProtocolException("Несогласованные счётчики HMX")
        return status
    }

    /**
     * Returns null instead of throwing when the body is malformed, when "error" is missing or not
     * a string, or when the code does not match a lowercase identifier of at most 64 characters.
     */
    fun parseErrorCode(bytes: ByteArray): String? = try {
        val root = parseObject(bytes, 1024)
        (root["error"] as? String)?.takeIf { it.matches(Regex("[a-z][a-z0-9_]{0,63}")) }
    } catch (_: ProtocolException) { null }

    // Strict unsigned decimal: digits only, no leading zeros.
    fun canonicalDecimal(value: String): ULong {
        // At most 20 digits, because the largest ULong has 20 digits. "0" passes and "007" fails,
        // while a 20-digit value above the ULong maximum passes these checks and then fails
        // toULongOrNull below.
        if (value.isEmpty() || value.length > 20 || (value.length > 1 && value[0] == '0') || value.any { it !in '0'..'9' }) throw ProtocolException("Неверный счётчик HMX")
        return value.toULongOrNull() ?: throw ProtocolException("Переполнение счётчика HMX")
    }

    /**
     * Uses the same parsing steps as parseCreateResponse but takes a caller-chosen size limit:
     * 4096 bytes for status replies and 1024 for error replies.
     */
    private fun parseObject(bytes: ByteArray, maxBytes: Int): Map<String, Any?> {
        if (bytes.isEmpty() || bytes.size > maxBytes) throw ProtocolException("Неверный размер HMX JSON")
        return try {
            factory.createParser(bytes).use { parser ->
                if (parser.nextToken() != JsonToken.START_OBJECT) throw ProtocolException("HMX JSON должен быть объектом")
                val value = parser.readObject()
                if (parser.nextToken() != null) throw ProtocolException("Лишние данные после HMX JSON")
                value
            }
        } catch (_: JsonProcessingException) { throw ProtocolException("Неверный HMX JSON") }
    }

    /**
     * Reads recursively from just after a START_OBJECT. Nested objects become maps, strings stay
     * strings and integers become Long. Arrays, booleans, null and floating-point values are
     * rejected.
     */
    private fun JsonParser.readObject(): Map<String, Any?> {
        val result = LinkedHashMap<String, Any?>()
        while (true) {
            if (nextToken() == JsonToken.END_OBJECT) return result
            // On truncated input the token is not a field name, so the loop exits with a
            // ProtocolException instead of running forever.
            if (currentToken != JsonToken.FIELD_NAME) throw ProtocolException("Неверное поле JSON")
            val name = text
            val value = when (nextToken()) {
                JsonToken.START_OBJECT -> readObject()
                JsonToken.VALUE_STRING -> text
                JsonToken.VALUE_NUMBER_INT -> longValue
                else -> throw ProtocolException("Неверное значение JSON")
            }
            // Stored values are never null, so a non-null result from putIfAbsent always means the
            // key was already present.
            if (result.putIfAbsent(name, value) != null) throw ProtocolException("Повторяющееся поле JSON")
        }
    }

    private fun Map<String, Any?>.expectKeys(vararg names: String) {
        // Compares the map's keys with the given names as sets.
        if (keys != names.toSet()) throw ProtocolException("Неверные поля create response")
    }

    private fun Map<String, Any?>.string(name: String): String = this[name] as? String ?: throw ProtocolException("Неверное текстовое поле $name")
    /**
     * Integers must fit 0..Int.MAX_VALUE. A negative value such as -1 or any value above
     * 2147483647 is rejected rather than truncated.
     */
    private fun Map<String, Any?>.int(name: String): Int {
        val value = this[name] as? Long ?: throw ProtocolException("Неверное числовое поле $name")
        if (value < 0 || value > Int.MAX_VALUE) throw ProtocolException("Числовое поле вне диапазона $name")
        return value.toInt()
    }
    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any?>.obj(name: String): Map<String, Any?> = this[name] as? Map<String, Any?> ?: throw ProtocolException("Неверный объект $name")
}
