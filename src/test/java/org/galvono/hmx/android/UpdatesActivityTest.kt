package org.galvono.hmx.android

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.util.zip.ZipFile
import jdk.security.jarsigner.JarSigner
import okhttp3.tls.HeldCertificate
import org.galvono.hmx.core.HmxProfile
import org.galvono.hmx.stub.HmxDevice
import org.galvono.hmx.stub.HmxStubServer
import org.galvono.hmx.stub.signingInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [HmxDevice.ArchiveParser::class, HmxDevice.NetworkResolver::class])
class UpdatesActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun findsDownloadsAndVerifiesANewerRelease() {
        // The release: this build as version 2.0, signed with the installed app's key, beside its latest.json.
        val downloads = File("target/updates-test").apply { deleteRecursively(); File(this, "android").mkdirs() }
        val unsigned = File(downloads, "unsigned.apk")
        ProcessBuilder("aapt", "package", "-f", "--version-code", "2", "--version-name", "2.0", "--replace-version",
            "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-F", unsigned.path).inheritIO().start().waitFor()
        val key = HeldCertificate.Builder().build()
        val apk = File(downloads, "android/hmx-2.apk")
        JarSigner.Builder(key.keyPair.private, CertificateFactory.getInstance("X.509").generateCertPath(listOf(key.certificate)))
            .build().sign(ZipFile(unsigned), apk.outputStream())
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        File(downloads, "android/latest.json").writeText(
            """{"schema":1,"package_name":"${app.packageName}","version_code":2,"version_name":"2.0","apk":"hmx-2.apk",""" +
                """"size":${apk.length()},"sha256":"$sha256","min_sdk":26}""",
        )
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signingInfo(listOf(key.certificate))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

        HmxStubServer.start(0, "t".repeat(40), downloads).use { server ->
            // The JVM trusts the stand-in server's certificate through the platform's trust store setting.
            val trust = File(downloads, "trust.p12").also { server.writeTrustStore(it, "changeit") }
            System.setProperty("javax.net.ssl.trustStore", trust.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            SettingsStore(app).save(HmxProfile(origin = "https://127.0.0.1:${server.port}"), null)
            val updates = Robolectric.buildActivity(UpdatesActivity::class.java).setup().get()
            fun waitFor(id: Int, text: String) {
                val deadline = System.currentTimeMillis() + 30_000
                while (updates.findViewById<TextView>(id).text.toString() != text && System.currentTimeMillis() < deadline) {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(50)
                }
                assertEquals(text, updates.findViewById<TextView>(id).text.toString())
            }
            waitFor(R.id.update_status, app.getString(R.string.update_available, "2.0", apk.length() / 1024 / 1024.0))
            val install = updates.findViewById<Button>(R.id.update_install)
            assertEquals(View.VISIBLE, install.visibility)
            install.performClick()
            waitFor(R.id.update_status, app.getString(R.string.update_verified))
            assertTrue(File(app.cacheDir, "updates/$sha256.apk").isFile)
            val installer = shadowOf(updates).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, installer.action)
            assertEquals("content://${app.packageName}.updates/$sha256.apk", installer.dataString)
        }
        System.clearProperty("javax.net.ssl.trustStore")
    }
}
