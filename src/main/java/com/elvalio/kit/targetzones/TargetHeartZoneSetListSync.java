/*
 * Connects the zone set list to a JSONSync exchange with the server, building the bodies for
 * fetching changes and for uploading local ones, and applying the server's replies to the shared
 * list. The constructor takes the singleton's live list and strips sets with data source 4 from
 * it, so defaults never enter an upload. jsonForSendRequest sends each set marked "PUpload" or
 * "PD" with an add, update or delete action. responseFromSend clears or restores those marks,
 * swaps temporary ids for server ids, saves and releases the singleton. Error replies change
 * nothing, and an empty send reply leaves the stored sync date as it was.
 */
package com.elvalio.kit.targetzones;

import android.content.Context;

import com.elvalio.app.R;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.weblocker.JSONSync;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TargetHeartZoneSetListSync implements JSONSync {

    /**
     * Relative paths handed to DeviceConfig.getWeblockerAPI to form the send and get URLs.
     */
    public static final String ZONESET_UPLOAD_BY_TIMESTAMP="zone_set/upload_by_timestamp";
    public static final String ZONESET_GET_BY_TIMESTAMP = "zone_set/get_by_timestamp";

    private static final String TAG="CustomZoneSetsSync";

    private Context context;
    private TargetHeartZoneSetList list;
    /**
     * The same ArrayList object the singleton holds, so removals here and in the list's own
     * methods affect both.
     */
    private ArrayList<TargetHeartZoneSet> zoneSets;

    public TargetHeartZoneSetListSync(Context context) {
        this.context = context.getApplicationContext();
        list = TargetHeartZoneSetList.getInstance(context);
        // Defaults removed below vanish from the singleton's list too; any later getInstance call
        // puts one back at index 0 because it runs createDefaultZones.
        zoneSets = list.getZoneSets();
        //remove all digifit default zones so they are not sent
        for (int i = 0; i < zoneSets.size(); i++) {
            TargetHeartZoneSet zone = zoneSets.get(i);
            if (zone.getDataSource() == 4) {
                zoneSets.remove(zone);
                // Steps back so the element that slid into slot i after the removal is still
                // checked.
                i--;
            }
        }
    }

    @Override
    public String getSyncDesc(){
        return context.getString(R.string.retrieving_custom_zones_);
    }

    @Override
    public Object jsonForGetRequest() {
        DebugLog.d(TAG, "jsonForGetRequest");
        String lastSyncDate = ElvalioAccount.getInstance(context).getNextDateForZonesSync();
        if (lastSyncDate!=null){
            // With a stored date the body carries customZoneSets.dateFrom, for example
            // {"deviceId":"d1","customZoneSets": {"dateFrom":"X"}}; with none it carries only
            // deviceId.
            return "{\"deviceId\":\"" + ElvalioAccount.getInstance(context).getDeviceId() + "\",\"customZoneSets\": {\"dateFrom\":\""+lastSyncDate + "\"}}";
        }else{
            return "{\"deviceId\":\"" + ElvalioAccount.getInstance(context).getDeviceId() + "\"}";
        }
    }

    @Override
    public Object jsonForSendRequest() {
        DebugLog.d(TAG, "jsonForSendRequest");
        JSONArray customZoneSetsJSONArray = new JSONArray();
        boolean readyToSync = false;
        // This first pass only decides whether anything is pending, so a request with nothing to
        // upload returns null instead of an empty array.
        for (TargetHeartZoneSet zone : zoneSets) {
            if ("PUpload".equals(zone.getStatus()) || "PD".equals(zone.getStatus())) {
                readyToSync = true;
            }
        }
        if (zoneSets.isEmpty() || !readyToSync) {
            DebugLog.i(TAG, "No zones to send.");
            return null;
        }
        // The body ends up as {"deviceId":"…", "customZoneSets": […]}, with the array and closing
        // brace appended below.
        String jsonString = "{\"deviceId\":\"" + ElvalioAccount.getInstance(context).getDeviceId() + "\"," +
                " \"customZoneSets\": ";

        //add all items pending upload or deletion
        for (TargetHeartZoneSet zone : zoneSets) {
            if ("PUpload".equals(zone.getStatus()) || "PD".equals(zone.getStatus())) {
                JSONObject jsonZoneSet = zone.toJson();
                String action = null;
                // "PD" becomes D; "PUpload" becomes A when isNewZoneSetSinceLastSync reports the
                // set as new, otherwise U. The outer filter admits only these two statuses.
                if (zone.getStatus().equals("PD")) {
                    action = "D";
                } else if (zone.getStatus().equals("PUpload")) {
                    if (zone.isNewZoneSetSinceLastSync()) {
                        action = "A";
                    } else {
                        action = "U";
                    }
                }
                if (action != null) {
                    JSONUtils.put(jsonZoneSet, "action", action);
                }
                customZoneSetsJSONArray.put(jsonZoneSet);
            }
        }
        jsonString += customZoneSetsJSONArray.toString();
        jsonString += "}";
        return jsonString;
    }

    @Override
    public void responseFromGet(JSONObject response) {
        DebugLog.d(TAG, "responseFromGet()");
        // An error reply is logged and returns before the list or the stored sync date is touched.
        if (response.has("error")) {
            JSONObject error = JSONUtils.getJSONObject(response, "error");
            DebugLog.e(TAG, String.format("Error: Code = %s, Message = %s", JSONUtils.getString(error, "code"),
                    JSONUtils.getString(error, "message")));
            return;
        }

        String serverSyncDate = JSONUtils.getString(response, "syncDate");
        DebugLog.i(TAG, "SyncDate: " + serverSyncDate);

        JSONArray json_zoneSets = JSONUtils.getJSONArray(response, "customZoneSets");
        DebugLog.d(TAG, "Server Response contains " + json_zoneSets.length() + " zoneSets");
        // An empty change list still advances the stored sync date.
        if (json_zoneSets.length() == 0) {
            ElvalioAccount.getInstance(context).setLastSyncDateForZones(serverSyncDate);
            return;
        }
        for (int i = 0; i < json_zoneSets.length(); i++) {
            DebugLog.i(TAG, "Size of local storage: " + list.getNum());
            JSONObject zoneSet = JSONUtils.getJSONObjectFromArray(json_zoneSets, i);
            String action = JSONUtils.getString(zoneSet, "action");
            String sID = JSONUtils.getString(zoneSet, "id");
            // Entries whose action is none of D, A or U are skipped. deleteZoneSet and addZoneSet
            // each rewrite the file, so the list is saved once per added or deleted record.
            if (action.equals("D")) {
                DebugLog.i(TAG, "BEGIN DidReceiveZonesGetByTimestamp delete record");
                TargetHeartZoneSet deleteMe = list.getZoneSetById(sID);
                list.deleteZoneSet(deleteMe);
            } else if (action.equals("A")) {
                DebugLog.i(TAG, "DidReceiveZonesGetByTimestamp add new zone");
                // The new set receives the server id before fromJson fills it; the value fromJson
                // returns is not used here, unlike in load.
                TargetHeartZoneSet newZone = list.createZoneSetWithId(sID);
                newZone.fromJson(zoneSet);
                list.addZoneSet(newZone);
            } else if (action.equals("U")) {
                DebugLog.i(TAG, "DidReceiveZonesUpdate");
                TargetHeartZoneSet updateMe = list.getZoneSetById(sID);
                // Only a set already known by this id is updated; an unknown id is passed over.
                if (updateMe != null) {
                    updateMe.updateWithJson(zoneSet);
                }
            }
            DebugLog.i(TAG, String.format("END DidReceiveZonesGetByTimestamp sID : %s", sID));
        }
        // Stored only after every record has been applied.
        ElvalioAccount.getInstance(context).setLastSyncDateForZones(serverSyncDate);

    }

    @Override
    public void responseFromSend(JSONObject response) {
        DebugLog.d(TAG, "responseFromSend()");
        // As in responseFromGet, an error reply returns before any status, id or sync date
        // changes.
        if (response.has("error")) {
            JSONObject error = JSONUtils.getJSONObject(response, "error");
            DebugLog.e(TAG, String.format("Error: Code = %s, Message = %s", JSONUtils.getString(error, "code"),
                    JSONUtils.getString(error, "message")));
            return;
        }

        String serverSyncDate = JSONUtils.getString(response, "syncDate");
        DebugLog.i(TAG, "SyncDate: " + serverSyncDate);

        JSONArray json_zoneSets = JSONUtils.getJSONArray(response, "customZoneSets");
        DebugLog.d(TAG, "Server Response contains " + json_zoneSets.length() + " zoneSets");
        // Unlike responseFromGet, an empty result returns before the sync date is stored.
        if (json_zoneSets.length() == 0) {
            return;
        }
        for (int i = 0; i < json_zoneSets.length(); i++) {
            JSONObject zoneSet = JSONUtils.getJSONObjectFromArray(json_zoneSets, i);
            String serverId = JSONUtils.getString(zoneSet, "id");
            String errorCode = JSONUtils.getString(zoneSet, "code");
            String tempId = JSONUtils.getString(zoneSet, "tempId");

            TargetHeartZoneSet foundZoneSet;
            // look the zone set up by its temporary id when the server returns one, otherwise by the server id
            if (tempId != null) {
                // Locally created sets keep the "TID"-prefixed id from createZoneSetWithId until
                // the A branch below replaces it with serverId.
                foundZoneSet = list.getZoneSetById(tempId);
            } else {
                foundZoneSet = list.getZoneSetById(serverId);
            }

            // A non-zero code puts the set back to "PUpload" so the next jsonForSendRequest sends
            // it again; a code that is not an integer makes parseInt throw NumberFormatException.
            if (errorCode != null && Integer.parseInt(errorCode) != 0) {
                DebugLog.i(TAG, String.format("Upload of zone item %s failed with error code %s", serverId, errorCode));
                foundZoneSet.setStatus("PUpload");
            } else {
                // Success clears the pending status first. D then removes the set and saves, A
                // swaps in the server id, and any other action keeps only the cleared status.
                foundZoneSet.setStatus(null);
                String action = JSONUtils.getString(zoneSet, "action");
                if (action.equals("D")) {

                    list.deleteZoneSet(foundZoneSet);
                } else if (action.equals("A")) {
                    DebugLog.i(TAG, String.format("Uploaded zoneset to server with new Id : %s", serverId));
                    DebugLog.i(TAG, String.format("Uploaded zoneset to server with tempId : %s", tempId));
                    //if saved id was the default, update the default
                    Profile.getInstance(context).checkForDefaultHeartZoneIdChange(tempId, serverId);
                    //we still need to set the id of the target
                    foundZoneSet.setId(serverId);
                    foundZoneSet.setStatus(null);
                }
            }

        }
        //write changes to file system
        TargetHeartZoneSetList.save(context);
        // save runs before release because it reads the static instance; releaseInstance then
        // empties and drops it, so the next getInstance reloads the file just written.
        list = null;
        TargetHeartZoneSetList.releaseInstance();

        // The sync date is stored last, after the list is on disk.
        ElvalioAccount.getInstance(context).setLastSyncDateForZones(serverSyncDate);
    }

    @Override
    public String urlStringForGet() {
        return DeviceConfig.getInstance(context).getWeblockerAPI(ZONESET_GET_BY_TIMESTAMP);
    }

    @Override
    public String urlStringForSend() {
        return DeviceConfig.getInstance(context).getWeblockerAPI(ZONESET_UPLOAD_BY_TIMESTAMP);
    }

}
