package android.support.v13.app;

/**
 * Stand-in (stubs/) for support-v13's ActivityCompat, which the registry doesn't serve. Its
 * static helpers (checkSelfPermission, requestPermissions, ...) are support-v4's, inherited.
 */
public class ActivityCompat extends android.support.v4.app.ActivityCompat {

    private ActivityCompat() {
    }
}
