/*
 * Pairs a VPN mode with package names; VpnSelectionStore persists it.
 */
package org.galvono.hmx.android

data class VpnSelection(
    val mode: VpnMode,
    val packages: Set<String>,
)
