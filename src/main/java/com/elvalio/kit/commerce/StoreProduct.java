/*
 * Holds one locally known privilege purchase: which privilege it is, when it was bought, for how
 * many days, how it was granted, whether the server already has it, and its Google Play product id
 * and receipt. A duration of PRODUCT_UNLIMITED_FLAG (-1) means the privilege never expires, and
 * hasPurchased, calcDaysRemaining and isUnlimited all read their answer from purchaseDate and
 * daysPurchased. The static and instance lookups convert between numeric privilege and add-method
 * ids and the names the server uses. StoreProducts and SubscriptionList set the package-private
 * fields directly.
 */
package com.elvalio.kit.commerce;

import com.elvalio.kit.util.DateUtil;

import java.util.Date;

public class StoreProduct {

    /**
     * Stored in daysPurchased in place of a day count; isUnlimited and isDurationUnlimited test
     * for it.
     */
    public static final int PRODUCT_UNLIMITED_FLAG = -1;
    /**
     * Returned by getGooglePlayProductReceipt when no receipt was set, and rejected by
     * hasGooglePlayProductReceipt so the placeholder never counts as a receipt.
     */
    public static final String NO_RECEIPT_PROVIDED = "No receipt provided";

    Date purchaseDate;
    int daysPurchased;
    int privilegeId;
    int privilegeAddMethod;
    /**
     * True once the server holds this product, either because the server supplied it or because a
     * send succeeded; StoreProducts.clearAllSyncedPrivileges removes products with this flag.
     */
    boolean sentToServer;

    String googlePlayProductId;
    String googlePlayProductReceipt;

    public StoreProduct() {
        daysPurchased = 0;
        purchaseDate = null;
        privilegeAddMethod = 0;
        sentToServer = false;
        googlePlayProductId = null;
    }

    /**
     * Keeps an existing purchase date while the product is still active (an unlimited product
     * always counts as active), so re-buying does not move the date; an expired or never-bought
     * product gets the current time. The duration always becomes unlimited, and callers that need
     * a fixed term overwrite it afterwards.
     */
    public void productPurchased() {
        if (!hasPurchased()) {
            purchaseDate = new Date();
        }
        daysPurchased = PRODUCT_UNLIMITED_FLAG;
    }

    public int calcDaysRemaining() {
        int daysRemaining = 0; // no purchase date
        if (purchaseDate != null) {
            Date expiration = DateUtil.dateByAddingDaysToDate(purchaseDate, daysPurchased);
            int secondsRemaining = DateUtil.timeIntervalSinceDate(expiration, new Date());
            // Integer division truncates toward zero, so an interval of 129600 (a day and a half)
            // gives 1. With no purchase date the result stays 0.
            daysRemaining = (int)(secondsRemaining / (24 * 3600));
        }
        return daysRemaining;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    /**
     * An unlimited product is purchased whatever its date. Otherwise a null date gives false, and
     * a dated product is purchased only while its expiration lies strictly after now; at the exact
     * expiration instant it is already false.
     */
    public boolean hasPurchased() {
        if (isUnlimited()) return true;
        boolean purchased = false;
        if (purchaseDate != null) {
            purchased = true;
            Date expiration = DateUtil.dateByAddingDaysToDate(purchaseDate, daysPurchased);
            Date now = new Date();
            if (!expiration.after(now)) {
                purchased = false;
            }
        }
        return purchased;
    }

    // Google Play Products

    public boolean isGooglePlayPurchase() {
        return googlePlayProductId != null && !googlePlayProductId.isEmpty();
    }

    public String getGooglePlayProductId() {
        return googlePlayProductId != null ? googlePlayProductId : "";
    }

    public boolean hasGooglePlayProductReceipt() {
        return googlePlayProductReceipt != null && !googlePlayProductReceipt.equals(NO_RECEIPT_PROVIDED) &&
            !googlePlayProductReceipt.isEmpty();
    }

    public String getGooglePlayProductReceipt() {
        return googlePlayProductReceipt != null ? googlePlayProductReceipt : NO_RECEIPT_PROVIDED;
    }

    public void setUnlimited() {
        purchaseDate = new Date();
        daysPurchased = PRODUCT_UNLIMITED_FLAG;
    }

    public boolean isUnlimited() {
        return daysPurchased == PRODUCT_UNLIMITED_FLAG;
    }

    /**
     * Privilege ids 10001 to 10010 map to server names, and any other id gives an empty string.
     * getPrivilegeIdForServerName is the inverse, so both tables must change together.
     */
    public String getServerNameForPrivilegeId() {
        String serverName = "";
        switch (privilegeId) {
            case 10001:
                serverName = "PRIVILEGE_ID_CARDIOASSESSMENTS";
                break;
            case 10002:
                serverName = "PRIVILEGE_ID_SENSORSENABLED";
                break;
            case 10003:
                serverName = "PRIVILEGE_ID_STRUCTUREDWORKOUTCREATION";
                break;
            case 10004:
                serverName = "PRIVILEGE_ID_PRO";
                break;
            case 10005:
                serverName = "PRIVILEGE_ID_PEDOMETER";
                break;
            case 10006:
                serverName = "PRIVILEGE_ID_WEB_PREMIUM";
                break;
            case 10007:
                serverName = "PRIVILEGE_ID_WEB_TRAINER";
                break;
            case 10008:
                serverName = "plus_hr";
                break;
            case 10009:
                serverName = "pro_plus";
                break;
            case 10010:
                serverName = "star";
                break;
        }
        return serverName;
    }

    /**
     * Returns 0 for null or any name not in the table; callers treat 0 as "unknown privilege".
     */
    public static int getPrivilegeIdForServerName(String serverName) {
        if (serverName == null)
            return 0;
        int privilegeId = 0;
        if (serverName.equals("PRIVILEGE_ID_CARDIOASSESSMENTS")) {
            privilegeId = 10001;
        } else if (serverName.equals("PRIVILEGE_ID_SENSORSENABLED")) {
            privilegeId = 10002;
        } else if (serverName.equals("PRIVILEGE_ID_STRUCTUREDWORKOUTCREATION")) {
            privilegeId = 10003;
        } else if (serverName.equals("PRIVILEGE_ID_PRO")) {
            privilegeId = 10004;
        } else if (serverName.equals("PRIVILEGE_ID_PEDOMETER")) {
            privilegeId = 10005;
        } else if (serverName.equals("PRIVILEGE_ID_WEB_PREMIUM")) {
            privilegeId = 10006;
        } else if (serverName.equals("PRIVILEGE_ID_WEB_TRAINER")) {
            privilegeId = 10007;
        } else if (serverName.equals("plus_hr")) {
            privilegeId = 10008;
        } else if (serverName.equals("pro_plus")) {
            privilegeId = 10009;
        } else if (serverName.equals("star")) {
            privilegeId = 10010;
        }
        return privilegeId;
    }

    public String getServerNameForPrivilegeAddMethodId() {
        String serverName = "";
        switch (privilegeAddMethod) {
            case 1:
                serverName = "PRIVILEGE_ADDMETHOD_PURCHASED";
                break;
            case 2:
                serverName = "PRIVILEGE_ADDMETHOD_GRANDFATHERED";
                break;
        }
        return serverName;
    }

    /**
     * Returns 0 for null or an unrecognised name, and 1 or 2 for the two known add methods.
     */
    public static int getPrivilegeAddMethodIdForServerName(String serverName) {
        if (serverName == null)
            return 0;
        int addMethodId = 0;
        if (serverName.equals("PRIVILEGE_ADDMETHOD_PURCHASED"))
            addMethodId = 1;
        else if (serverName.equals("PRIVILEGE_ADDMETHOD_GRANDFATHERED"))
            addMethodId = 2;
        return addMethodId;
    }

    public static boolean isDurationUnlimited(int duration) {
        return duration == StoreProduct.PRODUCT_UNLIMITED_FLAG;
    }

}
