package org.galvono.hmx.core

/** Fail-closed rejection categories for HMX frame encoding and parsing. */
enum class WireError {
    /**
     * The constant name also serves as the exception message text.
     */
    InvalidLimits,
    EmptyBatch,
    BodyTooLarge,
    TooManyFrames,
    TruncatedHeader,
    TruncatedPayload,
    UnknownType,
    NonZeroFlags,
    NonZeroReserved,
    InvalidStreamId,
    InvalidPayload,
    Overflow,
}
