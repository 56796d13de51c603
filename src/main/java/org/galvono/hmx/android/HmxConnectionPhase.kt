/*
 * Merges the proxy phase and the VPN phase into one phase that the UI and the notification can
 * show.
 */
package org.galvono.hmx.android

enum class HmxConnectionPhase {
    STOPPED,
    CONNECTING,
    CONNECTED,
    PROXY_ONLY,
    BLOCKED,
    ERROR;

    companion object {
        /**
         * Branch order decides the result: a connecting proxy or starting VPN wins, and a running
         * VPN without a running proxy gives BLOCKED even when the proxy is in ERROR.
         */
        fun from(proxy: ProxyPhase, vpn: VpnPhase): HmxConnectionPhase =
            when {
                proxy == ProxyPhase.CONNECTING || vpn == VpnPhase.STARTING -> CONNECTING
                vpn == VpnPhase.RUNNING && proxy != ProxyPhase.RUNNING -> BLOCKED
                proxy == ProxyPhase.ERROR || vpn == VpnPhase.ERROR -> ERROR
                vpn == VpnPhase.RUNNING && proxy == ProxyPhase.RUNNING -> CONNECTED
                proxy == ProxyPhase.RUNNING -> PROXY_ONLY
                else -> STOPPED
            }
    }
}
