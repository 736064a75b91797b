/*
 * Keeps one process-wide list of groups, saved as a JSON cache file and refreshed from the server.
 * getInstance creates the singleton and loads the cache once. getGroupList then either returns the
 * cached list or fetches on a background task, saves the result and reports it through a
 * GroupListListener. The lock keeps fetch-and-save apart from clear. groupWithId reads whatever
 * list is cached at that moment.
 */
package com.elvalio.app.model.groups;

import android.os.AsyncTask;

import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.cache.CacheHandler;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class GroupList {

    private static final String TAG = "GroupList";
    private static final String cacheName = "fd_groupList.json";

    private static GroupList instance = null;

    private Lock lock = new ReentrantLock();
    private GroupListCache cache;

    /**
     * Synchronized so two first callers cannot create two instances. loadArchive runs before the
     * instance is returned, and clear only replaces the cache with a new object, so cache is not
     * null afterwards.
     */
    public static synchronized GroupList getInstance() {
        if (instance == null) {
            instance = new GroupList();
            instance.loadArchive();
        }
        return instance;
    }

    private GroupList() {
        super();
    }

    /**
     * Returns the cached list only when one exists and forced is false. Otherwise it returns null
     * at once, and the fresh list arrives later through listener.onComplete, or listener.onError
     * on any exception. A null listener is allowed.
     */
    public List<Group> getGroupList(final GroupListListener listener, boolean forced) {

        if (cache.groupList == null || forced) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<Group> fetched;
                        lock.lock();
                        // The server call and the cache write both happen under the lock so a
                        // concurrent clear cannot interleave with them. The listener is called
                        // only after the lock is released.
                        try {
                            fetched = weblockerListGroups();
                            cache.groupList = fetched;
                            _saveArchive();
                        } finally {
                            lock.unlock();
                        }

                        if (listener != null) {
                            listener.onComplete(fetched);
                        }
                    } catch (IOException ex) {
                        DebugLog.e(TAG, "IOException: " + ex);
                        if (listener != null) {
                            listener.onError();
                        }
                    } catch (Exception ex) {
                        DebugLog.e(TAG, "General Exception Parsing: " + ex);
                        if (listener != null) {
                            listener.onError();
                        }
                    }
                }
            });
        } else {
            return cache.groupList;
        }

        return null;
    }

    /**
     * Linear search of the cached list. Returns null when nothing is cached, when no id matches,
     * and it skips groups whose id is null.
     */
    public Group groupWithId(String groupId) {
        if (this.cache != null && this.cache.groupList != null) {
            for (Group g : cache.groupList) {
                if (g.getId() != null) {
                    if (g.getId().equals(groupId)) {
                        return g;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Deletes the cache file and then saves a fresh cache with a null list, so the next
     * getGroupList call fetches from the server.
     */
    public void clear() {
        lock.lock();
        FileUtil.deleteFile(ElvalioApplication.get(), cacheName);
        _resetArchive();
        lock.unlock();
    }

    private void loadArchive() {
        // A null result from unarchive falls back to an empty cache, so the first getGroupList
        // call will fetch.
        cache = (GroupListCache) CacheHandler.unarchive(ElvalioApplication.get(), new GroupListCache());
        if (cache == null) {
            cache = new GroupListCache();
        }
    }

    private void _saveArchive() {
        CacheHandler.archive(ElvalioApplication.get(), cache);
    }

    private void _resetArchive() {
        cache = new GroupListCache();
        _saveArchive();
    }

    private class GroupListCache implements CacheHandler.GsonCache {
        List<Group> groupList = null;

        @Override
        public Type getType() {
            return new TypeToken<GroupListCache>() {
            }.getType();
        }

        @Override
        public String getName() {
            return cacheName;
        }
    }

    private static List<Group> weblockerListGroups() throws Exception {
        GroupListRequest request = new GroupListRequest();
        GroupListResponse response = ((WeblockerResponse<GroupListResponse>) Weblocker.api().listGroups(request).execute().body()).extract();
        return response.records;
    }

    private static class GroupListRequest extends WeblockerRequest {
    }

    public static class GroupListResponse {
        List<Group> records;
    }

    public interface GroupListListener {
        void onComplete(List<Group> groupList);

        void onError();
    }
}
