/*
 * Stand-in for the Zephyr HxM heart-rate strap library (zephyr.android.HxMBT), which no package
 * registry serves: a plain replacement with the members ZephyrDevice uses. It opens the strap's
 * serial link and parses the packets the strap sends.
 */
package zephyr.android.HxMBT;

/**
 * Carries a packet to a packet listener.
 */
public class ZephyrPacketEvent {

    private final ZephyrPacketArgs packet;

    public ZephyrPacketEvent(ZephyrPacketArgs packet) {
        this.packet = packet;
    }

    public ZephyrPacketArgs getPacket() {
        return packet;
    }
}
