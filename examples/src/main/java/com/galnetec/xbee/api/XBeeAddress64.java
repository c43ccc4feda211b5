package com.galnetec.xbee.api;

import java.util.Arrays;

/**
 * 64-bit XBee address, eight bytes, most significant first.
 */
public class XBeeAddress64 {

    public static final XBeeAddress64 BROADCAST = new XBeeAddress64(new int[]{0, 0, 0, 0, 0, 0, 0xFF, 0xFF});

    private final int[] address;

    public XBeeAddress64(int[] address) {
        this.address = address.clone();
    }

    public int[] getAddress() {
        return address.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof XBeeAddress64 && Arrays.equals(address, ((XBeeAddress64) o).address);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(address);
    }

    /**
     * Each byte as 0x and two lower-case hex digits, comma-separated, e.g. 0x00,0x13,0xa2,...
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        for (int b : address) {
            s.append(s.length() == 0 ? "" : ",").append(String.format("0x%02x", b));
        }
        return s.toString();
    }
}
