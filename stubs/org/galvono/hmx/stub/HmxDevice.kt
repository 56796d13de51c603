/*
 * Stand-in for the Android device around the app, which is not here: Robolectric hosts the app, and this harness
 * does what Robolectric does not. It starts the services the app starts, gives VPN consent, a runtime permission and
 * installs from this app when the user grants them, offers a network, installs the AndroidKeyStore stand-in, parses APK files
 * (ArchiveParser), publishes an update into the folder -Dhmx.stub.downloads names (publishUpdate), and is the screen:
 * it prints the current screen's texts with their view ids and reads plain commands from standard input:
 *   tap ID | type ID TEXT | back | quit
 * (an empty line prints the screen again). Views without an id are named #N; repeated ids get .N.
 * Run by stubs/start.sh through JUnitCore, so Robolectric sets up the app as it would for a test.
 */
package org.galvono.hmx.stub

import android.app.Activity
import android.app.Application
import android.app.ApplicationPackageManager
import android.app.Dialog
import android.app.Service
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.galvono.hmx.android.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.security.MessageDigest
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.net.InetAddress
import java.util.jar.JarFile
import java.util.zip.ZipFile
import jdk.security.jarsigner.JarSigner
import okhttp3.tls.HeldCertificate

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [TunStandIn.Establish::class, TunStandIn.Poll::class, HmxDevice.ArchiveParser::class, HmxDevice.NetworkResolver::class])
class HmxDevice {
    private val app get() = RuntimeEnvironment.getApplication()
    private val screens = ArrayDeque<ActivityController<out Activity>>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private val consent = Intent("org.galvono.hmx.stub.VPN_CONSENT")
    private var startId = 0
    private var handledPermissionRequest: Any? = null

    @Test
    fun run() {
        AndroidKeyStoreStandIn.install()
        ShadowVpnService.setPrepareResult(consent)
        publishUpdate(app, File(System.getProperty("hmx.stub.downloads")))
        offerNetwork()
        open(Intent(app, MainActivity::class.java))
        val input = System.`in`.bufferedReader()
        var shown = ""
        while (true) {
            settle()
            if (screens.isEmpty()) break
            val screen = render().joinToString("\n") { (name, line) -> "[$name] $line" }
            if (screen != shown) {
                println("\n== ${top().javaClass.simpleName}${if (dialog() != null) " (dialog)" else ""}\n$screen\n> ")
                shown = screen
            }
            if (!input.ready()) {
                Thread.sleep(100)
                continue
            }
            val words = (input.readLine() ?: break).trim().split(' ', limit = 3)
            try {
                when (words[0]) {
                    "" -> shown = ""
                    "tap" -> view(words[1]).performClick()
                    "type" -> (view(words[1]) as EditText).setText(words.getOrElse(2) { "" })
                    "back" -> dialog()?.dismiss() ?: top().onBackPressed()
                    "quit" -> break
                    else -> println("? tap ID | type ID TEXT | back | quit")
                }
            } catch (error: Exception) {
                println("! ${error.message ?: error.javaClass.simpleName}")
            }
        }
        services.values.forEach { it.destroy() }
    }

    /** A validated Wi-Fi network with internet, as a phone would have. */
    private fun offerNetwork() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .forEach { shadowOf(capabilities).addCapability(it) }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    private fun top(): Activity = screens.last().get()

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent) {
        screens.lastOrNull()?.pause()?.stop()
        screens.addLast(Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup())
    }

    /** Runs what the app posted, then does what the system would for the intents it sent. */
    @Suppress("UNCHECKED_CAST")
    private fun settle() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                val name = intent.component!!.className
                val controller = services.getOrPut(name) {
                    Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
                }
                controller.withIntent(intent).startCommand(0, ++startId)
            }
            while (true) services.remove(shadowOf(app).nextStoppedService?.component?.className ?: break)?.destroy()
            services.entries.removeIf { (_, controller) ->
                shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
            }
            val activity = screens.lastOrNull()?.get() ?: return
            val started = shadowOf(activity).nextStartedActivityForResult
            if (started != null && started.intent.component?.packageName == app.packageName) open(started.intent)
            val request = shadowOf(activity).lastRequestedPermission?.takeIf { it !== handledPermissionRequest }
            // A system screen or dialog covers the activity for a moment, as on a device.
            if ((started != null && started.intent.component?.packageName != app.packageName) || request != null) {
                screens.last().pause()
                if (started?.intent === consent) {
                    println("(the user gives VPN consent)")
                    ShadowVpnService.setPrepareResult(null)
                    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
                } else if (started?.intent?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                    println("(the user allows installs from this app)")
                    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
                } else if (started != null) {
                    println("(system screen: ${listOfNotNull(started.intent.action, started.intent.dataString).joinToString(" ")})")
                }
                if (request != null) {
                    handledPermissionRequest = request
                    println("(the user allows ${request.requestedPermissions.joinToString()})")
                    shadowOf(app).grantPermissions(*request.requestedPermissions)
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
                }
                screens.last().resume()
            }
            if (activity.isFinishing) {
                screens.removeLast().pause().stop().destroy()
                screens.lastOrNull()?.restart()?.resume()
            }
        }
    }

    /** Visible texts and clickable views with their names, in screen order. */
    private fun render(): List<Triple<String, String, View>> {
        val lines = ArrayList<Triple<String, String, View>>()
        val seen = HashMap<String, Int>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            val text = when (view) {
                is EditText -> "= \"${view.text}\""
                is CompoundButton -> (if (view.isChecked) "(x) " else "( ) ") + view.text
                is TextView -> view.text.toString()
                is ImageView -> view.contentDescription?.toString().orEmpty()
                else -> ""
            } + if (!view.isEnabled) " (disabled)" else ""
            if (text.isNotBlank() || view.isClickable) {
                val base = if (view.id != View.NO_ID && view.id ushr 24 == 0x7f) app.resources.getResourceEntryName(view.id) else "#"
                val count = seen.merge(base, 1, Int::plus)!!
                lines += Triple(if (base == "#") "#$count" else if (count == 1) base else "$base.$count", text, view)
            }
            if (view is ViewGroup) for (index in 0 until view.childCount) walk(view.getChildAt(index))
        }
        walk((dialog()?.window ?: top().window).decorView)
        return lines
    }

    private fun view(name: String): View =
        render().firstOrNull { it.first == name }?.third ?: throw IllegalArgumentException("no view $name")

    /** The device's parser of APK files: aapt reads the manifest, the JDK checks the JAR signature and gives its signers. */
    @Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
    class ArchiveParser : ShadowApplicationPackageManager() {
        override fun getShadowPackageArchiveInfo(path: String, flags: Int): PackageInfo? {
            val badging = ProcessBuilder("aapt", "dump", "badging", path).start().inputStream.bufferedReader().use { it.readLine() }
            val fields = Regex("(\\w+)='([^']*)'").findAll(badging ?: return null).associate { it.groupValues[1] to it.groupValues[2] }
            // Each entry is read through, so the JDK verifies it; one set of signers for all entries, as Android asks.
            val signers = JarFile(path).use { jar ->
                jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }
                    .map { entry -> jar.getInputStream(entry).use { it.readBytes() }; entry.certificates.orEmpty().toSet() }
                    .distinct().singleOrNull().orEmpty()
            }
            return PackageInfo().apply {
                packageName = fields["name"] ?: return null
                longVersionCode = fields["versionCode"]?.toLong() ?: return null
                versionName = fields["versionName"]
                signingInfo = signingInfo(signers)
            }
        }
    }

    /** The device resolves names on a network; a JVM has one resolver for all, so that one answers. */
    @Implements(Network::class)
    class NetworkResolver : ShadowNetwork() {
        @Implementation
        protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
    }
}

private fun signingInfo(signers: Collection<Certificate>) =
    SigningInfo().also { shadowOf(it).setSignatures(signers.map { Signature(it.encoded) }.toTypedArray()) }

/**
 * Publishes this build as version 2.0 in downloads/android (hmx-2.apk and its latest.json), signed with a new key that
 * is also the installed build's signer, as a release of the same app would be; returns the APK's SHA-256.
 */
internal fun publishUpdate(app: Application, downloads: File): String {
    val unsigned = File(downloads, "android/unsigned.apk").apply { parentFile.mkdirs() }
    check(ProcessBuilder("aapt", "package", "-f", "--version-code", "2", "--version-name", "2.0", "--replace-version",
        "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-I", "/usr/share/android-framework-res/framework-res.apk",
        "-F", unsigned.path).inheritIO().start().waitFor() == 0) { "aapt failed" }
    val key = HeldCertificate.Builder().build()
    val apk = File(downloads, "android/hmx-2.apk")
    apk.outputStream().use { output ->
        JarSigner.Builder(key.keyPair.private, CertificateFactory.getInstance("X.509").generateCertPath(listOf(key.certificate)))
            .build().let { signer -> ZipFile(unsigned).use { signer.sign(it, output) } }
    }
    unsigned.delete()
    val sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
    File(downloads, "android/latest.json").writeText(
        "{\"schema\":1,\"package_name\":\"${app.packageName}\",\"version_code\":2,\"version_name\":\"2.0\"," +
            "\"apk\":\"hmx-2.apk\",\"size\":${apk.length()},\"sha256\":\"$sha256\",\"min_sdk\":26}",
    )
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signingInfo(listOf(key.certificate))
    return sha256
}
