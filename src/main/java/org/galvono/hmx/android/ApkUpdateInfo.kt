package org.galvono.hmx.android

import java.net.URI

/**
 * One release as /downloads/android/latest.json describes it. sha256 also names the cached file
 * cacheDir/updates/<sha256>.apk, so it must be exactly 64 lowercase hex characters.
 */
data class ApkUpdateInfo(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val apk: String,
    val size: Long,
    val sha256: String,
    val minSdk: Int,
) {
    /**
     * Returns the APK's URI: apk is resolved against the manifest and must stay on origin over
     * HTTPS, e.g. "hmx-7.apk" on https://downloads.example gives
     * https://downloads.example/downloads/android/hmx-7.apk.
     */
    fun validate(origin: URI, packageName: String, minVersionCode: Long, sdk: Int): URI {
        require(this.packageName == packageName) { "Обновление предназначено для другого приложения" }
        require(versionCode > minVersionCode) { "Версия обновления не новее установленной" }
        require(minSdk <= sdk) { "Обновление требует более новой версии Android" }
        require(size > 0) { "Неверный размер APK" }
        require(sha256.matches(Regex("[0-9a-f]{64}"))) { "Неверная SHA-256 обновления" }
        val manifest = URI(origin.scheme, null, origin.host, origin.port, "/downloads/android/latest.json", null, null)
        val url = try { manifest.resolve(apk) } catch (_: Exception) { throw IllegalArgumentException("Неверный адрес APK") }
        // A missing port means 443 on both sides, so https://h and https://h:443 are one origin.
        require(
            url.scheme == "https" && origin.scheme == "https" && url.host.equals(origin.host, true) &&
                (if (url.port == -1) 443 else url.port) == (if (origin.port == -1) 443 else origin.port) &&
                url.rawUserInfo == null
        ) { "APK должен загружаться по HTTPS с сайта обновлений" }
        return url
    }
}
