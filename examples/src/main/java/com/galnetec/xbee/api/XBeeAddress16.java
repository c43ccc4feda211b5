/*
 * Holds a 16-bit network address as its two bytes and compares addresses by value.
 */
package com.galnetec.xbee.api;

/**
 * 16-bit XBee network address.
 */
public class XBeeAddress16 {

    public static final XBeeAddress16 ZNET_BROADCAST = new XBeeAddress16(0xFF, 0xFE);

    private final int msb;
    private final int lsb;

    public XBeeAddress16(int msb, int lsb) {
        this.msb = msb;
        this.lsb = lsb;
    }

    public int getMsb() {
        return msb;
    }

    public int getLsb() {
        return lsb;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof XBeeAddress16 && ((XBeeAddress16) o).msb == msb && ((XBeeAddress16) o).lsb == lsb;
    }

    @Override
    public int hashCode() {
        // Packs both bytes into one int, so the broadcast address 0xFF,0xFE hashes to 0xFFFE; byte
        // pairs within 0 to 255 never collide.
        return msb << 8 | lsb;
    }
}
