/*
 * Persists one connection profile per namespace: plain settings go into a private
 * SharedPreferences file, and the bootstrap token is AES-GCM encrypted under an AndroidKeyStore
 * key in an atomically written no-backup file. Readers rebuild each settings object key by key
 * with defaults, then validate it. Writers validate first, store the token, then commit
 * preferences synchronously. The preferences name, token file and key alias all derive from the
 * namespace, so namespaces share no settings, token or key.
 */
package org.galvono.hmx.android

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.galvono.hmx.core.Batching
import org.galvono.hmx.core.HmxConnectionConfig
import org.galvono.hmx.core.HmxProfile
import org.galvono.hmx.core.SessionLimits
import org.galvono.hmx.core.TrafficProfile

class SettingsStore(context: Context, private val namespace: String = ProfileStore.namespace(ProfileStore.activeId(context))) {
    init {
        // Only lowercase letters, digits and underscores, 1 to 64 characters, so the namespace can
        // be embedded in a preferences name, a file name and a key alias without separators or
        // dots.
        require(namespace.matches(Regex("[a-z0-9_]{1,64}")))
    }
    private val preferences = context.getSharedPreferences(namespace, Context.MODE_PRIVATE)
    /**
     * noBackupFilesDir is excluded from Android backups.
     */
    private val tokenFile = AtomicFile(File(context.noBackupFilesDir, "${namespace}_token.bin"))
    private val keyAlias = "${namespace}_token_key_v1"

    /**
     * Each missing key falls back to the matching field of a default HmxProfile, so an empty store
     * yields validated defaults.
     */
    fun profile(): HmxProfile = HmxProfile(
        origin = preferences.getString("origin", null) ?: HmxProfile().origin,
        discoveryPath = preferences.getString("discovery_path", null) ?: HmxProfile().discoveryPath,
        proxyPort = preferences.getInt("proxy_port", HmxProfile().proxyPort),
        mediaPathPrefix = preferences.getString("media_path_prefix", null) ?: HmxProfile().mediaPathPrefix
    ).validate()

    /**
     * Checks only that the file exists; a file that cannot be decrypted still returns true here
     * and fails in readToken.
     */
    fun hasToken(): Boolean = tokenFile.baseFile.isFile

    fun traffic(): TrafficProfile {
        val defaults = TrafficProfile()
        return TrafficProfile(
            preferences.getInt("heartbeat_initial_secs", defaults.heartbeatInitialSecs),
            preferences.getInt("heartbeat_min_secs", defaults.heartbeatMinSecs),
            preferences.getInt("heartbeat_max_secs", defaults.heartbeatMaxSecs),
            preferences.getInt("heartbeat_padding_max_bytes", defaults.heartbeatPaddingMaxBytes),
            preferences.getInt("ack_padding_max_bytes", defaults.ackPaddingMaxBytes),
            preferences.getInt("stream_idle_timeout_ms", defaults.streamIdleTimeoutMs)
        ).validate()
    }

    fun limits(): SessionLimits {
        // Only these three limits differ from the SessionLimits defaults: 1 MiB per batch and per
        // stream window, 8 MiB per session window.
        val defaults = SessionLimits(
            maxBatchBytes = 1_048_576,
            streamWindowBytes = 1_048_576,
            sessionWindowBytes = 8_388_608
        )
        return SessionLimits(
            preferences.getInt("max_frame_payload_bytes", defaults.maxFramePayloadBytes),
            preferences.getInt("max_batch_bytes", defaults.maxBatchBytes),
            preferences.getInt("max_frames_per_batch", defaults.maxFramesPerBatch),
            preferences.getInt("max_active_streams", defaults.maxActiveStreams),
            preferences.getInt("max_streams_total", defaults.maxStreamsTotal),
            preferences.getInt("stream_window_bytes", defaults.streamWindowBytes),
            preferences.getInt("session_window_bytes", defaults.sessionWindowBytes),
            preferences.getInt("replay_budget_bytes", defaults.replayBudgetBytes)
        ).validate()
    }

    fun batching(): Batching {
        // Defaults of 524288 target bytes and 5 ms; the result is validated against limits(), so a
        // stored target must still fit the stored limits.
        val defaults = Batching(524288, 5)
        return Batching(
            preferences.getInt("target_batch_bytes", defaults.targetBatchBytes),
            preferences.getInt("flush_deadline_ms", defaults.flushDeadlineMs)
        ).validate(limits())
    }

    fun saveConnection(config: HmxConnectionConfig) {
        // All four validations run before any write, so an invalid config changes neither token
        // nor preferences; batching is checked against the new limits, not the stored ones.
        config.profile.validate()
        config.limits.validate()
        config.batching.validate(config.limits)
        config.traffic.validate()
        saveToken(config.bootstrapToken)
        // commit() writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(
            preferences.edit()
                .putString("origin", config.profile.origin)
                .putString("discovery_path", config.profile.discoveryPath)
                .putInt("proxy_port", config.profile.proxyPort)
                .putString("media_path_prefix", config.profile.mediaPathPrefix)
                .putInt("max_frame_payload_bytes", config.limits.maxFramePayloadBytes)
                .putInt("max_batch_bytes", config.limits.maxBatchBytes)
                .putInt("max_frames_per_batch", config.limits.maxFramesPerBatch)
                .putInt("max_active_streams", config.limits.maxActiveStreams)
                .putInt("max_streams_total", config.limits.maxStreamsTotal)
                .putInt("stream_window_bytes", config.limits.streamWindowBytes)
                .putInt("session_window_bytes", config.limits.sessionWindowBytes)
                .putInt("replay_budget_bytes", config.limits.replayBudgetBytes)
                .putInt("target_batch_bytes", config.batching.targetBatchBytes)
                .putInt("flush_deadline_ms", config.batching.flushDeadlineMs)
                .putLong("session_memory_budget_bytes", config.sessionMemoryBudgetBytes)
                .putInt("heartbeat_initial_secs", config.traffic.heartbeatInitialSecs)
                .putInt("heartbeat_min_secs", config.traffic.heartbeatMinSecs)
                .putInt("heartbeat_max_secs", config.traffic.heartbeatMaxSecs)
                .putInt("heartbeat_padding_max_bytes", config.traffic.heartbeatPaddingMaxBytes)
                .putInt("ack_padding_max_bytes", config.traffic.ackPaddingMaxBytes)
                .putInt("stream_idle_timeout_ms", config.traffic.streamIdleTimeoutMs)
                .commit()
        ) { "Не удалось сохранить профиль" }
    }

    fun save(profile: HmxProfile, replacementToken: String?) {
        profile.validate()
        // A null token keeps the stored one; only the four profile keys are rewritten, leaving
        // limits, batching and traffic as they were.
        replacementToken?.let(::saveToken)
        check(
            preferences.edit()
                .putString("origin", profile.origin)
                .putString("discovery_path", profile.discoveryPath)
                .putInt("proxy_port", profile.proxyPort)
                .putString("media_path_prefix", profile.mediaPathPrefix)
                .commit()
        ) { "Не удалось сохранить профиль" }
    }

    fun readToken(): String? {
        if (!hasToken()) return null
        val bytes = tokenFile.openRead().use { it.readBytes() }
        // At least one byte must follow the 12-byte IV; the upper bound covers the largest token
        // saveToken accepts, 12 + 4096 + 16 tag bytes = 4124.
        require(bytes.size in 13..8192) { "Повреждён файл токена" }
        // File layout: 12-byte GCM IV followed by the ciphertext with its tag.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // key(false) throws instead of creating a key, since a new key could not decrypt the
        // existing file.
        cipher.init(Cipher.DECRYPT_MODE, key(false), GCMParameterSpec(128, bytes, 0, 12))
        // doFinal verifies the GCM tag, so a modified or truncated file throws rather than
        // returning altered text.
        return cipher.doFinal(bytes, 12, bytes.size - 12).toString(Charsets.UTF_8)
    }

    fun deleteToken() {
        tokenFile.delete()
        // Removing the key too means the next saveToken generates a fresh one.
        keyStore().deleteEntry(keyAlias)
    }

    fun clear() {
        deleteToken()
        check(preferences.edit().clear().commit()) { "Не удалось удалить настройки профиля" }
    }

    private fun saveToken(token: String) {
        // The range '!'..'~' keeps every character one UTF-8 byte, so the plaintext is at most
        // 4096 bytes.
        require(token.isNotEmpty() && token.length <= 4096 && token.all { it in '!'..'~' }) {
            "Токен должен содержать до 4096 печатных ASCII-символов без пробелов"
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed: the keystore cipher generates a random one, read back from cipher.iv
        // and stored in front of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key(true))
        val encrypted = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
        check(cipher.iv.size == 12) { "Неверный IV" }
        // finishWrite swaps the new file in; failWrite discards the partial output, so the
        // previous token file survives a failed write.
        val output = tokenFile.startWrite()
        try {
            output.write(cipher.iv)
            output.write(encrypted)
            tokenFile.finishWrite(output)
        } catch (failure: Exception) {
            tokenFile.failWrite(output)
            throw failure
        }
    }

    private fun key(create: Boolean): SecretKey {
        val store = keyStore()
        (store.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        check(create) { "Ключ токена недоступен" }
        // The key lives inside AndroidKeyStore and is restricted to AES-256 in GCM mode without
        // padding.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }

    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
}
