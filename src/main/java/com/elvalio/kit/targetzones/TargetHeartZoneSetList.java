/*
 * Keeps one shared, lazily built list of target heart-rate zone sets and mirrors its custom
 * entries to a JSON array in a private app file. getInstance loads that file through load, or
 * starts empty when no array can be read. When no set with data source 4 exists, it adds the
 * build's default set at index 0, then rewrites the file. addZoneSet and deleteZoneSet rewrite the
 * file at once, and save leaves out every set whose isDigifitZones() is true. Lookups scan the
 * list by id, permanent id or data source, and two static factories build five contiguous zones
 * from a lactate threshold or from maximum and resting heart rate.
 */
package com.elvalio.kit.targetzones;

import android.content.Context;

import com.elvalio.app.R;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.ColorUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Callers share the single instance; releaseInstance or clear drop it so the next getInstance
 * rebuilds it from the file.
 */
public class TargetHeartZoneSetList {
    /**
     * The same name goes to FileUtil and to Context.deleteFile, so load, save and clear all act on
     * one private file.
     */
    private static final String TARGET_HEART_ZONE_SET_LIST_ARCHIVE_NAME = "target_heart_zone_set_list_file";
    private Context context;
    /**
     * Holds default and custom sets together; getZoneSets hands out this very list, so outside
     * changes land here without a save.
     */
    private ArrayList<TargetHeartZoneSet> targetHeartZoneSets;
    private static final String TAG = "TargetHeartZoneSetList";

    /**
     * Null until the first getInstance and again after releaseInstance; save reads it directly
     * rather than taking an instance argument.
     */
    private static TargetHeartZoneSetList instance;

    private TargetHeartZoneSetList(Context context) {
        // The application context is stored so the long-lived singleton holds no reference to a
        // shorter-lived caller context.
        this.context = context.getApplicationContext();
        targetHeartZoneSets = new ArrayList<TargetHeartZoneSet>();
    }

    /**
     * Every call, not just the first, runs createDefaultZones and rewrites the file, so a default
     * that was removed from the live list is put back at index 0 here.
     */
    public static TargetHeartZoneSetList getInstance(Context context) {
        if (instance == null) {
            // When load returns null, the fallback below starts an empty list.
            instance = load(context);
            if (instance==null){
                instance = new TargetHeartZoneSetList(context);
            }
        }
        //make sure the default zones exist
        instance.createDefaultZones();
        //persist the list; save skips the default zones
        save(context);
        return instance;
    }

    public static void releaseInstance() {
        if (instance != null) {
            // The released instance gets a fresh empty list, so code still holding that old
            // instance sees no sets, while anyone holding the previous ArrayList keeps its
            // contents.
            instance.targetHeartZoneSets = new ArrayList<>();
            instance =null;
        }
    }
    private static TargetHeartZoneSetList load(Context context) {
        //read the files from file system
        String zoneSetStringJSON = FileUtil.readFromFile(context, TARGET_HEART_ZONE_SET_LIST_ARCHIVE_NAME);
        DebugLog.i(TAG, "LOAD: " + zoneSetStringJSON);
        //create JSON object
        JSONArray zoneSetJSONArray = JSONUtils.getJSONArrayFromString(zoneSetStringJSON);
        if (zoneSetJSONArray == null) {
            DebugLog.i(TAG, "Load Unsuccessful: recreating list");
            return null;
        }
        //create base object we are loading to
        TargetHeartZoneSetList loadedTarget = new TargetHeartZoneSetList(context);
        //load the data from the JSON into the object
        for (int i = 0; i < zoneSetJSONArray.length(); i++) {
            // An entry that throws JSONException is logged and skipped, so one bad element does
            // not stop the rest from loading.
            try {
                // The set added is the value fromJson returns, not necessarily the fresh object it
                // was called on.
                loadedTarget.targetHeartZoneSets.add(new TargetHeartZoneSet().fromJson(zoneSetJSONArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (TargetHeartZoneSet zset: loadedTarget.targetHeartZoneSets){
            DebugLog.i(TAG,"set id: " + zset.getId());
        }

        DebugLog.i(TAG, "Load Successful");
        return loadedTarget;

    }

    /**
     * Rebuilds the whole file from the singleton on each call; default sets left out here are
     * recreated by createDefaultZones after the next load.
     */
    public static void save(Context context) {
        //create base JSON Object for the array to be added to
        JSONArray zoneSetJSONArray = new JSONArray();
        //add JSON objects for each item in the ArrayList
        for (int i = 0; i < instance.getNum(); i++) {
            //we only save custom zones not default zones
            if (!instance.getZoneSet(i).isDigifitZones()){
                zoneSetJSONArray.put(instance.getZoneSet(i).toJson());
            }
        }
        try {
            // toString(3) indents by three spaces for the log only; the file gets the compact form
            // written below.
            DebugLog.i(TAG, "SAVE: " + zoneSetJSONArray.toString(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //finally we write the list to file
        String jsonString = zoneSetJSONArray.toString();
        FileUtil.writeToFile(context, TARGET_HEART_ZONE_SET_LIST_ARCHIVE_NAME, jsonString);
    }


    /**
     * Deletes the stored file before dropping the singleton, so the next getInstance finds nothing
     * to load and starts with only the default set.
     */
    public static void clear(Context context) {
        context.deleteFile(TARGET_HEART_ZONE_SET_LIST_ARCHIVE_NAME);
        if (instance!=null){
            releaseInstance();
        }
    }


    public int getNum() {
        return targetHeartZoneSets.size();
    }

    /**
     * No bounds check of its own; an index outside 0 to getNum()-1 throws from ArrayList.get.
     */
    TargetHeartZoneSet getZoneSet(int i) {
        return targetHeartZoneSets.get(i);
    }

    /**
     * Returns the first set whose id equals givenId, or null. givenId is dereferenced, so callers
     * pass a non-null id. When "digifit_default_zones" is not found, createDefaultZones runs and
     * the lookup repeats, so that id can resolve to a rebuilt default.
     */
    public TargetHeartZoneSet getZoneSetById(String givenId) {
        TargetHeartZoneSet zoneSet = null;
        int count = getNum();
        for (int i = 0; i < count; i++) {
            zoneSet = getZoneSet(i);
            String currentId = zoneSet.getId();
            if (givenId.equals(currentId)) {
                break;
            } else {
                // Resetting to null on each miss makes a scan that finds nothing end with null
                // rather than with the last set checked; the other lookups follow the same
                // pattern.
                zoneSet = null;
            }
        }
        if (zoneSet == null) {
            DebugLog.i(TAG,"getZoneSetById: zones null, rebuilding");
            if("digifit_default_zones".equals(givenId)){
                DebugLog.i(TAG,"getZoneSetById: digifit default zones null, rebuilding");
                createDefaultZones();
                zoneSet = getZoneSetById(givenId);
            }
        }

        return zoneSet;
    }

    /**
     * Matches on getPermanentId rather than getId and returns null when no matching set is live.
     */
    public TargetHeartZoneSet getZoneSetByPermanentId(String givenId) {
        TargetHeartZoneSet zoneSet = null;
        int count = getNum();
        for (int i = 0; i < count; i++) {
            zoneSet = getZoneSet(i);
            String currentId = zoneSet.getPermanentId();
            // sets pending deletion are skipped
            if (givenId.equals(currentId) && !"PD".equals(zoneSet.getStatus())) {
                break;
            } else {
                zoneSet = null;
            }
        }
        return zoneSet;
    }

    /**
     * Returns the first set with the given data source; the default-zone builders pass 4 to detect
     * an existing default whatever its id.
     */
    TargetHeartZoneSet getZoneSetForDataSource(int dataSource) {
        TargetHeartZoneSet zoneSet = null;
        int count = getNum();
        for (int i = 0; i < count; i++) {
            zoneSet = getZoneSet(i);
            if (zoneSet.getDataSource() == dataSource) {
                break;
            } else {
                zoneSet = null;
            }
        }
        return zoneSet;
    }

    /**
     * Only builds and names a set; it is neither added to the list nor saved. A null id becomes
     * "TID" plus the current millisecond clock, so now = 12345 gives "TID12345", and two calls in
     * the same millisecond give the same id.
     */
    public TargetHeartZoneSet createZoneSetWithId(String id){
        long now = System.currentTimeMillis();
        TargetHeartZoneSet ret = new TargetHeartZoneSet();
        if (id==null){
            ret.setId(String.format("%s%d","TID",now));
        }else{
            ret.setId(id);
        }

        return ret;
    }

    /**
     * Appends and immediately rewrites the file through save, which works on the singleton
     * instance.
     */
    public void addZoneSet(TargetHeartZoneSet zoneSet){
        targetHeartZoneSets.add(zoneSet);
        save(context);
    }

    /**
     * ArrayList.remove(Object) drops the first equal element; a set that is not in the list
     * changes nothing, yet the file is still rewritten.
     */
    public void deleteZoneSet(TargetHeartZoneSet zoneSet){
        targetHeartZoneSets.remove(zoneSet);
        save(context);
    }

    /**
     * Returns the live list, not a copy; TargetHeartZoneSetListSync removes entries from it
     * directly.
     */
    public ArrayList<TargetHeartZoneSet> getZoneSets() {
        return targetHeartZoneSets;
    }

    /**
     * Replaces the list without saving; the file changes only at the next save.
     */
    public void setZoneSets(ArrayList<TargetHeartZoneSet> zoneSets) {
        this.targetHeartZoneSets = zoneSets;
    }

    /* Adds the default zone set for this build if it is missing
     */
    void createDefaultZones() {
        // Both branches add a set with id "digifit_default_zones" and data source 4, so other code
        // finds the default the same way in either build.
        if(AppBuild.isRevUpCardioBuild()){
            createRevUpDefaultZones();
        }else{
            createDigifitDefaultZones();
        }
    }
    void createDigifitDefaultZones() {
        // Presence is judged by data source 4, not by id, so any existing set with that source
        // prevents a second default.
        TargetHeartZoneSet defaultZoneSet = getZoneSetForDataSource(4);
        if (defaultZoneSet == null) {
            defaultZoneSet = createZoneSetWithId("digifit_default_zones");
            defaultZoneSet.setName("Digifit\ufffd");
            defaultZoneSet.setDataSource(4);
            defaultZoneSet.setType("Digifit");
            // Inserted at index 0 before its zones are filled in, so the new default comes first
            // in the list.
            targetHeartZoneSets.add(0, defaultZoneSet);
            // The five bands pass 1 with fractional bounds from 0.50 to 1.00, each upper bound
            // equal to the next band's lower bound; the two factories below pass 2 with computed
            // absolute values.
            defaultZoneSet.addZoneToZoneSet(defaultZoneSet, context.getString(R.string.warm_up_cool_down_zone_title), "Zone 1",
                    1, 0.50f, 0.60f, ColorUtil.getChartZoneFillColor(1), "Zone 1");
            defaultZoneSet.addZoneToZoneSet(defaultZoneSet, context.getString(R.string.fitness_fat_burn_zone_title), "Zone 2",
                    1, 0.60f, 0.70f, ColorUtil.getChartZoneFillColor(2), "Zone 2");
            defaultZoneSet.addZoneToZoneSet(defaultZoneSet, context.getString(R.string.aerobic_endurance_zone_title), "Zone 3",
                    1, 0.70f, 0.80f, ColorUtil.getChartZoneFillColor(3), "Zone 3");
            defaultZoneSet.addZoneToZoneSet(defaultZoneSet, context.getString(R.string.anaerobic_hardcore_zone_title), "Zone 4",
                    1, 0.80f, 0.90f, ColorUtil.getChartZoneFillColor(4), "Zone 4");
            defaultZoneSet.addZoneToZoneSet(defaultZoneSet, context.getString(R.string.vo2_max_max_effort_zone_title), "Zone 5",
                    1, 0.90f, 1.00f, ColorUtil.getChartZoneFillColor(5), "Zone 5");
            DebugLog.i(TAG, "createDigifitZones(): created default zones");
        }
    }

    void createRevUpDefaultZones() {
        TargetHeartZoneSet defaultZoneSet = getZoneSetForDataSource(4);
        if (defaultZoneSet == null) {
            defaultZoneSet = createZoneSetWithId("digifit_default_zones");
            defaultZoneSet.setName("RevUp! Cardio");
            defaultZoneSet.setDataSource(4);
            defaultZoneSet.setType("RevUp!");
            targetHeartZoneSets.add(0, defaultZoneSet);
            // Same id and data source as the other default, but with fixed English titles and
            // narrower bands: Zone 2 spans only 0.760 to 0.765 and Zone 4 spans 0.850 to 0.901.
            defaultZoneSet.addZoneToZoneSet(defaultZoneSet, "Warm Up / Recovery", "Zone 1",
                    1, 0.7225f, 0.760f, ColorUtil.getChartZoneFillColor(1), "Zone 1");
            defaultZoneSet.addZoneToZoneSet(defaultZoneSet, "Transition", "Zone 2",
                    1, 0.760f, 0.765f, ColorUtil.getChartZoneFillColor(2), "Zone 2");
            defaultZoneSet.addZoneToZoneSet(defaultZoneSet, "Hard Work", "Zone 3",
                    1, 0.765f, 0.850f, ColorUtil.getChartZoneFillColor(3), "Zone 3");
            defaultZoneSet.addZoneToZoneSet(defaultZoneSet, "Transition", "Zone 4",
                    1, 0.850f, 0.901f, ColorUtil.getChartZoneFillColor(4), "Zone 4");
            defaultZoneSet.addZoneToZoneSet(defaultZoneSet, "Max Effort", "Zone 5",
                    1, 0.901f, 1.000f, ColorUtil.getChartZoneFillColor(5), "Zone 5");
            DebugLog.i(TAG, "createRevUpDefaultZones(): created default zones");
        }
    }

    /**
     * Builds an editable set marked "PUpload" with data source 10, the status the sync class
     * uploads; the set is not added to the list here. getInstance is called to reach
     * createZoneSetWithId, and it also ensures the default and rewrites the file. Each band starts
     * where the previous one ended: lactateThreshold 170 gives 85 to 137.7, then 153, 159.8, 170
     * and 180.2.
     */
    public static TargetHeartZoneSet createHeartZoneSetFromLactateThreshold(Context context, float lactateThreshold, String setName) {
        TargetHeartZoneSet ret = TargetHeartZoneSetList.getInstance(context).createZoneSetWithId(null);
        ret.status = "PUpload";
        ret.setName(setName);
        ret.setDataSource(10);
        ret.isEditable = true;
        float low, hi;

        // Zone 1: 50% to 81% of the lactate threshold
        hi = lactateThreshold * 0.81f;
        low = lactateThreshold * 0.50f;
        ret.addZoneToZoneSet(ret, "Zone 1", "Zone 1",
                2, low, hi, ColorUtil.getChartZoneFillColor(1), "Zone 1");

        // Zone 2: up to 90% of the lactate threshold
        low = hi;
        hi = lactateThreshold * 0.90f;
        ret.addZoneToZoneSet(ret, "Zone 2", "Zone 2",
                2, low, hi, ColorUtil.getChartZoneFillColor(2), "Zone 2");

        // Zone 3: up to 94% of the lactate threshold
        low = hi;
        hi = lactateThreshold * 0.94f;
        ret.addZoneToZoneSet(ret, "Zone 3", "Zone 3",
                2, low, hi, ColorUtil.getChartZoneFillColor(3), "Zone 3");

        // Zone 4: up to 100% of the lactate threshold
        low = hi;
        hi = lactateThreshold * 1.00f;
        ret.addZoneToZoneSet(ret, "Zone 4", "Zone 4",
                2, low, hi, ColorUtil.getChartZoneFillColor(4), "Zone 4");

        // Zone 5: up to 106% of the lactate threshold
        low = hi;
        hi = lactateThreshold * 1.06f;
        ret.addZoneToZoneSet(ret, "Zone 5", "Zone 5",
                2, low, hi, ColorUtil.getChartZoneFillColor(5), "Zone 5");

        return ret;
    }

    /**
     * Each bound is restingHR + percent × (maxHR − restingHR), and each band starts where the
     * previous one ended. For example, maxHR 190 and restingHR 60 give a difference of 130 and
     * bounds of 125, 138, 151, 164, 177 and 190. When maxHR equals restingHR, every bound
     * collapses to restingHR. As with the lactate factory, the result is not added to the list.
     */
    public static TargetHeartZoneSet createHeartZoneSetFromMaxHR(Context context, float maxHR, float restingHR, String setName) {
        TargetHeartZoneSet ret = TargetHeartZoneSetList.getInstance(context).createZoneSetWithId(null);

        ret.status = "PUpload";
        ret.setName(setName);
        ret.setDataSource(10);
        ret.isEditable = true;

        float hiPercent = 1.0f;
        float lowPercent = 0.5f;
        float mhrDiff = maxHR - restingHR;
        // Zone 1 starts at 50 percent of the difference above resting, not at restingHR itself.
        float low = lowPercent * mhrDiff + restingHR;
        float hi = 0.0f;

        // Zone 1: Up to 60% of the MHR Difference + the resting HR
        hi = 0.60f * mhrDiff + restingHR;
        ret.addZoneToZoneSet(ret, "Zone 1", "Zone 1",
                2, low, hi, ColorUtil.getChartZoneFillColor(1), "Zone 1");

        // Zone 2: Up to 70% of the MHR Difference + the resting HR
        low = hi;
        hi = 0.70f * mhrDiff + restingHR;
        ret.addZoneToZoneSet(ret, "Zone 2", "Zone 2",
                2, low, hi, ColorUtil.getChartZoneFillColor(2), "Zone 2");

        // Zone 3: Up to 80% of the MHR Difference + the resting HR
        low = hi;
        hi = 0.80f * mhrDiff + restingHR;
        ret.addZoneToZoneSet(ret, "Zone 3", "Zone 3",
                2, low, hi, ColorUtil.getChartZoneFillColor(3), "Zone 3");

        // Zone 4: Up to 90% of the MHR Difference + the resting HR
        low = hi;
        hi = 0.90f * mhrDiff + restingHR;
        ret.addZoneToZoneSet(ret, "Zone 4", "Zone 4",
                2, low, hi, ColorUtil.getChartZoneFillColor(4), "Zone 4");

        // Zone 5: Up to 100% of the MHR Difference + the resting HR
        low = hi;
        hi = hiPercent * mhrDiff + restingHR;
        ret.addZoneToZoneSet(ret, "Zone 5", "Zone 5",
                2, low, hi, ColorUtil.getChartZoneFillColor(5), "Zone 5");
        return ret;
    }

    /**
     * Runs the same default check once for each of seven workout type codes.
     */
    void validateDefaultHeartRateZoneSetForAllWorkoutTypes(){
        validateDefaultHeartRateZoneSetForWorkoutType(1);
        validateDefaultHeartRateZoneSetForWorkoutType(128);
        validateDefaultHeartRateZoneSetForWorkoutType(512);
        validateDefaultHeartRateZoneSetForWorkoutType(256);
        validateDefaultHeartRateZoneSetForWorkoutType(2);
        validateDefaultHeartRateZoneSetForWorkoutType(4);
        validateDefaultHeartRateZoneSetForWorkoutType(1024);
    }
    /**
     * Points the profile's default zone set id back to "digifit_default_zones" when it is unset or
     * names no set in this list; getZoneSetById rebuilds a missing default for that id, so the
     * replacement can be found afterwards.
     */
    void validateDefaultHeartRateZoneSetForWorkoutType(int workoutType){
        String zoneSetId = Profile.getInstance(context).getDefaultHeartRateZoneSetId();
        if (zoneSetId==null || getZoneSetById(zoneSetId)==null){
            Profile.getInstance(context).setDefaultHeartRateZoneSetId("digifit_default_zones");
        }
    }
}
