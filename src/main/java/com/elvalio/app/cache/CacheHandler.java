package com.elvalio.app.cache;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Keeps the app's server-backed lists (summaries, groups, health entries, definitions) as Gson
 * files in private storage, one file per cache name, so that FileUtil.deleteFile(name) drops one.
 */
public class CacheHandler {

    private static final String TAG = "CacheHandler";

    public interface GsonCache {
        Type getType();
        String getName();
    }

    public static void archive(Context context, GsonCache cache) {
        FileUtil.writeToFile(context, cache.getName(), new Gson().toJson(cache, cache.getType()));
    }

    /** The cached object, or null when none is stored or it can't be parsed. */
    public static Object unarchive(Context context, GsonCache cache) {
        String json = FileUtil.readFromFile(context, cache.getName());
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            return new Gson().fromJson(json, cache.getType());
        } catch (JsonParseException e) {
            DebugLog.e(TAG, "unarchive(" + cache.getName() + "): " + e);
            return null;
        }
    }
}
