/*
 * Stand-in for the Zephyr HxM heart-rate strap library (zephyr.android.HxMBT), which no package
 * registry serves: a plain replacement with the members ZephyrDevice uses. It opens the strap's
 * serial link and parses the packets the strap sends.
 */
package zephyr.android.HxMBT;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The byte stream from the strap, handed on to each protocol that reads it.
 */
public class BTComms {

    private final InputStream in;
    private final List<ZephyrProtocol> protocols = new CopyOnWriteArrayList<ZephyrProtocol>();

    BTComms(InputStream in) {
        this.in = in;
    }

    void addProtocol(ZephyrProtocol protocol) {
        protocols.add(protocol);
    }

    void readUntilClosed() throws IOException {
        byte[] buffer = new byte[256];
        int count;
        while ((count = in.read(buffer)) > 0) {
            for (ZephyrProtocol protocol : protocols) {
                protocol.received(buffer, count);
            }
        }
    }
}
