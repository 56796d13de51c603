/*
 * Turns a connection string into an immutable, validated connection configuration. Base64 input is
 * decoded strictly as UTF-8 and handed to fromText. fromText picks the JSON or TOML reader by the
 * first non-blank character. Both readers cap the text at 16 KiB and read the same dotted keys.
 * Each builds the profile, limits, batching and traffic objects and runs their validate calls,
 * checking batching against the already validated limits and the memory budget against those
 * limits. Every rejection surfaces as a ProfileException carrying a user-facing message.
 */
package org.galvono.hmx.core

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Base64
import org.tomlj.Toml
import org.tomlj.TomlParseResult

/**
 * The constructor is private, so every instance comes from a companion factory and has passed all
 * of its checks.
 */
class HmxConnectionConfig private constructor(
    val profile: HmxProfile,
    val bootstrapToken: String,
    val limits: SessionLimits,
    val batching: Batching,
    val sessionMemoryBudgetBytes: Long,
    val traffic: TrafficProfile,
) {
    /**
     * Only the profile is printed and the token is replaced by a fixed marker, so the token text
     * never appears in this string.
     */
    override fun toString(): String = "HmxConnectionConfig(profile=$profile, bootstrapToken=[redacted])"

    companion object {
        /**
         * The cap applies to the decoded bytes in fromBase64 and to the UTF-8 byte length of the
         * text in fromJson and fromToml.
         */
        private const val MAX_CONFIG_BYTES: Int = 16 * 1024

        fun fromBase64(encoded: String): HmxConnectionConfig {
            val trimmed: String = encoded.trim()
            // This is a cheap bound on the encoded text before decoding. Base64 maps 3 bytes to 4
            // characters, so 24,000 characters decode to at most 18,000 bytes. The exact 16 KiB
            // check follows after decoding. Only outer whitespace is trimmed.
            if (trimmed.isEmpty() || trimmed.length > 24_000) {
                throw ProfileException("Неверная строка подключения")
            }

            val bytes: ByteArray =
                try {
                    // The basic decoder accepts no line breaks or characters outside the alphabet.
                    // Those, and bad padding, throw IllegalArgumentException, which is reported
                    // with the same message as an empty string.
                    Base64.getDecoder().decode(trimmed)
                } catch (_: IllegalArgumentException) {
                    throw ProfileException("Неверная строка подключения")
                }
            if (bytes.size > MAX_CONFIG_BYTES) {
                throw ProfileException("Слишком длинная строка подключения")
            }

            val text: String =
                try {
                    // The REPORT actions make invalid byte sequences throw instead of being
                    // replaced with U+FFFD. Corrupted input therefore fails here rather than
                    // silently altering the token or other fields.
                    StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes))
                        .toString()
                } catch (_: Exception) {
                    throw ProfileException("Строка подключения не в UTF-8")
                }
            return fromText(text)
        }

        /**
         * For example, text starting with spaces and then a brace goes to fromJson. Anything else,
         * including empty text, goes to fromToml, where the first missing key fails.
         */
        fun fromText(text: String): HmxConnectionConfig = if (text.trimStart().startsWith("{")) fromJson(text) else fromToml(text)

        /**
         * Unlike fromToml, every traffic key is required here, and the token rule is stricter.
         */
        fun fromJson(text: String): HmxConnectionConfig {
            if (text.toByteArray(StandardCharsets.UTF_8).size > MAX_CONFIG_BYTES) {
                throw ProfileException("Слишком длинный конфиг JSON")
            }
            val root: Map<String, Any> = ConnectionJson.expand(text)
            fun str(key: String): String = ConnectionJson.string(root, key)

            fun int(key: String): Int = ConnectionJson.int(root, key)
            val token = str("pc.bootstrap_token")
            // The token must be 32 to 256 characters long. Because && binds tighter than ||, a
            // character passes if it is an ASCII letter or digit, or if it is one of the listed
            // symbols. The code < 128 test rejects letters such as Cyrillic ones, which
            // isLetterOrDigit alone would accept.
            if (token.length !in 32..256 || !token.all { it.isLetterOrDigit() && it.code < 128 || it in "-._~+/=" }) {
                throw ProfileException("Неверный токен устройства")
            }
            if (!ConnectionJson.boolean(root, "pc.streaming_receive")) {
                throw ProfileException("Нужен streaming_receive = true")
            }
            // The log level is only checked against this list and is not stored in the result.
            if (str("pc.log_level") !in listOf("off", "error", "warn", "info", "debug", "trace")) {
                throw ProfileException("Неверный уровень журнала")
            }

            val listen = str("pc.proxy_listen")
            if (!listen.startsWith("127.0.0.1:") || listen.count { it == ':' } != 1) {
                throw ProfileException("Прокси должен слушать 127.0.0.1")
            }

            val profile =
                HmxProfile(
                    origin = str("pc.origin"),
                    discoveryPath = str("pc.discovery_path"),
                    proxyPort = listen.substringAfter(':').toIntOrNull() ?: throw ProfileException("Неверный порт"),
                    mediaPathPrefix = str("pc.media_path_prefix"),
                ).validate()
            // Limits are validated before batching is built, because Batching.validate takes them
            // as an argument.
            val limits =
                SessionLimits(
                    maxFramePayloadBytes = int("hmx.batch.max_frame_payload_bytes"),
                    maxBatchBytes = int("hmx.batch.max_batch_bytes"),
                    maxFramesPerBatch = int("hmx.batch.max_frames_per_batch"),
                    maxActiveStreams = int("hmx.streams.max_active_streams"),
                    maxStreamsTotal = int("hmx.streams.max_streams_total"),
                    streamWindowBytes = int("hmx.flow.stream_window_bytes"),
                    sessionWindowBytes = int("hmx.flow.session_window_bytes"),
                    replayBudgetBytes = int("hmx.memory.replay_budget_bytes"),
                ).validate()
            val batching =
                Batching(
                    targetBatchBytes = int("hmx.batch.target_batch_bytes"),
                    flushDeadlineMs = int("hmx.batch.flush_deadline_ms"),
                ).validate(limits)
            // The budget must cover the session window plus the replay budget and may not exceed
            // 536,870,912 bytes (512 MiB). For example, a 4 MiB window and an 8 MiB replay budget
            // require at least 12,582,912 bytes. The sum is computed in Long, so two large Int
            // values cannot overflow it.
            val budget = ConnectionJson.long(root, "hmx.memory.session_memory_budget_bytes")
            if (budget < limits.sessionWindowBytes.toLong() + limits.replayBudgetBytes ||
                budget > 512L * 1024 * 1024
            ) {
                throw ProfileException("Неверный бюджет памяти HMX")
            }
            val traffic =
                TrafficProfile(
                    heartbeatInitialSecs = int("hmx.traffic.heartbeat_initial_secs"),
                    heartbeatMinSecs = int("hmx.traffic.heartbeat_min_secs"),
                    heartbeatMaxSecs = int("hmx.traffic.heartbeat_max_secs"),
                    heartbeatPaddingMaxBytes = int("hmx.traffic.heartbeat_padding_max_bytes"),
                    ackPaddingMaxBytes = int("hmx.traffic.ack_padding_max_bytes"),
                    streamIdleTimeoutMs = int("hmx.traffic.stream_idle_timeout_ms"),
                ).validate()
            return HmxConnectionConfig(profile, token, limits, batching, budget, traffic)
        }

        /**
         * The token rule here allows 1 to 4,096 printable ASCII characters from code 33 to 126,
         * which excludes spaces.
         */
        fun fromToml(text: String): HmxConnectionConfig {
            if (text.toByteArray(StandardCharsets.UTF_8).size > MAX_CONFIG_BYTES) {
                throw ProfileException("Слишком длинный TOML")
            }
            val parsed: TomlParseResult = Toml.parse(text)
            // Any syntax error rejects the whole text, even if every needed key would still be
            // readable.
            if (parsed.hasErrors()) throw ProfileException("Некорректный TOML")

            // The ProfileException catch rethrows specific messages unchanged. Any other
            // exception, such as tomlj throwing on a key that holds a value of another type,
            // becomes the generic field error.
            try {
                // The presence of credential_path is rejected outright, even when bootstrap_token
                // is also given.
                if (parsed.contains("pc.credential_path")) {
                    throw ProfileException("В строке подключения нужен bootstrap_token вместо credential_path")
                }

                val token = parsed.requiredString("pc.bootstrap_token")
                if (token.isEmpty() || token.length > 4_096 || token.any { it.code !in 33..126 }) {
                    throw ProfileException("Неверный токен устройства")
                }
                // getBoolean returns null for an absent key, so a missing key is treated the same
                // as false.
                if (parsed.getBoolean("pc.streaming_receive") != true) {
                    throw ProfileException("Нужен streaming_receive = true")
                }
                val proxyListen = parsed.requiredString("pc.proxy_listen")
                if (!proxyListen.startsWith("127.0.0.1:") || proxyListen.count { it == ':' } != 1) {
                    throw ProfileException("Прокси должен слушать 127.0.0.1")
                }

                val proxyPort =
                    proxyListen.substringAfter(':').toIntOrNull() ?: throw ProfileException("Неверный порт прокси")
                val profile =
                    HmxProfile(
                        origin = parsed.requiredString("pc.origin"),
                        discoveryPath = parsed.requiredString("pc.discovery_path"),
                        proxyPort = proxyPort,
                        mediaPathPrefix = parsed.requiredString("pc.media_path_prefix"),
                    ).validate()

                val limits =
                    SessionLimits(
                        maxFramePayloadBytes = parsed.requiredInt("hmx.batch.max_frame_payload_bytes"),
                        maxBatchBytes = parsed.requiredInt("hmx.batch.max_batch_bytes"),
                        maxFramesPerBatch = parsed.requiredInt("hmx.batch.max_frames_per_batch"),
                        maxActiveStreams = parsed.requiredInt("hmx.streams.max_active_streams"),
                        maxStreamsTotal = parsed.requiredInt("hmx.streams.max_streams_total"),
                        streamWindowBytes = parsed.requiredInt("hmx.flow.stream_window_bytes"),
                        sessionWindowBytes = parsed.requiredInt("hmx.flow.session_window_bytes"),
                        replayBudgetBytes = parsed.requiredInt("hmx.memory.replay_budget_bytes"),
                    ).validate()
                val batching =
                    Batching(
                        targetBatchBytes = parsed.requiredInt("hmx.batch.target_batch_bytes"),
                        flushDeadlineMs = parsed.requiredInt("hmx.batch.flush_deadline_ms"),
                    ).validate(limits)
                // This is the same budget rule as in fromJson, with the sum again computed in
                // Long.
                val sessionBudget = parsed.requiredLong("hmx.memory.session_memory_budget_bytes")
                if (sessionBudget < limits.sessionWindowBytes.toLong() + limits.replayBudgetBytes ||
                    sessionBudget > 512L * 1024 * 1024
                ) {
                    throw ProfileException("Неверный бюджет памяти HMX")
                }
                // Параметры трафика необязательны: отсутствующие берутся из значений
                // по умолчанию, а заданные проходят проверку validate().
                val defaultTraffic = TrafficProfile()
                val traffic =
                    TrafficProfile(
                        heartbeatInitialSecs =
                            parsed.optionalInt("hmx.traffic.heartbeat_initial_secs", defaultTraffic.heartbeatInitialSecs),
                        heartbeatMinSecs =
                            parsed.optionalInt("hmx.traffic.heartbeat_min_secs", defaultTraffic.heartbeatMinSecs),
                        heartbeatMaxSecs =
                            parsed.optionalInt("hmx.traffic.heartbeat_max_secs", defaultTraffic.heartbeatMaxSecs),
                        heartbeatPaddingMaxBytes =
                            parsed.optionalInt(
                                "hmx.traffic.heartbeat_padding_max_bytes",
                                defaultTraffic.heartbeatPaddingMaxBytes,
                            ),
                        ackPaddingMaxBytes =
                            parsed.optionalInt("hmx.traffic.ack_padding_max_bytes", defaultTraffic.ackPaddingMaxBytes),
                        streamIdleTimeoutMs =
                            parsed.optionalInt("hmx.traffic.stream_idle_timeout_ms", defaultTraffic.streamIdleTimeoutMs),
                    ).validate()
                // The argument order must match the private constructor: profile, token, limits,
                // batching, budget, traffic.
                return HmxConnectionConfig(profile, token, limits, batching, sessionBudget, traffic)
            } catch (error: ProfileException) {
                throw error
            } catch (_: Exception) {
                throw ProfileException("Неверные поля TOML")
            }
        }

        /**
         * getString returns null for an absent key, which becomes a "missing" error naming the
         * path.
         */
        private fun TomlParseResult.requiredString(path: String): String = getString(path) ?: throw ProfileException("Отсутствует $path")

        private fun TomlParseResult.requiredLong(path: String): Long = getLong(path) ?: throw ProfileException("Отсутствует $path")

        /**
         * TOML integers are 64-bit, so only values from 0 to Int.MAX_VALUE are accepted. A
         * negative value, or one such as 3000000000, fails with the invalid-value error, while an
         * absent key fails earlier with the missing error.
         */
        private fun TomlParseResult.requiredInt(path: String): Int =
            requiredLong(path).takeIf { it in 0..Int.MAX_VALUE.toLong() }?.toInt() ?: throw ProfileException("Неверное значение $path")

        /**
         * A key that is present is never replaced by the default. An out-of-range value raises an
         * error, and a value of another type ends in the generic field error from fromToml.
         */
        private fun TomlParseResult.optionalInt(
            path: String,
            defaultValue: Int,
        ): Int = if (contains(path)) requiredInt(path) else defaultValue
    }
}
