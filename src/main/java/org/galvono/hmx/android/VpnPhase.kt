/*
 * Phases of the VPN, stored by name in VpnStatusStore.
 */
package org.galvono.hmx.android

enum class VpnPhase { STOPPED, STARTING, RUNNING, ERROR }
