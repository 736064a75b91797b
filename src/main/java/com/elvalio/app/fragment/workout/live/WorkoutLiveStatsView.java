/*
 * Shows four dashboard widgets for a live workout, each bound to one workout presenter. The
 * presenter must be supplied through setDataModel before onCreateView runs, because onCreateView
 * hands whatever is stored at that moment to every widget. After the view exists, refresh,
 * setDaylightMode and setOrientation simply forward to the four widget wrappers.
 */
package com.elvalio.app.fragment.workout.live;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvalio.app.R;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.app.widgets.DashboardWidget;
import com.elvalio.app.widgets.DashboardWidgetPrefs;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutPresenter;

public class WorkoutLiveStatsView extends Fragment implements WorkoutFragment
{
    private int seriesType;
    private DashboardWidgetPrefs widget1;
    private DashboardWidgetPrefs widget2;
    private DashboardWidgetPrefs widget3;
    private DashboardWidgetPrefs widget4;
    private WorkoutPresenter workout;
    private WorkoutView.WorkoutViewListener listener;
        
    @Override
    public void onCreate(Bundle savedInstanceState)
    { super.onCreate(savedInstanceState); }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.workout_live_stats, container, false);
        // Each widget is wrapped together with its slot number, 1 to 4, in the same order as the
        // layout ids.
        this.widget1 = new DashboardWidgetPrefs((DashboardWidget)view.findViewById(R.id.bpm_widget), 1);
        this.widget2 = new DashboardWidgetPrefs((DashboardWidget)view.findViewById(R.id.zone_widget), 2);
        this.widget3 = new DashboardWidgetPrefs((DashboardWidget)view.findViewById(R.id.duration_widget), 3);
        this.widget4 = new DashboardWidgetPrefs((DashboardWidget)view.findViewById(R.id.caloric_widget), 4);
                        
        // These calls read the field once; a later setDataModel call updates the field but does
        // not reach widgets that already exist.
        this.widget1.setDataModel(workout);
        this.widget2.setDataModel(workout);
        this.widget3.setDataModel(workout);
        this.widget4.setDataModel(workout);
        
        return view;
    }
    
    @Override
    public void onAttach(Context context)
    { super.onAttach(context); }
    
    @Override
    public void onResume()
    { super.onResume(); }
    
    @Override
    public void onPause()
    { super.onPause(); }
    
    @Override
    public void onDestroy()
    { super.onDestroy(); }
            
    /**
     * The four wrappers are only assigned in onCreateView, so calling this before the view is
     * created throws a NullPointerException.
     */
    public void refresh()
    {
        this.widget1.update();
        this.widget2.update();
        this.widget3.update();
        this.widget4.update();
    }
    
    public void setListener(WorkoutView.WorkoutViewListener listener)
    { this.listener = listener; }
    
    /**
     * The flag's value is not used; changing mode only triggers a widget refresh.
     */
    public void setDaylightMode(boolean daylightMode)
    { this.refresh(); }
    
    /**
     * The same orientation value is passed unchanged to all four widgets and has the same
     * view-created precondition as refresh.
     */
    public void setOrientation(int orientation)
    {
        this.widget1.setOrientation(orientation);
        this.widget2.setOrientation(orientation);
        this.widget3.setOrientation(orientation);
        this.widget4.setOrientation(orientation);
    }
    
    public void setSeriesType(int type)
    { this.seriesType = type; }
    
    /**
     * Snapshots are ignored here; the widgets change only through refresh.
     */
    public void onActiveWorkoutSnapshot(WSnapshot ws, boolean didGainMet, boolean didGainGPS)
    { }
    
    public void onSelected(boolean isActive)
    { }

    public void setDataModel(WorkoutPresenter workout)
    { this.workout = workout; }
}
