/*
 * Stand-in for the Zephyr HxM heart-rate strap library (zephyr.android.HxMBT), which no package
 * registry serves: a plain replacement with the members ZephyrDevice uses. It opens the strap's
 * serial link and parses the packets the strap sends.
 */
package zephyr.android.HxMBT;

/**
 * Told of each packet a ZephyrProtocol reads.
 */
public interface ZephyrPacketListener {

    void ReceivedPacket(ZephyrPacketEvent eventArgs);
}
