package android.support.v13.view;

/**
 * Stand-in (stubs/) for support-v13's ViewCompat, which the registry doesn't serve. Its static
 * helpers (setNestedScrollingEnabled, ...) are support-v4's, inherited.
 */
public class ViewCompat extends android.support.v4.view.ViewCompat {

    private ViewCompat() {
    }
}
