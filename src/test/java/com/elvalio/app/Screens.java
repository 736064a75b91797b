package com.elvalio.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.app.activity.sync.MyDataSync;

import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * Test support for the settings-area job tests: the drawer of the main screen, the preference
 * screens (a row tapped, a list entry chosen), the number pickers and dialogs the screens open,
 * and the syncs that carry their changes to the server replacement.
 */
public final class Screens {

    private Screens() {
    }

    /** Taps a drawer entry of the main screen; returns the intent of the screen it opens. */
    public static Intent drawerIntent(Activity main, int menuId) {
        NavigationView nav = (NavigationView) main.findViewById(R.id.main_navigation_menu);
        nav.getMenu().performIdentifierAction(menuId, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(main).getNextStartedActivity();
    }

    /** The next activity that `from` started, checked to be `expected`, without showing it. */
    public static Intent next(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The next activity that `from` started for a result. */
    public static Intent nextForResult(Activity from) {
        return shadowOf(from).getNextStartedActivityForResult().intent;
    }

    public static Preference preference(FragmentActivity screen, String key) {
        Fragment fragment = screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return ((PreferenceFragmentCompat) fragment).findPreference(key);
    }

    /** Taps the row of a preference. */
    public static void tap(FragmentActivity screen, String key) {
        preference(screen, key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a list preference and picks the entry with this value in its dialog. */
    public static void choose(FragmentActivity screen, String key, String value) {
        int index = ((ListPreference) preference(screen, key)).findIndexOfValue(value);
        tap(screen, key);
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        ListView items = ((AlertDialog) dialog.getDialog()).getListView();
        items.performItemClick(items, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types digits ("72.5") into the number picker the screen shows, then taps Set. */
    public static void enter(FragmentActivity screen, String digits) {
        shadowOf(Looper.getMainLooper()).idle();
        View picker = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getView() != null) {
                picker = f.getView();
            }
        }
        for (char c : digits.toCharArray()) {
            button(picker, String.valueOf(c)).performClick();
        }
        picker.findViewById(R.id.done_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the sync screen and waits until it says the sync is complete. */
    public static MyDataSync synced(Intent intent) throws InterruptedException {
        MyDataSync sync = Robolectric.buildActivity(MyDataSync.class, intent).setup().get();
        TextView text = (TextView) sync.findViewById(R.id.sync_text);
        String complete = sync.getString(R.string.sync_complete);
        for (int i = 0; i < 300 && !complete.contentEquals(text.getText()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(complete, text.getText().toString());
        return sync;
    }

    /** The first text field under root. */
    public static EditText field(View root) {
        if (root instanceof EditText) {
            return (EditText) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = field(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first visible button under root with this text. */
    public static View button(View root, String text) {
        if (root.getVisibility() == View.VISIBLE && root instanceof Button
                && text.contentEquals(((Button) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
