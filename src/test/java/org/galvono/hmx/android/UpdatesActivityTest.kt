/*
 * Runs UpdatesActivity end to end against HmxStubServer over HTTPS on loopback. publishUpdate lays
 * out a release under target/updates-test and returns its SHA-256. The screen finds the newer
 * release. Installing it downloads and verifies the APK into cacheDir/updates, then hands it to
 * the installer through the package's content provider.
 */
package org.galvono.hmx.android

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.io.File
import org.galvono.hmx.core.HmxProfile
import org.galvono.hmx.stub.HmxDevice
import org.galvono.hmx.stub.HmxStubServer
import org.galvono.hmx.stub.publishUpdate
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
        // The folder is deleted first so that files from an earlier run don't mix in.
        val downloads = File("target/updates-test").apply { deleteRecursively() }
        val sha256 = publishUpdate(app, downloads)
        val apk = File(downloads, "android/hmx-2.apk")
        // The app is allowed to request package installs before the install button is used.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

        // Port 0 lets the server take a free port, read back as server.port; use closes the server
        // when the block ends.
        HmxStubServer.start(0, "t".repeat(40), downloads).use { server ->
            // The JVM trusts the stand-in server's certificate through the platform's trust store setting.
            val trust = File(downloads, "trust.p12").also { server.writeTrustStore(it, "changeit") }
            System.setProperty("javax.net.ssl.trustStore", trust.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            // The profile's origin points at the server, and null is passed for the token.
            SettingsStore(app).save(HmxProfile(origin = "https://127.0.0.1:${server.port}"), null)
            val updates = Robolectric.buildActivity(UpdatesActivity::class.java).setup().get()
            // waitFor polls for up to 30 seconds, idling the main looper every 50 ms so that
            // results posted from background work reach the view, then asserts the text either
            // way.
            fun waitFor(id: Int, text: String) {
                val deadline = System.currentTimeMillis() + 30_000
                while (updates.findViewById<TextView>(id).text.toString() != text && System.currentTimeMillis() < deadline) {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(50)
                }
                assertEquals(text, updates.findViewById<TextView>(id).text.toString())
            }
            // The expected size is the APK length in MiB as a double: for example, 3,145,728 bytes
            // gives 3072 after the integer division, then 3.0.
            waitFor(R.id.update_status, app.getString(R.string.update_available, "2.0", apk.length() / 1024 / 1024.0))
            val install = updates.findViewById<Button>(R.id.update_install)
            assertEquals(View.VISIBLE, install.visibility)
            install.performClick()
            waitFor(R.id.update_status, app.getString(R.string.update_verified))
            // The verified APK is stored under its SHA-256 as the file name.
            assertTrue(File(app.cacheDir, "updates/$sha256.apk").isFile)
            val installer = shadowOf(updates).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, installer.action)
            // The installer receives a content URI from the updates provider, the same authority
            // that ApkUpdateTest opens files through.
            assertEquals("content://${app.packageName}.updates/$sha256.apk", installer.dataString)
        }
        System.clearProperty("javax.net.ssl.trustStore")
    }
}
