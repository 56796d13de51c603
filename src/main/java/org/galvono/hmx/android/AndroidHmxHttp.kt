package org.galvono.hmx.android

import android.content.Context
import android.net.Network
import java.net.UnknownHostException
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.galvono.hmx.core.HmxBootstrap

object AndroidHmxHttp {
    /**
     * The non-VPN network HmxProxyService last reported; null until one is known.
     */
    @Volatile private var underlying: Network? = null

    fun updateUnderlying(network: Network?) {
        underlying = network
    }

    /**
     * Sockets and name lookups go through the given network, or the last underlying one, so HMX
     * traffic never loops back into its own VPN. Only host is resolved; any other name fails.
     */
    fun client(context: Context, host: String, network: Network? = null): OkHttpClient {
        val bound = network ?: underlying
        val builder = HmxBootstrap.secureHttpClient().newBuilder()
            .dns { name ->
                if (!name.equals(host, true)) throw UnknownHostException("HMX не обращается к $name")
                bound?.getAllByName(name)?.toList() ?: Dns.SYSTEM.lookup(name)
            }
        bound?.let { builder.socketFactory(it.socketFactory) }
        return builder.build()
    }
}
