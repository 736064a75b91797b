/*
 * Holds one group member's fields as strings, with accessors that turn the string flags into
 * booleans.
 */
package com.elvalio.app.model.groups;

import java.util.Map;

public class GroupMember {
    String name;
    String is_auditor;
    String fitness_level;
    String group_name;
    String status;
    String email_address;
    String groupID;
    String pipe_path;
    String is_admin;
    String livetracking;
    String is_owner;
    Map<String, String> permissions;
    String accountID;

    public GroupMember() {
        super();
    }

    public String getId() {
        return accountID;
    }

    public String getName() {
        return name;
    }

    public String getEmailAddress() {
        return email_address;
    }

    public String getFitnessLevel() {
        return fitness_level;
    }

    /**
     * Any non-null livetracking value counts as tracking, and that same value is returned as the
     * session id.
     */
    public boolean isLiveTracking() {
        return livetracking != null;
    }

    public String getLiveTrackingSessionId() {
        return livetracking;
    }

    /**
     * Only the exact, case-sensitive string True gives true; null, False or any other spelling
     * gives false. isOwner follows the same rule.
     */
    public boolean isAdmin() {
        if (is_admin == null) {
            return false;
        } else {
            return is_admin.equals("True");
        }
    }

    public boolean isOwner() {
        if (is_owner == null) {
            return false;
        } else {
            return is_owner.equals("True");
        }
    }
}
