package org.galvono.hmx.android.vpn

import android.content.Intent
import org.galvono.hmx.android.HmxVpnService
import org.galvono.hmx.android.R
import org.galvono.hmx.android.SettingsStore
import org.galvono.hmx.android.VpnMode
import org.galvono.hmx.android.VpnPhase
import org.galvono.hmx.android.VpnSelection
import org.galvono.hmx.android.VpnSelectionStore
import org.galvono.hmx.android.VpnStatusStore
import org.galvono.hmx.core.Batching
import org.galvono.hmx.core.HmxBootstrap
import org.galvono.hmx.core.HmxLocalProxy
import org.galvono.hmx.core.HmxProfile
import org.galvono.hmx.core.HmxSessionActor
import org.galvono.hmx.core.HmxSessionTransport
import org.galvono.hmx.core.SessionLimits
import org.galvono.hmx.core.TrafficProfile
import org.galvono.hmx.stub.HmxStubServer
import org.galvono.hmx.stub.TunStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [TunStandIn.Establish::class, TunStandIn.Poll::class])
class HmxVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val loopback = InetAddress.getByName(HOST)

    /**
     * Creates the service, then writes the selection, then delivers ACTION_START with start id 1,
     * so the selection is stored before the command runs; the controller is returned for the later
     * stop command.
     */
    private fun start(selection: VpnSelection) = Robolectric.buildService(HmxVpnService::class.java).create().also {
        VpnSelectionStore.write(app, selection)
        it.withIntent(Intent(HmxVpnService.ACTION_START)).startCommand(0, 1)
    }

    @Test(timeout = 60_000)
    fun tcpAndDnsTravelThroughTheHmxProxy() {
        val token = "stub-bootstrap-token-0123456789abcdef"
        val stub = HmxStubServer.start(0, token)
        // The bootstrap client is rebuilt to trust the stub server's own TLS certificate.
        val client = HmxBootstrap.secureHttpClient().newBuilder().sslSocketFactory(stub.trust.sslSocketFactory(), stub.trust.trustManager).build()
        // Binding port 0 and closing the socket yields a free port number that the local proxy
        // reserves below.
        val profile = HmxProfile(origin = "https://$HOST:${stub.port}", proxyPort = ServerSocket(0).use { it.localPort })
        // Each call opens a new session with the bootstrap token and sizes the actor from the
        // limits, batching and connect timeout that the server returned.
        fun createActor(): HmxSessionActor {
            val session = HmxBootstrap(client).connect(profile, token, SessionLimits(), Batching(), TrafficProfile())
            return HmxSessionActor(HmxSessionTransport(session, client), session.create.limits, session.create.batching, session.create.timers.connectTimeoutMs)
        }
        val actor = createActor().apply { start() }
        // The createActor reference gives the proxy a way to open replacement sessions.
        val proxy = HmxLocalProxy(HmxLocalProxy.reserve(profile.proxyPort), actor, null, ::createActor).apply { start() }
        SettingsStore(app).save(profile, null)
        // A server that answers one line, and a DNS resolver that answers the first query and drops the second.
        val web = ServerSocket(0, 8, loopback)
        // Replies with "pong " plus the first line it reads, then closes; that close is the EOF
        // the test later reads up to.
        thread { web.accept().use { it.getOutputStream().write("pong ${it.getInputStream().bufferedReader().readLine()}".toByteArray()) } }
        val resolver = ServerSocket(0, 8, loopback)
        thread {
            resolver.accept().use {
                val input = DataInputStream(it.getInputStream())
                // Each message carries a two-byte length prefix, which is read before the body.
                val query = ByteArray(input.readUnsignedShort()).also(input::readFully)
                // The reply is the query itself with byte 2 set to 0x81, which is exactly what the
                // assertion on the first reply compares against.
                DataOutputStream(it.getOutputStream()).apply { writeShort(query.size); write(query.also { q -> q[2] = 0x81.toByte() }) }
            }
            // The second connection is closed without any answer, so the second query gets nothing
            // from the resolver.
            resolver.accept().close()
        }
        System.setProperty("hmx.vpn.bind", HOST)
        System.setProperty("hmx.vpn.resolver", "$HOST:${resolver.localPort}")
        val service = start(VpnSelection(VpnMode.ALL, emptySet()))
        try {
            // The status detail is passed as the assertion message, so a failed start shows its
            // reason.
            assertEquals(VpnStatusStore.read(app).detail, VpnPhase.RUNNING, VpnStatusStore.read(app).phase)
            assertTrue("disallowed ${app.packageName}" in TunStandIn.settings)
            // A 10 s read timeout turns a missing reply into a failure instead of a wait up to the
            // test timeout.
            val tun = TunStandIn.device.socket().apply { soTimeout = 10_000 }
            fun send(packet: ByteArray) = TunStandIn.device.write(ByteBuffer.wrap(packet))
            // Each received packet is trimmed to its datagram length and must carry valid IP and
            // transport checksums.
            fun receive() = DatagramPacket(ByteArray(65535), 65535).let { tun.receive(it); it.data.copyOf(it.length) }
                .also { assertTrue(checksumsValid(it)) }
            // Reads the source and destination ports at offset 20, right after the 20-byte IP
            // header.
            fun ports(packet: ByteArray) = ByteBuffer.wrap(packet, 20, 4).let { (it.short.toInt() and 0xffff) to (it.short.toInt() and 0xffff) }
            // The payload starts at 40 because packet() writes a 20-byte IP header and a 20-byte
            // TCP header.
            fun payload(packet: ByteArray) = String(packet, 40, packet.size - 40)
            // The app's SYN comes back aimed at the exit listener; the "kernel" connects from the mapped port.
            send(packet(6, VPN, HOST, 40000, web.localPort, flags = SYN))
            // The rewritten SYN carries the mapped port as its source and the exit listener's port
            // as its destination.
            val (mapped, exit) = ports(receive())
            val kernel = Socket().apply { reuseAddress = true; bind(InetSocketAddress(loopback, mapped)); connect(InetSocketAddress(loopback, exit)) }
            send(packet(6, VPN, HOST, exit, mapped, flags = SYN or ACK))
            // The SYN/ACK from the exit is rewritten back, so it appears to come from the web
            // server's port to 40000.
            assertEquals(web.localPort to 40000, ports(receive()))
            send(packet(6, VPN, HOST, 40000, web.localPort, "ping\n".toByteArray()))
            // The app's data is carried by hand over the kernel socket to the exit listener.
            kernel.getOutputStream().write(payload(receive()).toByteArray())
            // readBytes waits for EOF, which arrives once the web server has written its answer
            // and closed.
            send(packet(6, VPN, HOST, exit, mapped, kernel.getInputStream().readBytes()))
            val answer = receive()
            assertEquals(web.localPort to 40000, ports(answer))
            assertEquals("pong ping", payload(answer))
            send(packet(6, VPN, HOST, exit, mapped, flags = FIN or ACK))
            // Byte 33 is the TCP flags byte: 20 IP header bytes plus 13 into the TCP header, where
            // packet() writes its flags.
            assertEquals(FIN or ACK, receive()[33].toInt())

            send(packet(17, VPN, DNS, 5353, 53, QUERY))
            val reply = receive()
            assertEquals(53 to 5353, ports(reply))
            // The DNS message starts at 28, after 20 IP and 8 UDP header bytes, and must equal the
            // resolver's echo.
            assertArrayEquals(QUERY.copyOf().also { it[2] = 0x81.toByte() }, reply.copyOfRange(28, reply.size))
            send(packet(17, VPN, DNS, 5353, 53, QUERY))
            // The low four bits of DNS header byte 3 (packet byte 31) hold the response code, and
            // 2 is SERVFAIL.
            assertEquals("SERVFAIL", 2, receive()[31].toInt() and 15)
            kernel.close()
        } finally {
            service.withIntent(Intent(HmxVpnService.ACTION_STOP)).startCommand(0, 2)
            proxy.close()
            stub.close()
        }
        // This check runs after finally, so the phase reflects the stop command.
        assertEquals(VpnPhase.STOPPED, VpnStatusStore.read(app).phase)
    }

    @Test
    fun noChosenAppsIsAnError() {
        // The package manager has no package by the selected name, so the service reports ERROR
        // with the vpn_no_apps text.
        start(VpnSelection(VpnMode.SELECTED, setOf("org.example.gone")))
        assertEquals(VpnPhase.ERROR, VpnStatusStore.read(app).phase)
        assertEquals(app.getString(R.string.vpn_no_apps), VpnStatusStore.read(app).detail)
    }
}
