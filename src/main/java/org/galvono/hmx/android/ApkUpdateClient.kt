/*
 * Checks a release manifest for a newer build of the running app, then downloads and verifies that
 * APK. check() reads /downloads/android/latest.json from the primary origin and falls back to the
 * mirror on failure. It returns the parsed release only when its version code is above the
 * installed one. download() streams the APK into a temporary cache file while hashing it, and
 * verifyArchive() then checks its hash, package, version and signers before it is renamed. One
 * OkHttp client, rebuilt by selectOrigin per host, serves all requests; close() cancels them and
 * refuses later ones.
 */
package org.galvono.hmx.android

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Request
import org.json.JSONObject

class ApkUpdateClient(
    private val context: Context,
    private val mirror: URI,
) {
    /**
     * Volatile so check() can read it outside the lock; once close() sets it, newCall and
     * selectOrigin throw.
     */
    @Volatile private var closed = false

    /**
     * Holds the latest call from newCall, so close() can cancel it and check() can tell a
     * cancellation from an ordinary failure.
     */
    @Volatile private var call: Call? = null
    private var origin = URI(PRIMARY_ORIGIN)

    /**
     * The five-minute call timeout spans the whole call, including reading the body.
     */
    private var http = AndroidHmxHttp.client(context, origin.host)
        .newBuilder()
        .callTimeout(5, TimeUnit.MINUTES)
        .build()
    private val callLock = Any()

    /**
     * Creating and recording the call under the lock means no request can start after close() has
     * cancelled everything.
     */
    private fun newCall(request: Request): Call = synchronized(callLock) {
        if (closed) throw IllegalStateException("Загрузка отменена")
        http.newCall(request).also { call = it }
    }

    private fun installed(): PackageInfo = context.packageManager.getPackageInfo(
        context.packageName,
        PackageManager.GET_SIGNING_CERTIFICATES,
    )

    /**
     * Returns null when the manifest offers no newer version; throws when the primary fails and
     * the fallback is skipped or also fails.
     */
    fun check(): ApkUpdateInfo? {
        selectOrigin(URI(PRIMARY_ORIGIN))
        try {
            return checkOrigin()
        } catch (first: Exception) {
            // Fall back to the mirror unless closed, cancelled or the mirror is the primary origin itself.
            val request = call
            if (closed || mirror.toString().trimEnd('/') == PRIMARY_ORIGIN || request?.isCanceled() == true) {
                throw first
            }
        }
        selectOrigin(mirror)
        return checkOrigin()
    }

    /**
     * Changing origin cancels the old client's calls and drops its pooled connections before
     * replacing it; the same origin keeps the client as is.
     */
    private fun selectOrigin(next: URI) = synchronized(callLock) {
        if (closed) throw IllegalStateException("Загрузка отменена")
        if (origin != next) {
            http.dispatcher.cancelAll()
            http.connectionPool.evictAll()
            origin = next
            http = AndroidHmxHttp.client(context, origin.host)
                .newBuilder()
                .callTimeout(5, TimeUnit.MINUTES)
                .build()
        }
    }

    private fun checkOrigin(): ApkUpdateInfo? {
        // Only scheme, host and port of the origin are kept, so any path on the mirror URI is
        // ignored.
        val manifest = URI(origin.scheme, null, origin.host, origin.port, "/downloads/android/latest.json", null, null)
        newCall(Request.Builder().url(manifest.toString()).header("Cache-Control", "no-cache").build())
            .execute()
            .use { response ->
                if (!response.isSuccessful) throw IllegalStateException("Сайт обновлений вернул HTTP ${response.code}")
                val bytes = response.body.byteStream().use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(1024)
                    // Reads at most MAX_MANIFEST_BYTES + 1 bytes: each read is capped to what is
                    // left of that bound, so one extra byte (16385 total) is enough for the check
                    // below to reject an oversized body without reading all of it.
                    while (output.size() <= MAX_MANIFEST_BYTES) {
                        val count = input.read(buffer, 0, minOf(buffer.size, MAX_MANIFEST_BYTES + 1 - output.size()))
                        if (count < 0) break
                        output.write(buffer, 0, count)
                    }
                    output.toByteArray()
                }
                require(bytes.size <= MAX_MANIFEST_BYTES) { "Слишком большой ответ обновления" }
                val release = bytes.decodeToString().let(::JSONObject)
                require(release.getInt("schema") == 1) { "Неизвестный формат обновления" }
                val info = ApkUpdateInfo(
                    packageName = release.getString("package_name"),
                    versionCode = release.getLong("version_code"),
                    versionName = release.getString("version_name"),
                    apk = release.getString("apk"),
                    size = release.getLong("size"),
                    sha256 = release.getString("sha256"),
                    minSdk = release.getInt("min_sdk"),
                )
                // Installed version is compared separately, so any version code is accepted here.
                info.validate(origin, context.packageName, 0L, Build.VERSION.SDK_INT)
                // A release with the same version code as the installed app yields null.
                return info.takeIf { it.versionCode > installed().longVersionCode }
            }
    }

    fun download(release: ApkUpdateInfo, progress: (Int) -> Unit): File {
        // The download URL comes from validating the release against the current origin and the
        // installed version code.
        val url = release.validate(origin, context.packageName, installed().longVersionCode, Build.VERSION.SDK_INT)
        val directory = File(context.cacheDir, "updates").apply { mkdirs() }
        val target = File(directory, "${release.sha256}.apk")
        // The temporary file gets a unique name; the finally block removes it on any failure, and
        // after a successful rename the delete finds nothing at that path.
        val partial = File.createTempFile("download-", ".apk", directory)
        try {
            newCall(Request.Builder().url(url.toString()).build()).execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException("Загрузка вернула HTTP ${response.code}")
                val length = response.body.contentLength()
                // A length of -1 means the server did not declare one; the byte count below still
                // enforces the size.
                require(length == -1L || length == release.size) { "Размер APK не совпадает" }
                val digest = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(32 * 1024)
                var received = 0L
                response.body.byteStream().use { input ->
                    partial.outputStream().use { output ->
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            received += count
                            // Checked before writing, so no more than the declared size reaches
                            // disk.
                            require(received <= release.size) { "Размер APK превышен" }
                            output.write(buffer, 0, count)
                            digest.update(buffer, 0, count)
                            // Percentage of the declared size, e.g. 500 of 2000 bytes gives 25; it
                            // is reported after every read, so a value can repeat.
                            progress((received * 100 / release.size).toInt())
                        }
                    }
                }
                require(received == release.size && digest.digest().hex() == release.sha256) {
                    "APK повреждён: размер или SHA-256 не совпадает"
                }
            }
            // The file gets its target name only after the on-disk checks pass.
            verifyArchive(partial, release)
            check(partial.renameTo(target)) { "Не удалось сохранить APK" }
            return target
        } finally {
            partial.delete()
        }
    }

    fun verifyArchive(file: File, release: ApkUpdateInfo) {
        // Public, so a file already on disk is rechecked against the installed version code too.
        release.validate(origin, context.packageName, installed().longVersionCode, Build.VERSION.SDK_INT)
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(32 * 1024)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        require(file.length() == release.size && digest.digest().hex() == release.sha256) { "APK повреждён" }

        val archive = context.packageManager.getPackageArchiveInfo(
            file.absolutePath,
            PackageManager.GET_SIGNING_CERTIFICATES,
        ) ?: throw IllegalStateException("Не удалось проверить APK")
        require(
            archive.packageName == context.packageName &&
                archive.longVersionCode == release.versionCode &&
                archive.versionName == release.versionName
        ) { "Версия или пакет APK не совпадает" }

        // Compares the full set of current signer certificates, hex-encoded; null when the package
        // has no signing info.
        fun signers(info: PackageInfo): Set<String>? = info.signingInfo?.apkContentsSigners
            ?.map { it.toByteArray().hex() }
            ?.toSet()
        val installedSigners = signers(installed())
        // Requiring a non-empty installed set stops two null or empty sets from matching.
        require(installedSigners != null && installedSigners.isNotEmpty() && signers(archive) == installedSigners) {
            "Подпись APK отличается от установленного HMX"
        }
    }

    /**
     * Closing is final: nothing resets the flag.
     */
    fun close() = synchronized(callLock) {
        closed = true
        call?.cancel()
        http.dispatcher.cancelAll()
        http.connectionPool.evictAll()
    }

    /**
     * Lowercase two-digit hex per byte, so the manifest's sha256 must be lowercase to match.
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
    companion object {
        private const val MAX_MANIFEST_BYTES = 16 * 1024
        private const val PRIMARY_ORIGIN = "https://downloads.example"
    }
}
