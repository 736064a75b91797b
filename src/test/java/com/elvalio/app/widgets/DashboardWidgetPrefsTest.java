/*
 * Checks which values the first dashboard widget of a live run shows, and in which colors. A
 * running workout of type 128 is set up, the live stats layout is inflated, and its bpm_widget is
 * wrapped in DashboardWidgetPrefs with the run as data model. update is called twice on the same
 * widget. The first call runs with no strap and the daylight theme. The second runs with an
 * HXM-named device added as a Bluetooth classic sensor and daylight turned off.
 */
package com.elvalio.app.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.SignedIn;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutType;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardWidgetPrefsTest {

    @Test
    public void aPairedStrapAndTheThemeChooseWhatARunsFirstWidgetShows() throws Exception {
        SignedIn.account("dashboard@example.com", "secret1");
        Application app = SignedIn.app();
        // The profile is cleared so the theme starts from its default, which the first check
        // expects to be the daylight colors.
        Profile.getInstance(app).clear();
        SensorList sensors = SensorList.getInstance(app);
        // Removes any sensor of type 1 left by another test, so the first update runs without a
        // strap.
        sensors.deleteAllSensorsForType(1);
        WorkoutManager.getInstance(app).setupWorkout(WorkoutTypeDefManager.getWorkoutTypeDefinition(128, 0),
                false, WorkoutType.WorkoutLocation.WORKOUT_LOCATION_OUTDOORS);
        Workout run = WorkoutManager.getInstance(app).getActiveWorkout().getWorkout();
        View stats = LayoutInflater.from(app).inflate(R.layout.workout_live_stats, null);
        DashboardWidgetPrefs first = new DashboardWidgetPrefs((DashboardWidget) stats.findViewById(R.id.bpm_widget), 1);
        first.setDataModel(run);
        // These views are looked up once, and update changes their text and color in place, so the
        // same references are checked after both calls.
        TextView units = (TextView) stats.findViewById(R.id.bpm_widget).findViewById(R.id.primary_units);
        TextView center = (TextView) stats.findViewById(R.id.bpm_widget).findViewById(R.id.secondary_text_center);

        // No strap: the run's time leads, in daylight colors.
        first.update();
        assertEquals(run.getElapsedTime(), ((TextView) stats.findViewById(R.id.bpm_widget).findViewById(R.id.primary_text)).getText().toString());
        assertEquals(Color.BLACK, center.getCurrentTextColor());

        // A paired strap, switched on, and the dark theme: the heart rate leads, in white.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice strap = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:07:80:55:66:77");
        shadowOf(strap).setName("HXM034567");
        sensors.createAndAddBluetoothClassicDevice(strap);
        Profile.getInstance(app).setDaylightEnabled(false);
        // The second update must pick up both changes made since the first: the new sensor and the
        // dark theme.
        first.update();
        assertEquals(run.getCurrBPMTitle(), units.getText().toString());
        assertEquals(run.getBPMPercent(), center.getText().toString());
        assertEquals(Color.WHITE, center.getCurrentTextColor());
    }
}
