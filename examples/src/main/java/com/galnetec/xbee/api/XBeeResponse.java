package com.galnetec.xbee.api;

import com.galnetec.xbee.api.zigbee.ZNetRxResponse;
import com.galnetec.xbee.api.zigbee.ZNetTxStatusResponse;

/**
 * A frame received from the XBee.
 */
public abstract class XBeeResponse {

    public abstract ApiId getApiId();

    /**
     * Builds the response for unescaped frame data (API id first), or null for a frame type that
     * this package does not read.
     */
    static XBeeResponse parse(int[] frameData) {
        if (frameData[0] == ApiId.ZNET_TX_STATUS_RESPONSE.getValue()) {
            return new ZNetTxStatusResponse(frameData);
        }
        if (frameData[0] == ApiId.ZNET_RX_RESPONSE.getValue()) {
            return new ZNetRxResponse(frameData);
        }
        return null;
    }
}
