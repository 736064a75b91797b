/*
 * Launches the app the way the home screen would and walks its opening screens. start() resolves
 * the launcher activity, builds each screen with Robolectric, prints its visible view tree through
 * the recursive print(), then reads the next intent that screen started. The walk ends after three
 * screens, when a screen starts nothing, or when a screen is still open after setup.
 */
package com.elvalio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.stubs.server.WeblockerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command of the README: the Android host's part and no more. It starts the server
 * replacement, starts the activity that the manifest's MAIN/LAUNCHER intent names, as a phone
 * would, and prints each screen it shows (visible views: id and text), following the screens
 * that the app itself opens. With -Dstart.signedIn=true the phone already holds a signed-in
 * account. Run: mvn -q test -Dtest=StartApp [-Dstart.signedIn=true]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        WeblockerServer.start();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean reads a system property and is true only for the text "true" in any
        // case, so without the flag the phone starts signed out.
        if (Boolean.getBoolean("start.signedIn")) {
            // Only local state is written, as SignedIn.account writes it; no account is made on
            // the server, so this device id is not one the server issued.
            ElvalioAccount.getInstance(app).setDeviceId("start-device");
            PrefUtil.putString(app, "license_agreement", "YES");
            PrefUtil.putString(app, "should_show_new_user_agreement", "agreed");
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Only the first match is used; if the manifest names no launcher activity, get(0) throws
        // and the run fails here.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        for (int screens = 0; intent != null && screens < 3; screens++) {
            // The launcher query intent has no component, so the first class comes from the
            // resolve info; intents that the screens start name their component.
            Class<? extends Activity> cls = Class.forName(intent.getComponent() != null
                    ? intent.getComponent().getClassName() : launcher.activityInfo.name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            Activity activity = controller.get();
            System.out.println("== screen: " + cls.getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
            if (!activity.isFinishing()) {
                print(activity.getWindow().getDecorView(), "  ");
            }
            // Started intents with no component, such as permission requests, are passed over.
            intent = shadowOf(activity).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null) {
                intent = shadowOf(activity).getNextStartedActivity();
            }
            // A screen that did not finish during setup is where the app waits for the user, so
            // the walk stops; only a screen that finished itself leads on.
            if (!activity.isFinishing()) {
                break;
            }
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids whose top byte is 0x7f, the package id of the app's own resources, are named:
        // 0x7f0a0012 >>> 24 gives 0x7f, while NO_ID (-1) and framework ids stay unnamed.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : null;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        // Children are still walked when this view has neither id nor text, so an unnamed
        // container adds indentation but prints no line.
        if (id != null || (text != null && text.length() > 0)) {
            System.out.println(indent + view.getClass().getSimpleName()
                    + (id != null ? " #" + id : "") + (text != null && text.length() > 0 ? " \"" + text + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
