/*
 * Stand-in for the Android device around the app, which is not here: Robolectric hosts the app, and this harness
 * does what Robolectric does not. It starts the services the app starts, gives VPN consent, a runtime permission,
 * battery optimisation exemption and installs from this app when the user grants them, has three other apps, offers a
 * network, sleeps and dozes, installs the AndroidKeyStore stand-in, parses APK files (ArchiveParser), reads an APK
 * handed to the installer, publishes an update into the folder -Dhmx.stub.downloads names (publishUpdate), adds the
 * quick settings tile when the user answers the system's question, and is the screen and the notification shade: it
 * prints the current screen's texts with their view ids, the VPN's settings, the notifications, the tile and toasts, in
 * Russian as the target phone, and reads plain commands from standard input:
 *   tap ID | type ID TEXT | back | notification ID [ACTION] | tile | network wifi|mobile|none | sleep SECONDS
 *   | doze on|off | quit
 * (an empty line prints the screen again). Views without an id are named #N; repeated ids get .N.
 * Run by stubs/start.sh through JUnitCore, so Robolectric sets up the app as it would for a test.
 */
package org.galvono.hmx.stub

import android.app.Activity
import android.app.Application
import android.app.ApplicationPackageManager
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.StatusBarManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.graphics.drawable.Icon
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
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
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatusBarManager
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTileService
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.security.MessageDigest
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.Executor
import java.util.function.Consumer
import java.util.jar.JarFile
import java.util.zip.ZipFile
import jdk.security.jarsigner.JarSigner
import okhttp3.tls.HeldCertificate

@RunWith(RobolectricTestRunner::class)
@Config(
    sdk = [35], qualifiers = "ru-w411dp-h891dp",
    shadows = [TunStandIn.Establish::class, TunStandIn.Poll::class, HmxDevice.ArchiveParser::class, HmxDevice.NetworkResolver::class,
        HmxDevice.TileHost::class, HmxDevice.TileRequest::class, HmxDevice.ToastShown::class],
)
class HmxDevice {
    private val app get() = RuntimeEnvironment.getApplication()
    private val screens = ArrayDeque<ActivityController<out Activity>>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private val consent = Intent("org.galvono.hmx.stub.VPN_CONSENT")
    private var startId = 0
    private var handledPermissionRequest: Any? = null
    private var offered: Network? = null
    private var tile: ServiceController<out TileService>? = null
    private val reported = HashMap<String, String>()
    private var clock = System.nanoTime()

    @Test
    fun run() {
        AndroidKeyStoreStandIn.install()
        ShadowVpnService.setPrepareResult(consent)
        publishUpdate(app, File(System.getProperty("hmx.stub.downloads")))
        installApps()
        offer("wifi")
        open(Intent(app, MainActivity::class.java))
        val input = System.`in`.bufferedReader()
        var shown = ""
        while (true) {
            settle()
            if (screens.isEmpty()) break
            report()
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
                    "tap" -> view(words[1]).let { if (it.isEnabled) it.performClick() else println("! ${words[1]} is disabled") }
                    "type" -> (view(words[1]) as EditText).setText(words.getOrElse(2) { "" })
                    "back" -> dialog()?.dismiss() ?: top().onBackPressed()
                    "notification" -> tapNotification(words[1].toInt(), words.getOrNull(2))
                    "tile" -> (tile ?: throw IllegalArgumentException("the tile is not added")).get().onClick()
                    "network" -> offer(words[1])
                    "sleep" -> sleep(words[1].toLong())
                    "doze" -> {
                        require(words.getOrNull(1) in setOf("on", "off")) { "doze on|off" }
                        shadowOf(app.getSystemService(PowerManager::class.java)).setIsDeviceIdleMode(words[1] == "on")
                        app.sendBroadcast(Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED))
                        println("(doze: ${words[1]})")
                    }
                    "quit" -> break
                    else -> println("? tap ID | type ID TEXT | back | notification ID [ACTION] | tile | network wifi|mobile|none | sleep SECONDS | doze on|off | quit")
                }
            } catch (error: Exception) {
                println("! ${error.message ?: error.javaClass.simpleName}")
            }
        }
        tile?.get()?.onStopListening()
        services.values.forEach { it.destroy() }
    }

    /** The screen goes off, the phone deep-sleeps (elapsed real time moves on, uptime does not), the screen comes on. */
    private fun sleep(seconds: Long) {
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        ShadowSystemClock.simulateDeepSleep(Duration.ofSeconds(seconds))
        println("(the phone slept $seconds s)")
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
    }

    /** The phone's other apps, each with a launcher activity. */
    private fun installApps() = mapOf("org.example.browser" to "Браузер", "org.example.mail" to "Почта", "org.example.maps" to "Карты")
        .forEach { (name, label) ->
            val application = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label }
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = name; applicationInfo = application })
            val activity = ComponentName(name, "$name.MainActivity")
            shadowOf(app.packageManager).addActivityIfNotPresent(activity).applicationInfo = application
            shadowOf(app.packageManager).addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }

    /**
     * What the phone offers: one validated Wi-Fi or mobile network with internet, or none. A new network comes up before
     * the old one is lost, and both reach the registered callbacks as the system reports them.
     */
    private fun offer(kind: String) {
        val type = mapOf("wifi" to ConnectivityManager.TYPE_WIFI, "mobile" to ConnectivityManager.TYPE_MOBILE, "none" to null)
        require(kind in type) { "network wifi|mobile|none" }
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val lost = offered
        if (lost == null) shadowOf(manager).clearAllNetworks()
        offered = type[kind]?.let { netType ->
            val network = ShadowNetwork.newInstance(netType)
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(
                if (netType == ConnectivityManager.TYPE_WIFI) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR,
            )
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .forEach { shadowOf(capabilities).addCapability(it) }
            val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, netType, 0, true, NetworkInfo.State.CONNECTED)
            shadowOf(manager).addNetwork(network, info)
            shadowOf(manager).setNetworkCapabilities(network, capabilities)
            shadowOf(manager).setActiveNetworkInfo(info)
            shadowOf(manager).networkCallbacks.toList().forEach { it.onAvailable(network); it.onCapabilitiesChanged(network, capabilities) }
            network
        }
        if (lost != null && lost != offered) {
            shadowOf(manager).removeNetwork(lost)
            shadowOf(manager).networkCallbacks.toList().forEach { it.onLost(lost) }
        }
        if (offered == null) shadowOf(manager).setActiveNetworkInfo(null)
        println("(network: $kind)")
    }

    /** Prints what changed outside the screen: the VPN's settings, the notifications and the quick settings tile. */
    private fun report() {
        fun show(what: String, text: String) {
            if (reported.put(what, text) ?: "" != text) println(text.ifEmpty { "(no $what)" })
        }
        if (TunStandIn.settings.isNotEmpty()) show("VPN", "(VPN established: ${TunStandIn.settings.joinToString(", ")})")
        show("notifications", shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications.sortedBy { it.id }
            .joinToString("\n") { posted ->
                val extras = posted.notification.extras
                "(notification ${posted.id}: ${extras.getCharSequence(Notification.EXTRA_TITLE)} · ${extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                    posted.notification.actions.orEmpty().joinToString("") { " [${it.title}]" } + ")"
            })
        tile?.get()?.qsTile?.let {
            show("tile", "(tile: ${it.label} · ${it.subtitle}, ${if (it.state == Tile.STATE_ACTIVE) "active" else "inactive"})")
        }
    }

    /** A tap on a notification, or on one of its actions by label, sends its PendingIntent as the shade does. */
    private fun tapNotification(id: Int, action: String?) {
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
            ?: throw IllegalArgumentException("no notification $id")
        send(if (action == null) notification.contentIntent else notification.actions.orEmpty().firstOrNull { it.title == action }
            ?.actionIntent ?: throw IllegalArgumentException("no action $action"))
    }

    /** The system delivers a broadcast to the receiver it names, and starts an activity as the app's own start. */
    private fun send(intent: PendingIntent) {
        val saved = shadowOf(intent).savedIntent
        if (shadowOf(intent).isBroadcast) {
            (Class.forName(saved.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, saved)
        } else {
            intent.send()
        }
    }

    /** The installer reads the APK through the URI it may read, and shows what it would install. */
    private fun install(intent: Intent) {
        if (intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION == 0) return println("(installer: no read grant for ${intent.data})")
        val apk = File.createTempFile("install", ".apk").apply { deleteOnExit() }
        app.contentResolver.openInputStream(intent.data!!)!!.use { input -> apk.outputStream().use { input.copyTo(it) } }
        val info = app.packageManager.getPackageArchiveInfo(apk.path, 0) ?: return println("(installer: ${intent.data} is no APK)")
        println("(installer: ${info.packageName} ${info.versionName} (${info.longVersionCode}), ${apk.length()} bytes; installing it stays the device's)")
    }

    private fun top(): Activity = screens.last().get()

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent) {
        // A notification's CLEAR_TOP or the tile's NEW_TASK brings back the screen of that class under the others.
        val existing = screens.indexOfLast { it.get().javaClass.name == intent.component!!.className }
        if (existing >= 0 && intent.flags and (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            if (existing == screens.lastIndex) return
            screens.removeLast().pause().stop().destroy()
            while (screens.lastIndex > existing) screens.removeLast().destroy()
            screens.last().restart().resume()
            return
        }
        screens.lastOrNull()?.pause()?.stop()
        screens.addLast(Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup())
    }

    /** Runs what the app posted, then does what the system would for the intents it sent. */
    @Suppress("UNCHECKED_CAST")
    private fun settle() {
        // Time passes as on a device: the main looper's clock follows the wall clock, so delayed posts run when due.
        val now = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock))
        clock = now
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            if (TileRequest.added != null && tile == null) {
                // The system binds the tile it added and listens to it while the quick settings are shown, here for good.
                @Suppress("UNCHECKED_CAST")
                tile = Robolectric.buildService(Class.forName(TileRequest.added!!.className) as Class<TileService>).create()
                    .also { it.get().onStartListening() }
            }
            TileHost.collapsedTo?.let { TileHost.collapsedTo = null; send(it) }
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
                } else if (started?.intent?.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) {
                    println("(the user lets ${started.intent.data?.schemeSpecificPart} ignore battery optimisation)")
                    shadowOf(app.getSystemService(PowerManager::class.java))
                        .setIgnoringBatteryOptimizations(started.intent.data?.schemeSpecificPart, true)
                } else if (started?.intent?.type == "application/vnd.android.package-archive") {
                    install(started.intent)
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

    /** The system's question whether to add a tile, which the user answers: add it. */
    @Implements(StatusBarManager::class)
    class TileRequest : ShadowStatusBarManager() {
        @Implementation(minSdk = 33)
        protected fun requestAddTileService(component: ComponentName, label: CharSequence, icon: Icon, executor: Executor, callback: Consumer<Int>) {
            val result = if (added == component) StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED else {
                println("(system: add the tile \"$label\" to quick settings? The user adds it)")
                added = component
                StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED
            }
            executor.execute { callback.accept(result) }
        }

        companion object {
            @Volatile
            var added: ComponentName? = null
        }
    }

    /** A tile opens an activity through the system, which collapses the quick settings and sends the PendingIntent. */
    @Implements(TileService::class)
    class TileHost : ShadowTileService() {
        @Implementation(minSdk = 34)
        protected fun startActivityAndCollapse(intent: PendingIntent) {
            collapsedTo = intent
        }

        companion object {
            @Volatile
            var collapsedTo: PendingIntent? = null
        }
    }

    @Implements(Toast::class)
    class ToastShown : ShadowToast() {
        @Implementation
        override fun show() {
            super.show()
            println("(toast: ${getTextOfLatestToast()})")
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
