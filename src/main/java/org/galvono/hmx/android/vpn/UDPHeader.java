package org.galvono.hmx.android.vpn;

/** UDP header view over a packet buffer. */
public final class UDPHeader {
    final byte[] data;
    final int offset;

    public UDPHeader(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }

    public short getSourcePort() { return CommonMethods.readShort(data, offset); }
    public void setSourcePort(short value) { CommonMethods.writeShort(data, offset, value); }
    public short getDestinationPort() { return CommonMethods.readShort(data, offset + 2); }
    public void setDestinationPort(short value) { CommonMethods.writeShort(data, offset + 2, value); }
    public int getTotalLength() { return CommonMethods.readShort(data, offset + 4) & 0xffff; }
    public void setTotalLength(int value) { CommonMethods.writeShort(data, offset + 4, (short) value); }
    public short getCrc() { return CommonMethods.readShort(data, offset + 6); }
    public void setCrc(short value) { CommonMethods.writeShort(data, offset + 6, value); }
}
