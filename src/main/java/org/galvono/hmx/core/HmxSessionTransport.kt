package org.galvono.hmx.core

import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The calls of a created HMX session. Each is a POST to the media URI with the session token as a
 * Bearer token and, in the headers the create reply named, the operation and the session id; every
 * reply carries c2s_ack, the count of c2s batches the server accepted.
 * - send: one encoded c2s batch, numbered 1, 2, … in batch_seq; a number sent again is accepted once.
 * - receive: a streamed reply of records, each 1 type byte, a 4-byte big-endian length and the
 *   body; type 1 is an s2c batch, type 2 a heartbeat (2-byte interval in seconds, then padding).
 *   The server starts after the batches already acked and keeps at most 4 unacked.
 * - ack: s2c_ack is the count of s2c batches applied; the body is random padding.
 * - status: the JSON that ControlCodec.parseStatusResponse reads. close: ends the session.
 * The first heartbeat is due within heartbeat_initial_secs, each next one within the interval
 * the last announced, both plus poll_wait_ms; a late one ends stream() with an error.
 */
class HmxSessionTransport(
    private val session: HmxBootstrap.Session,
    private val client: OkHttpClient,
) : SessionTransport {
    private val retry = RetryPolicy()
    private val create = session.create
    private val names = create.names
    private val random = SecureRandom()
    // The stream's reads are bounded by the heartbeat deadline alone, not the client's read timeout.
    private val streaming = client.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build()
    @Volatile
    private var sent = 0uL
    private var applied = 0uL
    @Volatile
    private var receiving: Call? = null

    override fun stream(apply: (List<WireFrame>) -> Unit, shouldStop: () -> Boolean) {
        while (!shouldStop()) {
            val call = call("receive", ByteArray(0), streaming)
            receiving = call
            call.execute().use { response ->
                if (response.code != 200) throw HmxBootstrap.failure(response)
                val source = response.body.source()
                var deadline = heartbeatDeadline(create.traffic.heartbeatInitialSecs)
                while (!shouldStop()) {
                    val left = deadline - System.nanoTime()
                    if (left <= 0) throw IOException("HMX heartbeat missed")
                    source.timeout().timeout(left, TimeUnit.NANOSECONDS)
                    // The server ended the reply between records; a new receive call follows.
                    if (source.exhausted()) break
                    val type = source.readByte().toInt()
                    val length = source.readInt()
                    if (length !in 0..create.limits.maxBatchBytes) throw ProtocolException("Неверная запись потока HMX")
                    val body = source.readByteArray(length.toLong())
                    when (type) {
                        1 -> {
                            apply(WireCodec.decode(body, create.limits.wireLimits()))
                            applied++
                            ack()
                        }
                        2 -> deadline = heartbeatDeadline(create.traffic.heartbeatDelay(body))
                        else -> throw ProtocolException("Неверная запись потока HMX")
                    }
                }
            }
        }
    }

    override fun sendBatch(body: ByteArray): ULong {
        val seq = ++sent
        val accepted = retrying { call("send", body, extra = names.batchSeq to seq.toString()).execute().use(::c2sAck) }
        if (accepted < seq) throw ProtocolException("Сервер HMX не принял batch")
        return accepted
    }

    override fun drainReady(): Boolean {
        val status = call("status", ByteArray(0)).execute().use { response ->
            c2sAck(response)
            ControlCodec.parseStatusResponse(response.peekBody(4097).bytes())
        }
        return status.c2sAccepted == sent && status.s2cAcked == status.s2cIssued
    }

    override fun close() {
        receiving?.cancel()
        try {
            call("close", ByteArray(0)).execute().use(::c2sAck)
        } catch (_: SessionGoneException) {
            // Already ended on the server.
        }
    }

    private fun ack() {
        val padding = ByteArray(random.nextInt(create.traffic.ackPaddingMaxBytes + 1)).also(random::nextBytes)
        retrying { call("ack", padding, extra = names.s2cAck to applied.toString()).execute().use(::c2sAck) }
    }

    private fun heartbeatDeadline(seconds: Int): Long =
        System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(seconds * 1000L + create.timers.pollWaitMs)

    private fun call(operation: String, body: ByteArray, http: OkHttpClient = client, extra: Pair<String, String>? = null): Call {
        val request = Request.Builder().url(session.media.toString())
            .header("Authorization", "Bearer ${create.token}")
            .header(names.operation, operation)
            .header(names.session, create.sessionId)
            .post(body.toRequestBody())
        extra?.let { (name, value) -> request.header(name, value) }
        return http.newCall(request.build())
    }

    private fun c2sAck(response: Response): ULong {
        if (response.code != 200) throw HmxBootstrap.failure(response)
        return ControlCodec.canonicalDecimal(response.header(names.c2sAck) ?: throw ProtocolException("Нет c2s_ack в ответе HMX"))
    }

    /** Repeats a call that failed with an IOException, other than an ended session, within the retry policy. */
    private fun <T> retrying(block: () -> T): T {
        var delay = retry.initialDelayMs
        repeat(retry.maxAttempts - 1) {
            try {
                return block()
            } catch (error: SessionGoneException) {
                throw error
            } catch (_: IOException) {
                Thread.sleep(delay)
                delay = minOf(delay * 2, 5_000L)
            }
        }
        return block()
    }
}
