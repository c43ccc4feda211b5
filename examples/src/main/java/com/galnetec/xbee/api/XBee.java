package com.galnetec.xbee.api;

import com.fazecast.jSerialComm.SerialPort;
import com.galnetec.xbee.api.zigbee.ZNetTxRequest;
import com.galnetec.xbee.api.zigbee.ZNetTxStatusResponse;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * The XBee on a serial port, in API mode 2 (escaped frames). A daemon thread reads the frames and
 * hands each response to every listener and to a waiting sendSynchronous.
 */
public class XBee {

    private static final int START_BYTE = 0x7E;
    private static final int ESCAPE = 0x7D;

    private final Logger log = Logger.getLogger(XBee.class);
    private final List<PacketListener> listeners = new CopyOnWriteArrayList<>();
    private final BlockingQueue<ZNetTxStatusResponse> statusResponses = new LinkedBlockingQueue<>();
    private final AtomicInteger frameId = new AtomicInteger();
    private volatile SerialPort port;

    /**
     * Opens the port at 8N1 and starts reading frames.
     *
     * @throws IOException when the port does not open
     */
    public void open(String portName, int baudRate) throws IOException {
        SerialPort serialPort = SerialPort.getCommPort(portName);
        serialPort.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 0, 0);
        if (!serialPort.openPort()) {
            throw new IOException("could not open serial port " + portName);
        }
        port = serialPort;
        Thread reader = new Thread(this::readFrames, "XBee reader " + portName);
        reader.setDaemon(true);
        reader.start();
    }

    public boolean isConnected() {
        return port != null && port.isOpen();
    }

    public void addPacketListener(PacketListener listener) {
        listeners.add(listener);
    }

    /**
     * @return the next frame id, 1 to 255 (0 would ask the XBee for no status)
     */
    public int getNextFrameId() {
        return frameId.updateAndGet(id -> id % 255 + 1);
    }

    /**
     * Writes the request and waits for the response with its frame id. A request without a frame
     * id gets the next one. One call at a time.
     *
     * @throws TimeoutException when no such response comes within timeout milliseconds
     */
    public synchronized XBeeResponse sendSynchronous(ZNetTxRequest request, int timeout)
            throws IOException, InterruptedException, TimeoutException {
        if (request.getFrameId() == 0) {
            request.setFrameId(getNextFrameId());
        }
        statusResponses.clear();
        write(request.getFrameData());

        long deadline = System.currentTimeMillis() + timeout;
        for (long left = timeout; left > 0; left = deadline - System.currentTimeMillis()) {
            ZNetTxStatusResponse response = statusResponses.poll(left, TimeUnit.MILLISECONDS);
            if (response != null && response.getFrameId() == request.getFrameId()) {
                return response;
            }
        }
        throw new TimeoutException("no response to frame " + request.getFrameId() + " in " + timeout + " ms");
    }

    /**
     * Sends 0x7E, the length, the frame data and the checksum, escaping all but the first byte.
     */
    private void write(int[] frameData) throws IOException {
        int[] body = new int[frameData.length + 3];
        body[0] = frameData.length >> 8;
        body[1] = frameData.length & 0xFF;
        int sum = 0;
        for (int i = 0; i < frameData.length; i++) {
            body[i + 2] = frameData[i] & 0xFF;
            sum += body[i + 2];
        }
        body[body.length - 1] = 0xFF - (sum & 0xFF);

        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(START_BYTE);
        for (int b : body) {
            if (b == START_BYTE || b == ESCAPE || b == 0x11 || b == 0x13) {
                frame.write(ESCAPE);
                frame.write(b ^ 0x20);
            } else {
                frame.write(b);
            }
        }
        port.getOutputStream().write(frame.toByteArray());
        port.getOutputStream().flush();
    }

    private void readFrames() {
        InputStream in = port.getInputStream();
        try {
            for (int b = in.read(); b >= 0; b = in.read()) {
                if (b != START_BYTE) {
                    continue;
                }
                int length = readByte(in) << 8 | readByte(in);
                int[] frameData = new int[length];
                int sum = 0;
                for (int i = 0; i < length; i++) {
                    frameData[i] = readByte(in);
                    sum += frameData[i];
                }
                if (((sum + readByte(in)) & 0xFF) != 0xFF || length == 0) {
                    log.warn("frame with a bad checksum dropped");
                    continue;
                }
                dispatch(XBeeResponse.parse(frameData));
            }
            log.error("serial port closed");
        } catch (IOException e) {
            log.error("serial port closed: " + e);
        }
    }

    private void dispatch(XBeeResponse response) {
        if (response == null) {
            return;
        }
        if (response instanceof ZNetTxStatusResponse) {
            statusResponses.add((ZNetTxStatusResponse) response);
        }
        for (PacketListener listener : listeners) {
            try {
                listener.processResponse(response);
            } catch (RuntimeException e) {
                log.error("packet listener failed", e);
            }
        }
    }

    /**
     * Reads one byte, undoing the escape.
     */
    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b == ESCAPE) {
            b = in.read() ^ 0x20;
        }
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }
}
