/*
 * Carousel view that lets the user page through favorite activity types in an endlessly wrapping
 * ViewPager and act on the current one. Items come from the app config's favorites, sorted by
 * title. The adapter reports Integer.MAX_VALUE pages and every page position is reduced modulo the
 * item count, so the list must not be empty. Selection starts near the middle of that range so the
 * user can scroll either way. Button taps and page changes go to an optional delegate, while a
 * page-change listener fades neighbouring images and swaps the action buttons as the pager
 * scrolls.
 */
package com.elvalio.app.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.Config;
import com.elvalio.app.model.preferences.ActivityTypeDefinitions;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.DensityTool;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ActivitySelector extends RelativeLayout {
    private static final String TAG = "ActivitySelector";

    /**
     * Callbacks for the host; every call site checks for a null delegate first, so setting one is
     * optional.
     */
    public interface ActivitySelectorDelegate {
        void selectorDidChange(ActivitySelectorItem selectedItem);

        void selectorDidSelectGearSettings(ActivitySelectorItem selectedItem);

        void selectorDidSelectQuickStart(ActivitySelectorItem selectedItem);

        void selectorDidSelectAddOption();

        void selectorDidTapStepsWidget();
    }

    /**
     * Passed to favoriteActivities when items are loaded; only the three-argument constructor
     * changes it, and it assigns the value before calling setup.
     */
    private boolean includeAddOption = true;
    private ActivitySelectorAdapter adapter;
    private ActivitySelectorDelegate delegate;
    private ViewPager viewPager;
    private Button leftArrow, rightArrow, gearSettings, quickStart, customize;
    private List<ActivitySelectorItem> items;
    private TextView stepsCount;

    private RelativeLayout sensorsWidget;
    private RelativeLayout actionsLayout;

    /**
     * Shared press feedback for the arrow and action buttons: alpha drops to 0.4 while a finger is
     * down or moving and returns to 1 on any other action, such as up or cancel. Returning false
     * leaves the event unconsumed so the button's click listener still fires.
     */
    private View.OnTouchListener darkenOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if( action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE ) {
                v.setAlpha(0.4f);
            } else {
                v.setAlpha(1f);
            }

            return false;
        }
    };

    public ActivitySelector(Context context) {
        super(context);
        setup();
    }

    public ActivitySelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ActivitySelector(Context context, boolean includeAddOption) {
        super(context);
        this.includeAddOption = includeAddOption;
        setup();
    }

    private void setup() {
        inflate(getContext(), R.layout.activity_selector, this);
        viewPager = ((ViewPager) findViewById(R.id.activity_selector_pager));

        // Touches that land on the pager's container are handed to the pager itself, so a swipe
        // anywhere in that area scrolls the carousel.
        findViewById(R.id.activity_selector_pager_container).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                return viewPager.onTouchEvent(motionEvent);
            }
        });

        leftArrow = (Button) findViewById(R.id.activity_selector_left_arrow);
        rightArrow = (Button) findViewById(R.id.activity_selector_right_arrow);
        quickStart = (Button) findViewById(R.id.activity_selector_quick_start);
        gearSettings = (Button) findViewById(R.id.activity_selector_gear_settings);
        customize = (Button) findViewById(R.id.activity_selector_add_carousel_item);
        actionsLayout = (RelativeLayout) findViewById(R.id.activity_selector_actions_layout);

        sensorsWidget = ((RelativeLayout) findViewById(R.id.activity_selector_sensors_widget));
        stepsCount = ((TextView) findViewById(R.id.activity_selector_steps_count_text));
        stepsCount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null)
                    delegate.selectorDidTapStepsWidget();
            }
        });
        findViewById(R.id.activity_selector_steps_icon).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null)
                    delegate.selectorDidTapStepsWidget();
            }
        });

        leftArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onLeftArrow();
            }
        });
        leftArrow.setOnTouchListener(darkenOnTouchListener);
        rightArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightArrow();
            }
        });
        rightArrow.setOnTouchListener(darkenOnTouchListener);
        gearSettings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onGearSettings();
            }
        });
        gearSettings.setOnTouchListener(darkenOnTouchListener);
        quickStart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onQuickStart();
            }
        });
        quickStart.setOnTouchListener(darkenOnTouchListener);
        customize.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCustomize();
            }
        });
        customize.setOnTouchListener(darkenOnTouchListener);

        // items must exist and be loaded before the adapter is built, because the adapter sizes
        // its view cache from items.size() at construction.
        items = new ArrayList<ActivitySelectorItem>();
        queryActivityItems();
        DebugLog.i(TAG, "activity selector items size: " + items.size());

        adapter = new ActivitySelectorAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Keeps two pages on each side of the current one instantiated.
        viewPager.setOffscreenPageLimit(2);

        // set the first item as the default selection
        setSelection(0);
    }

    /**
     * Rebuilds the whole view tree. The current item is read before removeAllViews because setup
     * re-inflates, makes a new adapter and selects item 0; refresh then reloads the favorites, and
     * the remembered workout type is selected again.
     */
    public void setOrientation(int orientation) {
        ActivitySelectorItem selectedItem = getSelection();
        removeAllViews();
        setup();
        refresh();
        setSelectionByWorkoutType(selectedItem.getWorkoutType());
    }

    public void showSensorsWidget(boolean show) {
        sensorsWidget.setVisibility(show ? VISIBLE : GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)actionsLayout.getLayoutParams();
        // Hiding the sensors widget puts a 25 dp bottom margin, converted to pixels for the screen
        // density, under the actions layout; showing it removes that margin.
        params.setMargins(0, 0, 0, show ? 0 : DensityTool.adjustToDensity(getContext(), 25.0f));
    }

    public void updateStepsCount(int count) {
        // Formatted with US grouping whatever the device locale, so 12345 shows as 12,345.
        stepsCount.setText(NumberFormat.getNumberInstance(Locale.US).format(count));
    }

    public void onLeftArrow() {
        // Because the pager reports Integer.MAX_VALUE pages and selection starts in the middle,
        // stepping by one in either direction wraps around the item list without reaching an edge.
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
    }

    public void onRightArrow() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
    }

    public void onGearSettings() {
        DebugLog.i(TAG, "onGearSettings()");
        if (delegate != null)
            delegate.selectorDidSelectGearSettings(getSelection());
    }

    public void onQuickStart() {
        DebugLog.i(TAG, "onQuickStart()");
        if (delegate != null)
            delegate.selectorDidSelectQuickStart(getSelection());
    }

    public void onCustomize() {
        DebugLog.i(TAG, "onCustomize()");
        if (delegate != null)
            delegate.selectorDidSelectAddOption();
    }

    /**
     * Order matters: favorites are repaired first, then items are reloaded, then cached views are
     * dropped and resized to the new count, and only then is the adapter notified. Since
     * getItemPosition returns POSITION_NONE, every page is rebuilt from the fresh list.
     */
    public void refresh()
    {
        guaranteeMinimumActivityTypesForActivitySelector();
        queryActivityItems();
        adapter.clearCachedViews(viewPager);
        adapter.notifyDataSetChanged();
    }

    /**
     * When fewer than five favorites exist (the add entry excluded), the type definitions are
     * cleared and the old favorites are re-applied by id. The ids are copied out before clear, so
     * the previous set is kept whatever clear does to the stored configs.
     */
    private void guaranteeMinimumActivityTypesForActivitySelector()
    {
        List<ActivityConfig> tmpFavorites = Config.appConfig().favoriteActivities(false);

        if (tmpFavorites.size() < 5)
        {
            DebugLog.i(TAG, "cleared activity type definitions to restore app.");
            ArrayList<Integer> tempList = new ArrayList<Integer>();
            for (ActivityConfig config : tmpFavorites)
            {
                tempList.add(config.getId());
            }

            ActivityTypeDefinitions.getInstance().clear();

            // mark the previous favorites again on top of the restored definitions
            for (Integer activityId : tempList)
            {
                Config.activityConfig(activityId).setFavoriteActivity(true);
            }

            DebugLog.i(TAG, "restored favorites to the carousel plus defaults");
        }
    }

    /**
     * Unlike refresh, skips the favorites check and replaces the adapter outright, which also
     * gives it a view cache sized to the reloaded list.
     */
    public void reset() {
        queryActivityItems();
        adapter = new ActivitySelectorAdapter();
        viewPager.setAdapter(adapter);
    }

    /**
     * onPageScrolled treats an item with workout type -1 as the add entry; like every other item
     * it is placed by its title, not kept at either end.
     */
    private void queryActivityItems() {

        List<ActivityConfig> configs = Config.appConfig().favoriteActivities(includeAddOption);

        // clear existing items
        items.clear();

        // add items from config
        for(ActivityConfig config : configs) {
            items.add(new ActivitySelectorItem(config));
        }

        if (items.size() > 0) {
            // sort items by title
            Collections.sort(items, new Comparator<ActivitySelectorItem>() {
                @Override
                public int compare(ActivitySelectorItem o1, ActivitySelectorItem o2) {
                    return o1.getTitle().compareTo(o2.getTitle());
                }
            });
        }
    }

    public void setDelegate(ActivitySelectorDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Worked example with 6 items: relativeTo is 1073741823, which leaves remainder 3, so position
     * is 1073741820, a multiple of 6; page position + at then maps back to item at. With no items,
     * the modulo divides by zero.
     */
    public void setSelection(int at) {
        // start near the middle of the virtual page range so the carousel can scroll both ways
        int relativeTo = (int) (Integer.MAX_VALUE / 2);
        int position = relativeTo - relativeTo % items.size();
        viewPager.setCurrentItem(position + at);
    }

    /**
     * If no item matches, index ends at items.size(); with 6 items that selects page 1073741826,
     * which maps to item 0, so the first item is shown.
     */
    public void setSelectionByWorkoutType(int workoutType) {
        int index = 0;
        for (ActivitySelectorItem item : items) {
            if (item.getWorkoutType() == workoutType)
                break;
            index++;
        }
        setSelection(index);
    }

    /**
     * Reduces the pager's absolute page to an item index; page numbers are never negative, so the
     * modulo alone is enough.
     */
    public ActivitySelectorItem getSelection() {
        int position = viewPager.getCurrentItem();
        if (position >= items.size())
            position %= items.size();
        return items.get(position);
    }

    /**
     * Pages reuse one cached view per item index, so every absolute position that maps to the same
     * item gets the same view instance.
     */
    private class ActivitySelectorAdapter extends PagerAdapter {

        /**
         * Sized from items.size() when the adapter is built; refresh resizes it through
         * clearCachedViews, and reset builds a new adapter.
         */
        ActivitySelectorView[] views = new ActivitySelectorView[items.size()];

        /**
         * Detaches every cached view from the pager before the cache is dropped, so rebuilt views
         * are not added beside old ones.
         */
        private void clearCachedViews(ViewGroup container) {
            for (ActivitySelectorView view : views) {
                container.removeView(view);
            }
            views = new ActivitySelectorView[items.size()];
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            if (position >= items.size())
                position %= items.size();

            View view;
            if (views[position] != null)
                view = views[position];
            else {
                ActivitySelectorItem item = items.get(position);
                view = new ActivitySelectorView(container.getContext(), item);
                views[position] = (ActivitySelectorView) view;
            }

            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // Virtually endless page count; real content repeats every items.size() pages.
            return Integer.MAX_VALUE;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as changed, so notifyDataSetChanged makes the pager destroy and
            // re-instantiate all pages.
            return POSITION_NONE;
        }
    }

    /**
     * Maps absolute page positions back to item indexes, tells the delegate about the newly
     * selected item, and keeps image fades and button visibility in step with scrolling.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        private static final float MIN_OPACITY = 0.25f;

        @Override
        public void onPageSelected(int position) {
            if (position >= items.size())
                position %= items.size();

            if (delegate != null) {
                ActivitySelectorItem item = items.get(position);
                delegate.selectorDidChange(item);
            }

        }

        // position is the leftmost visible page during a scroll, so the buttons follow that item
        // rather than the one being scrolled to. An item with workout type -1 shows only the
        // customize button; all others show gear settings and quick start.
        @Override
        public void onPageScrolled(int position, float offset, int positionOffsetPixels) {
            if (position >= items.size())
                position %= items.size();

            updateViewAlphas(position, offset);

            // Show/hide appropriate buttons
            if (items.get(position).getWorkoutType() == -1)
            {
                gearSettings.setVisibility(View.GONE);
                quickStart.setVisibility(View.GONE);
                customize.setVisibility(View.VISIBLE);
            }
            else
            {
                gearSettings.setVisibility(View.VISIBLE);
                quickStart.setVisibility(View.VISIBLE);
                customize.setVisibility(View.GONE);

            }
        }

        // offset runs from 0 to 1 across a swipe. Every cached image except the current one drops
        // to MIN_OPACITY, then the previous, current and next items get max(offset, 0.25), max(1 -
        // offset, 0.25) and max(offset, 0.25). Example: offset 0.3 gives the current image 0.7 and
        // both neighbours 0.3; at offset 0 the current image is fully opaque.
        private void updateViewAlphas(int position, float offset) {
            final float thisOffset = Math.max(offset, MIN_OPACITY);
            final float nextOffset = Math.max(1 - offset, MIN_OPACITY);
            final float lastOffset = Math.max(offset, MIN_OPACITY);

            // De-emphasize all views
            for (int i = 0, n = adapter.views.length; i < n; i++) {
                if (adapter.views[i] != null) {
                    ImageView image = adapter.views[i].getImageView();
                    if (i != position)
                        image.setAlpha(MIN_OPACITY);
                }
            }

            // Emphasize three views
            if (position == 0) {

                // At the first item the previous neighbour wraps to the last index; the branch for
                // the last item mirrors this by wrapping the next neighbour to index 0.
                if (adapter.views[items.size() - 1] != null) {
                    ImageView image = adapter.views[items.size() - 1].getImageView();
                    image.setAlpha(lastOffset);
                }

                if (adapter.views[position] != null) {
                    ImageView image = adapter.views[position].getImageView();
                    image.setAlpha(nextOffset);
                }

                if (adapter.views[position + 1] != null) {
                    ImageView image = adapter.views[position + 1].getImageView();
                    image.setAlpha(thisOffset);
                }

            }

            else if (position == items.size() - 1) {

                if (adapter.views[position - 1] != null) {
                    ImageView image = adapter.views[position - 1].getImageView();
                    image.setAlpha(lastOffset);
                }

                if (adapter.views[position] != null) {
                    ImageView image = adapter.views[position].getImageView();
                    image.setAlpha(nextOffset);
                }

                if (adapter.views[0] != null) {
                    ImageView image = adapter.views[0].getImageView();
                    image.setAlpha(thisOffset);
                }
            }

            else {

                if (adapter.views[position - 1] != null) {
                    ImageView image = adapter.views[position - 1].getImageView();
                    image.setAlpha(lastOffset);
                }

                if (adapter.views[position] != null) {
                    ImageView image = adapter.views[position].getImageView();
                    image.setAlpha(nextOffset);
                }

                if (adapter.views[position + 1] != null) {
                    ImageView image = adapter.views[position + 1].getImageView();
                    image.setAlpha(thisOffset);
                }

            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * ActivitySelectorItem wraps an ActivityConfig.
     * Used for querying the carousel list of activities.
     */
    public class ActivitySelectorItem {
        /**
         * When this is null, getWorkoutType falls back to 0.
         */
        private ActivityConfig workoutTypeDef;

        public ActivitySelectorItem(ActivityConfig workoutTypeDef) {
            this.workoutTypeDef = workoutTypeDef;
        }

        public ActivityConfig getWorkoutTypeDef()
        {
            return workoutTypeDef;
        }

        public String getTitle() {
            return this.workoutTypeDef.getTitle();
        }
        /**
         * The workout type is the config's id, which is what setSelectionByWorkoutType matches
         * against.
         */
        public int getWorkoutType() {

            if (this.workoutTypeDef != null)
            {
                return this.workoutTypeDef.getId();
            }
            else
            {
                return 0;
            }
        }
    }
}
