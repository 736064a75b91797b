/*
 * Stand-in for the Zephyr HxM heart-rate strap library (zephyr.android.HxMBT), which no package
 * registry serves: a plain replacement with the members ZephyrDevice uses. It opens the strap's
 * serial link and parses the packets the strap sends.
 */
package zephyr.android.HxMBT;

/**
 * Tells a connect listener which client has connected.
 */
public class ConnectedEvent<T> {

    private final T source;

    public ConnectedEvent(T source) {
        this.source = source;
    }

    public T getSource() {
        return source;
    }
}
