/*
 * Shows the stored workout history as a list of cards, with pull-to-refresh sync and long-press
 * delete. onCreateView finds the views, then setupListViewData reads the sorted summaries from
 * WorkoutHistory into data, which WorkoutAdapter binds into cached ViewHolder cards. A tap opens
 * the workout viewer, and a long press opens a confirmation dialog that leads to
 * DeleteWorkoutTask, whose callbacks show and dismiss a progress dialog. A pull starts at most one
 * SyncTask per 30 seconds. When it completes, the host activity (cast to
 * ResultsView.ResultsViewDelegate) is told to invalidate, or reauthentication opens if the session
 * expired; refresh() rebuilds the list when the history changed.
 */
package com.elvalio.app.fragment.results;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v13.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.registration.UserReauthenticationActivity;
import com.elvalio.app.activity.workout.summary.WorkoutViewer;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioWorkoutTypes;
import com.elvalio.app.view.ResultsView;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.app.widgets.MetricView;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.asynctasks.DeleteWorkoutTask;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.weblocker.SyncManager;
import com.elvalio.kit.weblocker.SyncStatusObject;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutPresenter;
import com.elvalio.kit.workout.WorkoutSummary;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ResultsWorkoutView extends Fragment implements WorkoutFragment,
		DeleteWorkoutTask.DeleteWorkoutTaskInterface,
		SwipeRefreshLayout.OnRefreshListener {

	
	private static final String TAG = "ResultsWorkoutView";
	private WorkoutHistory workoutHistory;
	private WorkoutView.WorkoutViewListener listener;
	
	/**
	 * Snapshot of WorkoutHistory.sortedWorkouts(); adapter positions and click positions index
	 * into it, so every reassignment in refresh() is followed by a new adapter.
	 */
	private List<WorkoutSummary> data;
	private SyncManager syncManager;
	/**
	 * Minimum gap between two accepted pull-to-refresh gestures; a pull inside this window only
	 * stops the spinner.
	 */
	private final static int PULL_TO_REFRESH_GUARD_SECONDS = 30;
	/**
	 * Wall-clock milliseconds of the last accepted pull; it starts at 0, so the first pull always
	 * passes the guard.
	 */
	private long lastRefreshEpoch;
	/**
	 * Non-null while a sync runs; onRefresh starts no second sync while it is set, and only
	 * syncCompleted clears it.
	 */
	private SyncTask task = null;
	private SwipeRefreshLayout refreshLayout;
	private RecyclerView listView;
	private RecyclerView.Adapter adapter;
	private RecyclerView.LayoutManager layoutManager;
	private RelativeLayout noWorkoutsLayout;
	private ProgressDialog progDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.results_workouts, container, false);

		refreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.results_swipe_refresh_layout);
		refreshLayout.setBackgroundColor(Color.TRANSPARENT);
		refreshLayout.setOnRefreshListener(this);

		listView = (RecyclerView) view.findViewById(R.id.results_workout_list);
		ViewCompat.setNestedScrollingEnabled(listView, true);
		
		noWorkoutsLayout = (RelativeLayout) view
				.findViewById(R.id.results_no_workouts_image);
		
		setupListViewData();
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSelected(boolean isSelected) {
	}
	
	@Override
	public void onRefresh() {
		AppAnalyticsManager.getInstance().trackEvent("ButtonClick", "resultsPullToRefreshSync", "", 0);

		// Example: last accepted pull at 100000 ms and now 120000 ms gives 20 seconds, below 30,
		// so the pull is rejected and the spinner is stopped.
		long secondsSinceLastUpdate = (System.currentTimeMillis() - lastRefreshEpoch) / 1000;
		if (secondsSinceLastUpdate < PULL_TO_REFRESH_GUARD_SECONDS) {

			refreshLayout.setRefreshing(false);
			return;
		}

		// Stamped before the task check, so a pull that lands while a sync is running still
		// restarts the 30 second window.
		lastRefreshEpoch = System.currentTimeMillis();

		if (task == null) {
			// SyncTask.doInBackground reads this field, so it must be assigned before execute() is
			// called.
			syncManager = new SyncManager(getActivity());
			syncManager.configure(5);
			task = (SyncTask) new SyncTask().execute();
		} else {
			// A sync is already running, so this gesture only stops the spinner it triggered.
			refreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Stops any scrolling
	 */
	public void stopScroll() {
		listView.stopScroll();
	}

	/**
	 * A helper method called from #onCreateView()
	 */
	public void setupListViewData() {

		// Must run after listView and noWorkoutsLayout are found, because both are used here; with
		// empty history no adapter is set and only the placeholder is shown.
		workoutHistory = WorkoutHistory.getInstance(getActivity());
		data = workoutHistory.sortedWorkouts();

		if (data.isEmpty()) {
			DebugLog.i(TAG, "No activity history data");
			noWorkoutsLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			setAdapter();
		}

		listView.setHasFixedSize(true);

		// The layout manager is attached whether or not an adapter was set, so a later
		// setAdapter() from refresh() can lay items out.
		layoutManager = new LinearLayoutManager(getActivity());
		listView.setLayoutManager(layoutManager);

	}

	/**
	 * Replaces the adapter instead of notifying the old one, so every card is rebound from the
	 * current data; visibility is set again because a refresh can move the list from empty to
	 * non-empty or back.
	 */
	void setAdapter() {
		adapter = new WorkoutAdapter();
		listView.setAdapter(adapter);

		if (data.size() > 0) {
			noWorkoutsLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
			noWorkoutsLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}

	private void onItemClick(int position) {
		// The position comes from the tapped view, and the viewer is opened by that entry's
		// workoutId.
		WorkoutViewer.launch(getActivity(), data.get(position).workoutId);
	}

	public void onItemDelete(final int position) {
		// Only the OK button goes on to deleteWorkout with the captured position; Cancel just
		// closes the dialog.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		alertDialog.setTitle(R.string.delete_this_activity);
		alertDialog.setMessage(R.string.caution_there_will_be_no_backup)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								deleteWorkout(position);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	public void onItemShare(int position) {
	}

	public void deleteWorkout(int position) {
		// The summary is looked up again by id in workoutHistory, and the task reports back
		// through the onDelete callbacks because this fragment is passed as its listener.
		String workoutId = data.get(position).workoutId;
		WorkoutSummary workout = workoutHistory.getWorkoutById(workoutId);

		DeleteWorkoutTask task = new DeleteWorkoutTask(getActivity(), this,
				workout);
		task.execute();
	}

	/**
	 * Static methods
	 */

	/**
	 * Creates a layered {@link android.graphics.drawable.Drawable} to be used
	 * for assessment results
	 */
	private static Drawable getWorkoutTypeAssessmentDrawable(Context context,
			WorkoutTypeDef type) {

		Drawable activity = context.getResources().getDrawable(
				ElvalioWorkoutTypes.getImageResourceByWorkoutType(context,
						type));
		Drawable assessment = context.getResources().getDrawable(
				R.drawable.assessment_icon_med);

		// LayerDrawable draws its layers in array order, so the assessment badge is painted over
		// the activity icon.
		Drawable selectorDrawable = new LayerDrawable(new Drawable[] {
				activity, assessment });

		return selectorDrawable;
	}

	@Override
	public void onDeleteStarted() {

		// progDialog is created here and dismissed in onDeleteFinished and onDeleteError, so those
		// rely on this callback having run first.
		progDialog = new ProgressDialog(getActivity());

		progDialog.setCancelable(true);
		progDialog.setTitle(R.string.task);
		progDialog.setMessage(getString(R.string.deleting_activity));
		progDialog.show();
	}

	@Override
	public void onDeleteFinished() {
		progDialog.dismiss();

		// The host activity is cast to ResultsView.ResultsViewDelegate, so any activity hosting
		// this fragment must implement it or a ClassCastException follows.
		if (getActivity() != null && !getActivity().isFinishing()) {

			((ResultsView.ResultsViewDelegate) getActivity())
					.resultsViewInvalidated();
		}

	}

	@Override
	public void onDeleteCancelled() {
	}

	@Override
	public void onDeleteError(String error) {

		if (getActivity() != null && !getActivity().isFinishing()) {

			// The dialog dismissal and toast are posted to the UI thread, so this works whichever
			// thread reports the error.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progDialog.dismiss();
					Toast.makeText(getActivity(),
							R.string.error_deleting_please_try_again,
							Toast.LENGTH_LONG).show();
				}
			});

		}
	}

	@Override
	public void refresh() {
		DebugLog.i(TAG, "refresh()");

		// Rebuilds when the lists differ by equals(), when the history is flagged changed, or when
		// exactly one item is shown; for example 3 shown and 2 stored gives unequal lists and a
		// rebuild.
		boolean noModelChanges = data.equals(workoutHistory.sortedWorkouts());
		if (!noModelChanges || workoutHistory.isChanged() || data.size() == 1) {

			workoutHistory.setChanged(false); // we know about it so reset now
			data = workoutHistory.sortedWorkouts();
			setAdapter();
			return;
		}

	}

	@Override
	public void setListener(WorkoutView.WorkoutViewListener listener) {
		this.listener = listener;
	}

	@Override
	public void setDataModel(WorkoutPresenter dataModel) {
	}

	@Override
	public void setDaylightMode(boolean daylightMode) {
	}

	@Override
	public void setSeriesType(int seriesType) {
	}

	@Override
	public void setOrientation(int orientation) {
	}

	@Override
	public void onActiveWorkoutSnapshot(WSnapshot snapshot,
			boolean hasLocation, boolean hasHeartRateAndCadence) {
	}

	/**
	 * Binds entries of data to cards; one click and one long-click listener are shared by all item
	 * views and resolve the position from the view at event time.
	 */
	private class WorkoutAdapter extends RecyclerView.Adapter<ViewHolder> {

		/**
		 * Format patterns whose %s is filled with the workout's share id to build a thumbnail
		 * address.
		 */
		private static final String CHART_THUMBNAIL_URL = "http://thumbnails.example/site/share/workout/%s.heart.500x200.png";
		private static final String MAP_THUMBNAIL_URL = "http://thumbnails.example/site/share/workout/%s.map.500x200.png";
		private Picasso picasso;

		private final View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Resolving the position at click time keeps it correct after items are added or
				// removed, since the listener is not tied to a position.
				int position = listView.getChildAdapterPosition(view);
				onItemClick(position);
			}
		};

		private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View view) {
				int position = listView.getChildAdapterPosition(view);
				onItemDelete(position);

				// Returning true consumes the long press, so the tap listener does not also open
				// the viewer.
				return true;
			}
		};

		public WorkoutAdapter() {
			picasso = Picasso.with(getActivity());
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// create a new view
			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.workout_results_item, null);
			// Each new item view gets the same two listener instances.
			v.setOnClickListener(onClickListener);
			v.setOnLongClickListener(onLongClickListener);

			ViewHolder vh = new ViewHolder(v);
			return vh;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {

			holder.getToolbar();
			ImageView activityTypeIcon = holder.getActivityTypeIcon();
			ImageView image = holder.getImage();
			TextView title = holder.getTitle();
			TextView date = holder.getDate();
			ImageView pendingImage = holder.getPendingImage();
			MetricView metric1 = holder.getMetricLeft();
			MetricView metric2 = holder.getMetricCenter();
			MetricView metric3 = holder.getMetricRight();

			WorkoutSummary wo = data.get(position);

			if (StringUtil.isStringEmpty(wo.notesTitle)) {
				title.setText(wo.getWorkoutTypeDef().getDisplayTitle());
			} else {
				title.setText(wo.notesTitle);
			}
			// A new formatter per bind renders the start time as month/day/two-digit year, for
			// example 03/07/24.
			date.setText(new SimpleDateFormat("MM/dd/yy", Locale.getDefault())
					.format(wo.startTime));

			WorkoutTypeDef woTDef = WorkoutTypeDefManager
					.getWorkoutTypeDefinition(wo.getWorkoutType(), 0);

			// Images on this list are activity icons
			if (wo.isCompletedAssessment()) {
				activityTypeIcon.setImageDrawable(getWorkoutTypeAssessmentDrawable(getActivity(),
						woTDef));
			} else {
				activityTypeIcon.setImageResource(ElvalioWorkoutTypes.getImageResourceByWorkoutType(
						getActivity(), woTDef));
			}

			// A recycled card may still have a pending load from its previous workout; cancelling
			// it stops that image from landing on this card.
			picasso.cancelRequest(image);
			activityTypeIcon.setVisibility(View.VISIBLE);
			// With a share id, the heart chart thumbnail wins over the map thumbnail, at alpha 0.4
			// and 0.8, otherwise the theme accent colour at 0.6; without one, the large image
			// shows the type icon and the small icon is hidden.
			if (!StringUtil.isStringEmpty(wo.getShareId())) {

				if (wo.hasHeartData()) {
					String url = String.format(CHART_THUMBNAIL_URL,
							wo.getShareId());
					picasso.load(url).into(image);
					image.setAlpha((float) 0.4);
				} else if (wo.hasMapData()) {
					String url = String
							.format(MAP_THUMBNAIL_URL, wo.getShareId());
					picasso.load(url).into(image);
					image.setAlpha((float) 0.8);
				} else {
					image.setBackgroundColor(FDTheme.getThemeAccentColor());
					image.setAlpha((float) 0.6);
				}

			} else {
				image.setImageResource(ElvalioWorkoutTypes
						.getImageResourceByWorkoutType(getActivity(), woTDef));
				activityTypeIcon.setVisibility(View.GONE);
			}

			// Each metric needs its summary and metric id set before refresh() draws it; the third
			// shows calories per minute for indoor-only types and distance otherwise.
			metric1.setWorkoutSummary(wo);
			metric1.setMetricId(MetricView.MetricId.METRIC_ID_DURATION);
			metric1.refresh();

			metric2.setWorkoutSummary(wo);
			metric2.setMetricId(MetricView.MetricId.METRIC_ID_CALORIES);
			metric2.refresh();

			metric3.setWorkoutSummary(wo);
			if (wo.getWorkoutTypeDef().isWorkoutTypeDefinitionIndoorsOnly()) {
				metric3.setMetricId(MetricView.MetricId.METRIC_ID_CALORIES_PER_MINUTE);
			} else {
				metric3.setMetricId(MetricView.MetricId.METRIC_ID_DISTANCE);
			}
			metric3.refresh();

			// Workouts not yet synced get a pending marker; otherwise resource 0 clears the image
			// so a recycled card does not keep the marker.
			if (wo.isNewWorkoutSinceLastSync()) {
				DebugLog.i(TAG, "Workout with title \"" + wo.notesTitle
						+ "\" is locally stored");
				pendingImage.setImageResource(R.drawable.yellow_heart);
				pendingImage.setVisibility(View.VISIBLE);
			} else {
				pendingImage.setImageResource(0);
			}

		}

		@Override
		public int getItemCount() {
			return data.size();
		}

	}

	/**
	 * Each getter finds its child view on first use and caches it, so later binds of a recycled
	 * card skip findViewById.
	 */
	private static class ViewHolder extends RecyclerView.ViewHolder {
		private Toolbar toolbar;
		private ImageView activityTypeIcon = null;
		private TextView title = null;
		private TextView date = null;
		private ImageView pendingImage = null;
		private ImageView image = null;
		private MetricView metricLeft = null;
		private MetricView metricCenter = null;
		private MetricView metricRight = null;
		
		public ViewHolder(View itemView) {
			super(itemView);	
		}
		
		Toolbar getToolbar() {
			if (toolbar == null) {
				toolbar = (Toolbar) itemView.findViewById(R.id.card_toolbar);
			}
			
			return toolbar;
		}
		
		ImageView getActivityTypeIcon() {
			if (activityTypeIcon == null) {
				activityTypeIcon = 
						(ImageView) itemView.findViewById(R.id.workout_item_toolbar_icon);
			}
			
			return activityTypeIcon;
		}
		
		TextView getTitle() {
			if (title == null) {
				title = (TextView) itemView.findViewById(R.id.workout_item_toolbar_title);
			}
			
			return title;
		}
		
		TextView getDate() {
			if (date == null) {
				date = (TextView) itemView.findViewById(R.id.workout_item_toolbar_date);
			}
			
			return date;
		}
		
		ImageView getPendingImage() {
			if (pendingImage == null) {
				pendingImage = 
						(ImageView) itemView.findViewById(R.id.workout_item_toolbar_pending_icon);
			}
			
			return pendingImage;
		}
		
		ImageView getImage() {
			if (image == null) {
				image = (ImageView) itemView.findViewById(R.id.workout_item_image);
			}
			
			return image;
		} 
		
		MetricView getMetricLeft() {
			if (metricLeft == null) {
				metricLeft = (MetricView) itemView.findViewById(R.id.workout_results_item_left_metric);
			}
			
			return metricLeft;
		}
		
		MetricView getMetricCenter() {
			if (metricCenter == null) {
				metricCenter = (MetricView) itemView.findViewById(R.id.workout_results_item_center_metric);
			}
			
			return metricCenter;
		}
		
		MetricView getMetricRight() {
			if (metricRight == null) {
				metricRight = (MetricView) itemView.findViewById(R.id.workout_results_item_right_metric);
			}
			
			return metricRight;
		}
		
	}

	/** This AsyncTask runs on a background thread */
	private class SyncTask extends AsyncTask<Void, Void, Void> implements
			SyncManager.SyncStepListener {

		@Override
		protected Void doInBackground(Void... params) {

			// Runs the sync on the background thread with this task as step listener; the
			// callbacks below touch views only through runOnUiThread.
			syncManager.beginSyncing(this);

			return null;
		}

		@Override
		public void syncStepComplete(SyncManager.SyncStep step, JSONObject syncObject) {
			DebugLog.i(TAG, "syncStepComplete()");

		}

		@Override
		public void syncStepFailed(SyncManager.SyncStep step, String errorMessage) {
			DebugLog.i(TAG, "syncStepFailed(): " + errorMessage);

			// The spinner is stopped on the UI thread, but only while the activity is still
			// present and not finishing.
			if (getActivity() != null && !getActivity().isFinishing()) {

				// The spinner is stopped here, but task stays set, so it is not cleared on this
				// path.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						refreshLayout.setRefreshing(false);
					}

				});
			}
		}

		@Override
		public void syncCompleted(final boolean isSessionExpired) {
			DebugLog.i(TAG, "syncCompleted()");

			// This is the only place task is cleared, and only when the activity is still present
			// and not finishing, which lets onRefresh start another sync.
			if (getActivity() != null && !getActivity().isFinishing()) {

				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {

						task = null;
						// An expired session opens reauthentication with FLAG_ACTIVITY_NEW_TASK;
						// otherwise the spinner stops and the host activity reloads the results.
						if (isSessionExpired) {
							Intent intent = new Intent(getActivity(),
									UserReauthenticationActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} else {

							refreshLayout.setRefreshing(false);

							((ResultsView.ResultsViewDelegate) getActivity())
									.resultsViewInvalidated();
						}
					}

				});
			}
		}

		@Override
		public void onSyncStatus(SyncStatusObject status) {

		}

	}
}
