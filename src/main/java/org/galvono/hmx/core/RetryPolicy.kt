/*
 * Retry settings; construction throws unless attempts are 1..100 and delay 0..5000 ms.
 */
package org.galvono.hmx.core

data class RetryPolicy(
    val maxAttempts: Int = 16,
    val initialDelayMs: Long = 250,
) {
    init {
        require(maxAttempts in 1..100 && initialDelayMs in 0..5_000)
    }
}
