package com.elvalio.kit.commerce;

import android.content.Context;

import com.elvalio.billing.v3.DigifitBillingV3;

/**
 * A factory to obtain the appropriate DigifitBillingManager.
 *
 * Any Billing related class interested using the DigifitBillingManager should
 * obtain the class using this factory instead of instantiating a class outright.
 */
public class BillingFactory {

    /**
     * Shared by every caller. Only getBillingManager() creates it and only release() clears it.
     */
    private static DigifitBillingManager instance;

    /**
     * Return the current instance of the DigifitBillingManager.
     *
     * This function creates the object if it doesn't exist yet. Once created the
     * DigifitBillingManager is not replaced with a new instance. It will always
     * return the same instance until release() is called.
     *
     * @param context The context to start a new service
     * @return A DigifitBillingManager to start billing activities
     */
    public static DigifitBillingManager getBillingManager(Context context) {
        // The context is used only when the instance is first built. Later calls ignore their
        // context argument.
        if (instance == null) {
            instance = new DigifitBillingV3(context);
        }
        return instance;
    }

    /**
     * Release the current Billing instance.
     *
     * Shuts down the current DigifitBillingManager; the next call to
     * getBillingManager() creates a new one.
     */
    public static void release() {
        if (instance != null) {
            // shutdown() runs before the field is cleared, so the next getBillingManager() never
            // returns a manager that has already been shut down.
            instance.shutdown();
            instance = null;
        }
    }
}
