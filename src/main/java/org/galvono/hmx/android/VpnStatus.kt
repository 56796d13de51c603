/*
 * Pairs a VPN phase with a detail text, as VpnStatusStore reads it.
 */
package org.galvono.hmx.android

data class VpnStatus(
    val phase: VpnPhase,
    val detail: String,
)
