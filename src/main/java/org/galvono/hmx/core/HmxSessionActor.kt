/*
 * Runs one HMX session over a transport with one sender thread and one receiver thread, started
 * together by start(), which must come before any other call. Caller threads open streams, send
 * data, half-close and read through HmxFlowState, which puts frames into a bounded outgoing queue.
 * The sender drains that queue into batches limited by frame count, byte size and a flush
 * deadline, then encodes them with WireCodec for the transport. The receiver applies server
 * batches to the flow state under controlLock and queues any control frames that produces. The
 * first failure, or close(), clears `running`, fails pending flush markers, interrupts both
 * threads and closes the transport.
 */
package org.galvono.hmx.core

import java.io.Closeable
import java.io.IOException
import java.util.IdentityHashMap
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runtime actor that owns one HMX session transport. All byte writes are
 * serialized through one sender thread so close fences cannot interleave with
 * frames.
 */
class HmxSessionActor(
    private val transport: SessionTransport,
    limits: SessionLimits,
    private val batching: Batching,
    private val connectTimeoutMs: Int,
    private val trace: ((String) -> Unit)? = null,
    private val onFailure: (String) -> Unit = {},
) : Closeable {
    private val flow = HmxFlowState(limits)
    // The 64-slot queue is the only way frames reach the transport, so a full queue makes senders
    // wait or retry.
    private val outgoing = ArrayBlockingQueue<WireFrame>(64)
    // Serializes flow-state updates that emit control frames, from callers and the receiver alike,
    // so those frames are queued in the order they were produced.
    private val controlLock = Any()
    // Maps a frame instance to a future that completes once the sender's transport.sendBatch call
    // for that frame's batch has returned.
    private val flushes =
        IdentityHashMap<WireFrame, CompletableFuture<Unit>>()
    // Set by start and cleared by fail or close; both threads and every public call check it.
    private val running = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    private val sendThread = Thread(::runSender, "hmx-android-send")
    private val receiveThread = Thread(::runReceiver, "hmx-android-receive")
    private val wireLimits = limits.wireLimits()

    // Reason from the first fail(), used as the message of the IOException that ensureRunning
    // throws.
    @Volatile
    private var failure: String? = null

    init {
        limits.validate()
        batching.validate(limits)
        require(connectTimeoutMs in 1..120_000)
    }

    @Synchronized
    fun start() {
        check(!closed.get()) { "HMX actor is closed" }
        // The threads can be started only once, and never after close.
        check(running.compareAndSet(false, true)) { "HMX actor already started" }
        sendThread.start()
        receiveThread.start()
    }

    /**
     * Queue the OPEN frame and wait for the receive lane to publish the
     * remote's result. This wait keeps `open()` from returning an ID the
     * server rejected.
     */
    fun open(destination: Destination, port: Int): ULong {
        // Connect timeout plus 2000 ms; for example 10000 ms gives a 12 s budget covering both
        // queueing retries and the OPEN wait.
        val deadline = System.nanoTime() +
            TimeUnit.MILLISECONDS.toNanos(connectTimeoutMs.toLong() + 2_000L)
        while (true) {
            ensureRunning()
            // Null means the OPEN could not be queued yet, so the loop sleeps 5 ms and tries again
            // until the deadline.
            val streamId = flow.tryOpen(destination, port, outgoing)
            if (streamId != null) {
                try {
                    flow.waitOpen(
                        streamId,
                        TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()).coerceAtLeast(0),
                    )
                    return streamId
                } catch (error: Exception) {
                    // A rejected stream is only dropped locally, while any other failure, such as
                    // a timeout, also queues a RESET for it.
                    if (error is OpenRejectedException) release(streamId)
                    else reset(streamId)
                    throw error
                }
            }
            if (System.nanoTime() >= deadline) throw IOException("HMX OPEN queue timed out")
            try {
                Thread.sleep(5L)
            } catch (error: InterruptedException) {
                Thread.currentThread().interrupt()
                throw IOException("HMX OPEN interrupted")
            }
        }
    }

    /** Block until the mailbox accepts every byte. */
    fun sendData(
        streamId: ULong,
        bytes: ByteArray,
        length: Int = bytes.size,
    ) {
        ensureRunning()
        // Only the first `length` bytes are sent, and a length of 0 sends nothing.
        require(length in 0..bytes.size)
        var offset = 0
        while (offset < length) {
            ensureRunning()
            // May accept only part of the remaining range, so offset moves by the count taken; 0
            // means no room yet, and the call blocks until there is capacity.
            val queued = flow.tryQueueData(streamId, bytes, offset, outgoing, length)
            if (queued > 0) {
                offset += queued
                continue
            }
            flow.waitForSendCapacity(streamId, outgoing)
        }
    }

    /** Queue half-close behind pending DATA, retrying until the flow state accepts it. */
    fun finishSend(streamId: ULong) {
        while (true) {
            ensureRunning()
            // Returns false until the flow state can queue the FIN; it is polled every 5 ms.
            if (flow.finishSend(streamId, outgoing)) return
            try {
                Thread.sleep(5L)
            } catch (error: InterruptedException) {
                Thread.currentThread().interrupt()
                throw IOException("HMX upload interrupted")
            }
        }
    }

    /** Block until a chunk other than a timeout arrives for the stream. */
    fun takeIncoming(streamId: ULong): IncomingChunk {
        while (true) {
            ensureRunning()
            // Waits at most 1 s at a time so that a stopped actor is noticed between waits.
            val chunk = flow.takeIncoming(streamId, 1_000L)
            if (chunk != IncomingChunk.Timeout) return chunk
        }
    }

    /** Report consumed bytes and queue the resulting credit frames. */
    fun consumed(streamId: ULong, byteCount: Int) {
        synchronized(controlLock) {
            for (frame in flow.consumed(streamId, byteCount)) enqueueControl(frame)
            publishPendingControl()
        }
    }

    fun reset(streamId: ULong) {
        synchronized(controlLock) {
            flow.terminate(streamId)
            // The RESET carries code 8 and an empty message, and is queued only while running.
            if (running.get()) enqueueControl(WireFrame.Reset(streamId, 8, ""))
            publishPendingControl()
        }
    }

    fun release(streamId: ULong) {
        synchronized(controlLock) {
            flow.terminate(streamId)
            publishPendingControl()
        }
    }

    private fun publishPendingControl() {
        // Nothing is drained once stopped, because enqueueControl would throw.
        if (running.get()) flow.drainPendingControl().forEach(::enqueueControl)
    }

    private fun runSender() {
        // A frame taken from the queue but held back from the previous batch; it opens the next
        // batch, so wire order stays the same as queue order.
        var pending: WireFrame? = null
        try {
            while (running.get()) {
                // Polls for 100 ms at a time so that a cleared `running` ends the loop.
                val first = pending ?: outgoing.poll(100, TimeUnit.MILLISECONDS)
                    ?: continue
                pending = null
                val batch = ArrayList<WireFrame>()
                batch += first
                var encoded = frameSize(first)
                // The flush deadline starts when the first frame of the batch is taken.
                val deadline = System.nanoTime() +
                    TimeUnit.MILLISECONDS.toNanos(batching.flushDeadlineMs.toLong())
                while (
                    batch.size < wireLimits.maxFramesPerBatch &&
                    encoded < batching.targetBatchBytes
                ) {
                    val remaining = deadline - System.nanoTime()
                    val next = if (remaining > 0) {
                        outgoing.poll(remaining, TimeUnit.NANOSECONDS)
                    } else {
                        // After the deadline only frames already queued are added, without
                        // waiting.
                        outgoing.poll()
                    } ?: break
                    val nextSize = frameSize(next)
                    // A FIN for a stream that already has DATA in this batch
                    // waits for the next batch.
                    if (next is WireFrame.Fin && batch.any { frame ->
                            frame is WireFrame.Data && frame.streamId == next.streamId
                        }
                    ) {
                        pending = next
                        break
                    }
                    // For example, with a 16384-byte target, a 9000-byte batch plus an 8000-byte
                    // frame gives 17000 bytes, so that frame is held for the next batch.
                    if (
                        encoded + nextSize > batching.targetBatchBytes ||
                        encoded + nextSize > wireLimits.maxBatchBytes
                    ) {
                        pending = next
                        break
                    }
                    batch += next
                    encoded += nextSize
                }
                // Called after frames have left the queue and before the blocking transport call.
                flow.outgoingAvailable()
                trace?.invoke("send ${batch.joinToString(",") { it.summary() }}")
                transport.sendBatch(WireCodec.encode(batch, wireLimits))
                // Completes the markers registered for frames in this batch, which releases
                // awaitDrained.
                synchronized(flushes) {
                    batch.forEach { flushes.remove(it)?.complete(Unit) }
                }
            }
        } catch (_: InterruptedException) {
            // close and fail clear `running` before they interrupt, so only an interrupt during
            // normal running counts as a failure.
            if (running.get()) fail("HMX sender interrupted")
        } catch (_: SessionGoneException) {
            fail("HMX session expired or token revoked")
        } catch (error: Exception) {
            fail("HMX send lane stopped: ${error.diagnostic()}")
        }
    }

    private fun runReceiver() {
        try {
            // Each server batch is handed to the callback, and the second lambda reports whether
            // the actor has stopped.
            transport.stream({ frames ->
                trace?.invoke("receive ${frames.joinToString(",") { it.summary() }}")
                synchronized(controlLock) {
                    flow.applyServerBatch(frames)
                    publishPendingControl()
                }
            }) { !running.get() }
        } catch (_: SessionGoneException) {
            // Errors raised after a stop are expected teardown and are ignored.
            if (running.get()) fail("HMX session expired or token revoked")
        } catch (error: Exception) {
            if (running.get()) fail("HMX receive lane stopped: ${error.diagnostic()}")
        }
    }

    /**
     * Wait until queued DATA/control has been encoded and its transport call
     * has returned, then until the transport reports that it is drained.
     */
    internal fun awaitDrained() {
        val marker = CompletableFuture<Unit>()
        synchronized(controlLock) {
            ensureRunning()
            publishPendingControl()
            // A fresh frame instance serves as the flush marker, since flushes
            // are keyed by identity.
            val controlFence = WireFrame.SessionWindow(flow.advertisedSessionWindow())
            // The marker is registered before queueing so that the sender cannot send the frame
            // before the map holds it.
            synchronized(flushes) { flushes[controlFence] = marker }
            try {
                enqueueControl(controlFence)
            } catch (error: Exception) {
                // Removes the marker if queueing failed because the actor stopped or the thread
                // was interrupted.
                synchronized(flushes) { flushes.remove(controlFence) }
                throw error
            }
        }
        while (true) {
            ensureRunning()
            try {
                // If the actor stops, cancelFlushes fails the marker and get throws.
                marker.get(100, TimeUnit.MILLISECONDS)
                break
            } catch (_: TimeoutException) {
                // Re-check shutdown and keep waiting.
            }
        }
        while (true) {
            ensureRunning()
            try {
                // IOException is treated as not drained yet and retried after 100 ms, while
                // protocol and session-gone errors propagate.
                if (transport.drainReady()) return
            } catch (error: ProtocolException) {
                throw error
            } catch (error: SessionGoneException) {
                throw error
            } catch (_: IOException) {
            }
            Thread.sleep(100L)
        }
    }

    private fun cancelFlushes() {
        synchronized(flushes) {
            // Fails every waiting awaitDrained call, so none of them blocks past shutdown.
            flushes.values.forEach { it.completeExceptionally(IOException("HMX actor stopped")) }
            flushes.clear()
        }
    }

    internal fun renewalDue(exhaustedOnly: Boolean = false): Boolean =
        flow.renewalDue(exhaustedOnly)

    // The same budget that open() uses for its deadline.
    internal fun openWaitMillis(): Long = connectTimeoutMs.toLong() + 2_000L

    private fun frameSize(frame: WireFrame): Int = WireCodec.encodedSize(frame, wireLimits)

    // Protocol messages are cut to 120 characters, and other errors are reduced to their class
    // name.
    private fun Exception.diagnostic(): String = when (this) {
        is ProtocolException -> message.orEmpty().take(120)
        else -> javaClass.simpleName
    }

    private fun WireFrame.summary(): String = when (this) {
        is WireFrame.Open -> "OPEN:$streamId"
        is WireFrame.OpenOk -> "OPEN_OK:$streamId"
        is WireFrame.OpenErr -> "OPEN_ERR:$streamId:$code"
        is WireFrame.Data -> "DATA:$streamId:${bytes.size}"
        is WireFrame.Fin -> "FIN:$streamId"
        is WireFrame.Reset -> "RESET:$streamId:$code"
        is WireFrame.Window -> "WINDOW:$streamId"
        is WireFrame.SessionWindow -> "SESSION_WINDOW"
    }

    // Retries 100 ms offers until the queue accepts the frame or the actor stops.
    private fun enqueueControl(frame: WireFrame) {
        while (true) {
            ensureRunning()
            val accepted = try {
                outgoing.offer(frame, 100, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                throw IOException("HMX control send interrupted")
            }
            if (accepted) return
        }
    }

    private fun ensureRunning() {
        if (!running.get()) throw IOException(failure ?: "HMX actor is stopped")
    }

    private fun fail(reason: String) {
        // The compare-and-set lets only the first failure tear down, and none after close has
        // cleared `running`.
        if (running.compareAndSet(true, false)) {
            failure = reason
            flow.close()
            cancelFlushes()
            receiveThread.interrupt()
            sendThread.interrupt()
            // Errors from closing the transport or from the callback are swallowed so that
            // teardown finishes.
            runCatching { transport.close() }
            runCatching { onFailure(reason) }
        }
    }

    @Synchronized
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        // Clearing `running` first means the interrupted threads exit without calling fail or
        // onFailure.
        running.set(false)
        flow.close()
        cancelFlushes()
        receiveThread.interrupt()
        sendThread.interrupt()
        transport.close()
    }
}
