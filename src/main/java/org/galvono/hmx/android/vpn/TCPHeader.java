package org.galvono.hmx.android.vpn;

/** TCP header view over a packet buffer. */
public final class TCPHeader {
    final byte[] data;
    final int offset;

    public TCPHeader(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }

    public int getHeaderLength() { return (data[offset + 12] & 0xf0) >> 2; }
    public short getSourcePort() { return CommonMethods.readShort(data, offset); }
    public void setSourcePort(short value) { CommonMethods.writeShort(data, offset, value); }
    public short getDestinationPort() { return CommonMethods.readShort(data, offset + 2); }
    public void setDestinationPort(short value) { CommonMethods.writeShort(data, offset + 2, value); }
}
