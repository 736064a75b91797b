package com.elvalio.kit.activityfeed;

import android.content.Context;

import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.datamodel.DataModelBroadcaster;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.weblocker.JSONSync;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/** A singleton that manages the activity feed items which come from
	Weblocker workouts, messages, and stories

 */
public class ActivityFeedManager implements DataModelBroadcaster {

	private static final String TAG = "ActivityFeedManager";

	/** Note that the weblocker also defines "story", "workout", "message", "goal" categories */
	private static final String ACTIVITY_FEED_GET = "feed/list_feed_entries";

	/** Notifications */
	public static final String DataModel_ActivityFeedChanged = "activity-feed-changed";
	public static final String DataModel_ActivityFeedSyncStarted = "activity-feed-sync-started";
	public static final String DataModel_ActivityFeedSyncEnded = "activity-feed-sync-ended";

	public static final String kActivityFeedItem_WebLockerCategoryKey = "category";

	private static Context context;
	private static final String archiveFileName = "itmp_ActivityFeedManager.json";

	/** Singleton stuff
	 *
	 */
	private static ActivityFeedManager instance;
	/**
	 * Synchronized so only one instance is built, and its archive is loaded from file before any
	 * caller can get it.
	 */
	public synchronized static ActivityFeedManager getInstance(Context context) {

		if (instance == null) {

			instance = new ActivityFeedManager(context);
			instance.loadArchive();
		}

		return instance;
	}

	private Lock activityFeedLock;

	private ActivityFeedManager(Context ctx) {
		// The application context is kept rather than the caller's, so this long-lived singleton
		// does not hold on to an Activity. The static field is shared by all uses of this class.
		context = ctx.getApplicationContext();
		activityFeedLock = new ReentrantLock();
		archive = new ActivityFeedManagerArchive();
	}

	/** Deletes all the activities that we have */
	public void clear() {

		// Deleting the file and then resetting leaves a freshly written archive with zero items,
		// not a missing file.
		activityFeedLock.lock();
		FileUtil.deleteFile(context, archiveFileName);
		_resetArchive();
		activityFeedLock.unlock();
	}

	/** Replace the archive with an empty ActivityFeedManagerArchive() and save it */
	private void _resetArchive() {

		archive = new ActivityFeedManagerArchive();
		_saveArchive();

	}

	/** Archive stuff
	 *
	 */
	private static final Type archiveType = new TypeToken<ActivityFeedManagerArchive>(){}.getType();

	/** This class is some data members to be serialized via GSON as an activity manager archive file */
	private class ActivityFeedManagerArchive implements FileUtil.GsonArchiveObject {

		ArrayList<ActivityFeedItem> aryFeedItems;
		int newFeedItemCountSincePriorQuery;

		public ActivityFeedManagerArchive() {

			aryFeedItems = new ArrayList<ActivityFeedItem>();
			newFeedItemCountSincePriorQuery = 0;
		}

		public Type getType() {

			return archiveType;
		}

		public String getArchiveFileName() {

			return archiveFileName;
		}
	}

	private ActivityFeedManagerArchive archive;

	private void loadArchive() {

		// The empty archive passed in tells FileUtil which type and file name to use. A null
		// result falls back to an empty archive, so archive is never null after loading.
		archive = (ActivityFeedManagerArchive) FileUtil.unarchiveObjectFromFile(context, new ActivityFeedManagerArchive());
		if (archive == null)
			archive = new ActivityFeedManagerArchive();
	}

	/** You must do a activityFeedLock.lock() before calling this routine! */
	private void _saveArchive() {

		FileUtil.archiveObjectToFile(context, archive);
	}

	/** General methods
	 *
	 */
	public int getNum() {

		activityFeedLock.lock();
		int num = archive.aryFeedItems.size();
		activityFeedLock.unlock();

		return num;
	}

	public ArrayList<ActivityFeedItem> queryAllFeedItems() {

		ArrayList<ActivityFeedItem> items = new ArrayList<ActivityFeedItem>();

		activityFeedLock.lock();
		// Callers get a new list of new ActivityFeedItem objects built from the stored ones.
		// Adding to or removing from that list never changes the archive.
		for (ActivityFeedItem feedItem : archive.aryFeedItems)
			items.add(new ActivityFeedItem(feedItem));
		activityFeedLock.unlock();

		return items;
	}

	/** Update a feed item with a matching workout id to the new workout id and share id */
	public void updateItem (String oldWorkoutId, String newWorkoutId, String shareID) {

		activityFeedLock.lock();
		// Only the first item whose workoutID matches is changed. The archive is saved and
		// listeners are notified only when a match is found, and both happen while the lock is
		// held.
		for (ActivityFeedItem feedItem : archive.aryFeedItems) {
			if (feedItem.valueForKey("workoutID").equals(oldWorkoutId)) {

				feedItem.setValue("workoutID", newWorkoutId);
				feedItem.setValue("workoutShareId",shareID);
				_saveArchive();
				DataModelBroadcaster.Notify.notifyDataModelChanged(context, DataModel_ActivityFeedChanged, oldWorkoutId, newWorkoutId, shareID);
				break;
			}
		}
		activityFeedLock.unlock();
	}

	/** Insert a feed item at the given position, if the position is valid */
	private void _insertNewFeedItem(ActivityFeedItem feedItem, int pos) {

		// pos may equal the current size, which appends. With 3 items, pos 3 appends, while pos 4
		// or -1 is logged and the item is dropped.
		if ((pos < 0) || (pos > archive.aryFeedItems.size()))
			DebugLog.e(TAG, "Can't add an activity feed item at position " + pos + " since the archive feed item array has " + archive.aryFeedItems.size() + " items.");
		else
			archive.aryFeedItems.add(pos, feedItem);
	}

	public int getNewFeedItemCountSincePriorQuery() {

		activityFeedLock.lock();
		int num = archive.newFeedItemCountSincePriorQuery;
		activityFeedLock.unlock();

		return num;
	}

	/** This is called when we get a response from the server with feed items in it */
	private void addFeedItemsFromJsonArray(JSONArray aryJson) {

		/* Add the activity feed items in the JSON array */
		activityFeedLock.lock();
		// Items are appended in the order the server sent them. The caller must save afterwards.
		for (int i = 0; i < aryJson.length(); i++)
			_addFeedItemFromJson(JSONUtils.getJSONObjectFromArray(aryJson, i));
		activityFeedLock.unlock();
	}

	/** Convert a Weblocker activity feed entry into an ActivityFeedItem and add to our archive after:
	 *   verifying a story item's date is not after today
 	 *
	 * @param weblockerObject is the JSONObject which came from the Weblocker for an activity feed entry
 	 */
	private void _addFeedItemFromJson (JSONObject weblockerObject ) {

		DebugLog.i(TAG, "addFeedItemFromJson: " + JSONUtils.toString(weblockerObject,3));

		ActivityFeedItem feedItem = feedItemFromWebLockerItem(weblockerObject);

		// feedItemFromWebLockerItem returns null for goal entries.
		if (feedItem == null)			// Skip what we don't understand
			return;

		/** If we've got a Story item, make sure its date is not in the future. */
		if (feedItem.getActivityFeedItemType() == ActivityFeedItem.ActivityFeedItemType.Story) {
			// Only stories are date-checked. A story whose storyDate is after now by
			// DateUtil.isDayAfterOtherDay is dropped, and every other type is appended unchecked.
			if (DateUtil.isDayAfterOtherDay(DateUtil.dateFromString(feedItem.valueForKey("storyDate"), "yyyy-MM-dd'T'HH:mm:ss"), new Date()))
				DebugLog.i(TAG, "Story date is in the future.. Not adding to feed manager!");
			else {
				DebugLog.i(TAG, "Adding story item to feed manager: " + feedItem.valueForKey("storyID"));
				archive.aryFeedItems.add(feedItem);
			}
		}
		else
			archive.aryFeedItems.add(feedItem);
	}

	/** Convert a Weblocker activity feed item into an ActivityFeedItem by copying some fields and pulling out some individual weblocker categories of data.
		The categories are:

		kCategory_Workout or "workout"
		kCategory_Message or "message"
		kCategory_Goal, or "goal"
		kCategory_Story or "story"

		But not all of these categories are created in ActivityFeedItem.

		Returns a new feed item or null for goal items.
 	 */
	private ActivityFeedItem feedItemFromWebLockerItem(JSONObject weblockerObject) {

		ActivityFeedItem feedItem = new ActivityFeedItem();

		/** First value is always: kActivityFeedItem_WebLockerCategoryKey
		 * Map weblocker category to our weblocker category
  		 */
		feedItem.setValue(kActivityFeedItem_WebLockerCategoryKey, JSONUtils.getString(weblockerObject, kActivityFeedItem_WebLockerCategoryKey));

		/** What type of activity feed item is it? */
		ActivityFeedItem.ActivityFeedItemType fType = feedItem.getActivityFeedItemType();
		JSONObject jDataDict = null;

		switch (fType) {

			case Story:
				feedItem.loadStoryValues(weblockerObject);
				// Now if there is a data dictionary merge those values on in:
				jDataDict = JSONUtils.getJSONObject(weblockerObject, "data");
				// The "data" dictionary is applied after the top-level values.
				feedItem.loadStoryValues(jDataDict);
				break;

			case Workout:
				/** Weblocker workout category. All the values come from a dictionary called "data", and from there
				 * a dictionary called "share", another dictionary called "description" and another called "summary"

				"category": "workout",
				"data": {
					  "description": {
						"comments": "",
						"mood": "2.0",
						"rating": "4.0",
						"intensity": "4.0",
						"text": [
						  "ljhljhk",
						  "ljhljhk",
						  "ljhljhk",
						  "ljhljhk"
						],
						"title": "ljhljhk",
						"workout_id": "4cb26ef02a70742a4919f69aafb7bd66640019807",
						"weather": "hot"
					  },
					"share": {
						  "coverImageUrl": " ",
						  "shareParagraph": [
							" "
						  ],
						  "coverParagraph": [
							" "
						  ],
						  "shareId": "07eda47d7f3b9620c83e459eada4b7fd"
						},
					  "summary": {
						  "workoutDate": "2011-10-11:17:16:03",
						  "durationSeconds": "0.0",
						  "distanceMiles": "0.0",
						  "workoutType": "indoor bike",
						  "workoutSubtype": "",
						  "workout_id": "07eda47d7f3b9620c83e459eada4b7fd",
						  "workoutData": [
							"workoutDate",
							"coach",
							"distanceMiles",
							"durationSeconds",
							"peakHR",
							"peakDate",
							"peakLocation",
							"points",
							"avgPace",
							"peakRR"
						  ],
						  "calories": "0.0",
						  "workoutUnits": "mi",
						  "sport": "cycle",
						  "workoutLength": "--:--:--"
						}
					  },
						"createts": "2011-10-11 21:16:19"
						 }
				 */
			{
				// First do the share info
				jDataDict = JSONUtils.getJSONObject(weblockerObject, "data");
				// Order is share, then description, then summary. In the sample both description
				// and summary carry workout_id, so summary is applied last.
				feedItem.loadWorkoutValues(JSONUtils.getJSONObject(jDataDict, "share"));

				// Now description is next
				feedItem.loadWorkoutValues(JSONUtils.getJSONObject(jDataDict, "description"));

				// Now summary is next
				feedItem.loadWorkoutValues(JSONUtils.getJSONObject(jDataDict, "summary"));
				break;
			}

			case Goal:
				/** Goals are not included as activity feed items from the weblocker */
				feedItem = null;
				break;

			case Message:
				feedItem.loadMessageValues(weblockerObject);
				// Now if there is a data dictionary merge those values on in:
				jDataDict = JSONUtils.getJSONObject(weblockerObject, "feed_data");
				feedItem.loadMessageValues(jDataDict);
				break;

			// Any other type is returned with only the category set, and it is still added to the
			// archive.
			default:
				break;
		}

		return feedItem;
	}

	/** TODO: this is no longer used, permanently remove? */
	private boolean addFeedItemOnMainThreadFromJSON(JSONObject jJustOneFeedEntry) {

		String category 		= null;
		String comments 		= null;

		String intensity 		= null;
		String mood 			= null;

		String rating 			= null;
		String shareId 			= null;
		String title 			= null;
		String weather 			= null;

		String workoutDate		= null;
		String workoutType 		= null;

		String workoutId 		= null;
		String calories			= null;
		String distanceMiles	= null;
		String durationSeconds  = null;

		category = JSONUtils.getString(jJustOneFeedEntry, "category");

		/* Get the data dictionary */
		JSONObject data = JSONUtils.getJSONObject(jJustOneFeedEntry, "data");

		JSONObject description = JSONUtils.getJSONObject(data, "description");

		if (description != null) {
			comments 	= JSONUtils.getString(description, "comments");
			title 		= JSONUtils.getString(description, "title");
			weather 	= JSONUtils.getString(description, "weather");
			intensity 	= JSONUtils.getString(description, "intensity");
			mood 		= JSONUtils.getString(description, "mood");
			rating 		= JSONUtils.getString(description, "rating");
		}

		JSONObject summary 	= JSONUtils.getJSONObject(data, "summary");

		workoutDate 	 = JSONUtils.getString(summary, "workoutDate");
		workoutType 	 = JSONUtils.getString(summary, "workoutType");
		workoutId 		 = JSONUtils.getString(summary, "workout_id"); // TODO: make sure to replace if workoutId exists
		calories 		 = JSONUtils.getString(summary, "calories");
		distanceMiles 	 = JSONUtils.getString(summary, "distanceMiles");
		durationSeconds  = JSONUtils.getString(summary, "durationSeconds");

		JSONObject shareObject 			 = JSONUtils.getJSONObject(data, "share");
		shareId = JSONUtils.getString(shareObject, "shareId");
		DebugLog.i("ActivityFeedManager", String.format("Workout Id %s", workoutId));

		ActivityFeedItem AfI = new ActivityFeedItem();

		if (category != null) {
			AfI.setValue("category",category);

			if (workoutId != null) {
				AfI.setValue("workoutID",workoutId);

				if (workoutDate != null) AfI.setValue("workoutDate",workoutDate);
				if (durationSeconds != null) AfI.setValue("workoutDurationSeconds",durationSeconds);
				if (workoutType != null) AfI.setValue("workoutType",workoutType);
				if (calories!= null) AfI.setValue("workoutCalories",calories);
				if (distanceMiles!= null) AfI.setValue("workoutDistanceMiles",distanceMiles);
				if (comments!= null) AfI.setValue("workoutComments",comments);
				if (title!= null) AfI.setValue("workoutTitle",title);
				if (weather!= null) AfI.setValue("workoutWeather",weather);
				if (mood!= null) AfI.setValue("workoutMood",mood);
				if (intensity!= null) AfI.setValue("workoutIntensity",intensity);
				if (rating!= null) AfI.setValue("workotRating",rating);
				if (shareId!= null) AfI.setValue("workoutShareId",shareId);

				activityFeedLock.lock();
				archive.aryFeedItems.add(AfI);	// TODO: activity feed does not check for dups and we end up with dups
				activityFeedLock.unlock();

				DebugLog.i(TAG, "added feeditem");
				return true;
			} else return false;                                          // Fail if no workoutId
		} else return false;                                          // There should always be a category.

	}

	/** A syncing instance so we can pull and refresh our activity feed
	 *
	 */
	public static ActivityFeedManagerSync getSyncingInstance(Context context) {

		/* Return an instance of the webLocker node syncing object */
		return getInstance(context).new ActivityFeedManagerSync();
	}

	/** Get activity feed items. First we notify when we start doing a sync to the link node. Then:
	 * 		1. Clear our archive
	 * 		2. Add the items from the weblocker
	 * Then we notify when we finish doing a sync from the link node.
	 *
	 * @category might be "message",
	 */
	class ActivityFeedManagerSync implements JSONSync {

		/** 	feed/list_feed_entries?params = {"deviceId":"1234","params":{"category":"all","page":"1","limit":"25"}}     */
		private String category;
		private int limit;

		protected ActivityFeedManagerSync(String category, int limit) {

			this.category = category;
			this.limit = limit;
		}

		protected ActivityFeedManagerSync() {

			// With these defaults a request asks for category "all", limit 25.
			this("all", 25);         // default category and number of items to get in one query
		}

		public Object jsonForGetRequest()  {

			JSONObject jsonObject = new JSONObject();
			JSONUtils.put(jsonObject, "deviceId", ElvalioAccount.getInstance(context).getDeviceId());

			JSONObject jsonParams = new JSONObject();
			// Page is always "1", so a sync only ever asks for the first page, and older entries
			// beyond the limit are not requested.
			JSONUtils.put(jsonParams, "page", "1");
			// The limit is sent as a string, e.g. "25".
			JSONUtils.put(jsonParams, "limit", Integer.toString(limit));
			JSONUtils.put(jsonParams, "category", category);

			JSONUtils.put(jsonObject, "params", jsonParams);

			return jsonObject;
		}

		public String urlStringForGet() {

			return DeviceConfig.getInstance(context).getWeblockerAPI(ACTIVITY_FEED_GET);
		}

		public void responseFromGet(JSONObject jData) {

			DebugLog.i(TAG, "responseFromGet: " + jData);

			/* Notify interested parties */
			DataModelBroadcaster.Notify.notifyDataModelChanged(context, DataModel_ActivityFeedSyncStarted);

			/** Wipe out all the items - FIXME: we should reuse the ones we have and only add the new ones we need */
			DebugLog.i(TAG, "Sync: clearing manager");
			// The reset and the later add run under separate lock holds. A getNum or
			// queryAllFeedItems call in between can see an empty or partial feed; SyncEnded is
			// sent only after both are done.
			activityFeedLock.lock();
			// This writes an empty archive to file straight away, so the previous items are gone
			// even if the response has no records.
			_resetArchive();
			activityFeedLock.unlock();

			// If "records" is missing, the feed stays empty and is saved empty.
			JSONArray jAryFeedItems = JSONUtils.getJSONArray(jData, "records");

			if (jAryFeedItems != null)
				addFeedItemsFromJsonArray(jAryFeedItems);

			/* Notify interested parties  */
			DebugLog.i(TAG, "responseFromSend: notifying datamodel listeners");
			activityFeedLock.lock();
			// addFeedItemsFromJsonArray does not save, so the added items reach the file only
			// here.
			_saveArchive();
			activityFeedLock.unlock();

			DataModelBroadcaster.Notify.notifyDataModelChanged(context, DataModel_ActivityFeedSyncEnded);
		}

		public String urlStringForSend() {
			/* There is no URL for send since we only sync by getting */
			return null;
		}

		public void responseFromSend(JSONObject jData) {
			/* Do nothing since we only sync by getting */
		}

		public String getSyncDesc() {

			return "Fetching Activity Feed";
		}

		@Override
		public Object jsonForSendRequest() {
			return null;
		}
	}

	/** Dev test data
	 *
	 */
	static ActivityFeedItem createTestGoalFeedItem() {

		ActivityFeedItem feedItem = new ActivityFeedItem();

		feedItem.setValue(kActivityFeedItem_WebLockerCategoryKey, "goal");
		feedItem.setValue("goalID", "1234");
		feedItem.setValue("goalCreationDate", DateUtil.formatDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss"));
		feedItem.setValue("goalName", "Goal Name");
		feedItem.setValue("goalDescription", "Goal Description");

		feedItem.setValue("goalHealthType", "WT");
		feedItem.setValue("goalTargetValue", "100");
		feedItem.setValue("goalHealthMeasure", "weight");

		feedItem.setValue("goalPeriodTargetValue", "-0.5");
		feedItem.setValue("goalUnits", "lbs");

		feedItem.setValue("goalDateRange", "open");
		feedItem.setValue("goalPeriod", "DAILY");

		return feedItem;
	}

	static ActivityFeedItem createTestStoryFeedItem() {

		ActivityFeedItem feedItem = new ActivityFeedItem();

		feedItem.setValue(kActivityFeedItem_WebLockerCategoryKey, "story");

		return feedItem;
	}

	static ActivityFeedItem createTestMessageFeedItem() {

		ActivityFeedItem feedItem = new ActivityFeedItem();

		feedItem.setValue(kActivityFeedItem_WebLockerCategoryKey, "message");
		feedItem.setValue("messageID", "1234");
		feedItem.setValue("messageDate", DateUtil.formatDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss"));
		feedItem.setValue("messageText", "A Message");
		feedItem.setValue("messageTitle", "Title");
		feedItem.setValue("messageLike", "TRUE");

		return feedItem;
	}
}
