/*
 * Takes the unescaped frame data of a receive packet and keeps its 64-bit sender address and the
 * payload after the header.
 */
package com.galnetec.xbee.api.zigbee;

import com.galnetec.xbee.api.ApiId;
import com.galnetec.xbee.api.XBeeAddress64;
import com.galnetec.xbee.api.XBeeResponse;

import java.util.Arrays;

/**
 * ZigBee receive packet (API id 0x90): 64-bit source, 16-bit source, options, data.
 */
public class ZNetRxResponse extends XBeeResponse {

    private final XBeeAddress64 remoteAddress64;
    private final int[] data;

    public ZNetRxResponse(int[] frameData) {
        remoteAddress64 = new XBeeAddress64(Arrays.copyOfRange(frameData, 1, 9));
        // Index 0 is the API id, 1 to 8 the 64-bit source, 9 to 11 the 16-bit source and options,
        // so the payload starts at 12; a 12-entry frame gives an empty payload.
        data = Arrays.copyOfRange(frameData, 12, frameData.length);
    }

    @Override
    public ApiId getApiId() {
        return ApiId.ZNET_RX_RESPONSE;
    }

    public XBeeAddress64 getRemoteAddress64() {
        return remoteAddress64;
    }

    public int[] getData() {
        return data.clone();
    }
}
