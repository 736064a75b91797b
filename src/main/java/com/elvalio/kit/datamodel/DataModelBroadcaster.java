package com.elvalio.kit.datamodel;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Allows Data Model Object properties to notify listeners of the properties that changed
 */
public interface DataModelBroadcaster {
    /**
     * All overloads send the same action through the in-process local broadcast manager, so only
     * receivers in this app process see them. Extras that an overload does not set are absent, so
     * receivers must treat "id", "info" and "shareId" as optional.
     */
    public static class Notify {
        /**
         * Broadcasts that data model objects of the given type changed
         *
         * @param context
         * @param type
         */
        public static void notifyDataModelChanged(Context context, String type) {
            Intent notifyIntent = new Intent();
            notifyIntent.putExtra("type", type);
            // Receivers filter on this exact action string, and every overload repeats it, so a
            // change here must be made in all four places.
            notifyIntent.setAction("com.itmp.digifit-data-model-changed");
            LocalBroadcastManager.getInstance(context).sendBroadcast(notifyIntent);
        }

        /**
         * Use the following when notification represents a single data model serialized object ID
         * (assuming all that is required to update the UI is the individual serialized object)
         *
         * @param context
         * @param type
         * @param serializedId
         */
        public static void notifyDataModelChanged(Context context, String type, String serializedId) {
            Intent notifyIntent = new Intent();
            notifyIntent.putExtra("type", type);
            notifyIntent.putExtra("id", serializedId);
            notifyIntent.setAction("com.itmp.digifit-data-model-changed");
            LocalBroadcastManager.getInstance(context).sendBroadcast(notifyIntent);
        }

        /**
         * Use the following when notification represents a single data model serialized object ID
         * (assuming all that is required to update the UI is the individual serialized object) AND
         * extra information such as an Adapter Refresh Request.
         *
         * @param context
         * @param type
         * @param serializedId
         * @param extra
         */
        public static void notifyDataModelChanged(Context context, String type, String serializedId, String extra) {
            Intent notifyIntent = new Intent();
            notifyIntent.putExtra("type", type);
            notifyIntent.putExtra("id", serializedId);
            // "info" carries caller-defined extra data, such as an adapter refresh request,
            // alongside the object id.
            notifyIntent.putExtra("info", extra);

            notifyIntent.setAction("com.itmp.digifit-data-model-changed");
            LocalBroadcastManager.getInstance(context).sendBroadcast(notifyIntent);
        }

        /**
         * Use the following when notification represents a single data model serialized object ID
         * (assuming all that is required to update the UI is the individual serialized object) AND
         * extra information such as an Adapter Refresh Request, plus a serialized share ID.
         *
         * @param context
         * @param type
         * @param serializedId
         * @param extra
         * @param serializedShareId
         */
        public static void notifyDataModelChanged(Context context, String type, String serializedId, String extra, String serializedShareId) {
            Intent notifyIntent = new Intent();
            notifyIntent.putExtra("type", type);
            notifyIntent.putExtra("id", serializedId);
            notifyIntent.putExtra("info", extra);
            // The share id is sent only by this overload.
            notifyIntent.putExtra("shareId", serializedShareId);

            notifyIntent.setAction("com.itmp.digifit-data-model-changed");
            LocalBroadcastManager.getInstance(context).sendBroadcast(notifyIntent);
        }
    }
}
