/*
 * Tracks the stream-opening side of a multiplexed session: opening streams, checking batches of
 * frames from the server, and credit-based flow control in both directions at stream and session
 * level. One monitor guards all state. The blocking calls waitOpen, waitForSendCapacity and
 * takeIncoming wait on it, and applyServerBatch, terminate, outgoingAvailable and close wake them.
 * Outgoing frames are offered to a queue the caller supplies, and counters advance only when that
 * offer succeeds. Received bytes pass from per-stream incoming queues to delivered through
 * takeIncoming, and count as consumed only once consumed() or a reset or terminate releases them;
 * only then is credit granted again.
 */
package org.galvono.hmx.core

import java.util.ArrayDeque
import java.util.Queue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.TimeUnit

internal class HmxFlowState(private val limits: SessionLimits) {

    /**
     * Lock and condition for every member below; waits release it, so other calls can run while a
     * thread is blocked.
     */
    private val monitor = Object()
    /**
     * tryOpen adds entries and nothing in this class removes them, so size counts every stream
     * opened in the session; the maxStreamsTotal check and renewalDue both measure that.
     */
    private val streams = HashMap<ULong, Stream>()
    /**
     * Locally opened IDs start at 1 and step by 2, so they are always odd.
     */
    private var nextId: ULong = 1u
    /**
     * Streams in OPENING or OPEN, kept in step with phase changes in tryOpen, applyServerBatch and
     * terminate.
     */
    private var activeStreams = 0
    /**
     * Session bytes accepted from the peer; a batch that would push it past advertisedSessionLimit
     * is rejected.
     */
    private var receivedTotal = 0uL
    /**
     * Session bytes released for credit, whether the reader consumed them or a reset or
     * termination dropped them.
     */
    private var consumedTotal = 0uL
    private var sentTotal = 0uL
    /**
     * Always raised to consumedTotal plus sessionWindowBytes; consumedTotal only rises, so later
     * candidates are never smaller and the unsigned subtractions in consumed and
     * queueSessionWindow cannot wrap.
     */
    private var advertisedSessionLimit = limits.sessionWindowBytes.toULong()
    /**
     * Peer's receive limit for our DATA; only SessionWindow frames raise it.
     */
    private var peerSessionLimit = limits.sessionWindowBytes.toULong()
    /**
     * A raised session limit not yet sent as a frame; drainPendingControl hands it out once, and
     * consumed() clears it when it returns the frame itself.
     */
    private var pendingSessionWindow: ULong? = null
    private var closed = false

    /**
     * This runs after the property initializers, which have already read sessionWindowBytes.
     */
    init {
        limits.validate()
    }

    /**
     * Same as tryOpen, except that a full queue becomes an exception instead of null.
     */
    fun open(destination: Destination, port: Int, outgoing: Queue<WireFrame>): ULong =
        tryOpen(destination, port, outgoing) ?: throw ProtocolException("HMX send queue is full")

    /**
     * If the OPEN frame cannot be queued, this returns null with no ID used and no stream
     * recorded.
     */
    fun tryOpen(destination: Destination, port: Int, outgoing: Queue<WireFrame>): ULong? = synchronized(monitor) {
        ensureOpen()
        if (streams.size >= limits.maxStreamsTotal || activeStreams >= limits.maxActiveStreams) {
            throw ProtocolException("HMX stream limit reached")
        }
        // Keeping 2 of headroom stops the nextId += 2 below from wrapping.
        if (nextId > ULong.MAX_VALUE - 2u) throw ProtocolException("HMX stream ID overflow")

        val id = nextId
        val frame = WireFrame.Open(id, destination, port)
        // The frame is sized against the wire limits before it is queued; the returned size is not
        // kept.
        WireCodec.encodedSize(frame, limits.wireLimits())
        if (!outgoing.offer(frame)) return null
        nextId += 2u
        // Both windows start at streamWindowBytes, so the peer may send that many bytes before any
        // Window frame.
        streams[id] = Stream(
            Wire(
                phase = Phase.OPENING,
                advertisedLimit = limits.streamWindowBytes.toULong(),
                peerLimit = limits.streamWindowBytes.toULong(),
            ),
        )
        activeStreams++
        id
    }

    @Throws(OpenRejectedException::class)
    fun waitOpen(id: ULong, timeoutMs: Long): Unit = synchronized(monitor) {
        // The deadline is fixed once, so repeated wakeups do not stretch the total wait.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        while (true) {
            ensureOpen()
            val stream = streamOf(id)
            when (stream.wire.phase) {
                Phase.OPEN -> return
                Phase.REJECTED -> throw OpenRejectedException(stream.wire.openErrorCode)
                Phase.TERMINAL -> throw ProtocolException("HMX stream closed before OPEN_OK")
                Phase.OPENING -> {
                    val remaining = deadline - System.nanoTime()
                    if (remaining <= 0) throw ProtocolException("HMX OPEN timed out")
                    // Spurious or unrelated wakeups are harmless because the loop checks the phase
                    // again.
                    waitNanos(remaining)
                }
            }
        }
    }

    /**
     * Any ProtocolException raised here leaves stream and session state exactly as it was, because
     * all checks run on copies first.
     */
    fun applyServerBatch(frames: List<WireFrame>) = synchronized(monitor) {
        ensureOpen()
        if (frames.isEmpty() || frames.size > limits.maxFramesPerBatch) {
            throw ProtocolException("Invalid HMX server batch")
        }

        // Frames are applied to copies first so that a rejected batch leaves the state untouched.
        val trialWires = HashMap<ULong, Wire>()
        // Changes to incoming queues and consumedTotal are recorded here and replayed only after
        // every frame has passed.
        val actions = ArrayList<Action>()
        var trialReceived = receivedTotal
        var trialPeerSessionLimit = peerSessionLimit

        // Each stream is copied at most once per batch, so later frames see the effects of earlier
        // ones; Wire holds only values, so the copy is independent. Unknown IDs throw here.
        fun trial(id: ULong): Wire = trialWires.getOrPut(id) { streamOf(id).wire.copy() }

        frames.forEach { frame ->
            when (frame) {
                is WireFrame.Open -> throw ProtocolException("Server sent HMX OPEN")
                is WireFrame.SessionWindow -> {
                    // Credit may only grow; an equal value is accepted.
                    if (frame.receiveLimit < trialPeerSessionLimit) {
                        throw ProtocolException("HMX session credit decreased")
                    }
                    trialPeerSessionLimit = frame.receiveLimit
                }
                is WireFrame.OpenOk -> {
                    val wire = trial(frame.streamId)
                    // The stream was closed locally while still opening. The late OPEN_OK only
                    // marks it as opened, so its later DATA, FIN and Window frames are accepted
                    // and thrown away.
                    if (wire.phase == Phase.TERMINAL && wire.terminalFromLocal) {
                        wire.everOpened = true
                    } else if (wire.phase == Phase.OPENING) {
                        wire.phase = Phase.OPEN
                        wire.everOpened = true
                    } else {
                        throw ProtocolException("Unexpected HMX OPEN_OK")
                    }
                }
                is WireFrame.OpenErr -> {
                    val wire = trial(frame.streamId)
                    if (wire.phase == Phase.TERMINAL && wire.terminalFromLocal) {
                        // With terminalFromLocal cleared the peer is done with this stream, so any
                        // later frame for it is rejected.
                        wire.terminalFromLocal = false
                    } else if (wire.phase == Phase.OPENING) {
                        wire.phase = Phase.REJECTED
                        wire.openErrorCode = frame.code
                    } else {
                        throw ProtocolException("Unexpected HMX OPEN_ERR")
                    }
                }
                is WireFrame.Data -> {
                    val wire = trial(frame.streamId)
                    // DATA for a stream that was terminated locally after it opened is still
                    // checked and counted, then discarded so its credit comes back.
                    val localReset = wire.phase == Phase.TERMINAL &&
                        wire.terminalFromLocal &&
                        wire.everOpened
                    // DATA must follow the previous bytes exactly, must not be empty and must not
                    // come after FIN.
                    if ((wire.phase != Phase.OPEN && !localReset) || wire.recvFin ||
                        frame.offset != wire.recvNext || frame.bytes.isEmpty()
                    ) {
                        throw ProtocolException("Unexpected HMX DATA")
                    }
                    val length = frame.bytes.size.toULong()
                    val nextOffset = add(wire.recvNext, length)
                    trialReceived = add(trialReceived, length)
                    // Example: with advertisedLimit 65536 and recvNext 65000, a 600-byte frame
                    // gives 65600 and is rejected.
                    if (nextOffset > wire.advertisedLimit || trialReceived > advertisedSessionLimit) {
                        throw ProtocolException("HMX DATA exceeded receive credit")
                    }
                    wire.recvNext = nextOffset
                    actions += if (localReset) {
                        Action.Discard(length)
                    } else {
                        // A copy is queued, so the chunk the reader gets does not share the
                        // frame's array.
                        Action.Data(frame.streamId, frame.bytes.copyOf())
                    }
                }
                is WireFrame.Fin -> {
                    val wire = trial(frame.streamId)
                    val localReset = wire.phase == Phase.TERMINAL &&
                        wire.terminalFromLocal &&
                        wire.everOpened
                    if ((wire.phase != Phase.OPEN && !localReset) ||
                        wire.recvFin || frame.finalOffset != wire.recvNext
                    ) {
                        throw ProtocolException("Unexpected HMX FIN")
                    }
                    wire.recvFin = true
                }
                is WireFrame.Window -> {
                    val wire = trial(frame.streamId)
                    val localReset = wire.phase == Phase.TERMINAL &&
                        wire.terminalFromLocal &&
                        wire.everOpened
                    if ((wire.phase != Phase.OPEN && !localReset) ||
                        frame.receiveLimit < wire.peerLimit
                    ) {
                        throw ProtocolException("Unexpected HMX stream credit")
                    }
                    wire.peerLimit = frame.receiveLimit
                }
                is WireFrame.Reset -> {
                    val wire = trial(frame.streamId)
                    // A RESET for a stream terminated locally only acknowledges it; terminate has
                    // already released its buffered bytes.
                    if (wire.phase == Phase.TERMINAL && wire.terminalFromLocal) {
                        wire.terminalFromLocal = false
                    } else {
                        if (wire.phase == Phase.REJECTED || wire.phase == Phase.TERMINAL) {
                            throw ProtocolException("Unexpected HMX RESET")
                        }
                        wire.phase = Phase.TERMINAL
                        wire.terminalFromLocal = false
                        actions += Action.Reset(frame.streamId)
                    }
                }
            }
        }

        // Bytes still buffered, or delivered but not yet consumed, on streams reset in this batch;
        // the Reset actions below release them into consumedTotal.
        val resetStored = actions.filterIsInstance<Action.Reset>().sumOf { reset ->
            streamOf(reset.id).incoming.sumOf { it.size.toULong() } + streamOf(reset.id).delivered
        }
        // Overflow check only; the totals are updated below.
        add(add(consumedTotal, trialReceived - receivedTotal), resetStored)

        // From here on the batch is committed.
        receivedTotal = trialReceived
        peerSessionLimit = trialPeerSessionLimit
        trialWires.forEach { (id, wire) ->
            val stream = streamOf(id)
            // Example: OPENING to REJECTED lowers the count, while OPENING to OPEN leaves it
            // unchanged.
            if (stream.wire.phase.isActive() && !wire.phase.isActive()) activeStreams--
            if (!stream.wire.phase.isActive() && wire.phase.isActive()) activeStreams++
            stream.wire = wire
        }

        actions.forEach { action ->
            when (action) {
                is Action.Data -> {
                    val stream = streamOf(action.id)
                    // A Reset later in the same batch has already made the stream TERMINAL, so its
                    // bytes are released at once instead of queued.
                    if (stream.wire.phase == Phase.OPEN) {
                        stream.incoming.addLast(action.bytes)
                    } else {
                        consumedTotal = add(consumedTotal, action.bytes.size.toULong())
                    }
                }
                is Action.Discard -> {
                    consumedTotal = add(consumedTotal, action.count)
                }
                is Action.Reset -> {
                    val stream = streamOf(action.id)
                    while (stream.incoming.isNotEmpty()) {
                        consumedTotal = add(
                            consumedTotal,
                            stream.incoming.removeFirst().size.toULong(),
                        )
                    }
                    consumedTotal = add(consumedTotal, stream.delivered)
                    stream.delivered = 0uL
                }
            }
        }

        // This may record a pending SessionWindow. The notifyAll then wakes openers, readers and
        // senders to check the new state.
        queueSessionWindow()
        monitor.notifyAll()
    }

    /**
     * All or nothing: returns false when credit is short or the queue refuses the frame, and
     * leaves the offsets unchanged.
     */
    fun trySendData(id: ULong, bytes: ByteArray, outgoing: Queue<WireFrame>): Boolean =
        synchronized(monitor) {
            ensureOpen()
            // Payload is capped at 8 bytes under maxFramePayloadBytes; tryQueueData uses the same
            // cap.
            if (bytes.isEmpty() || bytes.size > limits.maxFramePayloadBytes - 8) {
                throw ProtocolException("Invalid HMX DATA size")
            }
            val wire = streamOf(id).wire
            if (wire.phase != Phase.OPEN || wire.sendFin) {
                throw ProtocolException("HMX stream cannot send DATA")
            }
            val nextOffset = add(wire.sendNext, bytes.size.toULong())
            val nextSessionTotal = add(sentTotal, bytes.size.toULong())
            // Example: with peerLimit 1000 and sendNext 900, a 150-byte send returns false,
            // although 100 bytes of credit remain.
            if (nextOffset > wire.peerLimit || nextSessionTotal > peerSessionLimit) return false

            val sendOffset = wire.sendNext
            if (!outgoing.offer(WireFrame.Data(id, sendOffset, bytes.copyOf()))) return false
            wire.sendNext = nextOffset
            sentTotal = nextSessionTotal
            true
        }

    /**
     * Queues as much of source[at, end) as credit allows and returns the count, or 0 if nothing
     * was queued.
     */
    internal fun tryQueueData(
        id: ULong,
        source: ByteArray,
        at: Int,
        outgoing: BlockingQueue<WireFrame>,
        end: Int = source.size,
    ): Int = synchronized(monitor) {
        ensureOpen()
        // Requires 0 <= at < end <= source.size.
        if (end < 1 || end > source.size ||
            at < 0 || at >= end
        ) {
            throw ProtocolException("Invalid HMX DATA position")
        }
        val wire = streamOf(id).wire
        if (wire.phase != Phase.OPEN || wire.sendFin) {
            throw ProtocolException("HMX stream cannot send DATA")
        }
        // sendNext never exceeds peerLimit and sentTotal never exceeds peerSessionLimit, so
        // neither subtraction wraps. Example: stream credit 100, session credit 20, 50 bytes left:
        // length is 20.
        val credit = minOf(
            wire.peerLimit - wire.sendNext,
            peerSessionLimit - sentTotal,
        )
        if (credit == 0uL || outgoing.remainingCapacity() == 0) return 0
        val length = minOf(
            credit,
            (end - at).toULong(),
            (limits.maxFramePayloadBytes - 8).toULong(),
        ).toInt()
        val sendOffset = wire.sendNext
        // The capacity check was only a hint; a refused offer also returns 0 with nothing
        // advanced.
        if (!outgoing.offer(WireFrame.Data(id, sendOffset, source.copyOfRange(at, at + length)))) {
            return 0
        }
        wire.sendNext = add(wire.sendNext, length.toULong())
        sentTotal = add(sentTotal, length.toULong())
        length
    }

    /**
     * One bounded wait of up to a second, not a loop. Callers have to retry tryQueueData
     * afterwards, since a wakeup does not guarantee capacity.
     */
    internal fun waitForSendCapacity(id: ULong, outgoing: BlockingQueue<WireFrame>) = synchronized(monitor) {
        ensureOpen()
        val wire = streamOf(id).wire
        if (wire.phase != Phase.OPEN || wire.sendFin) {
            throw ProtocolException("HMX stream cannot send DATA")
        }
        if (wire.peerLimit == wire.sendNext ||
            peerSessionLimit == sentTotal ||
            outgoing.remainingCapacity() == 0
        ) {
            waitNanos(TimeUnit.SECONDS.toNanos(1))
        }
    }

    /**
     * Wakes every waiter, so senders blocked by a full queue check again.
     */
    internal fun outgoingAvailable() = synchronized(monitor) {
        monitor.notifyAll()
    }

    /**
     * The FIN carries sendNext as the final offset; sendFin then blocks further DATA on this
     * stream.
     */
    fun finishSend(id: ULong, outgoing: Queue<WireFrame>): Boolean = synchronized(monitor) {
        ensureOpen()
        val wire = streamOf(id).wire
        if (wire.phase != Phase.OPEN || wire.sendFin) {
            throw ProtocolException("HMX stream cannot send FIN")
        }
        val finalOffset = wire.sendNext
        if (!outgoing.offer(WireFrame.Fin(id, finalOffset))) return false
        wire.sendFin = true
        true
    }

    /**
     * This does not throw on a closed session; it returns Closed instead. Each chunk handed out
     * adds to delivered until consumed() releases it.
     */
    fun takeIncoming(id: ULong, timeoutMs: Long): IncomingChunk = synchronized(monitor) {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        while (!closed) {
            val stream = streamOf(id)
            stream.incoming.pollFirst()?.let {
                stream.delivered = add(stream.delivered, it.size.toULong())
                return IncomingChunk.Data(it)
            }
            // Buffered data is always handed out before Closed or Fin is reported.
            if (stream.wire.phase != Phase.OPEN) return IncomingChunk.Closed
            if (stream.wire.recvFin) return IncomingChunk.Fin
            val remaining = deadline - System.nanoTime()
            if (remaining <= 0) return IncomingChunk.Timeout
            waitNanos(remaining)
        }
        IncomingChunk.Closed
    }

    /**
     * Releases delivered bytes and returns Window and SessionWindow frames once either limit would
     * grow by at least a quarter of its window.
     */
    fun consumed(id: ULong, count: Int): List<WireFrame> = synchronized(monitor) {
        ensureOpen()
        if (count <= 0) throw ProtocolException("Invalid HMX consumed length")
        val stream = streamOf(id)
        val length = count.toULong()
        if (length > stream.delivered) throw ProtocolException("HMX consumed bytes were not delivered")
        stream.delivered -= length
        val wire = stream.wire
        wire.recvConsumed = add(wire.recvConsumed, length)
        consumedTotal = add(consumedTotal, length)

        val frames = ArrayList<WireFrame>(2)
        if (wire.phase == Phase.OPEN) {
            val nextLimit = add(wire.recvConsumed, limits.streamWindowBytes.toULong())
            // Example: window 65536, so a quarter is 16384. With recvConsumed 20000, nextLimit is
            // 85536, which is 20000 past 65536, so a Window is sent.
            if (nextLimit - wire.advertisedLimit >= limits.streamWindowBytes.toULong() / 4u) {
                wire.advertisedLimit = nextLimit
                frames += WireFrame.Window(id, nextLimit)
            }
        }
        val nextSessionLimit = add(consumedTotal, limits.sessionWindowBytes.toULong())
        if (nextSessionLimit - advertisedSessionLimit >= limits.sessionWindowBytes.toULong() / 4u) {
            advertisedSessionLimit = nextSessionLimit
            // The returned frame carries this limit, so the pending copy is no longer needed.
            pendingSessionWindow = null
            frames += WireFrame.SessionWindow(nextSessionLimit)
        }
        frames
    }

    /**
     * Unknown IDs are ignored. Bytes that were buffered or delivered become consumed, so the
     * session credit comes back.
     */
    fun terminate(id: ULong): Unit = synchronized(monitor) {
        val stream = streams[id] ?: return
        val stored = stream.incoming.sumOf { it.size.toULong() }
        // This is computed before any change, so an overflow throws with the state untouched.
        val nextConsumed = add(add(consumedTotal, stored), stream.delivered)
        if (stream.wire.phase.isActive()) activeStreams--
        stream.wire.phase = Phase.TERMINAL
        stream.wire.terminalFromLocal = true
        stream.incoming.clear()
        consumedTotal = nextConsumed
        stream.delivered = 0uL
        queueSessionWindow()
        monitor.notifyAll()
    }

    fun drainPendingControl(): List<WireFrame> = synchronized(monitor) {
        pendingSessionWindow?.let {
            pendingSessionWindow = null
            listOf(WireFrame.SessionWindow(it))
        } ?: emptyList()
    }

    internal fun advertisedSessionWindow(): ULong = synchronized(monitor) {
        advertisedSessionLimit
    }

    /**
     * Example: with maxStreamsTotal 100 the threshold is 50, or 100 when exhaustedOnly is set;
     * with maxStreamsTotal 1 both thresholds are 1.
     */
    internal fun renewalDue(exhaustedOnly: Boolean = false): Boolean = synchronized(monitor) {
        val threshold =
            if (exhaustedOnly) limits.maxStreamsTotal else maxOf(1, limits.maxStreamsTotal / 2)
        streams.size >= threshold
    }

    /**
     * Waiters wake up. Calls that run ensureOpen then throw SessionGoneException, and takeIncoming
     * returns Closed.
     */
    fun close() = synchronized(monitor) {
        closed = true
        monitor.notifyAll()
    }

    /**
     * Example: window 1024, quarter 256. With consumedTotal 300, next is 1324, which is 300 past
     * 1024, so the new limit is recorded.
     */
    private fun queueSessionWindow() {
        val next = add(consumedTotal, limits.sessionWindowBytes.toULong())
        if (next - advertisedSessionLimit >= limits.sessionWindowBytes.toULong() / 4u) {
            advertisedSessionLimit = next
            pendingSessionWindow = next
        }
    }

    private fun streamOf(id: ULong): Stream =
        streams[id] ?: throw ProtocolException("Unknown HMX stream")

    private fun ensureOpen() {
        if (closed) throw SessionGoneException()
    }

    private fun Phase.isActive(): Boolean = this == Phase.OPENING || this == Phase.OPEN

    /**
     * Every counter increase goes through this, so overflow becomes a ProtocolException instead of
     * wrapping.
     */
    private fun add(value: ULong, increment: ULong): ULong {
        if (increment > ULong.MAX_VALUE - value) throw ProtocolException("HMX counter overflow")
        return value + increment
    }

    /**
     * Restores the interrupt flag before turning the interruption into a ProtocolException.
     */
    private fun waitNanos(nanos: Long) {
        try {
            TimeUnit.NANOSECONDS.timedWait(monitor, nanos)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            throw ProtocolException("HMX wait interrupted")
        }
    }

    /**
     * REJECTED follows OPEN_ERR; TERMINAL follows a peer RESET or a local terminate.
     */
    private enum class Phase { OPENING, OPEN, REJECTED, TERMINAL }

    /**
     * delivered counts bytes handed out by takeIncoming that consumed() has not yet released.
     */
    private class Stream(var wire: Wire) {
        var delivered = 0uL
        val incoming = ArrayDeque<ByteArray>()
    }

    /**
     * Per-stream counters. recvNext is the next expected incoming offset, advertisedLimit is the
     * limit granted to the peer and peerLimit is the peer's limit for our sends. terminalFromLocal
     * and everOpened decide which frames are accepted after a local terminate.
     */
    private data class Wire(
        var phase: Phase = Phase.OPENING,
        var terminalFromLocal: Boolean = false,
        var everOpened: Boolean = false,
        var recvNext: ULong = 0uL,
        var recvConsumed: ULong = 0uL,
        var advertisedLimit: ULong,
        var recvFin: Boolean = false,
        var sendNext: ULong = 0uL,
        var peerLimit: ULong,
        var sendFin: Boolean = false,
        var openErrorCode: Int = 0,
    )

    /**
     * Deferred effects of a batch: queue data, release a count of discarded bytes, or release
     * everything a reset stream holds.
     */
    private sealed interface Action {
        data class Data(val id: ULong, val bytes: ByteArray) : Action
        data class Discard(val count: ULong) : Action
        data class Reset(val id: ULong) : Action
    }
}
