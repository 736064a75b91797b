/*
 * Keeps a process-wide, file-backed list of health entries and syncs it with daily activity data.
 * getInstance builds the single instance and loads the cache, falling back to an empty one.
 * reconcileHealthEntries turns each daily activity record into either an update of the cached
 * entry for the same day or a new entry, and queues them in healthEntriesForUpload; processUpload
 * must run after it, because it matches upload results against that queue, then adds or replaces
 * cached entries and re-sorts them by date. Mutating methods hold one ReentrantLock, while the
 * getters read the cache without it, and save persists the cache through CacheHandler.
 */
package com.elvalio.app.model.health;

import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.cache.CacheHandler;
import com.elvalio.app.model.googlefit.DailyActivityEntry;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.util.DateUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HealthEntryList {
    private static final String TAG = "HealthEntryList";

    /**
     * Name returned by the cache class's getName and the file that clear deletes.
     */
    private static final String cacheName = "fd_healthEntryList.json";
    private static HealthEntryList instance;
    private Lock lock = new ReentrantLock();
    private HealthEntryListCache cache;
    /**
     * Seconds since the epoch; it is multiplied by 1000 to build the millisecond Date that serves
     * as the default defaultLastSync.
     */
    public static final long GOOGLE_FIT_DEPLOYMENT_DATE_EPOCH = 1403679600;
    /**
     * Rebuilt by each reconcileHealthEntries call and read by processUpload to find the local
     * entry behind each upload result.
     */
    List<HealthEntry> healthEntriesForUpload = new ArrayList<HealthEntry>();
    int currentUploadStep;
    int uploadSteps;

    /**
     * Synchronized so that concurrent first callers create the instance and load the archive only
     * once.
     */
    public synchronized static HealthEntryList getInstance() {
        if (instance == null) {
            instance = new HealthEntryList();
            instance.loadArchive();
        }

        return instance;
    }

    private HealthEntryList() {

    }

    //region Cache methods

    public void save() {
        lock.lock();
        _saveArchive();
        lock.unlock();
    }

    /**
     * Deletes the file, then _resetArchive writes a fresh empty cache back under the same name,
     * keeping only defaultLastSync.
     */
    public void clear() {
        lock.lock();
        FileUtil.deleteFile(ElvalioApplication.get(), cacheName);
        _resetArchive();
        lock.unlock();
    }

    //endregion

    //region Data method

    public Date getLastSync() {
        return cache.lastSync;
    }

    public void setLastSync(Date lastSync) {
        lock.lock();
        cache.lastSync = lastSync;
        lock.unlock();
    }

    public Date getDefaultLastSync() {
        return cache.defaultLastSync;
    }

    public void setDefaultLastSync(Date defaultLastSync) {
        lock.lock();
        cache.defaultLastSync = defaultLastSync;
        lock.unlock();
    }

    /**
     * Returns the cached list itself, without the lock, so callers see later adds, replacements
     * and sorts made on it.
     */
    public List<HealthEntry> getHealthEntries() {
        return cache.healthEntries;
    }

    public void addHealthEntries(List<HealthEntry> healthEntries) {
        lock.lock();
        for (int i = 0; i < healthEntries.size(); ++i) {
            HealthEntry healthEntry = healthEntries.get(i);
            // An entry with a null id never matches, so it is always appended; if a batch repeats
            // an id, the later entry replaces the earlier one.
            if (healthEntryForId(healthEntry.getId()) != null) {
                _updateHealthEntry(healthEntry);
            } else {
                _addHealthEntry(healthEntry);
            }
        }

        // keep the cached entries ordered by date
        _sortEntriesByDate();
        lock.unlock();
    }

    public void _addHealthEntry(HealthEntry healthEntry) {
        cache.healthEntries.add(healthEntry);
    }

    /**
     * Requires a cached entry with the same id: with no match the index ends equal to the list
     * size and set throws IndexOutOfBoundsException, which is why callers check healthEntryForId
     * first.
     */
    public void _updateHealthEntry(HealthEntry healthEntry) {
        int healthEntryIndex = 0;
        for (HealthEntry hEntry : cache.healthEntries) {
            String id = hEntry.getId();
            if (id != null && id.equals(healthEntry.getId())) {
                break;
            }
            ++healthEntryIndex;
        }
        cache.healthEntries.set(healthEntryIndex, healthEntry);
    }

    public HealthEntry healthEntryForId(String id) {
        for (HealthEntry healthEntry : cache.healthEntries) {
            String entryId = healthEntry.getId();
            if (entryId != null && entryId.equals(id)) {
                return healthEntry;
            }
        }
        return null;
    }

    //endregion

    //region private methods

    void reconcileHealthEntries(List<DailyActivityEntry> dailyActivityEntries) {
        lock.lock();
        // A new list per call means processUpload can match only entries queued by the most recent
        // reconcile.
        healthEntriesForUpload = new ArrayList<>();
        //add hardware id uuid
        ElvalioAccount account = ElvalioAccount.getInstance(ElvalioApplication.get());
        // Every synced entry gets the same comment, "GFD|" followed by this device's hardware
        // UUID.
        String comments = String.format("GFD|%s", account.getHardwareUUID());
        for (int i = 0; i < dailyActivityEntries.size(); i++) {
            //if an entry for the same day already exists, update that entry, else, add a new entry
            DailyActivityEntry dailyActivityEntry = dailyActivityEntries.get(i);
            boolean updated = false;
            Date date = new Date(dailyActivityEntry.getStartTime());
            // The first cached entry on the same calendar day takes the update; any later same-day
            // entries are left alone.
            for (int j = 0; j < cache.healthEntries.size(); j++) {
                HealthEntry healthEntry = cache.healthEntries.get(j);
                Date hDate = healthEntry.getDate();
                if (DateUtil.isSameDay(date, hDate)) {
                    processUpdate(healthEntry, dailyActivityEntry, comments);
                    updated = true;
                    break;
                }
            }

            if (!updated) {
                processAdd(dailyActivityEntry, comments);
            }
        }
        lock.unlock();
    }

    private void processUpdate(HealthEntry healthEntry, DailyActivityEntry dailyActivityEntry, String comments) {
        // The cached entry is changed in place before any upload happens, and that same object is
        // queued for upload.
        Map<String, String> measures = HealthEntry.syncMeasuresForDailyActivityEntry(dailyActivityEntry);
        healthEntry.updateMeasures(measures);
        healthEntry.setSyncType("U");
        healthEntry.setComments(comments);
        DebugLog.i(TAG, "adding update entry step to upload");
        healthEntriesForUpload.add(healthEntry);
    }

    private void processAdd(DailyActivityEntry dailyActivityEntry, String comments) {
        Map<String, String> measures = HealthEntry.syncMeasuresForDailyActivityEntry(dailyActivityEntry);
        // The new entry is only queued; it joins the cache later, in processUpload, once the
        // server confirms it.
        HealthEntry healthEntry = new HealthEntry(new Date(dailyActivityEntry.getStartTime()),
                comments, "GoogleFit", "STEPS", measures, "A");

        //queue for upload
        DebugLog.i(TAG, "adding add entry step to upload");
        healthEntriesForUpload.add(healthEntry);
    }

    void processUpload(List<HealthEntry> uploadedHealthEntries) {
        lock.lock();
        for (HealthEntry uploadedHealthEntry : uploadedHealthEntries) {
            String id = uploadedHealthEntry.getId();
            String tempId = uploadedHealthEntry.getTempId();
            String action = uploadedHealthEntry.getAction();
            String code = uploadedHealthEntry.getCode();
            String message = uploadedHealthEntry.getMessage();
            // Only code "0" changes the cache; for any other code the result is just logged, so a
            // failed add never reaches the cache.
            if ("0".equals(code)) {
                if ("A".equals(action)) {
                    HealthEntry foundEntry = null;
                    //find the entry from current upload entries
                    for (HealthEntry healthEntry : healthEntriesForUpload) {
                        // Adds are matched by tempId because the queued entry has no server id
                        // yet; the id from the result is then set on it.
                        if (healthEntry.getTempId() != null && healthEntry.getTempId().equals(tempId)) {
                            foundEntry = healthEntry;
                            break;
                        }
                    }

                    if (foundEntry != null) {
                        DebugLog.i(TAG, String.format("entry with id: %s added successfully", id));
                        //set the new id before adding
                        foundEntry.setId(id);
                        _addHealthEntry(foundEntry);
                    }
                } else if ("U".equals(action)) {
                    HealthEntry foundEntry = null;
                    //find the entry from current upload entries
                    for (HealthEntry healthEntry : healthEntriesForUpload) {
                        if (healthEntry.getId() != null && healthEntry.getId().equals(id)) {
                            foundEntry = healthEntry;
                            break;
                        }
                    }

                    // The extra healthEntryForId check meets the precondition of
                    // _updateHealthEntry, which needs a cached entry with that id.
                    if (foundEntry != null && healthEntryForId(id) != null) {
                        DebugLog.i(TAG, String.format("entry with id: %s updated successfully", id));
                        _updateHealthEntry(foundEntry);
                    }
                } else {
                    //other actions, such as delete, are not handled
                    DebugLog.e(TAG, "delete sync operation not handled yet.");
                }
            } else {
                DebugLog.e(TAG, String.format("error code: %s and message: %s.", code, message));
            }
        }
        // Added entries were appended at the end, so the list is re-sorted to keep it in date
        // order.
        _sortEntriesByDate();
        lock.unlock();
    }

    private void _sortEntriesByDate() {
        Collections.sort(cache.healthEntries, new Comparator<HealthEntry>() {
            @Override
            public int compare(HealthEntry lhs, HealthEntry rhs) {
                Date lhd = lhs.getDate();
                Date rhd = rhs.getDate();
                // An entry with a null date compares equal to every other entry, so its position
                // is left to the sort.
                if (lhd != null && rhd != null) {
                    return lhd.compareTo(rhd);
                }
                return 0;
            }
        });
    }

    private void loadArchive() {
        long startTime = System.currentTimeMillis();

        cache = (HealthEntryListCache) CacheHandler.unarchive(ElvalioApplication.get(), new HealthEntryListCache());
        DebugLog.i(TAG, "load health entry list cache: " + (System.currentTimeMillis() - startTime) + "ms");
        // CacheHandler.unarchive can return null, so an empty cache with default dates is used
        // instead.
        if (cache == null) {
            cache = new HealthEntryListCache();
        }
    }

    private void _saveArchive() {
        CacheHandler.archive(ElvalioApplication.get(), cache);
    }

    private void _resetArchive() {
        // defaultLastSync is carried over so a reset does not return it to the built-in default.
        Date oldDate = cache.defaultLastSync;
        cache = new HealthEntryListCache();
        cache.defaultLastSync = oldDate;
        _saveArchive();
    }

    //endregion

    //region Classes

    private class HealthEntryListCache implements CacheHandler.GsonCache {
        Date lastSync = null;
        /**
         * Defaults to the fixed start date above, converted from seconds to milliseconds.
         */
        Date defaultLastSync = new Date(GOOGLE_FIT_DEPLOYMENT_DATE_EPOCH * 1000);
        List<HealthEntry> healthEntries = new ArrayList<HealthEntry>();

        @Override
        public Type getType() {
            return new TypeToken<HealthEntryListCache>() {
            }.getType();
        }

        @Override
        public String getName() {
            return cacheName;
        }
    }

    //endregion
}
