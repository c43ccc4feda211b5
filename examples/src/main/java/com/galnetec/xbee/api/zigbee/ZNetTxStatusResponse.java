/*
 * Reads the frame id, 16-bit address and delivery status from a transmit status frame;
 * XBee.sendSynchronous compares the frame id with its request's to find the answer.
 */
package com.galnetec.xbee.api.zigbee;

import com.galnetec.xbee.api.ApiId;
import com.galnetec.xbee.api.XBeeAddress16;
import com.galnetec.xbee.api.XBeeResponse;

/**
 * ZigBee transmit status (API id 0x8B): frame id, 16-bit address, retry count, delivery status,
 * discovery status.
 */
public class ZNetTxStatusResponse extends XBeeResponse {

    public enum DeliveryStatus {
        SUCCESS, FAILURE
    }

    private final int frameId;
    private final XBeeAddress16 remoteAddress16;
    private final int deliveryStatus;

    public ZNetTxStatusResponse(int[] frameData) {
        frameId = frameData[1];
        remoteAddress16 = new XBeeAddress16(frameData[2], frameData[3]);
        // Index 4, the retry count, and index 6, the discovery status, are skipped; the frame
        // needs at least 6 entries or this throws.
        deliveryStatus = frameData[5];
    }

    @Override
    public ApiId getApiId() {
        return ApiId.ZNET_TX_STATUS_RESPONSE;
    }

    public int getFrameId() {
        return frameId;
    }

    public XBeeAddress16 getRemoteAddress16() {
        return remoteAddress16;
    }

    public DeliveryStatus getDeliveryStatus() {
        // Any nonzero status byte counts as FAILURE, whatever its value.
        return deliveryStatus == 0 ? DeliveryStatus.SUCCESS : DeliveryStatus.FAILURE;
    }
}
