/*
 * Checks two things under Robolectric, with HmxDevice.NetworkResolver as a shadow, for the client
 * from AndroidHmxHttp.client: it binds its sockets to the network given to updateUnderlying, and
 * it refuses any host other than the one it was built for.
 */
package org.galvono.hmx.android

import java.net.InetAddress
import java.net.ServerSocket
import java.net.UnknownHostException
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.galvono.hmx.stub.HmxDevice

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [HmxDevice.NetworkResolver::class])
class AndroidHmxHttpTest {
    @Test
    fun clientUsesTheUnderlyingNetworkAndOnlyItsHost() {
        val network = ShadowNetwork.newInstance(7)
        AndroidHmxHttp.updateUnderlying(network)
        val client = AndroidHmxHttp.client(RuntimeEnvironment.getApplication(), "localhost")
        // A loopback server on a free port gives the call something to connect to; the call's
        // outcome is ignored, since only socket binding is checked.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            // The server hangs up before TLS, so the call fails once its socket is made.
            Thread { server.accept().close() }.start()
            runCatching { client.newCall(Request.Builder().url("https://localhost:${server.localPort}/").build()).execute() }
        }
        assertTrue(shadowOf(network).boundSocketCount() > 0)
        // A foreign host fails with UnknownHostException, as if its name did not resolve, and no
        // connection is tried.
        val refused = assertThrows(UnknownHostException::class.java) {
            client.newCall(Request.Builder().url("https://elsewhere.example/").build()).execute()
        }
        assertEquals("HMX не обращается к elsewhere.example", refused.message)
        // Clears the underlying network so later tests don't inherit it; this line is reached only
        // if the assertions above pass.
        AndroidHmxHttp.updateUnderlying(null)
    }
}
