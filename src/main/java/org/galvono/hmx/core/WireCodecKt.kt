@file:JvmName("WireCodecKt")

package org.galvono.hmx.core

/**
 * 4 length + 1 type + 1 flags + 2 reserved + 8 stream id.
 */
const val HEADER_BYTES = 16

/**
 * Throws instead of returning, so callers never continue after a failed check.
 */
internal fun wireRequire(condition: Boolean, reason: WireError) {
    if (!condition) throw WireException(reason)
}
