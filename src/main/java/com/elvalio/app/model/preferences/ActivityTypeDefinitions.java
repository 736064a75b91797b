/*
 * Keeps one shared set of activity type definitions in memory. The set is loaded from a
 * CacheHandler archive, or from a bundled raw JSON resource when no archive exists, and is
 * archived again after each change. It holds a base list and a list of customized overrides that
 * match base entries by id, and lookups prefer an override. The static setters and
 * saveCustomizedDefinition each fetch the singleton, take its lock, change one field and archive
 * the whole object. clear drops the archive and the singleton, so the next getInstance call
 * rebuilds it.
 */
package com.elvalio.app.model.preferences;

import android.content.res.Resources;

import com.elvalio.app.R;
import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.cache.CacheHandler;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.workout.WorkoutTypeDefManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings({"used by json"})
public class ActivityTypeDefinitions implements CacheHandler.GsonCache {

    private final static String TAG = "ActivityTypeDefinitions";
    // File name handed to CacheHandler through getName and deleted by clear.
    private final static String cacheName = "fd_activityTypeDefinitions.json";

    // Version stamp, replaced through setVersion when server defaults arrive and archived together
    // with both lists.
    ConfigVersion version;
    // Base definitions. setActivityPrefs stores the caller's list itself, not a copy, so
    // saveCustomizedDefinition and removeActivityType later add to and remove from that same list.
    List<ActivityTypeDefinition> activityTypeDefinitions;
    // Per-id overrides of base entries. getInstance makes sure this is non-null after loading,
    // because neither the bundle nor the archive has to contain it.
    private List<ActivityTypeDefinition> customizedActivityTypeDefinitions;
    // Transient, so Gson neither writes nor reads it. getInstance must therefore create it after
    // every load, and each mutation holds it while changing and saving.
    private transient ReentrantLock lock;
    private static ActivityTypeDefinitions instance;

    // Synchronized so that concurrent first calls load only once. The archive wins over the
    // bundled defaults, and a null from loadFromArchive makes it fall back to getDefault.
    public synchronized static ActivityTypeDefinitions getInstance() {
        if (instance == null) {
            loadFromArchive();
            if (instance == null) {
                instance = getDefault();
            }
            if (instance.customizedActivityTypeDefinitions == null) {
                instance.customizedActivityTypeDefinitions = new ArrayList<ActivityTypeDefinition>();
            }
            instance.lock = new ReentrantLock();
        }
        return instance;
    }

    // Same pattern as the other static setters: lock, replace one field, archive the whole object,
    // then unlock.
    static void setVersion(ConfigVersion version) {
        ActivityTypeDefinitions defs = getInstance();
        defs.lock.lock();
        defs.version = version;
        defs._save();
        defs.lock.unlock();
    }

    static void setActivityPrefs(List<ActivityTypeDefinition> defs) {
        ActivityTypeDefinitions defs2 = getInstance();
        defs2.lock.lock();
        defs2.activityTypeDefinitions = defs;
        defs2._save();
        defs2.lock.unlock();
    }

    static void setCustomActivityPrefs(List<ActivityTypeDefinition> defs) {
        ActivityTypeDefinitions defs2 = getInstance();
        defs2.lock.lock();
        defs2.customizedActivityTypeDefinitions = defs;
        defs2._save();
        defs2.lock.unlock();
    }

    // Uses a new empty list rather than null, so lookups and saveCustomizedDefinition can iterate
    // and add without null checks.
    static void clearCustomActivityPrefs() {
        ActivityTypeDefinitions defs = getInstance();
        defs.lock.lock();
        defs.customizedActivityTypeDefinitions = new ArrayList<ActivityTypeDefinition>();
        defs._save();
        defs.lock.unlock();
    }

    // Returns the live list, not a copy; AppPreferencesSync uploads it directly.
    static List<ActivityTypeDefinition> getCustomizedActivityTypeDefinitions() {
        return getInstance().customizedActivityTypeDefinitions;
    }

    // Id -1 returns the configurable definition without loading the singleton. Otherwise the base
    // list is searched first and the customized list second, so an override wins. For example, if
    // base and custom entries both exist for id 5, the custom one is returned; if neither exists,
    // null is returned.
    static ActivityTypeDefinition getDefinition(int id) {
        if (id == -1) {
            return ActivityTypeDefinition.configurableDefinition;
        }
        ActivityTypeDefinitions instance = getInstance();
        ActivityTypeDefinition returnValue = null;
        for(ActivityTypeDefinition definition : instance.activityTypeDefinitions) {
            if (definition.id == id) {
                returnValue = definition;
                break;
            }
        }
        for(ActivityTypeDefinition definition : instance.customizedActivityTypeDefinitions) {
            if (definition.id == id) {
                DebugLog.i(TAG, "found customized settings for activity type: "+definition.title);
                returnValue = definition;
                break;
            }
        }
        return returnValue;
    }

    // Walks the base list in order, swaps in the override with the same id when there is one, and
    // keeps only entries whose effective isPrimaryActivity is true. Overrides whose id has no base
    // entry are never returned. Example: base [1 primary, 2 not], custom [2 primary] gives [1,
    // custom 2], with the configurable definition appended last if requested.
    static List<ActivityTypeDefinition> getFavoriteActivities(boolean includeConfigurable) {
        ActivityTypeDefinitions defs = getInstance();
        List<ActivityTypeDefinition> activityTypeDefinitions = defs.activityTypeDefinitions;
        List<ActivityTypeDefinition> returnValue = new ArrayList<ActivityTypeDefinition>();
        for(ActivityTypeDefinition baseDefinition : activityTypeDefinitions) {
            ActivityTypeDefinition definition = null;
            for(ActivityTypeDefinition def : defs.customizedActivityTypeDefinitions) {
                if (baseDefinition.id == def.id) {
                    definition = def;
                    break;
                }
            }
            if (definition == null) {
                definition = baseDefinition;
            }
            if (definition.isPrimaryActivity) {
                returnValue.add(definition);
            }
        }
        if (includeConfigurable) {
            returnValue.add(ActivityTypeDefinition.configurableDefinition);
        }
        return returnValue;
    }

    // Upserts an override. An id unknown to both lists (getDefinition returns null) is first
    // appended to the base list. For a custom type, a workout type with the same title and id is
    // also created, unless one with that title already exists. The same object then also becomes
    // the override.
    static void saveCustomizedDefinition(ActivityTypeDefinition definition) {
        ActivityTypeDefinitions instance = getInstance();
        instance.lock.lock();
        if (getDefinition(definition.id) == null) {
            DebugLog.i(TAG, "saving new user generated type: "+definition.title);
            instance.activityTypeDefinitions.add(definition);
            if (definition.isCustom) {
                if (WorkoutTypeDefManager.getWorkoutTypeDefinitionForWorkoutTypeTitle(definition.title) == null) {
                    WorkoutTypeDefManager.createNewCustomTypeNamed(definition.title, definition.id);
                }
            }
        }
        // Removes the first earlier override with this id before appending, so repeated saves
        // replace the entry rather than duplicate it.
        for(int i=0; i<instance.customizedActivityTypeDefinitions.size(); i++) {
            ActivityTypeDefinition def = instance.customizedActivityTypeDefinitions.get(i);
            if (def.id == definition.id) {
                DebugLog.i(TAG, "replaced customized settings for activity type: " + def.title);
                instance.customizedActivityTypeDefinitions.remove(i);
                break;
            }
        }
        instance.customizedActivityTypeDefinitions.add(definition);
        instance._save();
        instance.lock.unlock();
    }


    //Private
    //----------------------------------------------

    private ActivityTypeDefinitions() {

    }

    // Parses the bundled raw JSON with the same Gson settings AppPreferencesSync uses for custom
    // payloads. Any failure in opening, reading or parsing is logged and rethrown as
    // RuntimeException, so a bad bundle stops the app at first access.
    private static ActivityTypeDefinitions getDefault() {
        try {

            Resources res = ElvalioApplication.get().getResources();
            // try-with-resources closes the reader and the stream even when parsing throws.
            try (InputStream inputStream = res.openRawResource(R.raw.activity_type_definitions);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {

                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        .enableComplexMapKeySerialization()
                        .create();
                return gson.fromJson(reader, ActivityTypeDefinitions.class);
            }

        } catch (Exception e){
            //ensure our application is configured properly
            DebugLog.e(TAG, "runtime crash: activity_type_definitions bundled configuration invalid. check bundled json");
            throw new RuntimeException("activity_type_definitions configuration invalid! check bundled definition json");

        }
    }

    @Override
    public Type getType() {
        // The anonymous TypeToken subclass lets Gson capture the Type at runtime; CacheHandler
        // receives it through the GsonCache interface.
        return (new TypeToken<ActivityTypeDefinitions>() {}).getType();
    }

    @Override
    public String getName() {
        return cacheName;
    }

    // Deletes the archive file and nulls the singleton so the next getInstance reloads it; code
    // still holding the old instance keeps using that instance.
    public void clear() {
        lock.lock();
        FileUtil.deleteFile(ElvalioApplication.get(), cacheName);
        instance = null;
        lock.unlock();
    }

    private static void loadFromArchive() {
        // A fresh empty instance is passed as the GsonCache argument. The returned object, which
        // getInstance checks for null, becomes the singleton.
        instance = (ActivityTypeDefinitions) CacheHandler.unarchive(ElvalioApplication.get(), new ActivityTypeDefinitions());
    }

    // Archives the whole object; every caller holds the lock around this call.
    private void _save() {
        CacheHandler.archive(ElvalioApplication.get(), this);
    }

    // Built-in types are left untouched. For custom types, the first base entry and the first
    // override with the config's id are removed and the result is archived. This is an instance
    // method, so callers go through getInstance.
    public void removeActivityType(ActivityConfig activityConfig) {
        if (!activityConfig.isCustom()) {
            //can't delete built in types... not allowed currently
            return;
        }
        lock.lock();

        for(int i=0; i<activityTypeDefinitions.size(); i++) {
            ActivityTypeDefinition def = activityTypeDefinitions.get(i);
            if (def.id == activityConfig.getId()) {
                DebugLog.i(TAG, "removed stock settings for activity type: " + def.title);
                activityTypeDefinitions.remove(i);
                break;
            }
        }

        for(int i=0; i<customizedActivityTypeDefinitions.size(); i++) {
            ActivityTypeDefinition def = customizedActivityTypeDefinitions.get(i);
            if (def.id == activityConfig.getId()) {
                DebugLog.i(TAG, "removed customized settings for activity type: " + def.title);
                customizedActivityTypeDefinitions.remove(i);
                break;
            }
        }

        _save();
        lock.unlock();
    }
}
