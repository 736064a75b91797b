/*
 * Follows one custom heart rate zone set through its life, reading the server's copy back after
 * each sync. The set is created from settings and made the default, synced, then used to start a
 * workout, edited twice and deleted. The static helpers have package access. menu taps a drawer
 * item, and sync runs the full sync screen to its end. serverZoneSets asks the zone endpoint for
 * everything since the epoch start, and open clicks one row of the zone list. Each server check
 * depends on a sync that follows the local change, so the order of edits, syncs and reads matters.
 */
package com.elvalio.app.activity.targetzones;

import static com.elvalio.app.Screens.byText;
import static com.elvalio.app.Screens.synced;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.EditText;
import android.widget.ListView;

import com.elvalio.app.R;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.settings.SettingsActivity;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.app.activity.workout.ManualEntryActivityTest;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetHeartZoneSetList;
import com.elvalio.kit.workout.Workout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** A zone set made, made the default, synced, used by a workout, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
public class ZoneListActivityTest {

    /**
     * Advancing the main looper one second lets the drawer action start its screen before the
     * caller looks for it.
     */
    static void menu(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.main_navigation_menu)).getMenu().performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Menu → Sync, the full sync, run to its end. */
    static void sync(MainActivity main) throws Exception {
        menu(main, R.id.menu_sync);
        synced(SignedIn.nextScreen(main, MyDataSync.class));
    }

    /** The zone sets the server holds, asked the way the zone sync asks, from the start. */
    static JSONArray serverZoneSets(Context context) throws Exception {
        HttpConnection http = new HttpConnection(null);
        // The dateFrom is the epoch start, the earliest date the request can name, so no zone set
        // is left out by its timestamp.
        http.request(DeviceConfig.getInstance(context).getWeblockerAPI("zone_set/get_by_timestamp"),
                "{\"deviceId\":\"" + ElvalioAccount.getInstance(context).getDeviceId()
                        + "\",\"customZoneSets\":{\"dateFrom\":\"1970-01-01T00:00:00\"}}", false);
        // Unwraps response.customZoneSets. A reply without either key throws JSONException.
        return new JSONObject(HttpConnection.getStringFromResponse(http.getResponse()))
                .getJSONObject("response").getJSONArray("customZoneSets");
    }

    static ZoneActivity open(ZoneListActivity list, int position) {
        ListView rows = list.findViewById(R.id.zone_list_activity_list);
        // performItemClick needs a row view, so the adapter builds a fresh one for that position.
        // The position is also passed as the row id.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        return SignedIn.nextScreen(list, ZoneActivity.class);
    }

    @Test
    public void zoneSetIsMadeSyncedUsedEditedAndDeleted() throws Exception {
        ManualEntryActivityTest.signIn("zones@example.com");
        // Local zone sets and the default id are cleared so the only custom set is the one made
        // below.
        TargetHeartZoneSetList.clear(SignedIn.app());
        Profile.getInstance(SignedIn.app()).setDefaultHeartRateZoneSetId(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(main, R.id.menu_settings);
        SettingsActivity settings = SignedIn.nextScreen(main, SettingsActivity.class);
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference(SettingsActivity.MY_HEART_RATE_ZONES_KEY).performClick();
        ZoneListActivity list = SignedIn.nextScreen(settings, ZoneListActivity.class);

        ZoneActivity zone = open(list, 0); // add zone set
        ((EditText) zone.findViewById(R.id.zone_activity_title_text)).setText("Tempo");
        ((EditText) zone.findViewById(R.id.zone_activity_zone_1_min)).setText("95");
        // Menu item 0 saves the new set. The confirmation dialog shows the save happened before
        // the default button is pressed.
        shadowOf(zone).clickMenuItem(0);
        assertEquals("Zone set has been saved.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        zone.findViewById(R.id.zone_activity_default_button).performClick();
        zone.finish();

        sync(main);
        JSONArray onServer = serverZoneSets(main);
        assertEquals(1, onServer.length());
        // The server copy keeps the zone 1 minimum of 95, and the profile's default id must now
        // equal the id the server assigned.
        assertEquals(95, onServer.getJSONObject(0).getJSONObject("zone1").getInt("bpmMin"));
        String serverId = onServer.getJSONObject(0).getString("id");
        assertEquals(serverId, Profile.getInstance(main).getDefaultHeartRateZoneSetId());

        // the next workout, as it starts, sorts its heart rate by the default set
        Workout next = new Workout(main);
        // Starting the workout is what picks up the default set. Zone index 0 reads back the 95
        // typed as zone 1's minimum, so zones are counted from 0 here.
        next.initWorkoutStart();
        TargetHeartZoneSet used = next.getTargetHeartZoneSet();
        assertEquals("Tempo", used.getName());
        assertEquals(95, next.getZoneBPMRangeLow(used.getTargetHeartZone(0)));

        // edited: Edit, then the same item saves
        list = Robolectric.buildActivity(ZoneListActivity.class).setup().get();
        // The test expects the custom set at position 2 of a freshly built list.
        zone = open(list, 2);
        shadowOf(zone).clickMenuItem(1);
        ((EditText) zone.findViewById(R.id.zone_activity_title_text)).setText("Threshold");
        shadowOf(zone).clickMenuItem(1);
        // The title field being disabled after the second click shows the editor has left edit
        // mode.
        assertFalse(zone.findViewById(R.id.zone_activity_title_text).isEnabled());
        zone.finish();
        sync(main);
        // The rename reaches the server only through the sync that follows it.
        assertEquals("Threshold", serverZoneSets(main).getJSONObject(0).getString("name"));

        // edited again, then deleted before the next sync: the server drops it too
        list = Robolectric.buildActivity(ZoneListActivity.class).setup().get();
        zone = open(list, 2);
        shadowOf(zone).clickMenuItem(1);
        ((EditText) zone.findViewById(R.id.zone_activity_zone_5_max)).setText("160");
        shadowOf(zone).clickMenuItem(1);
        zone.finish();
        list = Robolectric.buildActivity(ZoneListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.zone_list_activity_list);
        // A long press asks to confirm deletion, and the positive button confirms it.
        list.onItemLongClick(rows, null, 2, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting the default set makes the profile fall back to a fixed built-in id.
        assertEquals("digifit_default_zones", Profile.getInstance(main).getDefaultHeartRateZoneSetId());
        assertNotNull(byText(list.getWindow().getDecorView(), "Add zone set"));
        sync(main);
        // The next sync removes the set from the server too, though its second edit was never
        // uploaded.
        assertEquals(0, serverZoneSets(main).length());
    }
}
