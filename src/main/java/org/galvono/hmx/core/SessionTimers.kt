/*
 * Groups three session timing values, in milliseconds by their names, without validation.
 */
package org.galvono.hmx.core

data class SessionTimers(
    val pollWaitMs: Int,
    val resumeGraceMs: Int,
    val connectTimeoutMs: Int,
)
