/*
 * Defines the contract a workout page view follows: integer codes naming each page kind, plus
 * calls that hand it a WorkoutPresenter and a WorkoutView listener, set display options such as
 * daylight mode, series type and orientation, report selection changes, and pass each live
 * WSnapshot with Bluetooth and pause state.
 */
package com.elvalio.app.view;

import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutPresenter;

/**
 * Interface for the Workout Fragments
 */

public interface WorkoutFragment {

    // Constants

    public final static int VIEWTYPE_STATS                      = 1;
    /**
     * Together with VIEWTYPE_STATS these codes run from 1 to 21 with no gaps or repeats, so each
     * value names exactly one page kind.
     */
    public final static int VIEWTYPE_BPM_CHART                  = 2;
    public final static int VIEWTYPE_PACE_CHART                 = 3;
    public final static int VIEWTYPE_SPEED_CHART                = 4;
    public final static int VIEWTYPE_ELEVATION_CHART            = 5;
    public final static int VIEWTYPE_MAP                        = 6;
    public final static int VIEWTYPE_SUMMARYSTATS               = 7;
    public final static int VIEWTYPE_TIMEINZONES                = 8;
    public final static int VIEWTYPE_SPLITS                     = 9;
    public final static int VIEWTYPE_VIDEO                      = 10;
    public final static int VIEWTYPE_BROWSER                    = 11;
    public final static int VIEWTYPE_NOTES                      = 12;
    public final static int VIEWTYPE_LAP                        = 13;
    public final static int VIEWTYPE_PICTURE                    = 14;
    public final static int VIEWTYPE_RECOVERY                   = 15;
    public final static int VIEWTYPE_ASSESSMENT                 = 16;
    public final static int VIEWTYPE_RESULTS_WORKOUT            = 17;
    public final static int VIEWTYPE_RESULTS_SUMMARY            = 18;
    public final static int VIEWTYPE_RESULTS_BEST               = 19;
    public final static int VIEWTYPE_AD                         = 20;
    public final static int VIEWTYPE_COMPASS                    = 21;

    // Public Methods Prototypes

    public void refresh();

    public void setDataModel(WorkoutPresenter workout);

    public void setListener(WorkoutView.WorkoutViewListener listener);

    public void setDaylightMode(boolean isDaylightMode);

    public void setSeriesType(int seriesType);

    public void setOrientation(int orientation);

    public void onSelected(boolean isSelected);

    /**
     * Both flags arrive with every snapshot, so a page gets pause and Bluetooth state in the same
     * call as the data.
     */
    public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean hasBluetooth, boolean isWorkoutPaused);

}
