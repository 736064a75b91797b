package com.elvalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.weblocker.SyncManager;
import com.elvalio.kit.weblocker.SyncStatusObject;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * Test support for the job tests: the phone and the app's start, the user's taps and typing (views
 * found by their text, the drawer of the main screen, the preference screens, the pickers and
 * dialogs the screens open), waiting for the app's background work and for MyDataSync, the syncs
 * that carry changes to the server replacement, and singletons dropped as a new process drops them.
 */
public final class Screens {

    private Screens() {
    }

    /** A phone that holds no account (as after LogoutActivity), with the server running. */
    public static void newPhone() throws Exception {
        SignedIn.server();
        ElvalioAccount.getInstance(SignedIn.app()).clear();
        Profile.getInstance(SignedIn.app()).clear();
        PrefUtil.clearData(SignedIn.app());
    }

    /** The app's start: the launcher's activity, as a phone starts it. */
    public static Activity start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(SignedIn.app().getPackageName());
        String name = SignedIn.app().getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup().get();
    }

    /**
     * Idles the main looper until `done` holds (the app's AsyncTasks, threads and server calls run
     * beside it), then once more; fails when it does not hold within 30 s.
     */
    public static void until(Callable<Boolean> done) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; !done.call(); i++) {
            if (i == 1500) {
                fail("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drops the singleton that `type` keeps in its static field "instance", as a new process would:
     * the next getInstance() makes it anew for this test's application, from its store.
     */
    public static void restart(Class<?> type) throws Exception {
        java.lang.reflect.Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs a sync of this type (SyncManager.WORKOUTS_SYNC, ...) on this thread; no one listens to its steps. */
    public static void runSync(int syncType) {
        SyncManager sync = new SyncManager(SignedIn.app());
        sync.configure(syncType);
        sync.beginSyncing(new SyncManager.SyncStepListener() {
            public void syncStepFailed(SyncManager.SyncStep step, String error) {
            }

            public void syncStepComplete(SyncManager.SyncStep step, JSONObject response) {
            }

            public void syncCompleted(boolean sessionExpired) {
            }

            public void onSyncStatus(SyncStatusObject status) {
            }
        });
    }

    /** Taps a drawer entry of the main screen; returns the intent of the screen it opens. */
    public static Intent drawerIntent(Activity main, int menuId) {
        NavigationView nav = (NavigationView) main.findViewById(R.id.main_navigation_menu);
        nav.getMenu().performIdentifierAction(menuId, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(main).getNextStartedActivity();
    }

    /** The intent of the next activity that `from` started, checked to be `expected`; the screen is not made. */
    public static Intent nextIntent(Activity from, Class<? extends Activity> expected) {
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

    /** Taps the view of `activity`'s screen (below its action bar) that shows the string `textId`. */
    public static void tap(Activity activity, int textId) {
        String text = activity.getString(textId);
        View view = first(activity.findViewById(android.R.id.content), TextView.class,
                shown -> shown.getVisibility() == View.VISIBLE && text.contentEquals(shown.getText()));
        assertNotNull("no view shows " + text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The dialog shown last, while it shows (a progress dialog counts as none). */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    /** Waits for the next alert, closes it with its first button and returns its message. */
    public static String alert() throws Exception {
        until(() -> dialog() != null);
        Dialog dialog = dialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        button(dialog, DialogInterface.BUTTON_POSITIVE);
        return message;
    }

    /** Presses a button of the dialog. */
    public static void button(Dialog dialog, int which) {
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((AlertDialog) dialog).getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item at `position` of the list dialog shown last. */
    public static void pick(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(field(dialog(), ListView.class)).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types the digits ("72.5") on the picker dialog shown last (a number, time or date picker)
     * and presses its done button.
     */
    public static void keypad(String digits) {
        shadowOf(Looper.getMainLooper()).idle();
        View picker = dialog().getWindow().getDecorView();
        for (char c : digits.toCharArray()) {
            button(picker, String.valueOf(c)).performClick();
        }
        picker.findViewById(R.id.done_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of type `type` in the dialog. */
    public static <T extends View> T field(Dialog dialog, Class<T> type) {
        return first(dialog.getWindow().getDecorView(), type, view -> true);
    }

    /** Waits until the sync screen has run its sync to the end, and checks that it says the sync is complete. */
    public static MyDataSync synced(MyDataSync sync) throws Exception {
        until(() -> sync.findViewById(R.id.my_data_sync_done).getVisibility() == View.VISIBLE);
        assertEquals(sync.getString(R.string.sync_complete), ((TextView) sync.findViewById(R.id.sync_text)).getText().toString());
        return sync;
    }

    /**
     * Lets the full sync that `from` started run against the server, presses Done and hands
     * MyDataSync's result back to `from`, as Android does.
     */
    public static void sync(Activity from) throws Exception {
        MyDataSync sync = synced(SignedIn.nextScreen(from, MyDataSync.class));
        tap(sync, R.string.done);
        shadowOf(from).receiveResult(sync.getIntent(), shadowOf(sync).getResultCode(), null);
    }

    /** The first text field under root. */
    public static EditText field(View root) {
        return first(root, EditText.class, field -> true);
    }

    /** The first visible button under root with this text. */
    public static Button button(View root, String text) {
        return first(root, Button.class, button -> button.getVisibility() == View.VISIBLE && text.contentEquals(button.getText()));
    }

    /** The first text view under root, shown or not, with this text. */
    public static TextView byText(View root, String text) {
        return first(root, TextView.class, view -> text.contentEquals(view.getText()));
    }

    /** The first view under root (root itself included, depth first) of type `type` that `wanted` accepts. */
    private static <T extends View> T first(View root, Class<T> type, Predicate<T> wanted) {
        if (type.isInstance(root) && wanted.test(type.cast(root))) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = first(((ViewGroup) root).getChildAt(i), type, wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
