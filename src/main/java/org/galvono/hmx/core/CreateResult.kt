package org.galvono.hmx.core

/** The session that a create reply granted, with every value already checked. */
data class CreateResult(
    val sessionId: String,
    val token: String,
    val mode: String,
    val names: HeaderNames,
    val limits: SessionLimits,
    val batching: Batching,
    val timers: SessionTimers,
    val traffic: TrafficProfile,
) {
    override fun toString(): String = "CreateResult(sessionId=$sessionId, token=[redacted], mode=$mode)"
}
