/*
 * Rewrites IPv4/TCP packets from the TUN device and writes them back. Traffic from the VPN client
 * is sent to the local exit listener, and the listener's replies are made to look as if they came
 * from the original server. Outgoing packets get a mapped port through remember, and packets from
 * the exit port are mapped back through lookup. route returns false and writes nothing for any
 * packet it does not handle.
 */
package org.galvono.hmx.android.vpn;

import java.io.IOException;
import java.io.OutputStream;

/** Accepts only complete, unfragmented IPv4/TCP packets, rewrites them through the NAT table and recomputes the TCP checksum. */
public final class TunPacketRouter {
    private final NatTable nat;
    private final int vpnIp;

    public TunPacketRouter(NatTable nat, String vpnIp) {
        this.nat = nat;
        this.vpnIp = CommonMethods.ipStringToInt(vpnIp);
    }

    public boolean route(byte[] packet, int length, int localExitPort, OutputStream output) throws IOException {
        // 40 bytes is the smallest IPv4 header plus the smallest TCP header, and a high nibble of
        // 4 selects IPv4.
        if (length < 40 || (packet[0] & 0xf0) != 0x40) return false;
        IPHeader ip = new IPHeader(packet, 0);
        int headerLength = ip.getHeaderLength();
        // The 0x3fff mask keeps the more-fragments flag and fragment offset, so only whole
        // datagrams pass while don't-fragment is allowed. Protocol 6 is TCP.
        if (headerLength < 20 || headerLength > 60 || length != ip.getTotalLength() || ip.getProtocol() != 6
                || (ip.getFlagsAndOffset() & 0x3fff) != 0) return false;
        int segmentLength = length - headerLength;
        if (segmentLength < 20) return false;
        TCPHeader tcp = new TCPHeader(packet, headerLength);
        if (tcp.getHeaderLength() < 20 || tcp.getHeaderLength() > segmentLength || ip.getSourceIP() != vpnIp) return false;
        // A packet from the exit listener carries the mapped port as its destination, which is
        // swapped back to the remote address and port as source and the client port as
        // destination.
        if ((tcp.getSourcePort() & 0xffff) == localExitPort) {
            NatTable.Entry found = nat.lookup(tcp.getDestinationPort() & 0xffff);
            if (found == null || found.remoteIp != ip.getDestinationIP()) return false;
            ip.setSourceIP(ip.getDestinationIP()); tcp.setSourcePort((short) found.remotePort);
            ip.setDestinationIP(vpnIp); tcp.setDestinationPort((short) found.clientPort);
        } else {
            int remoteIp = ip.getDestinationIP(), remotePort = tcp.getDestinationPort() & 0xffff;
            NatTable.Entry entry = nat.remember(tcp.getSourcePort() & 0xffff, remoteIp, remotePort, localExitPort);
            if (entry == null) return false;
            // For example, client C:50000 to server S:443 becomes S:mapped to C:exit port, which
            // the reply branch reverses.
            ip.setSourceIP(remoteIp); ip.setDestinationIP(vpnIp);
            tcp.setSourcePort((short) entry.mappedPort); tcp.setDestinationPort((short) localExitPort);
        }
        // Recomputed after the rewrite, since the TCP checksum covers both addresses and both
        // ports.
        CommonMethods.ComputeTCPChecksum(ip, tcp);
        output.write(packet, 0, length);
        return true;
    }
}
