/*
 * Stand-in for the Zephyr HxM heart-rate strap library (zephyr.android.HxMBT), which no package
 * registry serves: a plain replacement with the members ZephyrDevice uses. It opens the strap's
 * serial link and parses the packets the strap sends.
 */
package zephyr.android.HxMBT;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Cuts the strap's byte stream into packets and tells the listeners of each good one. A packet is
 * STX (0x02), message ID, payload length, the payload, a CRC-8 of the payload (polynomial 0x8C,
 * bits taken low first) and ETX (0x03); a bad length or CRC drops it.
 */
public class ZephyrProtocol {

    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private static final int MAX_PAYLOAD = 128;

    private static final int WAIT_STX = 0;
    private static final int READ_ID = 1;
    private static final int READ_LENGTH = 2;
    private static final int READ_PAYLOAD = 3;
    private static final int READ_CRC = 4;
    private static final int READ_ETX = 5;

    private final List<ZephyrPacketListener> listeners = new CopyOnWriteArrayList<ZephyrPacketListener>();

    private int state = WAIT_STX;
    private int msgID;
    private byte[] payload;
    private int payloadCount;
    private int crc;

    public ZephyrProtocol(BTComms comms) {
        comms.addProtocol(this);
    }

    public void addZephyrPacketEventListener(ZephyrPacketListener listener) {
        listeners.add(listener);
    }

    void received(byte[] data, int count) {
        for (int i = 0; i < count; i++) {
            received(data[i] & 0xFF);
        }
    }

    private void received(int b) {
        switch (state) {
            case WAIT_STX:
                if (b == STX) {
                    state = READ_ID;
                }
                break;
            case READ_ID:
                msgID = b;
                state = READ_LENGTH;
                break;
            case READ_LENGTH:
                if (b > MAX_PAYLOAD) {
                    state = WAIT_STX;
                    break;
                }
                payload = new byte[b];
                payloadCount = 0;
                state = (b == 0) ? READ_CRC : READ_PAYLOAD;
                break;
            case READ_PAYLOAD:
                payload[payloadCount++] = (byte) b;
                if (payloadCount == payload.length) {
                    state = READ_CRC;
                }
                break;
            case READ_CRC:
                crc = b;
                state = READ_ETX;
                break;
            case READ_ETX:
                state = WAIT_STX;
                if (b == ETX && crc == crc8(payload)) {
                    ZephyrPacketEvent event = new ZephyrPacketEvent(new ZephyrPacketArgs(msgID, payload));
                    for (ZephyrPacketListener listener : listeners) {
                        listener.ReceivedPacket(event);
                    }
                }
                break;
        }
    }

    static int crc8(byte[] data) {
        int crc = 0;
        for (byte value : data) {
            crc ^= value & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return crc;
    }
}
