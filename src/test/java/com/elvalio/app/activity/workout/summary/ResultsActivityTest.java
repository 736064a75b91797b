/*
 * Drives the results screens end to end after two workouts are entered by hand: 30 minutes, 3.00
 * distance and 250 calories, then 45 minutes, 5.00 and 400. The test checks the totals, uploads
 * the workouts with a pull to refresh, and reads the bests back from the server on a fresh results
 * screen. It then edits the older workout's title in the viewer and deletes the newer one from the
 * list. Last, it checks that totals, bests and the per-type summary now come from the one workout
 * left. The steps share the signed-in account, the workout history singleton and the server, so
 * they depend on running in this order.
 */
package com.elvalio.app.activity.workout.summary;

import static com.elvalio.app.Screens.byText;
import static com.elvalio.app.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.workout.ManualEntryActivityTest;
import com.elvalio.kit.workout.WorkoutHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Results by range, bests, the viewer, notes and a delete, after two workouts entered by hand. */
@RunWith(RobolectricTestRunner.class)
public class ResultsActivityTest {

    /** The right-hand value of the row titled left in the table with this id. */
    static String row(View screen, int table, String left) {
        // Each child of the table is one row, searched in order; the first row holding a view with
        // the left text wins.
        ViewGroup rows = screen.findViewById(table);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View found = byText(rows.getChildAt(i), left);
            if (found != null) {
                // The matched label's parent is the row, and its last child holds the value,
                // however many views come between.
                ViewGroup item = (ViewGroup) found.getParent();
                return ((TextView) item.getChildAt(item.getChildCount() - 1)).getText().toString();
            }
        }
        // Null when no row carries the label, so an assertion on a missing row fails with null
        // rather than throwing.
        return null;
    }

    @Test
    public void twoWorkoutsAreTotalledViewedEditedAndOneDeleted() throws Exception {
        // The account must be signed in before the main screen is built, so that the entries
        // belong to it.
        ManualEntryActivityTest.signIn("results@example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each entry screen is finished so the next entry, and later the results screen, start
        // from the main screen.
        ManualEntryActivityTest.enter(main, 30, "3", "250").finish();
        ManualEntryActivityTest.enter(main, 45, "5", "400").finish();
        ((NavigationView) main.findViewById(R.id.main_navigation_menu)).getMenu().performIdentifierAction(R.id.menu_activity_list, 0);
        // Idling the main looper lets the menu action start its activity before nextScreen looks
        // for it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ResultsActivity results = SignedIn.nextScreen(main, ResultsActivity.class);
        View screen = results.getWindow().getDecorView();

        // this month's totals, and per type
        assertEquals("2", row(screen, R.id.results_summary_table, "Activities"));
        // 3.00 + 5.00 gives 8.00.
        assertEquals("8.00", row(screen, R.id.results_summary_table, "Distance"));
        // 30 + 45 minutes is 75 minutes, shown as 1:15:00.
        assertEquals("1:15:00", row(screen, R.id.results_summary_table, "Duration"));
        assertEquals("650", row(screen, R.id.results_summary_table, "Calories"));
        // 650 calories over 2 workouts gives an average of 325.
        assertEquals("325", row(screen, R.id.results_averages_table, "Calories"));
        // Both entries are counted under Cardio, so that row reads 2.
        assertEquals("2", row(screen, R.id.results_summary_by_workout_type_list, "Cardio"));

        // the list uploads them; the bests come from the server
        ManualEntryActivityTest.pullToRefresh(results, "ResultsWorkoutView");
        // Waits until both workouts have reached the server, because the bests are computed there.
        until(() -> WorkoutHistory.getInstance(results).getCloudWorkouts().size() == 2);
        results.finish();
        // A new screen, opened at tab index 2, asks the server for its bests after the upload.
        ResultsActivity again = Robolectric.buildActivity(ResultsActivity.class, new Intent().putExtra(ResultsActivity.START_TAB, 2)).setup().get();
        ManualEntryActivityTest.pullToRefresh(again, "ResultsBestView");
        View bests = again.findViewById(R.id.results_best_distance_table);
        // 5.00 is the longer entry's distance, so its appearance shows the server's bests have
        // arrived.
        until(() -> byText(bests, "5.00") != null);

        // the older workout in the viewer; its title edited and saved to the server
        RecyclerView list = again.findViewById(R.id.results_workout_list);
        // The list is newest first, so position 1 is the 30-minute entry, which the 30:00 check
        // below confirms.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        WorkoutViewer viewer = SignedIn.nextScreen(again, WorkoutViewer.class);
        until(() -> byText(viewer.getWindow().getDecorView(), "Edit") != null);
        assertNotNull(byText(viewer.getWindow().getDecorView(), "30:00"));
        byText(viewer.getWindow().getDecorView(), "Edit").performClick();
        // Idles the looper so the notes dialog opened by Edit exists before getLatestDialog reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog notes = ShadowDialog.getLatestDialog();
        ((EditText) notes.findViewById(R.id.notes_editor_workout_title)).setText("Easy spin");
        notes.findViewById(R.id.notes_editor_save_button).performClick();
        until(() -> byText(viewer.getWindow().getDecorView(), "Easy spin") != null);
        // The history is also sorted newest first, so index 1 is the edited workout.
        assertEquals("Easy spin", WorkoutHistory.getInstance(viewer).sortedWorkouts().get(1).notesTitle);
        viewer.finish();

        // the newer workout, which held the bests, deleted from the list, here and on the server
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // The positive button of the delete confirmation carries out the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> WorkoutHistory.getInstance(again).getNumberOfWorkouts() == 1);
        // One workout is left on the server as well as on the device.
        assertEquals(1, ManualEntryActivityTest.serverWorkouts());

        // A new screen reads the totals again now that the history holds one workout.
        ResultsActivity after = Robolectric.buildActivity(ResultsActivity.class, new Intent().putExtra(ResultsActivity.START_TAB, 1)).setup().get();
        View total = after.getWindow().getDecorView();
        assertEquals("1", row(total, R.id.results_summary_table, "Activities"));
        // Only the 3.00 entry is left.
        assertEquals("3.00", row(total, R.id.results_summary_table, "Distance"));
        View afterBests = after.findViewById(R.id.results_best_distance_table);
        until(() -> byText(afterBests, "3.00") != null);
        // The deleted workout's 5.00 no longer appears among the bests.
        assertNull(byText(afterBests, "5.00"));
        // The remaining workout now holds the best time, listed under its edited title.
        assertNotNull(byText(after.findViewById(R.id.results_best_time_table), "Easy spin"));

        // the per-type summary of the remaining workout
        ((View) byText(after.findViewById(R.id.results_summary_by_workout_type_list), "Cardio").getParent()).performClick();
        ResultsSummaryByWorkoutTypeActivity byType = SignedIn.nextScreen(after, ResultsSummaryByWorkoutTypeActivity.class);
        // The per-type duration reads 0:30:00, with hours, unlike the viewer's 30:00.
        assertEquals("0:30:00", row(byType.getWindow().getDecorView(), R.id.results_summary_by_workout_type_summary_table, "Duration"));
    }
}
