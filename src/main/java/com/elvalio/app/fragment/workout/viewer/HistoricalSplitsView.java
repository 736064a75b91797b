/*
 * Shows a finished workout's per-split results as a table: a header row, one row per split and a
 * totals row, with the totals row placed in a separate footer table. The presenter must be
 * supplied through setDataModel before onCreateView, or the layout is inflated with empty tables.
 * setupSplitsTable first builds one SplitTableItem of display strings per row and then turns each
 * item into a TableRow of four TextViews. A table that already holds rows is left untouched, so
 * repeated calls do not duplicate rows.
 */
package com.elvalio.app.fragment.workout.viewer;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WSplit;
import com.elvalio.kit.workout.WorkoutPresenter;

import java.util.ArrayList;

public class HistoricalSplitsView extends Fragment implements WorkoutFragment {
    private static final String TAG = "WorkoutSplitsView";

    private static final Typeface TEXT_STYLE = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
    /**
     * Passed to TextView.setTextSize(float), which reads the value as scaled pixels (sp).
     */
    private final int TEXT_SIZE = 16;

    private TableLayout mainTable;
    private TableLayout footerTable;
    /**
     * Row model rebuilt on each table build: index 0 is the header, 1..n are the splits and the
     * last entry is the totals row.
     */
    private ArrayList<SplitTableItem> tableItems;

    /**
     * Count of split rows, excluding the header and totals rows.
     */
    private int numberOfSplits;

    private WorkoutView.WorkoutViewListener listener;
    private WorkoutPresenter workout;

    public HistoricalSplitsView() {
    }

    @Override
    public void setListener(WorkoutView.WorkoutViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDataModel(WorkoutPresenter workout) {
        this.workout = workout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //---Resource Creation--------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vl = inflater.inflate(R.layout.workout_historical_splits, container, false);
        mainTable = (TableLayout) vl.findViewById(R.id.workout_splits_table);
        footerTable = (TableLayout) vl.findViewById(R.id.workout_splits_footer_table);
        // setupSplitsTable dereferences workout, so without a presenter the tables stay empty.
        if (workout == null) {
            return vl;
        }

        setupSplitsTable();
        return vl;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //---View Interaction---------------------------------------------

    public void setupSplitsTable(){
        DebugLog.i(TAG, "Setting Up Splits Table");


        // The tables keep their rows for the life of the view, so a second call would otherwise
        // append a second copy of every row.
        if(mainTable.getChildCount() > 0 || footerTable.getChildCount() > 0){
            return;
        }

        //No splits to show so return.
        if(workout.getSplitsArray() == null
                || workout.getSplitsArray().isEmpty() ){
            return;
        }

        //Add a row for the table header
        tableItems = new ArrayList<SplitTableItem>();
        SplitTableItem headerItem = new SplitTableItem();
        headerItem.currentSplit = getString(R.string.split);
        headerItem.distance = getString(R.string.distance);
        headerItem.time = getString(R.string.time);
        // The fourth header cell reads pace for run/walk/hike and speed otherwise, but the column
        // can show BPM instead (see the column 3 branch), in which case the header's bpm label is
        // used.
        headerItem.pace = getString(workout.getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()?R.string.pace:R.string.speed);
        headerItem.bpm = getString(R.string.bpm);
        tableItems.add(headerItem);

        ArrayList<WSplit> splitsArray = workout.getSplitsArray();

        for(int position = 0; position < splitsArray.size(); position++) {
            SplitTableItem splitItem = new SplitTableItem();
            // Splits are numbered from 1 for display.
            splitItem.currentSplit = String.format("%d", position + 1);
            splitItem.time = StringUtil.formatSeconds(splitsArray.get(position).getTotalSeconds(), false, false);
            // Lap strings are fetched by the same index as splitsArray, so the presenter's laps
            // must line up with its splits.
            splitItem.distance = workout.getDistanceStringForLap(position);
            splitItem.pace = workout.getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()?workout.getPaceStringForLap(position):workout.getSpeedStringForLap(position);
            splitItem.bpm = workout.getBPMStringForLap(position);
            tableItems.add(splitItem);
        }

        // The total comes from the last split's cumulative sensor distance: footpod for
        // run/walk/hike, bike sensor otherwise, read in miles and converted when the profile is
        // metric.
        float totalDistanceMiles = 0;
        if(workout.getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()) {
            totalDistanceMiles = splitsArray.get(splitsArray.size() - 1).getTotalFootpodDistance();
        }else{
            totalDistanceMiles = splitsArray.get(splitsArray.size() - 1).getTotalBikeSensorDistance();
        }

        float totalDistanceForDisplay = totalDistanceMiles;

        Profile profile = Profile.getInstance(getActivity());
        if(!profile.isUnitOfMeasureStandard()){
            totalDistanceForDisplay = UnitsUtil.milesToKilometers(totalDistanceForDisplay);
        }
        SplitTableItem totalItem = new SplitTableItem();
        // The totals row reuses the last split's number and time strings; with 5 splits it shows
        // "5" and the fifth split's time.
        totalItem.currentSplit = tableItems.get(tableItems.size() - 1).currentSplit;
        // A negative distance is shown as 0.00; 3.1 miles in metric becomes 4.99 (3.1 × 1.609344 ≈
        // 4.989), formatted with the default locale.
        if(totalDistanceForDisplay >= 0) {
            totalItem.distance = String.format("%.2f", totalDistanceForDisplay);
        }else{
            totalItem.distance = "0.00";
        }
        totalItem.time = tableItems.get(tableItems.size() - 1).time;
        // The totals row always takes the average speed string, whatever the workout type.
        totalItem.pace = workout.getAvgSpeed();
        totalItem.bpm = String.format("%1.0f", workout.getAvgBPM());

        numberOfSplits = splitsArray.size();
        DebugLog.i(TAG, "Number of Splits: " + numberOfSplits);

        tableItems.add(totalItem);
        TextView[][] splitTable = new TextView[tableItems.size()][4];
        TableRow[] rowArray = new TableRow[tableItems.size()];

        // Density is truncated to an int before scaling, so a 2.625 density gives 2 × 10 = 20 px
        // of bottom padding per row.
        int padding = 10*(int)getResources().getDisplayMetrics().density;

        int row, col;
        // Accent colour for split rows; the header and totals rows are switched to the theme text
        // colour below.
        int color = ContextCompat.getColor(getActivity(), FDTheme.isDarkTheme()? R.color.elvalio_yellow:R.color.elvalio_blue);
        for(row = 0; row < tableItems.size(); row++) {
            rowArray[row] = new TableRow(getActivity());
            rowArray[row].setPadding(0, 0, 0, padding);
            for (col = 0; col < 4; col++) {
                splitTable[row][col] = new TextView(getActivity());
                splitTable[row][col].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                splitTable[row][col].setTypeface(TEXT_STYLE);
                splitTable[row][col].setTextSize(TEXT_SIZE);
                splitTable[row][col].setTextColor(color);

                if(row == 0 || row == tableItems.size() - 1){
                    splitTable[row][col].setTextColor(FDTheme.getTextColor());
                }

                SplitTableItem item = tableItems.get(row);
                if(col == 0) {
                    splitTable[row][col].setText(item.currentSplit);
                }else if(col == 1){
                    splitTable[row][col].setText(item.distance);
                }else if(col == 2){
                    splitTable[row][col].setText(item.time);
                }else if(col == 3){
                    // Workout types 1 and 4, or heart data without GPS, put BPM in the fourth
                    // column and otherwise pace or speed; the test uses the workout, so every row,
                    // header and totals included, picks the same field.
                    if(workout.getWorkoutType() == 1 || workout.getWorkoutType() == 4 || (workout.hasHeartData() && !workout.hasGPSData())){
                        splitTable[row][col].setText(item.bpm);
                    }else {
                        splitTable[row][col].setText(item.pace);
                    }
                }
                rowArray[row].addView(splitTable[row][col]);
            }

            // Only the last row, the totals, goes to the footer table.
            if(row < tableItems.size() - 1) {
                mainTable.addView(rowArray[row]);
            }else{
                footerTable.addView(rowArray[row]);
            }
        }
    }

    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean sync, boolean reconnected) {

    }

    @Override
    public void onSelected(boolean selected) {
    }

    @Override
    public void setDaylightMode(boolean daylightMode) {
    }

    @Override
    public void setOrientation(int orientation) {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void setSeriesType(int type) {
    }

    /**
     * Holds one row's display strings; header, split and totals rows all use it.
     */
    private static class SplitTableItem{
        String currentSplit;
        String distance;
        String time;
        String pace;
        String bpm;
    }
}
