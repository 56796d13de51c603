package org.galvono.hmx.android.vpn;

/** IPv4 header view over a packet buffer; addresses are big-endian ints. */
public final class IPHeader {
    final byte[] data;
    final int offset;

    public IPHeader(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }

    /** Version 4, a 20-byte header, TTL 64; the rest stays zero. */
    public void Default() {
        data[offset] = 0x45;
        data[offset + 8] = 64;
    }

    public int getHeaderLength() { return (data[offset] & 0x0f) * 4; }
    public int getTotalLength() { return CommonMethods.readShort(data, offset + 2) & 0xffff; }
    public void setTotalLength(int value) { CommonMethods.writeShort(data, offset + 2, (short) value); }
    public int getFlagsAndOffset() { return CommonMethods.readShort(data, offset + 6) & 0xffff; }
    public byte getProtocol() { return data[offset + 9]; }
    public void setProtocol(byte value) { data[offset + 9] = value; }
    public int getSourceIP() { return CommonMethods.readInt(data, offset + 12); }
    public void setSourceIP(int value) { CommonMethods.writeInt(data, offset + 12, value); }
    public int getDestinationIP() { return CommonMethods.readInt(data, offset + 16); }
    public void setDestinationIP(int value) { CommonMethods.writeInt(data, offset + 16, value); }
}
