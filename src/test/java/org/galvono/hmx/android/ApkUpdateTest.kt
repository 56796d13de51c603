/*
 * Tests the update checks. ApkUpdateInfo.validate matches a release against the package name, the
 * installed version code and the SDK level, and resolves its APK against the updates origin.
 * ApkUpdateProvider serves files only from cacheDir/updates, and only for reading.
 */
package org.galvono.hmx.android

import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ApkUpdateTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun releaseIsCheckedAndItsApkStaysOnTheOrigin() {
        val origin = URI("https://downloads.example")
        // The copy() calls below name packageName, apk, size, sha256 and minSdk. This release is
        // version 7 against an installed 6, with minSdk 28 against SDK 35, so it passes as given.
        val release = ApkUpdateInfo(app.packageName, 7, "1.7", "hmx-7.apk", 100, "ab".repeat(32), 28)
        // A bare file name resolves under /downloads/android/ on the origin.
        assertEquals(URI("https://downloads.example/downloads/android/hmx-7.apk"), release.validate(origin, app.packageName, 6, 35))
        fun refused(info: ApkUpdateInfo, installed: Long = 6) =
            assertThrows(IllegalArgumentException::class.java) { info.validate(origin, app.packageName, installed, 35) }.message
        assertEquals("Обновление предназначено для другого приложения", refused(release.copy(packageName = "other.app")))
        assertEquals("Версия обновления не новее установленной", refused(release, installed = 7))
        assertEquals("Обновление требует более новой версии Android", refused(release.copy(minSdk = 36)))
        assertEquals("Неверный размер APK", refused(release.copy(size = 0)))
        // The hash must be lowercase: the same 64 hex digits in capitals are refused.
        assertEquals("Неверная SHA-256 обновления", refused(release.copy(sha256 = "AB".repeat(32))))
        // Another host, plain HTTP and another port on the same host are each refused, so the APK
        // URL must keep the origin's scheme, host and port.
        listOf("https://elsewhere.example/x.apk", "http://downloads.example/x.apk", "https://downloads.example:8443/x.apk")
            .forEach { assertEquals("APK должен загружаться по HTTPS с сайта обновлений", refused(release.copy(apk = it))) }
    }

    @Test
    fun providerServesOnlyFilesOfTheUpdatesFolder() {
        File(app.cacheDir, "updates").mkdirs()
        File(app.cacheDir, "updates/a.apk").writeText("apk")
        File(app.cacheDir, "secret").writeText("no")
        val provider = Robolectric.setupContentProvider(ApkUpdateProvider::class.java, "${app.packageName}.updates")
        fun uri(path: String) = Uri.parse("content://${app.packageName}.updates/$path")
        assertEquals("apk", FileInputStream(provider.openFile(uri("a.apk"), "r").fileDescriptor).use { it.reader().readText() })
        assertEquals("application/vnd.android.package-archive", provider.getType(uri("a.apk")))
        // An encoded ../ that would reach cacheDir/secret is refused as not found instead of being
        // served.
        assertThrows(FileNotFoundException::class.java) { provider.openFile(uri("..%2Fsecret"), "r") }
        // Write mode is refused with a SecurityException even for a file inside the folder.
        assertThrows(SecurityException::class.java) { provider.openFile(uri("a.apk"), "w") }
    }
}
