package org.galvono.hmx.android.vpn;

/** Address conversion and the Internet checksums (RFC 1071) of rewritten packets. */
public final class CommonMethods {
    private CommonMethods() { }

    public static int ipStringToInt(String ip) {
        int value = 0;
        for (String octet : ip.split("\\.")) value = value << 8 | Integer.parseInt(octet);
        return value;
    }

    public static String ipIntToString(int ip) {
        return (ip >>> 24) + "." + (ip >> 16 & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip & 0xff);
    }

    /** Refreshes the IP header checksum and the TCP checksum over the segment the IP total length gives. */
    public static void ComputeTCPChecksum(IPHeader ip, TCPHeader tcp) {
        computeTransport(ip, tcp.data, tcp.offset, 16);
    }

    /** Refreshes the IP header checksum and the UDP checksum over the datagram the IP total length gives. */
    public static void ComputeUDPChecksum(IPHeader ip, UDPHeader udp) {
        computeTransport(ip, udp.data, udp.offset, 6);
    }

    private static void computeTransport(IPHeader ip, byte[] data, int offset, int checksumAt) {
        writeShort(ip.data, ip.offset + 10, (short) 0);
        writeShort(ip.data, ip.offset + 10, checksum(0, ip.data, ip.offset, ip.getHeaderLength()));
        int length = ip.getTotalLength() - ip.getHeaderLength();
        // Pseudo header: both addresses, the protocol and the segment length.
        long sum = (ip.getSourceIP() >>> 16) + (ip.getSourceIP() & 0xffff)
                + (ip.getDestinationIP() >>> 16) + (ip.getDestinationIP() & 0xffff)
                + (ip.getProtocol() & 0xff) + length;
        writeShort(data, offset + checksumAt, (short) 0);
        writeShort(data, offset + checksumAt, checksum(sum, data, offset, length));
    }

    private static short checksum(long sum, byte[] data, int offset, int length) {
        for (int i = 0; i < length; i += 2) {
            sum += (data[offset + i] & 0xff) << 8 | (i + 1 < length ? data[offset + i + 1] & 0xff : 0);
        }
        while (sum >> 16 != 0) sum = (sum & 0xffff) + (sum >> 16);
        return (short) ~sum;
    }

    static short readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
    }

    static void writeShort(byte[] data, int offset, short value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    static int readInt(byte[] data, int offset) {
        return (readShort(data, offset) & 0xffff) << 16 | readShort(data, offset + 2) & 0xffff;
    }

    static void writeInt(byte[] data, int offset, int value) {
        writeShort(data, offset, (short) (value >> 16));
        writeShort(data, offset + 2, (short) value);
    }
}
