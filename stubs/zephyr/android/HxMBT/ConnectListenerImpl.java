/*
 * Stand-in for the Zephyr HxM heart-rate strap library (zephyr.android.HxMBT), which no package
 * registry serves: a plain replacement with the members ZephyrDevice uses. It opens the strap's
 * serial link and parses the packets the strap sends.
 */
package zephyr.android.HxMBT;

import android.os.Handler;

/**
 * Told by BTClient.start() that the link is up. This base hooks the packet listener it was given,
 * if any, to the client's packets; subclasses override Connected to do their own.
 */
public class ConnectListenerImpl {

    private final ZephyrPacketListener packetListener;

    /**
     * @param handler the owner's handler; this base posts nothing to it
     * @param packetListener told of every packet once connected, or null
     */
    public ConnectListenerImpl(Handler handler, ZephyrPacketListener packetListener) {
        this.packetListener = packetListener;
    }

    public void Connected(ConnectedEvent<BTClient> eventArgs) {
        if (packetListener != null) {
            new ZephyrProtocol(eventArgs.getSource().getComms()).addZephyrPacketEventListener(packetListener);
        }
    }

    /**
     * Reads the heart-rate, speed and distance packet (message 0x26). Offsets are into its
     * 55-byte payload.
     */
    public static class HRSpeedDistPacketInfo {
        private static final int HEART_RATE = 9;
        private static final int INSTANT_SPEED = 49;

        /**
         * The heart rate byte as it stands, so a rate above 127 comes back negative: mask it with
         * 0xFF.
         */
        public int GetHeartRate(byte[] payload) {
            return payload[HEART_RATE];
        }

        /**
         * The speed in meters per second, sent in 1/256 m/s, low byte first.
         */
        public double GetInstantSpeed(byte[] payload) {
            int raw = (payload[INSTANT_SPEED] & 0xFF) | ((payload[INSTANT_SPEED + 1] & 0xFF) << 8);
            return raw / 256.0;
        }
    }
}
