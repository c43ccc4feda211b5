package com.galnetec.xbee.api;

/**
 * API identifiers of the frames that this package reads.
 */
public enum ApiId {

    ZNET_TX_STATUS_RESPONSE(0x8B),
    ZNET_RX_RESPONSE(0x90);

    private final int value;

    ApiId(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
