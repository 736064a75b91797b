/*
 * Stand-in for the Zephyr HxM heart-rate strap library (zephyr.android.HxMBT), which no package
 * registry serves: a plain replacement with the members ZephyrDevice uses. It opens the strap's
 * serial link and parses the packets the strap sends.
 */
package zephyr.android.HxMBT;

/**
 * One packet from the strap: its message ID and its payload.
 */
public class ZephyrPacketArgs {

    private final int msgID;
    private final byte[] bytes;

    public ZephyrPacketArgs(int msgID, byte[] bytes) {
        this.msgID = msgID;
        this.bytes = bytes;
    }

    public int getMsgID() {
        return msgID;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
