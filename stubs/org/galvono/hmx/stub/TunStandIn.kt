/*
 * Stand-in for the device's TUN interface, which Robolectric does not have (its VpnService.Builder.establish() asks
 * a system service that is not there, and its libcore answers every poll with 0). establish() gives the app one end
 * of a connected loopback UDP pair, so each read or write carries one packet as on a TUN, and Os.poll reports that
 * end's readiness. The other end, the "kernel" side, is TunStandIn.device for tests and the start harness.
 * Enable with @Config(shadows = [TunStandIn.Establish::class, TunStandIn.Poll::class]).
 */
package org.galvono.hmx.stub

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import sun.misc.Unsafe
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector

object TunStandIn {
    /** The kernel's end of the TUN last established, and that TUN's settings as the Builder was given them. */
    @Volatile
    lateinit var device: DatagramChannel
    @Volatile
    var settings: List<String> = emptyList()
    private var descriptor: FileDescriptor? = null
    private var selector: Selector? = null

    @Synchronized
    fun establish(settings: List<String>): ParcelFileDescriptor {
        this.settings = settings.toList()
        // One TUN at a time, as on a device: the app closes its descriptor itself.
        selector?.close()
        if (descriptor != null) device.close()
        val loopback = InetSocketAddress(InetAddress.getLoopbackAddress(), 0)
        val app = DatagramChannel.open().bind(loopback)
        device = DatagramChannel.open().bind(loopback).connect(app.localAddress)
        app.connect(device.localAddress).configureBlocking(false)
        selector = Selector.open().also { app.register(it, SelectionKey.OP_READ) }
        // The channel's own descriptor, so the app's reads and writes reach the socket.
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        val fd = unsafe.getObject(app, unsafe.objectFieldOffset(app.javaClass.getDeclaredField("fd"))) as FileDescriptor
        descriptor = fd
        return ParcelFileDescriptor(fd)
    }

    fun poll(fds: Array<StructPollfd>, timeoutMs: Int): Int {
        val selector = synchronized(this) { selector.takeIf { fds.any { it.fd === descriptor } } } ?: return 0
        val ready = selector.select(timeoutMs.toLong())
        selector.selectedKeys().clear()
        fds.forEach { it.revents = if (ready > 0 && it.fd === descriptor) OsConstants.POLLIN.toShort() else 0 }
        return ready
    }

    /** The Builder's String forms and app lists need Android's libcore and package service, so they are noted instead. */
    @Implements(VpnService.Builder::class)
    class Establish {
        @RealObject
        lateinit var builder: VpnService.Builder
        private val settings = ArrayList<String>()

        @Implementation
        fun addAddress(address: String, prefixLength: Int) = note("address $address/$prefixLength")

        @Implementation
        fun addRoute(address: String, prefixLength: Int) = note("route $address/$prefixLength")

        @Implementation
        fun addDnsServer(address: String) = note("dns $address")

        @Implementation
        fun addAllowedApplication(packageName: String) = note("allowed $packageName")

        @Implementation
        fun addDisallowedApplication(packageName: String) = note("disallowed $packageName")

        @Implementation
        fun establish(): ParcelFileDescriptor = TunStandIn.establish(settings)

        private fun note(setting: String): VpnService.Builder = builder.also { settings += setting }
    }

    /**
     * Shadows the static Os.poll: libcore's one BlockGuardOs lives on in a sandbox shared with other test classes, with
     * the shadow it was made with, so a shadow of that object would not be used.
     */
    @Implements(Os::class)
    class Poll {
        companion object {
            @JvmStatic
            @Implementation
            fun poll(fds: Array<StructPollfd>, timeoutMs: Int): Int = TunStandIn.poll(fds, timeoutMs)
        }
    }
}
