/*
 * Tracks non-VPN networks with internet access and reports through changed which one should carry
 * traffic. Callback events update a capabilities map and rerun the scoring; changed fires when the
 * choice differs or the chosen network becomes unblocked.
 */
package org.galvono.hmx.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler

class UnderlyingNetworks(
    context: Context,
    private val handler: Handler,
    private val changed: (Network?) -> Unit
) {
    private val manager = context.getSystemService(ConnectivityManager::class.java)
    /**
     * Insertion order breaks score ties in favour of the network seen first.
     */
    private val available = linkedMapOf<Network, NetworkCapabilities>()
    private var registered = false
    var current: Network? = null
        private set

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            available[network] = caps
            select()
        }

        override fun onLost(network: Network) {
            available.remove(network)
            select()
        }

        override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
            // Re-reports the unchanged network so the listener learns it is usable again.
            if (!blocked && network == current) changed(current)
        }
    }

    fun start() {
        if (registered) return
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        manager.registerNetworkCallback(request, callback, handler)
        registered = true
        // Seeding from allNetworks covers networks already connected; registering first means no
        // change between the two steps is lost.
        manager.allNetworks.forEach { network ->
            manager.getNetworkCapabilities(network)?.let { available[network] = it }
        }
        select()
    }

    // Prefers validated networks, then Wi-Fi, then the current network; the first best one wins.
    private fun select() {
        // Example: validated cellular scores 4 and unvalidated Wi-Fi 2, so cellular wins; a
        // validated Wi-Fi scores 6 and beats the current validated cellular at 5. No candidate
        // gives null.
        val next = available.entries.asSequence().filter { (_, caps) ->
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }.maxByOrNull { (network, caps) ->
            (if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 4 else 0) +
                (if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) 2 else 0) +
                (if (network == current) 1 else 0)
        }?.key
        if (next != current) {
            current = next
            changed(next)
        }
    }

    fun close() {
        // A failing unregister is ignored so close still resets its state.
        if (registered) runCatching { manager.unregisterNetworkCallback(callback) }
        registered = false
        available.clear()
    }
}
