/*
 * Produces doubling reconnect delays capped at 30 seconds until reset.
 */
package org.galvono.hmx.android

class ReconnectBackoff {
    private var failures = 0

    fun nextDelayMs(): Long {
        // Failures 0 through 5 give 1, 2, 4, 8, 16 and 32→30 s. Capping the counter at 5 keeps
        // later delays at 30 s.
        val delay = (1_000L shl failures).coerceAtMost(30_000L)
        failures = (failures + 1).coerceAtMost(5)
        return delay
    }

    fun reset() {
        failures = 0
    }
}
