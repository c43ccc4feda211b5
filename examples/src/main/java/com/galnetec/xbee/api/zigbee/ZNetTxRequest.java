/*
 * Builds the frame data of a transmit request from a 64-bit destination, a 16-bit destination and
 * a payload; XBee.sendSynchronous assigns a frame id while it is 0 and adds length, checksum and
 * escapes.
 */
package com.galnetec.xbee.api.zigbee;

import com.galnetec.xbee.api.XBeeAddress16;
import com.galnetec.xbee.api.XBeeAddress64;

/**
 * ZigBee transmit request (API id 0x10).
 */
public class ZNetTxRequest {

    public static final int API_ID = 0x10;

    private int frameId;
    private final XBeeAddress64 destAddr64;
    /**
     * The broadcast 16-bit address 0xFFFE applies unless setDestAddr16 replaces it.
     */
    private XBeeAddress16 destAddr16 = XBeeAddress16.ZNET_BROADCAST;
    private final int[] payload;

    public ZNetTxRequest(XBeeAddress64 destAddr64, int[] payload) {
        this.destAddr64 = destAddr64;
        this.payload = payload.clone();
    }

    public int getFrameId() {
        return frameId;
    }

    public void setFrameId(int frameId) {
        this.frameId = frameId;
    }

    public void setDestAddr16(XBeeAddress16 destAddr16) {
        this.destAddr16 = destAddr16;
    }

    /**
     * Frame data: API id, frame id, 64-bit and 16-bit destination, radius 0, options 0, payload.
     */
    public int[] getFrameData() {
        // Fourteen header entries precede the payload; indexes 12 and 13, radius and options, stay
        // 0 from array initialisation, so a 3-byte payload gives 17 entries.
        int[] data = new int[14 + payload.length];
        data[0] = API_ID;
        data[1] = frameId;
        System.arraycopy(destAddr64.getAddress(), 0, data, 2, 8);
        data[10] = destAddr16.getMsb();
        data[11] = destAddr16.getLsb();
        System.arraycopy(payload, 0, data, 14, payload.length);
        return data;
    }
}
