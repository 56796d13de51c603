/*
 * Parses IPv4 UDP DNS queries sent from the VPN address to the DNS address, and builds IPv4 UDP
 * replies going the other way. parse checks the IP, UDP and DNS headers and returns a Query
 * holding the client port, the DNS message and where its single question ends. reply wraps a DNS
 * response for that Query, or a SERVFAIL built from the query when the response does not match it.
 */
package org.galvono.hmx.android.vpn;

import java.util.Arrays;

public final class DnsPacketRouter {
    /**
     * Size cap on DNS messages, applied both to accepted queries and to answers passed to reply.
     */
    private static final int MAX_MESSAGE = 1232;

    private final int vpnIp;
    private final int dnsIp;

    public DnsPacketRouter(String vpnIp, String dnsIp) {
        this.vpnIp = CommonMethods.ipStringToInt(vpnIp);
        this.dnsIp = CommonMethods.ipStringToInt(dnsIp);
    }

    public Query parse(byte[] packet, int length) {
        // 40 bytes is a 20-byte IPv4 header plus 8 UDP bytes and a 12-byte DNS header, and the
        // high nibble must be IP version 4.
        if (length < 40 || (packet[0] & 0xF0) != 0x40) return null;
        IPHeader ip = new IPHeader(packet, 0);
        int headerLength = ip.getHeaderLength();
        // Only unfragmented UDP packets from the VPN address to the DNS address
        if (headerLength < 20 || headerLength > 60 || length != ip.getTotalLength()
                || ip.getProtocol() != 17 || (ip.getFlagsAndOffset() & 0x3fff) != 0
                || ip.getSourceIP() != vpnIp || ip.getDestinationIP() != dnsIp) {
            return null;
        }
        int udpLength = length - headerLength;
        if (udpLength < 20) return null;
        UDPHeader udp = new UDPHeader(packet, headerLength);
        if ((udp.getDestinationPort() & 0xFFFF) != 53
                || udp.getTotalLength() != udpLength) return null;
        int dnsLength = udpLength - 8;
        if (dnsLength < 12 || dnsLength > MAX_MESSAGE) return null;
        byte[] dns = Arrays.copyOfRange(packet, headerLength + 8, length);
        // The QR bit must be clear, so the message is a query, and QDCOUNT must be exactly 1.
        if ((dns[2] & 0x80) != 0 || dns[4] != 0 || dns[5] != 1) return null;
        int questionEnd = questionEnd(dns);
        if (questionEnd < 0) return null;
        return new Query(udp.getSourcePort() & 0xFFFF, dns, questionEnd);
    }

    public byte[] reply(Query query, byte[] dns) {
        // An answer is used only if its ID bytes match the query and its QR bit is set.
        byte[] answer = validAnswer(query, dns) ? dns : servfail(query);
        // 28 is the 20-byte IP header set up by Default plus the 8-byte UDP header, so a 50-byte
        // answer gives a 78-byte packet.
        int length = 28 + answer.length;
        byte[] packet = new byte[length];
        IPHeader ip = new IPHeader(packet, 0);
        ip.Default();
        ip.setTotalLength(length);
        ip.setSourceIP(dnsIp);
        ip.setDestinationIP(vpnIp);
        ip.setProtocol((byte) 17);
        UDPHeader udp = new UDPHeader(packet, 20);
        udp.setSourcePort((short) 53);
        udp.setDestinationPort((short) query.sourcePort);
        udp.setTotalLength(8 + answer.length);
        System.arraycopy(answer, 0, packet, 28, answer.length);
        CommonMethods.ComputeUDPChecksum(ip, udp);
        // In UDP over IPv4, a checksum of zero means no checksum, so a computed zero is sent as
        // 0xffff.
        if (udp.getCrc() == 0) udp.setCrc((short) 0xffff);
        return packet;
    }

    private static boolean validAnswer(Query query, byte[] dns) {
        return dns != null && dns.length >= 12 && dns.length <= MAX_MESSAGE
                && dns[0] == query.message[0] && dns[1] == query.message[1]
                && (dns[2] & 0x80) != 0;
    }

    // Echoes the question back as a response with RCODE SERVFAIL and no records
    private static byte[] servfail(Query query) {
        byte[] answer = Arrays.copyOf(query.message, query.questionEnd);
        // 0x81 sets QR and RD, and 0x82 sets RA with RCODE 2 (SERVFAIL).
        answer[2] = (byte) 0x81;
        answer[3] = (byte) 0x82;
        // This zeroes the answer, authority and additional counts while QDCOUNT stays 1, and the
        // copy already stops at the question's end.
        Arrays.fill(answer, 6, 12, (byte) 0);
        return answer;
    }

    /**
     * Walks the labels of the question name from offset 12 and adds 4 bytes for type and class.
     * For example, name bytes 01 61 00 end the question at 12+3+4=19. Lengths over 63, such as
     * compression pointers, return -1.
     */
    private static int questionEnd(byte[] dns) {
        int offset = 12;
        while (offset < dns.length) {
            int label = dns[offset++] & 0xff;
            if (label == 0) {
                offset += 4;
                return offset <= dns.length ? offset : -1;
            }
            if (label > 63) return -1;
            offset += label;
            if (offset > dns.length) return -1;
        }
        return -1;
    }

    public static final class Query {
        public final int sourcePort;
        public final byte[] message;
        private final int questionEnd;

        private Query(int sourcePort, byte[] message, int questionEnd) {
            this.sourcePort = sourcePort;
            this.message = message;
            this.questionEnd = questionEnd;
        }
    }
}
