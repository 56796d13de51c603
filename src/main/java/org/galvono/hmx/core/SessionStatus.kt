/*
 * Value-compared snapshot of three unsigned 64-bit session counters.
 */
package org.galvono.hmx.core

data class SessionStatus(
    val c2sAccepted: ULong,
    val s2cIssued: ULong,
    val s2cAcked: ULong,
)
