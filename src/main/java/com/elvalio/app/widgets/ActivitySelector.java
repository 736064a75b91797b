package com.elvalio.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.elvalio.app.R;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import java.util.ArrayList;

/**
 * A Gallery over the favorite workout types that appears endless. The adapter reports
 * Integer.MAX_VALUE items (none when the list is empty) and maps each position back to the list by modulo.
 */
public class ActivitySelector extends Gallery
    implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    private static final String TAG = "DigifitActivitySelector";

    private ArrayList<WorkoutTypeDef>  workoutTypeDefs;
    private WorkoutTypeSelectorAdapter theAdapter;
    private boolean includeAddOption = true;

    // *** The menu selection delegate.

    private DigifitActivitySelectorDelegate delegate;

    // *** Constructors.

    public ActivitySelector(Context context) {
        super(context);
        setupAdapter();
    }

    public ActivitySelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupAdapter();
    }

    public ActivitySelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupAdapter();
    }
    
    
    public ActivitySelector(Context context, boolean includeaddoption) {
        super(context);
        // Must be set before setupAdapter, which reads it to choose between the two queries.
        includeAddOption = includeaddoption;
        setupAdapter();
    }
    
    
    private void setupAdapter() {
        WorkoutTypeDefManager.getInstance();
        if(includeAddOption)
            workoutTypeDefs = WorkoutTypeDefManager.queryFavoriteWorkoutTypeDefinitionsWithAddOption();
        else
            workoutTypeDefs = WorkoutTypeDefManager.queryFavoriteWorkoutTypeDefinitions();
        
        DebugLog.i(TAG,"*********  workout type defs size: "+workoutTypeDefs.size());
        
        theAdapter = new WorkoutTypeSelectorAdapter();
        
        setAdapter(theAdapter);

        // Hook up for notifications
        setOnItemClickListener(this);
        setOnItemSelectedListener(this);

    }
    
    public void refresh(){
        if(includeAddOption){
            workoutTypeDefs = WorkoutTypeDefManager.queryFavoriteWorkoutTypeDefinitionsWithAddOption();
        }else{
            workoutTypeDefs = WorkoutTypeDefManager.queryFavoriteWorkoutTypeDefinitions();
        }
        // The cache is indexed by list position, so it is reallocated at the new size before the
        // change is announced.
        theAdapter.clearCachedViews();
        theAdapter.notifyDataSetChanged();
    }

    // *** Delegate accessors.

    public void setDelegate(DigifitActivitySelectorDelegate delegate) {
        this.delegate = delegate;
    }

    // *** The adapter is endless, so select the item near the middle of the virtual range.
    public void setSelection(int position) {
        // The selection starts near the middle of the virtual range at a multiple of the list
        // size, so position modulo size still names the same item. For example, with 5 items,
        // 1073741823 % 5 = 3, so 1073741820 + position is used. An empty list selects nothing,
        // because every lookup divides by its size.
        if (workoutTypeDefs.isEmpty()) return;
        super.setSelection(Integer.MAX_VALUE/2 - (Integer.MAX_VALUE/2 % workoutTypeDefs.size())+position);
              
    }

    public void setSelectionByWorkoutType(WorkoutTypeDef def){
		int i=0;
		for(WorkoutTypeDef def_ : workoutTypeDefs){
			if(def_.getWorkoutType() == def.getWorkoutType()){
				break;	
			}
			i++;
		}
		// When no type matches, i equals the list size, which the modulo maps to the first item.
		setSelection(i);
	}

	// ********************************************************************
	// *** Definitions.

    public class DigifitActivityDefinition {
    
    	private WorkoutTypeDef workoutTypeDef;
    	
    	public DigifitActivityDefinition(WorkoutTypeDef wtd) {
    	    workoutTypeDef = wtd;
    	}
    	
    	public WorkoutTypeDef getWorkoutTypeDef() {
    	    return workoutTypeDef;
    	}
    	
    	public String getTitle() {
    	    return workoutTypeDef.getTitle();
    	}
    	
    }
    
    // ********************************************************************
    // *** Adapters.
    
    private class WorkoutTypeSelectorAdapter extends BaseAdapter {

        /**
         * Holds one cached row per real item. getView returns that View for every virtual
         * position of that item unless it is already attached, and does not use convertView.
         */
        View[] views;

        // *** Constructor.

        public WorkoutTypeSelectorAdapter() {
         
            views = new View[workoutTypeDefs.size()];
        }
        
        public void clearCachedViews(){
            views = new View[workoutTypeDefs.size()];
        }

        // *** BaseAdapter method overrides.

        public int getCount() {
            return workoutTypeDefs.isEmpty() ? 0 : Integer.MAX_VALUE;
        }

        /**
         * Returns the reduced index, not the WorkoutTypeDef. The click and selection handlers look
         * up the definition themselves.
         */
        public Object getItem(int position) {
        	if(position >= workoutTypeDefs.size()){
        	    return position % workoutTypeDefs.size();
        	}
            return position;
        }

        public long getItemId(int position) {
        	if(position >= workoutTypeDefs.size()){
        		return position % workoutTypeDefs.size();
        	}
        	return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            int realposition = position;
            if(realposition >= workoutTypeDefs.size()) {
                realposition = realposition % workoutTypeDefs.size();
            }
        	
            // *** If we've already generated this row, recycle it.

            if (views[realposition] == null) {
                views[realposition] = loadView(realposition, parent);
            } else if (views[realposition].getParent() != null) {
                return loadView(realposition, parent);
            }

            return views[realposition];
        }

        // *** Implementation methods.

        private View loadView(int position, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View row = inflater.inflate(R.layout.gallery_item, parent, false);
            WorkoutTypeDef def = workoutTypeDefs.get(position);

            // *** Handle value.

            ImageView image = (ImageView) row.findViewById(R.id.gallery_image);
            String iconName = def.getCarouselImageName();
            // getIdentifier returns 0 when no drawable has that name.
            int uri = getResources().getIdentifier(iconName,"drawable", getContext().getPackageName());
            image.setImageResource(uri);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image.setSelected(false);

            return row;
        }
        
        

    }

    // ********************************************************************
	// *** Our stock interfaces.
    
	/**
	 * Receives selection and centering events from the selector.
	 */
	public interface DigifitActivitySelectorDelegate {
        // *** Selection occured - that is, the icon was clicked on. Someone should now do something here (like start a workout).
        void selectorDidSelect(DigifitActivityDefinition selectedDef);
		// *** Center item changed. The selector's call is just for info - per say.
		void selectorDidChange(DigifitActivityDefinition newCenteredDef);
    }

    // ********************************************************************
	// *** Our stock Adapter/Listener interfaces.
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
		// Every result is one of 1200, 300 or -1200, except that an input of exactly 1200 passes
		// through unchanged.
		float targVelX = velocityX;
		
		// *** Keep overly fast flings from acting as such.
		
		// *** Limit the positive speed.
		
		if (velocityX > 1200.0f) {
			targVelX = 1200.0f;
		}

		// *** Boost the positive speed if the calculated fling is to slow.
		
		else if (velocityX < 1200.0f && velocityX > 0.0f) {
			targVelX = 300.f;
		}
		
		// *** Any non-positive speed becomes the full negative speed.
				
		else if (velocityX < 1200.0f) {
			targVelX = -1200.0f;
		}
		
		return super.onFling(e1, e2, targVelX, velocityY);
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // Only a click on the position that is already selected is reported to the delegate.
        if (ActivitySelector.this.getSelectedItemPosition() == arg2) { 
            final Object obj = arg2 >= workoutTypeDefs.size() ? workoutTypeDefs.get(arg2 % workoutTypeDefs.size()) : workoutTypeDefs.get(arg2);
            final WorkoutTypeDef def = (WorkoutTypeDef)obj;
            final DigifitActivityDefinition dad = new DigifitActivityDefinition(def);
            
            if (delegate != null) {
                delegate.selectorDidSelect(dad);
            }
        }
	}

	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        final Object obj = arg2 >= workoutTypeDefs.size() ? workoutTypeDefs.get(arg2 % workoutTypeDefs.size()) : workoutTypeDefs.get(arg2);
        final WorkoutTypeDef def = (WorkoutTypeDef)obj;
        final DigifitActivityDefinition dad = new DigifitActivityDefinition(def);
        
        if (delegate != null) {
              delegate.selectorDidChange(dad);
        }
            
	}

	public void onNothingSelected(AdapterView<?> arg0) {
	}

}
