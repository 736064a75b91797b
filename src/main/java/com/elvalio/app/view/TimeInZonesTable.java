/*
 * Builds a fixed table of bold, centered text with eight rows and three columns, showing time
 * spent in each zone. setup creates every row and cell in one pass. Row 0 holds the header titles.
 * Each later row takes its label from TEXT, looks up that label's ZoneData in the given map, and
 * shows the formatted time and a whole-number percentage. Row colors come from TEXT_COLOR by row
 * index, and the table fills itself only once, because setup returns as soon as any child rows
 * exist.
 */
package com.elvalio.app.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.ColorUtil;

import java.util.Map;

public class TimeInZonesTable extends TableLayout {

    private static final String TAG = "TimeInZonesTable";

    // Zone colors to be use in the displays, one per row.
    // Foreground colors take from the Chart.
    public static final int[] TEXT_COLOR = {
        FDTheme.getTextColor(),                     // Header
        ColorUtil.getChartZoneFillColor(5),         // Above
        ColorUtil.getChartZoneFillColor(4),         // Zone 5
        ColorUtil.getChartZoneFillColor(3),         // Zone 4
        ColorUtil.getChartZoneFillColor(2),         // Zone 3
        ColorUtil.getChartZoneFillColor(1),         // Zone 2
        ColorUtil.getChartZoneFillColor(0),         // Zone 1
        ColorUtil.getChartZoneFillColor(-1)         // Below
    };

    /**
     * Labels for rows 1 to 7, read at index row minus one; they are also the keys looked up in the
     * setup map, so every label must be present there, since a missing key leaves zone_data null
     * and the time cell throws a NullPointerException.
     */
    public static final String[] TEXT = {
            "Above",
            "Zone 5",
            "Zone 4",
            "Zone 3",
            "Zone 2",
            "Zone 1",
            "Below"
    };

    private static final Typeface TEXT_STYLE = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
    /**
     * Passed to setTextSize(float), which treats the value as scaled pixels.
     */
    private static final int TEXT_SIZE = 20;

    /**
     * ROWS counts the header plus one row per TEXT label, matching the eight entries of
     * TEXT_COLOR; COLS covers zone name, time and percent.
     */
    private static final int ROWS = 8;
    private static final int COLS = 3;

    /**
     * Density is truncated to an int, so PADDING is 2 pixels at density 1.5 (DIP 1, 2.5 cut to 2)
     * and 4 pixels at density 2.75 (DIP 2, 4.5 cut to 4).
     */
    private final int DIP = (int) (getResources().getDisplayMetrics().density);
    private final int PADDING = (int)(DIP*2+0.5f);

    // CONSTRUCTOR(S)
    public TimeInZonesTable(Context context) {
        super(context);
    }

    public TimeInZonesTable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public static class ZoneData {
        public long     duration;
        public String   durationFormatted;
        public float    durationPercent;
        public String   rangeDesc;
        public float minBPM, maxBPM;
    }



    public void setup(final Map<String, ZoneData> zoneData_map) {
        DebugLog.i(TAG, "setup()");
        // Any existing child means the table was already built, so later calls with new data
        // change nothing.
        if (getChildCount() > 0) return;

        TextView[][] ctv = new TextView[ROWS][COLS];
        TableRow[] tableRow = new TableRow[ROWS];

        for (int i=0; i<ROWS; i++) {
            tableRow[i] = new TableRow(getContext());
            // Bottom padding on each row spaces the rows apart, while the right padding on each
            // cell spaces the columns.
            tableRow[i].setPadding(0,0,0,PADDING);

            for (int j=0; j<COLS; j++) {
                ctv[i][j] = new TextView(getContext());
                ctv[i][j].setGravity(Gravity.CENTER);
                ctv[i][j].setPadding(0,0,PADDING,0);
                ctv[i][j].setTypeface(TEXT_STYLE);
                ctv[i][j].setTextSize(TEXT_SIZE);
                ctv[i][j].setTextColor(TEXT_COLOR[i]);
                if (j==COLS-1) ctv[i][j].setGravity(Gravity.CENTER);

                // If the row is 0 we are filling in the titles of our table
                if (i == 0) {
                    if (j == 0) {
                        ctv[i][j].setText(R.string.zone);
                    } else if (j == 1) {
                        ctv[i][j].setText(R.string.time);
                    } else if (j == 2) {
                        ctv[i][j].setText("%");
                    }
                } else {
                    // Zone values
                    ZoneData zone_data = zoneData_map.get(TEXT[i-1]);
                    // The percent cell rounds to no decimals, so 37.6 shows as "38%"; only
                    // durationFormatted and durationPercent of ZoneData are read here.
                    if (j == 0) {
                        // Zone Name
                        ctv[i][j].setText(TEXT[i-1]);
                    } else if (j == 1) {
                        // Time
                        ctv[i][j].setText(zone_data.durationFormatted);
                    } else if (j == 2) {
                        // Percent
                        ctv[i][j].setText(String.format("%1.0f", zone_data.durationPercent) + "%");
                    }
                }
                tableRow[i].addView(ctv[i][j]);
            }
            // Rows are added in index order, so the header sits on top and "Above" through "Below"
            // follow it.
            addView(tableRow[i]);
        }
    }

}
