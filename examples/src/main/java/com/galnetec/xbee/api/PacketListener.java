package com.galnetec.xbee.api;

/**
 * Receives every response that the XBee reads from the serial port.
 */
public interface PacketListener {

    void processResponse(XBeeResponse response);
}
