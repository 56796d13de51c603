package org.galvono.hmx.core

/** An HMX protocol violation, optionally carrying an HTTP status. */
class ProtocolException(
    message: String,
    val httpStatus: Int? = null,
) : IllegalArgumentException(message)
