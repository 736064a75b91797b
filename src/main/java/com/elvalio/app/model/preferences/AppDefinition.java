/*
 * Keeps one shared copy of the app option definitions in memory. The copy is loaded from a
 * CacheHandler archive, or from a bundled raw JSON resource when no archive exists, and is
 * archived after every change. It holds a base AppOptionsDefinition plus an optional customized
 * one, and getDefinition returns the customized object whole when present, otherwise the base.
 * Every setter fetches the singleton, takes its lock, replaces one field and saves the whole
 * object. clear removes the archive and the singleton so the next access reloads.
 */
package com.elvalio.app.model.preferences;

import android.content.res.Resources;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.cache.CacheHandler;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.concurrent.locks.ReentrantLock;

public class AppDefinition implements CacheHandler.GsonCache {

    private final static String TAG = "AppDefinition";
    private final static String cacheName = "fd_appDefinitions.json";

    ConfigVersion version;
    AppOptionsDefinition appOptionsDefinitions;
    /**
     * Null means no customization. Unlike the activity override list, getInstance does not
     * initialize it, and clearCustomAppPrefs sets it back to null.
     */
    private AppOptionsDefinition customizedAppOptionsDefinitions;
    /**
     * Transient, so Gson skips it and getInstance recreates it after every load.
     */
    private transient ReentrantLock lock;
    private static AppDefinition instance;

    /**
     * Synchronized lazy load: the archive is tried first, then the bundled defaults if the archive
     * yields null.
     */
    public synchronized static AppDefinition getInstance() {
        if (instance == null) {
            loadFromArchive();
            if (instance == null) {
                instance = getDefault();
            }
            instance.lock = new ReentrantLock();
        }
        return instance;
    }

    static ConfigVersion getVersion() {
        return getInstance().version;
    }

    static void setVersion(ConfigVersion version) {
        AppDefinition prefs = getInstance();
        prefs.lock.lock();
        prefs.version = version;
        prefs._save();
        prefs.lock.unlock();
    }

    /**
     * There is no field-by-field merge: a non-null customized definition replaces every base
     * option, including any it holds at false or zero.
     */
    static AppOptionsDefinition getDefinition() {
        AppDefinition defs = getInstance();
        AppOptionsDefinition returnValue = defs.appOptionsDefinitions;
        if (defs.customizedAppOptionsDefinitions != null) {
            DebugLog.i(TAG, "found customized settings for app");
            returnValue = defs.customizedAppOptionsDefinitions;
        }
        return returnValue;
    }

    /**
     * Same effect as setCustomAppPrefs. AppPreferences calls this after mutating the object it got
     * from getDefinition.
     */
    static void saveCustomizedDefinition(AppOptionsDefinition definition) {
        AppDefinition defs = getInstance();
        defs.lock.lock();
        defs.customizedAppOptionsDefinitions = definition;
        defs._save();
        defs.lock.unlock();
    }

    static void setAppPrefs(AppOptionsDefinition defs) {
        AppDefinition prefs = getInstance();
        prefs.lock.lock();
        prefs.appOptionsDefinitions = defs;
        prefs._save();
        prefs.lock.unlock();
    }

    static void setCustomAppPrefs(AppOptionsDefinition defs) {
        AppDefinition prefs = getInstance();
        prefs.lock.lock();
        prefs.customizedAppOptionsDefinitions = defs;
        prefs._save();
        prefs.lock.unlock();
    }

    static AppOptionsDefinition getCustomizedAppOptionsDefinitions() {
        return getInstance().customizedAppOptionsDefinitions;
    }

    static void clearCustomAppPrefs() {
        AppDefinition prefs = getInstance();
        prefs.lock.lock();
        prefs.customizedAppOptionsDefinitions = null;
        prefs._save();
        prefs.lock.unlock();
    }

    //Private
    //----------------------------------------------

    private AppDefinition() {

    }

    /**
     * Unlike the activity loader, parse errors propagate unchanged. The finally block closes the
     * reader, which also closes the resource stream, and ignores close failures.
     */
    private static AppDefinition getDefault() {
        Resources res = ElvalioApplication.get().getResources();
        InputStream inputStream = res.openRawResource(R.raw.app_preference_definitions);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .enableComplexMapKeySerialization()
                .create();
        try {
            return gson.fromJson(reader, AppDefinition.class);
        } finally {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public Type getType() {
        return (new TypeToken<AppDefinition>() {}).getType();
    }

    @Override
    public String getName() {
        return cacheName;
    }

    /**
     * Deletes the archive and drops the singleton; the next getInstance call reloads it.
     */
    public void clear() {
        lock.lock();
        FileUtil.deleteFile(ElvalioApplication.get(), cacheName);
        instance = null;
        lock.unlock();
    }

    private static void loadFromArchive() {
        instance = (AppDefinition) CacheHandler.unarchive(ElvalioApplication.get(), new AppDefinition());
    }

    private void _save() {
        CacheHandler.archive(ElvalioApplication.get(), this);
    }
}
