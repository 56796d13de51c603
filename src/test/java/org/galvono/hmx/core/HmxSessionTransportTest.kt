/*
 * Runs the HMX session client end to end against HmxStubServer over TLS: bootstrap, session
 * transport, actor and local HTTP proxy. JUnit makes a new instance for each test, so each test
 * gets its own stub server, which stop() closes. The main test sends plain HTTP and a CONNECT
 * tunnel through the proxy with two streams per session, which forces a renewal. The other tests
 * check a rejected bootstrap token, a transport used after close, and a stream that ends when
 * heartbeats stop.
 */
package org.galvono.hmx.core

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.galvono.hmx.stub.HmxStubServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class HmxSessionTransportTest {
    private val token = "stub-bootstrap-token-0123456789abcdef"
    private val stub = HmxStubServer.start(0, token)
    /**
     * Keeps the client's settings but trusts the stub's own certificate.
     */
    private val client = HmxBootstrap.secureHttpClient().newBuilder()
        .sslSocketFactory(stub.trust.sslSocketFactory(), stub.trust.trustManager)
        .build()
    private val profile = HmxProfile(origin = "https://127.0.0.1:${stub.port}")

    @After
    fun stop() = stub.close()

    /**
     * Each call bootstraps a new session with the given limits, traffic profile and bootstrap
     * token.
     */
    private fun connect(limits: SessionLimits = SessionLimits(), traffic: TrafficProfile = TrafficProfile(), bootstrap: String = token) =
        HmxBootstrap(client).connect(profile, bootstrap, limits, Batching(), traffic)

    @Test(timeout = 60_000)
    fun proxiedHttpAndTunnelTravelThroughTheSession() {
        val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Answers with the method, the request URI and a space, followed by the request body, so
        // the client can see what reached the server.
        web.createContext("/") { exchange ->
            val reply = "${exchange.requestMethod} ${exchange.requestURI} ".toByteArray() + exchange.requestBody.readBytes()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.write(reply)
            exchange.close()
        }
        web.start()
        val echo = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
        // Echoes until the client shuts down its output, then closes.
        thread { echo.accept().use { it.getInputStream().copyTo(it.getOutputStream()) } }
        // Two streams per session, so the proxy renews the session as the requests go on.
        val limits = SessionLimits(maxActiveStreams = 2, maxStreamsTotal = 2)
        fun createActor(): HmxSessionActor {
            val session = connect(limits)
            val create = session.create
            return HmxSessionActor(HmxSessionTransport(session, client), create.limits, create.batching, create.timers.connectTimeoutMs)
        }
        // A free port, found by binding port 0, that the proxy then reserves.
        val port = ServerSocket(0).use { it.localPort }
        val actor = createActor()
        // createActor lets the proxy open a replacement session when the current one has used up
        // its streams.
        val proxy = HmxLocalProxy(HmxLocalProxy.reserve(port), actor, null, ::createActor)
        actor.start()
        proxy.start()
        try {
            val http = OkHttpClient.Builder().proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))).build()
            val base = "http://127.0.0.1:${web.address.port}"
            // Connection: close ends each client connection after its response.
            fun fetch(request: Request.Builder) = http.newCall(request.header("Connection", "close").build()).execute().use { it.body.bytes() }
            assertEquals("GET /page ", String(fetch(Request.Builder().url("$base/page"))))
            // Larger than the stream window both ways, so it moves only as WINDOW credit returns.
            val upload = ByteArray(600_000) { (it % 251).toByte() }
            // 600 000 bytes is more than twice the default 262 144-byte stream window, both as the
            // upload and as the echoed reply.
            assertArrayEquals("POST /form ".toByteArray() + upload, fetch(Request.Builder().url("$base/form").post(upload.toRequestBody())))

            Socket("127.0.0.1", port).use { socket ->
                socket.getOutputStream().write("CONNECT 127.0.0.1:${echo.localPort} HTTP/1.1\r\n\r\n".toByteArray())
                // The expected head is exactly 39 bytes: the status line plus the empty line.
                val head = ByteArray(39)
                socket.getInputStream().readNBytes(head, 0, head.size)
                assertEquals("HTTP/1.1 200 Connection Established\r\n\r\n", String(head))
                socket.getOutputStream().write("ping through hmx".toByteArray())
                // Half-closing lets the echo server reach EOF, so readBytes below returns.
                socket.shutdownOutput()
                assertEquals("ping through hmx", String(socket.getInputStream().readBytes()))
            }
            // GET, POST and CONNECT need three streams against a total of two per session, so at
            // least one renewal happened.
            assertTrue(proxy.renewalCount() >= 1)
        } finally {
            proxy.close()
            web.stop(0)
            echo.close()
        }
    }

    @Test
    fun wrongBootstrapTokenIsRejectedWithItsStatus() {
        // The stub knows only token, so its reverse gets HTTP 401, which is kept both on the
        // exception and in its message.
        val error = assertThrows(ProtocolException::class.java) { connect(bootstrap = token.reversed()) }
        assertEquals(401, error.httpStatus)
        assertTrue(error.message!!.contains("HTTP 401"))
    }

    @Test
    fun sessionTheServerNoLongerKnowsIsGone() {
        val transport = HmxSessionTransport(connect(), client)
        // After close the server no longer knows the session, so the next batch raises
        // SessionGoneException.
        transport.close()
        assertThrows(SessionGoneException::class.java) { transport.sendBatch(WireCodec.encode(listOf(WireFrame.SessionWindow(1uL)))) }
    }

    @Test(timeout = 10_000)
    fun missedHeartbeatEndsTheStream() {
        // The stub sends no heartbeats in this test.
        stub.heartbeats = false
        // The initial, minimum and maximum heartbeat intervals are all 1 s, so a silent stream
        // fails well inside the 10 s timeout.
        val transport = HmxSessionTransport(connect(traffic = TrafficProfile(1, 1, 1, 256, 256, 90_000)), client)
        assertThrows(IOException::class.java) { transport.stream({}) }
    }
}
