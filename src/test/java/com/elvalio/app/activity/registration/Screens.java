package com.elvalio.app.activity.registration;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.profile.Profile;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Test support for the account jobs: the user's taps and typing, and waiting for the server. */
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

    /** Idles the main looper until `done` holds (the app's AsyncTasks talk to the server). */
    public static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Taps the view of `activity`'s screen (below its action bar) that shows the string `textId`. */
    public static void tap(Activity activity, int textId) {
        View view = find(activity.findViewById(android.R.id.content), activity.getString(textId));
        assertNotNull("no view shows " + activity.getString(textId), view);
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
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item at `position` of the list dialog shown last. */
    public static void pick(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(first(dialog().getWindow().getDecorView(), ListView.class)).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the digits on the picker dialog shown last (a number or a date picker) and presses its OK. */
    public static void keypad(String digits) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = dialog().getWindow().getDecorView();
        for (char c : digits.toCharArray()) {
            find(root, String.valueOf(c)).performClick();
        }
        find(root, "OK").performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of type `type` in the dialog. */
    public static <T extends View> T field(Dialog dialog, Class<T> type) {
        return first(dialog.getWindow().getDecorView(), type);
    }

    /**
     * Lets the full sync that `from` started run against the server, presses Done and hands
     * MyDataSync's result back to `from`, as Android does.
     */
    public static void sync(Activity from) throws Exception {
        MyDataSync sync = SignedIn.next(from, MyDataSync.class);
        until(() -> sync.findViewById(R.id.my_data_sync_done).getVisibility() == View.VISIBLE);
        tap(sync, R.string.done);
        shadowOf(from).receiveResult(sync.getIntent(), shadowOf(sync).getResultCode(), null);
    }

    private static View find(View root, CharSequence text) {
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView && text.toString().contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
