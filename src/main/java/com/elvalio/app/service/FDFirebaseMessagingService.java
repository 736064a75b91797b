package com.elvalio.app.service;

import com.elvalio.app.model.deeplink.DeepLinkRouter;
import com.elvalio.kit.development.DebugLog;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Firebase Cloud Messaging service class
 */
public class FDFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FDFirebaseMessagingService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Only messages with both a notification and a non-empty data map reach the router.
        // Anything else is logged by sender here and otherwise ignored.
        DebugLog.i(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload and data.
        if (remoteMessage.getNotification() != null && remoteMessage.getData().size() > 0) {

            DebugLog.i(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            DebugLog.i(TAG, "Message data payload: " + remoteMessage.getData());

            // The router receives the notification and its data map together.
            DeepLinkRouter.handleNotification(this, remoteMessage.getNotification(), remoteMessage.getData());

        }
    }

}
