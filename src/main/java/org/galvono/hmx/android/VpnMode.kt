/*
 * Two VPN modes, stored by name in VpnSelectionStore.
 */
package org.galvono.hmx.android

enum class VpnMode { SELECTED, ALL }
