/*
 * Parses one subscription object from a server response into its purchase date, duration in days,
 * server module name, method id and numeric privilege id. The constructor runs load at once.
 * isValid tells SubscriptionList whether the entry names a privilege that StoreProduct recognises.
 */
package com.elvalio.kit.commerce;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.DateUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Subscription {

    static private final String TAG = "Subscription";

    int privilegeId;
    Date purchaseDate;
    int duration;
    String serverModuleId;
    String serverMethodId;

    public Subscription(JSONObject json) {
        load(json);
    }

    void load(JSONObject json) {

        try {
            // The log pretty-prints with an indent of 3, and any failure to format the object is
            // ignored because it only affects logging.
            DebugLog.i(TAG, "load(): " + json.toString(3));
        } catch (JSONException e) {
            // do nothing
        }

        Date date = DateUtil.dateFromUTCDateTimeString(JSONUtils.getString(json, "purchaseDate"));
        setPurchaseDate(date);

        String durationString = JSONUtils.getString(json, "duration");
        // A missing or non-numeric duration leaves the field at its default of 0, which counts as
        // neither unlimited nor any real term.
        if (durationString != null) {
            try {
                int duration = Integer.parseInt(durationString);
                setDuration(duration);
            } catch (NumberFormatException e) {
                DebugLog.e(TAG, "format exception: " + e);
            }
        }

        JSONObject module = JSONUtils.getJSONObject(json, "module");
        if (module != null) {
            String privilegeId = JSONUtils.getString(module, "moduleId");
            int id = StoreProduct.getPrivilegeIdForServerName(privilegeId);
            // When moduleId is not a known name, privilege_id is tried. The stored module name
            // switches to the alternate one only if that name maps to a real id; otherwise the
            // original moduleId string is kept.
            if (id == 0) {
                // check alt privilege id name
                String altPrivilegeId = JSONUtils.getString(module, "privilege_id");
                if (altPrivilegeId != null && !altPrivilegeId.equals("")) {
                    id = StoreProduct.getPrivilegeIdForServerName(altPrivilegeId);
                    if (id != 0) {
                        privilegeId = altPrivilegeId;
                    }
                }
            }
            setServerModuleId(privilegeId);

            JSONObject method = JSONUtils.getJSONObject(json, "method");
            if (method != null) {
                String methodID = JSONUtils.getString(json, "methodID");
                setServerMethodId(methodID);
            }

            // Set only inside the module branch, so an entry with no module keeps id 0 and fails
            // isValid.
            setPrivilegeId(id);
        }

    }

    /**
     * Needs both a module name and a nonzero privilege id; SubscriptionList.load drops entries
     * that fail.
     */
    boolean isValid() {
        return getServerModuleId() != null && getPrivilegeId() != 0;
    }

    int getPrivilegeId() {
        return privilegeId;
    }

    void setPrivilegeId(int id) {
        privilegeId = id;
    }

    void setPurchaseDate(Date date) {
        purchaseDate = date;
    }

    Date getPurchaseDate() {
        return purchaseDate;
    }

    String getPurchaseDateAsString() {
        return DateUtil.formatDate(purchaseDate);
    }

    int getDuration() {
        return duration;
    }

    void setDuration(int duration) {
        this.duration = duration;
    }

    void setServerModuleId(String id) {
        serverModuleId = id;
    }

    String getServerModuleId() {
        return serverModuleId;
    }

    void setServerMethodId(String id) {
        serverMethodId = id;
    }

    String getServerMethodId() {
        return serverMethodId;
    }
}
