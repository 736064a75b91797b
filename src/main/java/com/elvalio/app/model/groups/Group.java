/*
 * Holds one group's fields, with read-only accessors that include the caller's admin, auditor and
 * owner flags. The member count is untyped because it may hold either a String or a Number.
 */
package com.elvalio.app.model.groups;

import java.util.Date;

public class Group {

    String id;
    String name;
    String description;
    boolean is_admin;
    boolean is_auditor;
    boolean is_owner;
    Object member_count;
    Date creationDate;
    String creator_accountId;

    String group_path;
    String invitation_code;

    public Group() {
        super();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isMemberCountRestricted() {
        return member_count instanceof String;
    }

    /**
     * A String count and a null count both give 0. To tell a hidden count from a real zero, check
     * isMemberCountRestricted.
     */
    public int getMemberCount() {
        if (member_count instanceof String) {
            return 0;
        } else {
            Number memberCount = (Number) member_count;
            if (memberCount != null) {
                return memberCount.intValue();
            }
        }

        return 0;
    }

    public boolean isAdmin() {
        return is_admin;
    }

    public boolean isAuditor() {
        return is_auditor;
    }

    public boolean isOwner() {
        return is_owner;
    }
}
