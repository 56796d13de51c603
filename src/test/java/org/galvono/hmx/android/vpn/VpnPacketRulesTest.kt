/*
 * Holds packet helpers shared with HmxVpnServiceTest, plus unit tests for the TUN-side routing
 * rules. packet() writes IPv4 TCP or UDP packets whose checksums are filled in by CommonMethods.
 * checksumsValid() rechecks those sums with its own one's-complement arithmetic. The tests feed
 * such packets to TunPacketRouter and DnsPacketRouter. They also check NatTable's capacity, its
 * idle rule for eviction, and its exclusive acquire and release.
 */
package org.galvono.hmx.android.vpn

import org.galvono.hmx.android.HmxVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

const val VPN = HmxVpnService.VPN_ADDRESS
const val DNS = HmxVpnService.DNS_ADDRESS
const val HOST = "127.0.0.1"
const val SYN = 0x02
const val FIN = 0x01
const val ACK = 0x10
val QUERY = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 'a'.code.toByte(), 0, 0, 1, 0, 1)

/** An IPv4 packet carrying TCP (protocol 6) or UDP (17), checksums filled in. */
fun packet(protocol: Int, source: String, target: String, sourcePort: Int, targetPort: Int, payload: ByteArray = ByteArray(0), flags: Int = ACK): ByteArray {
    // TCP headers here are 20 bytes with no options; UDP headers are 8 bytes.
    val header = if (protocol == 6) 20 else 8
    val data = ByteArray(20 + header + payload.size)
    val ip = IPHeader(data, 0).apply { Default(); setTotalLength(data.size); setProtocol(protocol.toByte()) }
    ip.setSourceIP(CommonMethods.ipStringToInt(source))
    ip.setDestinationIP(CommonMethods.ipStringToInt(target))
    // Both headers start with the two ports. TCP then gets sequence 1000, acknowledgement 1, data
    // offset 0x50 (five 32-bit words), the flags and a window of 0xffff. UDP gets its length, 8
    // plus the payload size.
    ByteBuffer.wrap(data, 20, header).putShort(sourcePort.toShort()).putShort(targetPort.toShort()).apply {
        if (protocol == 6) putInt(1000).putInt(1).put(0x50).put(flags.toByte()).putShort(-1) else putShort((8 + payload.size).toShort())
    }
    payload.copyInto(data, 20 + header)
    if (protocol == 6) CommonMethods.ComputeTCPChecksum(ip, TCPHeader(data, 20)) else CommonMethods.ComputeUDPChecksum(ip, UDPHeader(data, 20))
    return data
}

/** Checked apart from CommonMethods: the IP header and the pseudo header plus segment each sum to 0xffff. */
fun checksumsValid(data: ByteArray): Boolean {
    // Adds big-endian 16-bit words, padding an odd last byte with zero, then folds the carries
    // back into the low 16 bits; a correct checksum makes the total 0xffff.
    fun fold(bytes: ByteArray): Long {
        var sum = 0L
        for (i in bytes.indices step 2) sum += (bytes[i].toLong() and 255 shl 8) + if (i + 1 < bytes.size) bytes[i + 1].toLong() and 255 else 0
        while (sum shr 16 != 0L) sum = (sum and 0xffff) + (sum shr 16)
        return sum
    }
    // The pseudo header holds the two addresses at 12..20, a zero byte, the protocol byte from
    // offset 9, and the segment length, taken as the total length minus a 20-byte IP header.
    val pseudo = data.copyOfRange(12, 20) + byteArrayOf(0, data[9], (data.size - 20 shr 8).toByte(), (data.size - 20).toByte())
    return fold(data.copyOf(20)) == 0xffffL && fold(pseudo + data.copyOfRange(20, data.size)) == 0xffffL
}

class VpnPacketRulesTest {
    @Test
    fun packetsThatCannotBeMappedAreDropped() {
        // The 9000 passed to route in each call below is the exit listener's port.
        val router = TunPacketRouter(NatTable(), VPN)
        val output = ByteArrayOutputStream()
        // Dropped packets: a fragment, a source other than the VPN address, UDP, a 41-byte array
        // whose IP total length still says 40, and an exit reply to a mapped port that has no
        // entry.
        listOf(
            packet(6, VPN, HOST, 40000, 80).also { it[6] = 0x20 }, // more fragments
            packet(6, "10.111.0.3", HOST, 40000, 80),
            packet(17, VPN, HOST, 40000, 80),
            packet(6, VPN, HOST, 40000, 80).copyOf(41),
            packet(6, VPN, HOST, 9000, 32768), // from the exit port to a mapped port nobody holds
        ).forEach { assertFalse(router.route(it, it.size, 9000, output)) }
        val client = packet(6, VPN, HOST, 40000, 80)
        // The array handed to route is checked afterwards, so whatever route leaves in it must
        // still checksum.
        assertTrue(router.route(client, client.size, 9000, output) && checksumsValid(client))
        // The exit's reply must come from the remote the client asked for.
        val spoofed = packet(6, VPN, "127.0.0.2", 9000, 32768)
        assertFalse(router.route(spoofed, spoofed.size, 9000, output))
        // Only the accepted client packet reached output, so none of the dropped packets wrote
        // anything.
        assertEquals(client.size, output.size())

        val dns = DnsPacketRouter(VPN, DNS)
        // Only UDP sent to the DNS address on port 53 parses; another target address or port 54
        // gives null.
        assertNotNull(packet(17, VPN, DNS, 5353, 53, QUERY).let { dns.parse(it, it.size) })
        listOf(
            packet(17, VPN, HOST, 5353, 53, QUERY),
            packet(17, VPN, DNS, 5353, 54, QUERY),
        ).forEach { assertNull(dns.parse(it, it.size)) }
    }

    @Test
    fun natTableLimits() {
        val nat = NatTable()
        // With 32768 as the last argument, the first mapping comes back on port 32769.
        val first = nat.remember(40000, 0x7f000001, 80, 32768)!!
        assertEquals(32769, first.mappedPort)
        // Asking again for the same flow returns the same entry rather than a second one.
        assertSame(first, nat.remember(40000, 0x7f000001, 80, 32768))
        // 511 more flows fill the table to 512 entries.
        for (port in 1 until 512) assertNotNull(nat.remember(40000 + port, 0x7f000001, 80, 32768))
        // Nothing has idled for 120 s, so nothing is evicted.
        assertNull(nat.remember(50000, 0x7f000001, 80, 32768))
        // acquire needs the remote address the entry was made for, and it holds the entry until
        // release, so a second acquire gets null.
        assertNull(nat.acquire(first.mappedPort, 0x7f000002))
        assertSame(first, nat.acquire(first.mappedPort, 0x7f000001))
        assertNull(nat.acquire(first.mappedPort, 0x7f000001))
        nat.release(first)
        assertSame(first, nat.acquire(first.mappedPort, 0x7f000001))
        nat.clear()
        // clear drops every entry, so a lookup of the old port gives null.
        assertNull(nat.lookup(first.mappedPort))
    }
}
