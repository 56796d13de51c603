/*
 * Runs a loopback-only HTTP proxy that takes client connections, parses a proxy request from each,
 * opens a stream for it on the current HmxSessionActor and pumps bytes both ways until both
 * directions end. The accept thread hands each client to a worker running handle, which takes a
 * lease on the actor, opens the stream, starts download on a second worker and runs upload on its
 * own thread. The actor may be swapped for a fresh one from renewActor, but only under sessionLock
 * while no leases are held. start must be called once before use, and close stops accepting,
 * closes live sockets and interrupts workers.
 */
package org.galvono.hmx.core

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class HmxLocalProxy(
    private val listener: ServerSocket,
    actor: HmxSessionActor,
    private val trace: ((String) -> Unit)? = null,
    private val renewActor: (() -> HmxSessionActor)? = null,
) : Closeable {
    init {
        // The listener must be bound to the IPv4 loopback address, as reserve does; any other bind
        // fails construction with IllegalArgumentException.
        require(listener.inetAddress.hostAddress == "127.0.0.1")
    }

    /**
     * Volatile because upload, download and abort read the actor without the lock, while renewal
     * replaces it under sessionLock.
     */
    @Volatile
    private var actor = actor
    /**
     * Guards leases, renewalPending, retiringActorClosed and retryRenewalAt, and is the monitor
     * that lease waiters sleep on.
     */
    private val sessionLock = Object()
    private val renewals = AtomicLong()
    private val running = AtomicBoolean(false)
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    /**
     * At most 64 connections are handled at once, and each uses two workers (handle plus
     * download), which is why the pool has 64 × 2 = 128 threads.
     */
    private val permits = Semaphore(64)
    private val workers =
        Executors.newFixedThreadPool(128) {
            Thread(it, "hmx-android-proxy-worker")
        }
    private val acceptThread = Thread(::acceptLoop, "hmx-android-proxy-accept")
    /**
     * Counts handle calls that are between acquireActor and releaseActor; renewal runs only while
     * this is zero.
     */
    private var leases = 0
    private var renewalPending = false
    /**
     * Set once the old actor is drained and closed, so a retry after a failed renewActor or start
     * does not drain or close it again.
     */
    private var retiringActorClosed = false
    /**
     * System.nanoTime value before which no new renewal attempt is made; 0 means none is
     * scheduled.
     */
    private var retryRenewalAt = 0L

    fun renewalCount(): Long = renewals.get()

    // Takes a lease on the current actor; a due renewal waits until no leases are held.
    @Throws(IOException::class)
    private fun acquireActor() =
        synchronized(sessionLock) {
            // This deadline limits only the wait for a draining actor; waits for a renewal retry
            // are not bounded by it.
            val deadline =
                System.nanoTime() +
                    TimeUnit.MILLISECONDS.toNanos(actor.openWaitMillis())
            while (running.get()) {
                if (
                    renewActor != null &&
                    (renewalPending || actor.renewalDue())
                ) {
                    // A swap happens only with no stream holding a lease, so no open stream is
                    // moved to another actor.
                    if (leases == 0) {
                        // After a failed renewal, callers wait out the one-second back-off;
                        // waitForLease gives up the lock meanwhile, so releaseActor can still run.
                        val retryDelay = retryRenewalAt - System.nanoTime()
                        if (retryDelay > 0) {
                            waitForLease(retryDelay)
                            continue
                        }
                        // Stays true if this attempt fails, so later callers keep retrying renewal
                        // even when the closed actor no longer reports it as due.
                        renewalPending = true
                        try {
                            if (!retiringActorClosed) {
                                actor.awaitDrained()
                                retiringActorClosed = true
                                actor.close()
                            }
                            val replacement = renewActor()
                            // Assigned before start so a concurrent proxy close closes the
                            // replacement; if start fails, actor still points to the replacement
                            // closed below, and retiringActorClosed stays true so it is not closed
                            // twice.
                            actor = replacement
                            try {
                                // close does not take sessionLock, so running is checked both
                                // before and after start to catch a stop that happens during
                                // renewal.
                                if (!running.get())
                                    throw IOException("HMX proxy is stopped")
                                replacement.start()
                                if (!running.get())
                                    throw IOException("HMX proxy is stopped")
                            } catch (e: Exception) {
                                try {
                                    replacement.close()
                                } catch (_: Throwable) {
                                }
                                throw e
                            }
                            retiringActorClosed = false
                            renewalPending = false
                            retryRenewalAt = 0L
                            val count = renewals.incrementAndGet()
                            trace?.invoke("session_renewed count=$count")
                        } catch (error: Exception) {
                            retryRenewalAt =
                                System.nanoTime() +
                                    TimeUnit.SECONDS.toNanos(1)
                            throw error
                        }
                    } else if (actor.renewalDue(true)) {
                        val remaining = deadline - System.nanoTime()
                        if (remaining <= 0) {
                            throw IOException(
                                "HMX session is draining active connections",
                            )
                        }
                        waitForLease(remaining)
                        continue
                    }
                }
                leases++
                return@synchronized
            }
            throw IOException("HMX proxy is stopped")
        }

    /**
     * timedWait releases sessionLock while sleeping and is woken early by notifyAll in
     * releaseActor; an interrupt keeps the thread's flag set and fails the acquire.
     */
    private fun waitForLease(remaining: Long) {
        try {
            TimeUnit.NANOSECONDS.timedWait(sessionLock, remaining)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            throw IOException("HMX session wait interrupted")
        }
    }

    private fun releaseActor() {
        synchronized(sessionLock) {
            // notifyAll, not notify, because any waiter may be the one that must renew once the
            // count reaches zero.
            leases--
            sessionLock.notifyAll()
        }
    }

    fun start() {
        // A second call throws IllegalStateException.
        check(running.compareAndSet(false, true)) { "Proxy already started" }
        acceptThread.start()
    }

    private fun acceptLoop() {
        while (running.get()) {
            val client =
                try {
                    // close closes the listener, which makes accept throw and ends this loop.
                    listener.accept()
                } catch (_: IOException) {
                    break
                }
            // Non-blocking: when all 64 permits are taken, the client gets an immediate 503
            // instead of queueing.
            if (!permits.tryAcquire()) {
                sendError(client, 503, "Service Unavailable")
                closeQuietly(client)
                continue
            }
            // Registered before submission so close can close it even while it waits for a worker.
            sockets.add(client)
            try {
                workers.execute {
                    try {
                        handle(client)
                    } finally {
                        sockets.remove(client)
                        closeQuietly(client)
                        permits.release()
                    }
                }
            } catch (_: RuntimeException) {
                sockets.remove(client)
                closeQuietly(client)
                permits.release()
            }
        }
        // When close caused the exit, running is already false, so this call only closes the
        // listener again.
        close()
    }

    private fun handle(socket: Socket) {
        var acquired = false
        var id: ULong? = null
        var success = false
        val aborted = AtomicBoolean(false)
        try {
            socket.tcpNoDelay = true
            // The 10-second timeout covers only reading the request head; it is reset to 0 (no
            // timeout) for the long-lived stream.
            socket.soTimeout = 10_000
            val request =
                try {
                    ProxyRequestParser.read(socket.getInputStream())
                } catch (_: Exception) {
                    sendError(socket, 400, "Bad Request")
                    return
                }
            socket.soTimeout = 0
            val streamId =
                try {
                    acquireActor()
                    acquired = true
                    // The actor is read after the lease is taken, so it cannot be replaced while
                    // this stream uses it.
                    actor.open(request.destination, request.port)
                } catch (error: OpenRejectedException) {
                    trace?.invoke("OPEN rejected: ${error.code}")
                    sendError(socket, 403, "Forbidden")
                    return
                } catch (error: Exception) {
                    trace?.invoke("OPEN failed: ${error.javaClass.simpleName}: ${error.message.orEmpty().take(100)}")
                    sendError(socket, 502, "Bad Gateway")
                    return
                }
            id = streamId
            // Only tunnels get a local 200 reply; for the other plans the request head is
            // forwarded and the response comes back through download.
            if (request.upload == UploadPlan.Tunnel) {
                socket.getOutputStream().write(CONNECTED)
                socket.getOutputStream().flush()
            }
            // Download runs on a second worker while upload runs here, so both directions move at
            // the same time.
            val downloadResult =
                workers.submit(
                    Callable {
                        try {
                            download(socket, streamId)
                            true
                        } catch (error: Exception) {
                            trace?.invoke("download failed: ${error.javaClass.simpleName}: ${error.message.orEmpty().take(100)}")
                            // The first failing side closes the socket, which unblocks the other
                            // side's blocking read or write.
                            abort(socket, aborted, this, streamId)
                            false
                        }
                    },
                )
            val uploaded =
                try {
                    upload(socket, request, streamId)
                    true
                } catch (error: Exception) {
                    trace?.invoke("upload failed: ${error.javaClass.simpleName}: ${error.message.orEmpty().take(100)}")
                    abort(socket, aborted, this, streamId)
                    false
                }
            val downloaded = try {
                // Waits for the download side, so handle returns only after both directions have
                // finished.
                downloadResult.get()
            } catch (_: Exception) {
                false
            }
            success = uploaded && downloaded
        } catch (_: Exception) {
        } finally {
            // A cleanly finished stream is released, anything else is reset; the lease is always returned.
            try {
                id?.let {
                    if (success) actor.release(it)
                    else abort(socket, aborted, this, it)
                }
            } finally {
                if (acquired) releaseActor()
            }
        }
    }

    /**
     * Forwards one or more requests from a single client connection, then calls finishSend once
     * the client stops sending; a reused connection must keep the first request's target and may
     * not switch to a tunnel.
     */
    private fun upload(socket: Socket, firstRequest: ProxyRequest, id: ULong) {
        val input = socket.getInputStream()
        var request = firstRequest
        var requestCount = 0
        while (true) {
            requestCount++
            when (val plan = request.upload) {
                UploadPlan.Tunnel -> copyUntilEof(input, id)
                is UploadPlan.Fixed -> {
                    val started = System.nanoTime()
                    trace?.invoke(
                        "proxy_http_request stream_id=$id request=$requestCount " +
                            "preface_bytes=${request.preface.size} " +
                            "body_remaining_bytes=${plan.bytes}",
                    )
                    actor.sendData(id, request.preface)
                    copyExactly(input, id, plan.bytes)
                    trace?.invoke(
                        "proxy_http_body_queued stream_id=$id request=$requestCount " +
                            "elapsed_ms=${(System.nanoTime() - started) / 1_000_000}",
                    )
                }
                UploadPlan.Chunked -> {
                    actor.sendData(id, request.preface)
                    copyChunked(input, id)
                }
            }
            if (!request.keepAlive) break
            // One byte is read with no timeout to tell a next request from EOF; the 10-second
            // limit then applies to the rest of its head, and the parser is given the byte already
            // read.
            val nextFirst = input.read()
            if (nextFirst < 0) break
            socket.soTimeout = 10_000
            request =
                try {
                    ProxyRequestParser.read(input, nextFirst)
                } finally {
                    socket.soTimeout = 0
                }
            if (
                request.upload == UploadPlan.Tunnel ||
                !firstRequest.hasSameTarget(request)
            ) {
                // Thrown to upload's caller, which aborts the stream.
                throw IOException("HTTP connection reuse changed destination")
            }
        }
        actor.finishSend(id)
    }

    private fun download(socket: Socket, id: ULong) {
        val output = socket.getOutputStream()
        while (true) {
            when (val event = actor.takeIncoming(id)) {
                is IncomingChunk.Data -> {
                    output.write(event.bytes)
                    output.flush()
                    // Consumption is reported only after the bytes are written and flushed to the
                    // client.
                    actor.consumed(id, event.bytes.size)
                }
                IncomingChunk.Fin -> {
                    // Half-closes only the client's write side, so upload can keep reading the
                    // request.
                    socket.shutdownOutput()
                    return
                }
                IncomingChunk.Closed -> throw IOException("HMX stream closed")
                // A timeout just polls again; the loop ends only on Fin or an exception.
                IncomingChunk.Timeout -> Unit
            }
        }
    }

    private fun copyUntilEof(input: InputStream, id: ULong) {
        val buffer = ByteArray(16_384)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) return
            if (count > 0) actor.sendData(id, buffer, count)
        }
    }

    private fun copyExactly(input: InputStream, id: ULong, length: Long) {
        val buffer = ByteArray(16_384)
        var remaining = length
        while (remaining > 0) {
            // Caps each read at the body's remainder, for example 40,000 left reads 16,384, but
            // 1,000 left reads 1,000, so bytes of a following pipelined request are never
            // consumed.
            val max = if (remaining > buffer.size) buffer.size else remaining.toInt()
            val count = input.read(buffer, 0, max)
            if (count < 0) throw IOException("Incomplete HTTP request body")
            if (count > 0) {
                actor.sendData(id, buffer, count)
                remaining -= count
            }
        }
    }

    /**
     * Forwards a chunked body byte for byte while checking its framing, to find where the body
     * ends. For example, the line "1a;ext\r\n" loses CRLF and extension to "1a", so 26 data bytes
     * are copied, followed by a required CRLF.
     */
    private fun copyChunked(input: InputStream, id: ULong) {
        while (true) {
            val line = readLine(input, 1_024)
            actor.sendData(id, line)
            val token = String(line, StandardCharsets.US_ASCII).dropLast(2).substringBefore(';').trim()
            if (token.isEmpty() || token.length > 16 || !token.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
                throw IOException("Invalid HTTP chunk size")
            }
            // Sixteen hex digits can still exceed Long.MAX_VALUE, as with "ffffffffffffffff",
            // where toLongOrNull returns null.
            val length = token.toLongOrNull(16) ?: throw IOException("HTTP chunk size overflow")
            if (length == 0L) {
                // After the zero-size chunk, trailer lines are forwarded up to the empty line
                // (just CRLF, two bytes), with 16,384 trailer bytes in total at most.
                var trailerLength = 0
                while (true) {
                    val trailerLine = readLine(input, 1_024)
                    trailerLength += trailerLine.size
                    if (trailerLength > 16_384) {
                        throw IOException("HTTP trailer too large")
                    }
                    actor.sendData(id, trailerLine)
                    if (trailerLine.size == 2) break
                }
                return
            }
            copyExactly(input, id, length)
            val ending = ByteArray(2)
            var done = 0
            while (done < ending.size) {
                val count = input.read(ending, done, ending.size - done)
                if (count < 0) throw IOException("Incomplete HTTP chunk ending")
                done += count
            }
            if (!ending.contentEquals("\r\n".toByteArray())) {
                throw IOException("Invalid HTTP chunk ending")
            }
            actor.sendData(id, ending)
        }
    }

    /**
     * Returns one line including its CRLF; a CR not followed by LF, or an LF without CR, is
     * rejected. With maximum 1,024 the longest accepted line is 1,023 bytes, because a CR landing
     * at size 1,023 already throws.
     */
    private fun readLine(input: InputStream, maximum: Int): ByteArray {
        val output = ArrayList<Byte>()
        while (true) {
            if (output.size >= maximum) throw IOException("HTTP chunk line too long")
            val byte = input.read()
            if (byte < 0) throw IOException("Incomplete HTTP chunk line")
            if (output.lastOrNull()?.toInt() == '\r'.code && byte != '\n'.code) {
                throw IOException("Invalid HTTP chunk line")
            }
            output.add(byte.toByte())
            if (byte == '\n'.code) {
                if (output.size < 2 || output[output.size - 2].toInt() != '\r'.code) {
                    throw IOException("Invalid HTTP chunk line")
                }
                return output.toByteArray()
            }
            if (byte == '\r'.code && output.size >= maximum - 1) {
                throw IOException("HTTP chunk line too long")
            }
        }
    }

    /**
     * Only the call that flips running from true to false tears down; before start or after close
     * it just closes the listener.
     */
    override fun close() {
        if (!running.compareAndSet(true, false)) {
            closeQuietly(listener)
            return
        }
        closeQuietly(listener)
        // Closing sockets unblocks workers stuck in socket I/O, and shutdownNow interrupts the
        // rest.
        for (socket in sockets) closeQuietly(socket)
        workers.shutdownNow()
        acceptThread.interrupt()
        // The actor is closed here only when renewActor is set; otherwise the actor passed in is
        // left open.
        if (renewActor != null) {
            try {
                actor.close()
            } catch (_: Throwable) {
            }
        }
    }

    companion object {
        private val CONNECTED =
            "HTTP/1.1 200 Connection Established\r\n\r\n"
                .toByteArray(StandardCharsets.US_ASCII)

        @Throws(IOException::class)
        fun reserve(port: Int): ServerSocket {
            require(port in 1..65535) { "Invalid local proxy port" }
            val listener = ServerSocket()
            listener.reuseAddress = true
            try {
                listener.bind(
                    InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), port),
                    32,
                )
            } catch (error: IOException) {
                closeQuietly(listener)
                throw error
            }
            return listener
        }

        /**
         * A best-effort empty reply with Connection: close; write failures are ignored because the
         * socket is closed right after.
         */
        private fun sendError(socket: Socket, code: Int, reason: String) {
            try {
                socket.getOutputStream().write(
                    "HTTP/1.1 $code $reason\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .toByteArray(StandardCharsets.US_ASCII),
                )
            } catch (_: Throwable) {
            }
        }

        /**
         * upload, download and handle's finally may all call this; the AtomicBoolean makes only
         * the first call close the socket and reset the stream.
         */
        private fun abort(
            socket: Socket,
            aborted: AtomicBoolean,
            proxy: HmxLocalProxy,
            id: ULong,
        ) {
            if (!aborted.compareAndSet(false, true)) return
            closeQuietly(socket)
            try {
                proxy.actor.reset(id)
            } catch (_: Throwable) {
            }
        }

        private fun closeQuietly(socket: ServerSocket) {
            try {
                socket.close()
            } catch (_: Throwable) {
            }
        }

        private fun closeQuietly(socket: Socket) {
            try {
                socket.close()
            } catch (_: Throwable) {
            }
        }
    }
}
