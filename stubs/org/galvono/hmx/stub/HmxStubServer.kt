/*
 * A stand-in for the HMX origin server, which is not here. Written from the client's calls
 * (HmxBootstrap, HmxSessionTransport): HTTPS on 127.0.0.1 with a certificate made at start, the
 * discovery redirect, create/send/receive/ack/status/close, a real TCP connection for each OPEN
 * with DATA/FIN/RESET relayed under the client's WINDOW/SESSION_WINDOW credit, and the files of a
 * folder under /downloads/.
 */
package org.galvono.hmx.stub

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.SecureRandom
import java.util.ArrayDeque
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.galvono.hmx.core.Destination
import org.galvono.hmx.core.HmxConnectionConfig
import org.galvono.hmx.core.SessionLimits
import org.galvono.hmx.core.TrafficProfile
import org.galvono.hmx.core.WireCodec
import org.galvono.hmx.core.WireFrame

class HmxStubServer private constructor(port: Int, private val token: String, private val downloads: File?) : Closeable {
    private val certificate = HeldCertificate.Builder().commonName("127.0.0.1").addSubjectAlternativeName("127.0.0.1").build()

    /** What a client needs to trust this server's certificate. */
    val trust: HandshakeCertificates = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64)
    private val threads = Executors.newCachedThreadPool()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val random = SecureRandom()

    /** When false, receive streams send no heartbeats (a server gone quiet). */
    @Volatile
    var heartbeats = true
    val port: Int get() = server.address.port

    init {
        server.httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext())
        server.executor = threads
        server.createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (_: Exception) {
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    /** The connection string's origin, discovery path and media prefix point here. */
    fun connectionString(proxyPort: Int): String = Base64.getEncoder().encodeToString(
        """{"version":1,"pc":{"origin":"https://127.0.0.1:$port","proxy_listen":"127.0.0.1:$proxyPort","bootstrap_token":"$token"}}""".toByteArray(),
    )

    /** Writes the certificate to a PKCS12 trust store for -Djavax.net.ssl.trustStore. */
    fun writeTrustStore(file: File, password: String) {
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        store.setCertificateEntry("hmx-stub", certificate.certificate)
        file.outputStream().use { store.store(it, password.toCharArray()) }
    }

    override fun close() {
        server.stop(0)
        sessions.values.forEach { it.end() }
        threads.shutdownNow()
    }

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        when {
            path == "/video/random/" -> {
                exchange.responseHeaders["Location"] = "https://127.0.0.1:$port/media/${1 + random.nextInt(999_999)}"
                exchange.sendResponseHeaders(302, -1)
            }
            path.startsWith("/downloads/") -> {
                val file = downloads?.let { File(it, path.removePrefix("/downloads/")).canonicalFile }
                if (file == null || !file.path.startsWith(downloads!!.canonicalPath + File.separator) || !file.isFile) {
                    return exchange.reply(404, """{"error":"not_found"}""")
                }
                exchange.sendResponseHeaders(200, file.length())
                file.inputStream().use { it.copyTo(exchange.responseBody) }
            }
            path.matches(Regex("/media/[1-9][0-9]*")) && exchange.requestMethod == "POST" -> media(exchange)
            else -> exchange.reply(404, """{"error":"not_found"}""")
        }
    }

    private fun media(exchange: HttpExchange) {
        val headers = exchange.requestHeaders
        val id = headers.getFirst(SESSION) ?: return create(exchange)
        val session = sessions[id] ?: return exchange.reply(404, """{"error":"session_expired"}""")
        if (headers.getFirst("Authorization") != "Bearer ${session.token}") return exchange.reply(401, """{"error":"unauthorized"}""")
        val body = exchange.requestBody.readNBytes(session.limits.maxBatchBytes + 1)
        when (headers.getFirst(OPERATION)) {
            "send" -> {
                val seq = headers.getFirst(BATCH_SEQ)?.toULongOrNull() ?: return exchange.reply(400, """{"error":"bad_request"}""")
                val frames = try {
                    WireCodec.decode(body, session.limits.wireLimits())
                } catch (_: IllegalArgumentException) {
                    return exchange.reply(400, """{"error":"bad_batch"}""")
                }
                synchronized(session.sendLock) {
                    if (seq > session.accepted + 1u) return exchange.reply(409, """{"error":"batch_out_of_order"}""")
                    // A number already accepted is answered again without applying its frames twice.
                    if (seq == session.accepted + 1u) {
                        frames.forEach(session::apply)
                        session.accepted = seq
                    }
                }
            }
            "receive" -> return session.stream(exchange)
            "ack" -> {
                val acked = headers.getFirst(S2C_ACK)?.toULongOrNull()
                if (acked == null || body.size > session.traffic.ackPaddingMaxBytes || !session.ack(acked)) {
                    return exchange.reply(400, """{"error":"bad_ack"}""")
                }
            }
            "status" -> return exchange.reply(200, session.status(), session)
            "close" -> {
                sessions.remove(id)
                session.end()
            }
            else -> return exchange.reply(400, """{"error":"bad_operation"}""")
        }
        exchange.reply(200, "", session)
    }

    /** Grants exactly what the create body asks, once the bootstrap token matches. */
    private fun create(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") return exchange.reply(401, """{"error":"unauthorized"}""")
        val asked = HashMap<String, Long>()
        JsonFactory().createParser(exchange.requestBody.readNBytes(8192)).use { parser ->
            while (parser.nextToken() != null) if (parser.currentToken() == JsonToken.VALUE_NUMBER_INT) asked[parser.currentName()] = parser.longValue
        }
        fun value(key: String) = asked[key]?.toInt() ?: -1
        fun json(vararg keys: String) = keys.joinToString(",", "{", "}") { "\"$it\":${value(it)}" }
        val limitKeys = arrayOf("max_frame_payload_bytes", "max_batch_bytes", "max_frames_per_batch", "max_active_streams", "max_streams_total", "stream_window_bytes", "session_window_bytes", "replay_budget_bytes")
        val trafficKeys = arrayOf("heartbeat_initial_secs", "heartbeat_min_secs", "heartbeat_max_secs", "heartbeat_padding_max_bytes", "ack_padding_max_bytes", "stream_idle_timeout_ms")
        val session = try {
            val l = limitKeys.map(::value)
            val t = trafficKeys.map(::value)
            Session(SessionLimits(l[0], l[1], l[2], l[3], l[4], l[5], l[6], l[7]).validate(), TrafficProfile(t[0], t[1], t[2], t[3], t[4], t[5]).validate())
        } catch (_: IllegalArgumentException) {
            return exchange.reply(400, """{"error":"bad_request"}""")
        }
        sessions[session.id] = session
        exchange.reply(
            200,
            """{"version":1,"session_id":"${session.id}","session_token":"${session.token}","header_names_mode":"configured",""" +
                """"header_names":{"operation":"$OPERATION","session":"$SESSION","batch_seq":"$BATCH_SEQ","s2c_ack":"$S2C_ACK","c2s_ack":"$C2S_ACK"},""" +
                """"limits":${json(*limitKeys)},"batching":${json("target_batch_bytes", "flush_deadline_ms")},""" +
                """"timers":{"poll_wait_ms":$POLL_WAIT_MS,"resume_grace_ms":30000,"connect_timeout_ms":$CONNECT_TIMEOUT_MS},""" +
                """"traffic":${json(*trafficKeys)},"c2s_accepted":"0","s2c_acked":"0"}""",
        )
    }

    private fun HttpExchange.reply(code: Int, body: String, session: Session? = null) {
        val bytes = body.toByteArray()
        responseHeaders["Content-Type"] = "application/json"
        session?.let { responseHeaders[C2S_ACK] = it.accepted.toString() }
        sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.write(bytes)
    }

    /** One session: c2s batches accepted, s2c batches issued and acked, and its relays. */
    private inner class Session(val limits: SessionLimits, val traffic: TrafficProfile) {
        val id = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val token: String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        val sendLock = Any()
        private val lock = Object()
        private val relays = HashMap<ULong, Relay>()
        private val pending = ArrayDeque<WireFrame>()
        private val unacked = ArrayDeque<ByteArray>()
        private var issued = 0uL
        private var acked = 0uL
        private var ended = false
        @Volatile
        var accepted = 0uL
        // What the client lets this side send, and what this side has granted the client.
        private var peerSessionLimit = limits.sessionWindowBytes.toULong()
        private var sentTotal = 0uL
        private var receivedTotal = 0uL
        private var grantedSession = limits.sessionWindowBytes.toULong()

        private inner class Relay(val id: ULong) {
            val socket = Socket()
            var peerLimit = limits.streamWindowBytes.toULong()
            var sent = 0uL
            var received = 0uL
            var granted = limits.streamWindowBytes.toULong()
            var finIn = false
            var finOut = false
            var done = false
        }

        fun status() = synchronized(lock) {
            """{"version":1,"state":"active","c2s_accepted":"$accepted","s2c_issued":"$issued","s2c_acked":"$acked"}"""
        }

        fun ack(count: ULong): Boolean = synchronized(lock) {
            if (count < acked || count > issued) return false
            repeat((count - acked).toInt()) { unacked.removeFirst() }
            acked = count
            issue()
            true
        }

        fun end() = synchronized(lock) {
            ended = true
            relays.values.forEach { it.done = true; runCatching { it.socket.close() } }
            lock.notifyAll()
        }

        /** Applies one client frame; DATA is written to the relay's socket outside the lock. */
        fun apply(frame: WireFrame) {
            val relay = synchronized(lock) { relays[frame.streamId] }
            when (frame) {
                is WireFrame.Open -> synchronized(lock) {
                    val opened = Relay(frame.streamId)
                    relays[frame.streamId] = opened
                    threads.execute { relay(opened, frame) }
                }
                is WireFrame.Data -> {
                    val written = relay != null && !relay.done && runCatching { relay.socket.getOutputStream().write(frame.bytes) }.isSuccess
                    synchronized(lock) {
                        receivedTotal += frame.bytes.size.toULong()
                        if (relay != null && !relay.done && !written) reset(relay)
                        if (relay != null && !relay.done) {
                            relay.received += frame.bytes.size.toULong()
                            // Credit goes back once a quarter of the window is free again.
                            val next = relay.received + limits.streamWindowBytes.toULong()
                            if (next - relay.granted >= limits.streamWindowBytes.toULong() / 4u) {
                                relay.granted = next
                                send(WireFrame.Window(relay.id, next))
                            }
                        }
                        val next = receivedTotal + limits.sessionWindowBytes.toULong()
                        if (next - grantedSession >= limits.sessionWindowBytes.toULong() / 4u) {
                            grantedSession = next
                            send(WireFrame.SessionWindow(next))
                        }
                    }
                }
                is WireFrame.Fin -> synchronized(lock) {
                    if (relay == null || relay.done) return
                    relay.finIn = true
                    runCatching { relay.socket.shutdownOutput() }
                    if (relay.finOut) finish(relay)
                }
                is WireFrame.Reset -> synchronized(lock) { relay?.let(::finish) }
                is WireFrame.Window -> synchronized(lock) {
                    if (relay != null && frame.receiveLimit > relay.peerLimit) relay.peerLimit = frame.receiveLimit
                    lock.notifyAll()
                }
                is WireFrame.SessionWindow -> synchronized(lock) {
                    if (frame.receiveLimit > peerSessionLimit) peerSessionLimit = frame.receiveLimit
                    lock.notifyAll()
                }
                else -> Unit
            }
        }

        /** Connects to the destination asked, then copies what it sends back within the client's credit. */
        private fun relay(relay: Relay, open: WireFrame.Open) {
            try {
                val address = when (val destination = open.destination) {
                    is Destination.Ipv4 -> InetAddress.getByAddress(destination.octets)
                    is Destination.Ipv6 -> InetAddress.getByAddress(destination.octets)
                    is Destination.Dns -> InetAddress.getByName(destination.name)
                }
                relay.socket.connect(InetSocketAddress(address, open.port), CONNECT_TIMEOUT_MS)
            } catch (_: IOException) {
                synchronized(lock) {
                    if (!relay.done) send(WireFrame.OpenErr(relay.id, 1, "connect failed"))
                    finish(relay)
                }
                return
            }
            synchronized(lock) {
                if (relay.done) return finish(relay)
                send(WireFrame.OpenOk(relay.id))
            }
            val buffer = ByteArray(limits.maxFramePayloadBytes - 8)
            try {
                val input = relay.socket.getInputStream()
                while (true) {
                    val room = synchronized(lock) {
                        while (!relay.done && relay.peerLimit == relay.sent) lock.wait()
                        if (relay.done) return
                        minOf(relay.peerLimit - relay.sent, buffer.size.toULong()).toInt()
                    }
                    val count = input.read(buffer, 0, room)
                    synchronized(lock) {
                        // Other relays share the session credit, so it is checked once the size is known.
                        while (!relay.done && peerSessionLimit - sentTotal < maxOf(count, 0).toULong()) lock.wait()
                        if (relay.done) return
                        if (count < 0) {
                            send(WireFrame.Fin(relay.id, relay.sent))
                            relay.finOut = true
                            if (relay.finIn) finish(relay)
                            return
                        }
                        send(WireFrame.Data(relay.id, relay.sent, buffer.copyOf(count)))
                        relay.sent += count.toULong()
                        sentTotal += count.toULong()
                    }
                }
            } catch (_: IOException) {
                synchronized(lock) { if (!relay.done) reset(relay) }
            }
        }

        private fun reset(relay: Relay) {
            send(WireFrame.Reset(relay.id, 1, "relay failed"))
            finish(relay)
        }

        private fun finish(relay: Relay) {
            relay.done = true
            relays.remove(relay.id)
            runCatching { relay.socket.close() }
            lock.notifyAll()
        }

        private fun send(frame: WireFrame) {
            pending.addLast(frame)
            issue()
        }

        /** Packs pending frames into numbered batches while fewer than 4 wait for an ack. */
        private fun issue() {
            val wire = limits.wireLimits()
            while (pending.isNotEmpty() && issued - acked < 4u) {
                val batch = ArrayList<WireFrame>()
                var size = 0
                while (pending.isNotEmpty() && batch.size < wire.maxFramesPerBatch &&
                    size + WireCodec.encodedSize(pending.first, wire) <= wire.maxBatchBytes
                ) {
                    size += WireCodec.encodedSize(pending.first, wire)
                    batch += pending.removeFirst()
                }
                unacked.addLast(WireCodec.encode(batch, wire))
                issued++
            }
            lock.notifyAll()
        }

        /** The receive stream: batches after the acked ones, and a heartbeat every interval. */
        fun stream(exchange: HttpExchange) {
            exchange.sendResponseHeaders(200, 0)
            val output = exchange.responseBody
            val interval = traffic.heartbeatInitialSecs.coerceIn(traffic.heartbeatMinSecs, traffic.heartbeatMaxSecs)
            var next = synchronized(lock) { acked + 1u }
            var heartbeatAt = System.currentTimeMillis()
            while (true) {
                val (type, body) = synchronized(lock) {
                    while (true) {
                        if (ended) return
                        if (next <= acked) next = acked + 1u
                        if (next <= issued) break
                        val wait = heartbeatAt - System.currentTimeMillis()
                        if (heartbeats && wait <= 0) break
                        lock.wait(if (heartbeats) wait else 1_000)
                    }
                    if (next <= issued) {
                        1 to unacked.elementAt((next - acked - 1u).toInt()).also { next++ }
                    } else {
                        heartbeatAt = System.currentTimeMillis() + interval * 1000L
                        val padding = ByteArray(random.nextInt(traffic.heartbeatPaddingMaxBytes + 1)).also(random::nextBytes)
                        2 to byteArrayOf((interval shr 8).toByte(), interval.toByte()) + padding
                    }
                }
                output.write(ByteBuffer.allocate(5).put(type.toByte()).putInt(body.size).array())
                output.write(body)
                output.flush()
            }
        }
    }

    companion object {
        private const val OPERATION = "x-hmx-operation"
        private const val SESSION = "x-hmx-session"
        private const val BATCH_SEQ = "x-hmx-batch-seq"
        private const val S2C_ACK = "x-hmx-s2c-ack"
        private const val C2S_ACK = "x-hmx-c2s-ack"
        private const val POLL_WAIT_MS = 1_000
        private const val CONNECT_TIMEOUT_MS = 10_000

        fun start(port: Int, token: String, downloads: File? = null) = HmxStubServer(port, token, downloads)

        /** Args: port (0 = any), bootstrap token, downloads folder (optional). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args[0].toInt(), args[1], args.getOrNull(2)?.let(::File))
            val trustStore = File.createTempFile("hmx-stub-", ".p12")
            server.writeTrustStore(trustStore, "changeit")
            val connection = server.connectionString(8088)
            HmxConnectionConfig.fromBase64(connection)
            println("HMX stub server on https://127.0.0.1:${server.port}")
            println("Connection string: $connection")
            println("Trust store: -Djavax.net.ssl.trustStore=${trustStore.path} -Djavax.net.ssl.trustStorePassword=changeit")
        }
    }
}
