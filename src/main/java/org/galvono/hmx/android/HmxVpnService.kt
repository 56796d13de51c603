package org.galvono.hmx.android

import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import org.galvono.hmx.android.vpn.DnsPacketRouter
import org.galvono.hmx.android.vpn.HmxVpnTcpServer
import org.galvono.hmx.android.vpn.NatTable
import org.galvono.hmx.android.vpn.TunPacketInput
import org.galvono.hmx.android.vpn.TunPacketRouter
import org.galvono.hmx.core.HttpConnectHandshake
import java.io.DataInputStream
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.Executors

/**
 * Routes the chosen apps' TCP and DNS through the local HMX proxy: TCP via NAT to HmxVpnTcpServer,
 * DNS over TCP to a resolver reached with a CONNECT through the same proxy.
 */
class HmxVpnService : VpnService() {
    private val main = Handler(Looper.getMainLooper())
    private val resolvers = Executors.newFixedThreadPool(4) { task -> Thread(task, "hmx-vpn-dns") }
    private val nat = NatTable()
    @Volatile
    private var running = false
    private var tun: ParcelFileDescriptor? = null
    private var tcp: HmxVpnTcpServer? = null
    /** Keeps the notification's text current while the VPN runs, as HmxProxyService does for its own. */
    private val statusListener = {
        if (running) HmxNotifications.update(this, true)
        Unit
    }

    override fun onCreate() {
        super.onCreate()
        HmxConnectionUi.addListener(statusListener)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> if (!running) start()
            ACTION_STOP -> stop(null)
            else -> stopSelfResult(startId)
        }
        return START_NOT_STICKY
    }

    private fun start() {
        try {
            promote()
            val selection = VpnSelectionStore.read(this)
            val builder = Builder()
                .addAddress(VPN_ADDRESS, 32)
                .addRoute("0.0.0.0", 0)
                .addDnsServer(DNS_ADDRESS)
            // ALL covers every app but this one; SELECTED only the chosen apps still installed.
            if (selection.mode == VpnMode.ALL) {
                builder.addDisallowedApplication(packageName)
            } else {
                val packages = VpnSelectionStore.activePackages(this, selection)
                if (packages.isEmpty()) return stop(getString(R.string.vpn_no_apps))
                packages.forEach { builder.addAllowedApplication(it) }
            }
            val proxyPort = SettingsStore(this).profile().proxyPort
            // establish() gives null when the VPN consent has been taken back.
            val descriptor = builder.establish() ?: error(getString(R.string.vpn_error))
            tun = descriptor
            // The exit listens on the VPN address, which exists once the TUN is up; a setting points
            // a run without a device at loopback.
            val server = HmxVpnTcpServer(this, nat, System.getProperty("hmx.vpn.bind", VPN_ADDRESS), proxyPort)
            tcp = server
            running = true
            server.start()
            Thread({ forward(descriptor, server, proxyPort) }, "hmx-vpn-tun").start()
            VpnStatusStore.write(this, VpnPhase.RUNNING)
        } catch (_: Exception) {
            stop(getString(R.string.vpn_error))
        }
    }

    /** Reads packets from the TUN until stopped: DNS queries go to the resolver, the rest to the TCP router. */
    private fun forward(descriptor: ParcelFileDescriptor, server: HmxVpnTcpServer, proxyPort: Int) {
        val output = FileOutputStream(descriptor.fileDescriptor)
        val router = TunPacketRouter(nat, VPN_ADDRESS)
        val dns = DnsPacketRouter(VPN_ADDRESS, DNS_ADDRESS)
        val packet = ByteArray(32767)
        try {
            TunPacketInput(descriptor.fileDescriptor) { running }.use { input ->
                while (true) {
                    val length = input.read(packet)
                    if (length < 0) break
                    val query = dns.parse(packet, length)
                    if (query == null) {
                        router.route(packet, length, server.port(), output)
                    } else {
                        resolvers.execute {
                            runCatching { output.write(dns.reply(query, resolve(query.message, proxyPort))) }
                        }
                    }
                }
            }
        } catch (_: Exception) {
            // Also a DNS task refused while the service is being destroyed; only the current TUN's failure stops it.
            main.post { if (tun === descriptor) stop(getString(R.string.vpn_error)) }
        }
    }

    /** One DNS exchange over TCP (2-byte length, then the message) through the proxy; null on any failure. */
    private fun resolve(message: ByteArray, proxyPort: Int): ByteArray? = runCatching {
        val resolver = System.getProperty("hmx.vpn.resolver", RESOLVER)
        Socket().use { socket ->
            socket.connect(InetSocketAddress("127.0.0.1", proxyPort), 5000)
            socket.soTimeout = 10000
            socket.getOutputStream().write(
                HttpConnectHandshake.request(resolver.substringBeforeLast(':'), resolver.substringAfterLast(':').toInt()),
            )
            val input = DataInputStream(socket.getInputStream())
            val handshake = HttpConnectHandshake()
            while (!handshake.isComplete()) handshake.consume(ByteBuffer.wrap(byteArrayOf(input.readByte())))
            socket.getOutputStream().write(
                ByteBuffer.allocate(2 + message.size).putShort(message.size.toShort()).put(message).array(),
            )
            ByteArray(input.readUnsignedShort()).also { input.readFully(it) }
        }
    }.getOrNull()

    private fun stop(error: String?) {
        close()
        stopForeground(STOP_FOREGROUND_REMOVE)
        if (error == null) VpnStatusStore.write(this, VpnPhase.STOPPED) else VpnStatusStore.write(this, VpnPhase.ERROR, error)
        stopSelf()
    }

    /** The reader thread sees running turn false within half a second and closes its input itself. */
    private fun close() {
        running = false
        runCatching { tcp?.close() }
        nat.clear()
        runCatching { tun?.close() }
        tcp = null
        tun = null
    }

    override fun onDestroy() {
        HmxConnectionUi.removeListener(statusListener)
        // A revoked VPN ends here without a stop request.
        if (running) {
            close()
            VpnStatusStore.write(this, VpnPhase.STOPPED)
        }
        resolvers.shutdownNow()
        super.onDestroy()
    }

    private fun promote() {
        val notification = HmxNotifications.build(this, true)
        // API 34 and later require a foreground service type in startForeground.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(HmxNotifications.VPN_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(HmxNotifications.VPN_ID, notification)
        }
    }

    companion object {
        const val ACTION_START = "org.galvono.hmx.android.START_VPN"
        const val ACTION_STOP = "org.galvono.hmx.android.STOP_VPN"
        /** The TUN's own address and the DNS server it announces; both exist only inside the VPN. */
        const val VPN_ADDRESS = "10.111.0.2"
        const val DNS_ADDRESS = "10.111.0.53"
        /** The resolver behind the proxy, host:port; the setting hmx.vpn.resolver replaces it. */
        private const val RESOLVER = "1.1.1.1:53"
    }
}
