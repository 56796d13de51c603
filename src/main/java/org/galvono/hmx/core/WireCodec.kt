/*
 * Encodes and decodes batches of HMX frames, each a 16-byte header followed by a type-specific
 * payload. The header holds a big-endian u32 payload length, a type byte, a flags byte and two
 * reserved bytes that must be zero, and a u64 stream id. Decoding walks the body header by header
 * in parse, which checks every limit and field and builds frames through decodeFrame, except data
 * frames, which it builds inline. Encoding first sizes every frame through encodedSize and
 * payloadSize, which apply the same field rules, and then writes them all into one buffer. Any
 * violation throws a WireException carrying a WireError category.
 */
@file:JvmName("WireCodecKt")

package org.galvono.hmx.core

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

const val HEADER_BYTES = 16

/**
 * Every check in the codec goes through here, so every rejection surfaces as a WireException with
 * a category rather than as a partial result.
 */
internal fun wireRequire(condition: Boolean, reason: WireError) {
    if (!condition) throw WireException(reason)
}

/** Synchronous HMX encoder and decoder, fail-closed on every protocol defect. */
object WireCodec {

    /** Strictly decodes [body] into frames, copying every variable-length field. */
    fun decode(body: ByteArray, limits: WireLimits = WireLimits()): List<WireFrame> {
        val frames = ArrayList<WireFrame>()
        parse(body, limits, frames)
        return frames
    }

    /** Strictly validates [body] without collecting the decoded frames. */
    fun validate(body: ByteArray, limits: WireLimits = WireLimits()) {
        // Passing null for the frame list runs the full decode walk with the same rules, and the
        // built frames are simply not kept.
        parse(body, limits, null)
    }

    private fun parse(body: ByteArray, limits: WireLimits, frames: MutableList<WireFrame>?) {
        limits.validate()
        wireRequire(body.isNotEmpty(), WireError.EmptyBatch)
        wireRequire(body.size <= limits.maxBatchBytes, WireError.BodyTooLarge)
        var offset = 0
        var count = 0
        while (offset < body.size) {
            // The count is checked before each frame is read, so a batch of exactly
            // maxFramesPerBatch frames passes and one more frame fails.
            wireRequire(count < limits.maxFramesPerBatch, WireError.TooManyFrames)
            wireRequire(body.size - offset >= HEADER_BYTES, WireError.TruncatedHeader)
            // The length is read as a Long, so a u32 above Int.MAX_VALUE stays positive and is
            // caught by the payload limit rather than wrapping negative.
            val payloadLength = readU32(body, offset)
            wireRequire(payloadLength <= limits.maxFramePayloadBytes, WireError.BodyTooLarge)
            val typeCode = body[offset + 4].toInt() and 0xFF
            wireRequire(body[offset + 5] == 0.toByte(), WireError.NonZeroFlags)
            wireRequire(
                body[offset + 6] == 0.toByte() && body[offset + 7] == 0.toByte(),
                WireError.NonZeroReserved,
            )
            val streamId = readU64(body, offset + 8)
            validateStreamId(typeCode, streamId)
            val payloadStart = offset + HEADER_BYTES
            // The end is summed as a Long so a large length added to the offset cannot overflow
            // Int before the truncation check runs.
            val frameEnd = payloadStart.toLong() + payloadLength
            wireRequire(frameEnd <= body.size, WireError.TruncatedPayload)
            val payloadEnd = frameEnd.toInt()
            // Data frames (type 4) are sliced straight out of the body: 8-byte offset, then the bytes.
            if (typeCode == 4) {
                // Nine bytes means the 8-byte offset plus at least one data byte, so an empty data
                // frame is rejected, matching payloadSize on the encode side.
                wireRequire(payloadLength >= 9, WireError.InvalidPayload)
                val dataOffset = readU64(body, payloadStart)
                // The end offset, offset plus byte count, must fit in u64, e.g. offset
                // ULong.MAX_VALUE - 2 with 3 bytes is rejected.
                wireRequire(
                    dataOffset <= ULong.MAX_VALUE - (payloadLength.toULong() - 8uL),
                    WireError.Overflow,
                )
                frames?.add(
                    WireFrame.Data(
                        streamId = streamId,
                        offset = dataOffset,
                        bytes = body.copyOfRange(payloadStart + 8, payloadEnd),
                    ),
                )
            } else {
                val frame = decodeFrame(typeCode, streamId, body.copyOfRange(payloadStart, payloadEnd))
                frames?.add(frame)
            }
            // Frames are packed back to back, so the next header starts right after this payload.
            // The loop ends only when the body is consumed exactly, and any leftover shorter than
            // a header fails as TruncatedHeader.
            offset = payloadEnd
            count += 1
        }
    }

    /** Returns [frame]'s exact encoded size after applying the shared validation rules. */
    fun encodedSize(frame: WireFrame, limits: WireLimits = WireLimits()): Int {
        limits.validate()
        validateStreamId(frame.kind, frame.streamId)
        val payloadBytes = payloadSize(frame)
        wireRequire(
            payloadBytes <= limits.maxFramePayloadBytes &&
                payloadBytes.toLong() + HEADER_BYTES <= limits.maxBatchBytes,
            WireError.BodyTooLarge,
        )
        return payloadBytes + HEADER_BYTES
    }

    /** Encodes one or more frames, failing before any part of an over-limit batch exists. */
    fun encode(frames: List<WireFrame>, limits: WireLimits = WireLimits()): ByteArray {
        limits.validate()
        wireRequire(frames.isNotEmpty(), WireError.EmptyBatch)
        wireRequire(frames.size <= limits.maxFramesPerBatch, WireError.TooManyFrames)

        // Every frame is sized and validated before anything is allocated, so an invalid frame
        // anywhere in the list throws before any output exists.
        val sizes = IntArray(frames.size) { encodedSize(frames[it], limits) }
        var total = 0L
        // Summing into a Long keeps the total from overflowing Int when many large frames are
        // batched.
        sizes.forEach { total += it.toLong() }
        wireRequire(total <= limits.maxBatchBytes, WireError.BodyTooLarge)
        // ByteBuffer writes big-endian by default, which matches the readU16, readU32 and readU64
        // helpers used when decoding.
        val output = ByteBuffer.allocate(total.toInt())
        frames.forEachIndexed { index, frame ->
            output.putInt(sizes[index] - HEADER_BYTES)
            output.put(frame.kind.toByte())
            // These three zero bytes are the flags byte and the two reserved bytes that parse
            // requires to be zero.
            output.put(0)
            output.put(0)
            output.put(0)
            output.putLong(frame.streamId.toLong())
            writePayload(output, frame)
        }
        return output.array()
    }

    private fun payloadSize(frame: WireFrame): Int =
        when (frame) {
            is WireFrame.Open -> {
                wireRequire(frame.port in 1..0xFFFF, WireError.InvalidPayload)
                val addressBytes = when (val destination = frame.destination) {
                    is Destination.Ipv4 -> {
                        wireRequire(destination.octets.size == 4, WireError.InvalidPayload)
                        4
                    }
                    is Destination.Ipv6 -> {
                        wireRequire(destination.octets.size == 16, WireError.InvalidPayload)
                        16
                    }
                    is Destination.Dns -> {
                        wireRequire(validDnsName(destination.name), WireError.InvalidPayload)
                        // validDnsName admits only ASCII, so the character count equals the UTF-8
                        // byte count that writePayload emits.
                        destination.name.length
                    }
                }
                // One byte for the destination kind, two for the port, two for the address length,
                // then the address itself. For example, an IPv4 destination gives 1 + 2 + 2 + 4 =
                // 9 bytes.
                1 + 2 + 2 + addressBytes
            }
            is WireFrame.OpenOk -> 0
            is WireFrame.OpenErr -> errorSize(frame.code, frame.message)
            is WireFrame.Data -> {
                wireRequire(frame.bytes.isNotEmpty(), WireError.InvalidPayload)
                // The rule is that offset plus byte count must fit in a u64, the same rule parse
                // applies when decoding.
                wireRequire(
                    frame.offset <= ULong.MAX_VALUE - frame.bytes.size.toULong(),
                    WireError.Overflow,
                )
                wireRequire(
                    frame.bytes.size.toLong() + 8 <= Int.MAX_VALUE,
                    WireError.BodyTooLarge,
                )
                8 + frame.bytes.size
            }
            is WireFrame.Fin -> 8
            is WireFrame.Reset -> errorSize(frame.code, frame.message)
            is WireFrame.Window -> 8
            is WireFrame.SessionWindow -> 8
        }

    /**
     * The error payload is a u16 code, a u16 length and the UTF-8 message. For example, code 7
     * with message "ok" sizes to 4 + 2 = 6 bytes.
     */
    private fun errorSize(code: Int, message: String): Int {
        val rendered = message.toByteArray(Charsets.UTF_8)
        wireRequire(code in 1..0xFFFF && rendered.size <= 256, WireError.InvalidPayload)
        return 4 + rendered.size
    }

    private fun writePayload(output: ByteBuffer, frame: WireFrame) {
        when (frame) {
            is WireFrame.Open -> {
                // Destination kinds: 1 = IPv4, 2 = IPv6, 3 = DNS name.
                val (kind, address) = when (val destination = frame.destination) {
                    is Destination.Ipv4 -> 1 to destination.octets
                    is Destination.Ipv6 -> 2 to destination.octets
                    is Destination.Dns -> 3 to destination.name.toByteArray(Charsets.UTF_8)
                }
                output.put(kind.toByte())
                // toShort keeps the low 16 bits, so port 0xFFFF is written as bytes FF FF even
                // though the Short value is -1.
                output.putShort(frame.port.toShort())
                output.putShort(address.size.toShort())
                output.put(address)
            }
            is WireFrame.OpenOk -> Unit
            is WireFrame.OpenErr -> writeError(output, frame.code, frame.message)
            is WireFrame.Data -> {
                output.putLong(frame.offset.toLong())
                output.put(frame.bytes)
            }
            is WireFrame.Fin -> output.putLong(frame.finalOffset.toLong())
            is WireFrame.Reset -> writeError(output, frame.code, frame.message)
            is WireFrame.Window -> output.putLong(frame.receiveLimit.toLong())
            is WireFrame.SessionWindow -> output.putLong(frame.receiveLimit.toLong())
        }
    }

    private fun writeError(output: ByteBuffer, code: Int, message: String) {
        val rendered = message.toByteArray(Charsets.UTF_8)
        output.putShort(code.toShort())
        output.putShort(rendered.size.toShort())
        output.put(rendered)
    }

    private fun decodeFrame(type: Int, streamId: ULong, payload: ByteArray): WireFrame =
        when (type) {
            1 -> { // Open
                // The Open layout is a kind byte, a u16 port at index 1 and a u16 address length
                // at index 3, with the address starting at index 5.
                wireRequire(payload.size >= 5, WireError.InvalidPayload)
                val port = readU16(payload, 1)
                val addressLength = readU16(payload, 3)
                // The declared address length must account for every remaining byte, so trailing
                // bytes after the address are rejected rather than ignored.
                wireRequire(port != 0 && payload.size == 5 + addressLength, WireError.InvalidPayload)
                val address = payload.copyOfRange(5, payload.size)
                val destination = when (payload[0].toInt() and 0xFF) {
                    1 -> {
                        wireRequire(address.size == 4, WireError.InvalidPayload)
                        Destination.Ipv4(address)
                    }
                    2 -> {
                        wireRequire(address.size == 16, WireError.InvalidPayload)
                        Destination.Ipv6(address)
                    }
                    3 -> {
                        val name = decodeUtf8(address)
                        wireRequire(validDnsName(name), WireError.InvalidPayload)
                        Destination.Dns(name)
                    }
                    else -> throw WireException(WireError.InvalidPayload)
                }
                WireFrame.Open(streamId = streamId, destination = destination, port = port)
            }
            2 -> { // OpenOk
                wireRequire(payload.isEmpty(), WireError.InvalidPayload)
                WireFrame.OpenOk(streamId)
            }
            3 -> { // OpenErr
                val (code, message) = decodeError(payload)
                WireFrame.OpenErr(streamId, code, message)
            }
            4 -> { // Data
                wireRequire(payload.size >= 9, WireError.InvalidPayload)
                val dataOffset = readU64(payload, 0)
                val bytes = payload.copyOfRange(8, payload.size)
                wireRequire(
                    dataOffset <= ULong.MAX_VALUE - bytes.size.toULong(),
                    WireError.Overflow,
                )
                WireFrame.Data(streamId, dataOffset, bytes)
            }
            5 -> { // Fin
                wireRequire(payload.size == 8, WireError.InvalidPayload)
                WireFrame.Fin(streamId, readU64(payload, 0))
            }
            6 -> { // Reset
                val (code, message) = decodeError(payload)
                WireFrame.Reset(streamId, code, message)
            }
            7 -> { // Window
                wireRequire(payload.size == 8, WireError.InvalidPayload)
                WireFrame.Window(streamId, readU64(payload, 0))
            }
            8 -> { // SessionWindow
                wireRequire(payload.size == 8, WireError.InvalidPayload)
                WireFrame.SessionWindow(readU64(payload, 0))
            }
            else -> throw WireException(WireError.UnknownType)
        }

    private fun decodeError(payload: ByteArray): Pair<Int, String> {
        wireRequire(payload.size >= 4, WireError.InvalidPayload)
        val code = readU16(payload, 0)
        val messageLength = readU16(payload, 2)
        // A message of up to 256 bytes is accepted, mirroring errorSize, and the declared length
        // must match the payload exactly.
        wireRequire(
            code != 0 && messageLength <= 256 && payload.size == 4 + messageLength,
            WireError.InvalidPayload,
        )
        return code to decodeUtf8(payload.copyOfRange(4, payload.size))
    }

    private fun decodeUtf8(bytes: ByteArray): String =
        try {
            // REPORT makes malformed or unmappable input raise CharacterCodingException instead of
            // being silently replaced, and the catch below turns it into InvalidPayload.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (e: CharacterCodingException) {
            throw WireException(WireError.InvalidPayload)
        }

    private fun validDnsName(name: String): Boolean {
        val bytes = name.toByteArray(Charsets.UTF_8)
        // Non-ASCII UTF-8 bytes are negative as signed Byte values, so `it < 0` rejects any name
        // containing them. The name must also be between 1 and 253 bytes long.
        if (bytes.isEmpty() || bytes.size > 253 || bytes.any { it < 0 || it >= 0x80 }) return false
        if (bytes.all { (it.toInt() and 0xFF) in '0'.code..'9'.code || it == '.'.code.toByte() }) return false
        // Splitting on dots means a leading, trailing or doubled dot yields an empty label and
        // fails. For example, "a.com." is rejected. Each label must be 1 to 63 characters of
        // lowercase letters, digits or hyphens, and may not start or end with a hyphen, so
        // "Example.com" is rejected.
        return name.split('.').all { label ->
            label.isNotEmpty() &&
                label.length <= 63 &&
                label.first().isAsciiLowerOrDigit() &&
                label.last().isAsciiLowerOrDigit() &&
                label.all { it.isAsciiLowerOrDigit() || it == '-' }
        }
    }

    private fun validateStreamId(kind: Int, streamId: ULong) {
        // Session-window frames (type 8) carry stream id 0; all others need a non-zero odd id.
        val valid = if (kind == 8) {
            streamId == 0uL
        } else {
            // For example, stream id 3 passes, while 2 and 0 both fail.
            streamId != 0uL && streamId % 2uL == 1uL
        }
        wireRequire(valid, WireError.InvalidStreamId)
    }

    /**
     * Reads a big-endian u16 as a non-negative Int. For example, bytes 01 BB give 443.
     */
    private fun readU16(bytes: ByteArray, at: Int): Int =
        ((bytes[at].toInt() and 0xFF) shl 8) or (bytes[at + 1].toInt() and 0xFF)

    private fun readU32(bytes: ByteArray, at: Int): Long {
        var value = 0L
        // Masking each byte with 0xFF stops sign extension, so bytes FF FF FF FF read as
        // 4294967295 rather than -1.
        repeat(4) { value = (value shl 8) or (bytes[at + it].toLong() and 0xFFL) }
        return value
    }

    private fun readU64(bytes: ByteArray, at: Int): ULong {
        var value = 0uL
        // toUByte makes each byte unsigned before it is shifted in, so the full 0 to
        // ULong.MAX_VALUE range is read without sign extension.
        repeat(8) { value = (value shl 8) or bytes[at + it].toUByte().toULong() }
        return value
    }

    /**
     * The check is limited to ASCII ranges, whereas Char.isLowerCase would also accept non-ASCII
     * letters.
     */
    private fun Char.isAsciiLowerOrDigit(): Boolean = this in 'a'..'z' || this in '0'..'9'
}
