package com.elvalio.kit.stories;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * A singleton that keeps the stories of the user's plans, archived to one JSON file. PlanManager
 * clears it and adds every story again on each plan reload.
 */
public class StoryManager {

	private static final String TAG = "StoryManager";
	private static final String archiveFileName = "itmp_StoryManager.json";

	private static StoryManager instance;

	private Context context;
	private Lock storyLock = new ReentrantLock();
	private StoryManagerArchive archive;

	public synchronized static StoryManager getInstance(Context context) {
		if (instance == null) {
			instance = new StoryManager(context);
			instance.loadArchive();
		}
		return instance;
	}

	private StoryManager(Context context) {
		this.context = context.getApplicationContext();
		archive = new StoryManagerArchive();
	}

	private static final Type archiveType = new TypeToken<StoryManagerArchive>(){}.getType();

	private static class StoryManagerArchive implements FileUtil.GsonArchiveObject {

		ArrayList<StoryForm> stories = new ArrayList<StoryForm>();

		public Type getType() {
			return archiveType;
		}

		public String getArchiveFileName() {
			return archiveFileName;
		}
	}

	private void loadArchive() {
		StoryManagerArchive loaded = (StoryManagerArchive) FileUtil.unarchiveObjectFromFile(context, new StoryManagerArchive());
		if (loaded != null && loaded.stories != null)
			archive = loaded;
	}

	/** You must hold storyLock before calling this routine! */
	private void _saveArchive() {
		FileUtil.archiveObjectToFile(context, archive);
	}

	/** Deletes all the stories that we have */
	public void clear() {
		storyLock.lock();
		FileUtil.deleteFile(context, archiveFileName);
		archive = new StoryManagerArchive();
		_saveArchive();
		storyLock.unlock();
	}

	/**
	 * Adds the story of a story plan item; a story with the same id replaces the stored one. A
	 * dictionary without an id is skipped, since nothing could find it.
	 */
	public void addStoryFromDictionary(JSONObject dictionary) {
		if (dictionary == null)
			return;
		StoryForm story = new StoryForm(dictionary);
		if (story.getStoryId() == null) {
			DebugLog.e(TAG, "story without an id skipped");
			return;
		}

		storyLock.lock();
		for (int i = 0; i < archive.stories.size(); i++) {
			if (story.getStoryId().equals(archive.stories.get(i).getStoryId())) {
				archive.stories.remove(i);
				break;
			}
		}
		archive.stories.add(story);
		_saveArchive();
		storyLock.unlock();
	}

	/** The story with this id, or null when there is none. */
	public StoryForm loadStoryById(String storyId) {
		StoryForm found = null;
		storyLock.lock();
		for (StoryForm story : archive.stories) {
			if (story.getStoryId().equals(storyId)) {
				found = story;
				break;
			}
		}
		storyLock.unlock();
		return found;
	}
}
