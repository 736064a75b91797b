/*
 * Builds a results screen from an inflated tab strip and view pager. One of setup() or
 * setupWorkoutsListingOnly() must run first, since only they assign layouts and viewAdapter, which
 * every later call uses. They hand the page layout ids to a WorkoutViewAdapter and attach it to
 * the pager. Orientation changes, refreshes, scroll stops and page or time-frame changes are then
 * passed to that adapter's pages.
 */
package com.elvalio.app.view;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Configuration;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.elvalio.app.R;
import com.elvalio.app.fragment.results.ResultsBestView;
import com.elvalio.app.fragment.results.ResultsWorkoutView;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.DensityTool;

import java.util.ArrayList;

public class ResultsView extends LinearLayout {
	
	private static final String TAG = "ResultsView";

	public interface ResultsViewDelegate {
		void resultsViewInvalidated();
	}

	/**
	 * Page layout ids given to the adapter; their count decides whether the tab strip may be
	 * shown.
	 */
	private ArrayList<Integer> layouts;

	private ViewPager viewPager;
	private TabLayout tabLayout;
	private WorkoutViewAdapter viewAdapter;

	public ResultsView(Context context) {
		super(context);
		inflate(context, R.layout.workout_view, this);

		this.tabLayout = (TabLayout)findViewById(R.id.workout_view_tabs);
		this.viewPager = (ViewPager) findViewById(R.id.workout_view_pager);
	}
	
	public ResultsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.workout_view, this);

		this.tabLayout = (TabLayout)findViewById(R.id.workout_view_tabs);
		this.viewPager = (ViewPager) findViewById(R.id.workout_view_pager);
	}

	/**
	 * Landscape always hides the tabs; otherwise they reappear only when there is more than one
	 * page, so listing-only mode keeps them hidden.
	 */
	@Override
	public void setOrientation(int orientation) {

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			tabLayout.setVisibility(View.GONE);
		} else if (layouts.size() > 1) {
			tabLayout.setVisibility(View.VISIBLE);
		}

		this.viewAdapter.setOrientation(orientation);
	}

	public void setup() {
		DebugLog.i(TAG, "setup()");
		setupTabs();

		// page types: listing, summary, best
		layouts = new ArrayList<>();
		// Order must match the tab order added in setupTabs, because the tab and pager listeners
		// link tabs and pages by index.
		layouts.add(17);
		layouts.add(18);
		layouts.add(19);

		FragmentManager fm = ((Activity)getContext()).getFragmentManager();
		viewAdapter = new WorkoutViewAdapter(fm, viewPager, layouts, Configuration.ORIENTATION_LANDSCAPE);
		viewPager.setAdapter(viewAdapter);
		// A limit of 3 keeps all three pages alive while the user swipes between them.
		viewPager.setOffscreenPageLimit(3);

		viewPager.setPageMargin(DensityTool.adjustToDensity(getContext(), 1f));
		viewPager.setPageMarginDrawable(R.drawable.ui_pager_divider);

		// Passing false jumps to the first page without a smooth-scroll animation.
		viewPager.setCurrentItem(0, false);
	}

	public void setupWorkoutsListingOnly() {

		// setupTabs is not called here, so the single page has no tabs and no tab-pager listeners.
		tabLayout.setVisibility(View.GONE);

		layouts = new ArrayList<>();
		layouts.add(17);

		FragmentManager fm = ((Activity)getContext()).getFragmentManager();
		viewAdapter = new WorkoutViewAdapter(fm, viewPager, layouts, Configuration.ORIENTATION_LANDSCAPE);
		viewPager.setAdapter(viewAdapter);
		viewPager.setOffscreenPageLimit(1);

		viewPager.setPageMargin(DensityTool.adjustToDensity(getContext(), 1f));
		viewPager.setPageMarginDrawable(R.drawable.ui_pager_divider);

		viewPager.setCurrentItem(0, false);
	}

	private void setupTabs() {
		TabLayout.Tab listing = tabLayout.newTab().setText(R.string.list);
		TabLayout.Tab summary = tabLayout.newTab().setText(R.string.summary);
		TabLayout.Tab best = tabLayout.newTab().setText(R.string.my_best);

		tabLayout.addTab(listing, 0);
		tabLayout.addTab(summary, 1);
		tabLayout.addTab(best, 2);
		tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getContext(), R.color.elvalio_blue));

		// These two listeners sync tabs and pager both ways: a swipe selects the matching tab, and
		// a tab tap moves the pager.
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
	}

	public void refreshAllViews() {
		WorkoutViewAdapter viewPagerAdapter = (WorkoutViewAdapter) viewPager.getAdapter();
		viewPagerAdapter.refreshAllViews();
	}

	public void stopScroll() {
		WorkoutViewAdapter adapter = viewAdapter;
		// Pages not yet created come back null and are skipped; only ResultsWorkoutView pages can
		// stop scrolling.
		for (WorkoutFragment v: adapter.getViews()) {
			if (v == null) continue;
			if (v instanceof ResultsWorkoutView) ((ResultsWorkoutView)v).stopScroll();
		}
	}

	public void setCurrentPage(int page, String timeFrame) {
		viewPager.setCurrentItem(page);

		// The page still changes when timeFrame is null; only the time-frame forwarding to
		// ResultsBestView pages is skipped.
		if (timeFrame == null) return;

		WorkoutViewAdapter adapter = viewAdapter;
		for (WorkoutFragment f: adapter.getViews()) {
			if (f == null) continue;
			if (f instanceof ResultsBestView) ((ResultsBestView)f).setCurrentTimeFrame(timeFrame);
		}
	}
}
