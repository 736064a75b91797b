/*
 * Turns routing extras, either a launch bundle or a push message's data pairs, into a stack of
 * screens with the main screen at the bottom. The stack is then either started at once or wrapped
 * in a notification that opens it when tapped. handleLaunchIntent and handleNotification both go
 * through processDeepLinkRoute, which reads the "host" key. That method adds at most one screen
 * above the main one, or for a review request sets a flag on the main screen itself. A bundle
 * without a host produces no stack, so neither entry point does anything with it.
 */
package com.elvalio.app.model.deeplink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.elvalio.app.R;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.workout.summary.ResultsActivity;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.livetracking.LiveActivity;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URL;
import java.util.Map;

public class DeepLinkRouter {
    private static final String TAG = "DeepLinkRouter";

    /**
     * Each constant is compared with the "host" extra and selects one branch in
     * processDeepLinkRoute; a host matching none of them leaves only the main screen in the stack.
     */
    private static final String URL_HOST                 = "url";
    private static final String LIVE_TRACKING_HOST       = "livetracking";
    private static final String GOAL_HOST                = "goal";
    private static final String ACHIEVEMENTS_HOST        = "achievement";
    private static final String APP_REVIEW               = "app_review";

    /**
     * The main screen sits at the bottom of the started stack, so Back from the routed screen
     * lands there. Any non-null result already holds the main intent, so the count check passes
     * for every bundle that has a host, including an unknown host, which opens just the main
     * screen.
     */
    public static void handleLaunchIntent(Context context, Bundle extras) {
        DebugLog.i(TAG, "handleLaunchIntent: bundle: " + extras);
        TaskStackBuilder taskStackBuilder = processDeepLinkRoute(context, extras);
        if (taskStackBuilder != null && taskStackBuilder.getIntentCount() > 0) {
            context.startActivities(taskStackBuilder.getIntents());
        }
    }

    public static void handleDeeplink(Context context, URL deepLinkUrl) {
    }

    /**
     * The data map is copied into a Bundle of strings so the same router reads push data and
     * launch extras alike; the title and body come from the separate notification part. A message
     * whose data lacks "host" posts no notification at all.
     */
    public static void handleNotification(Context context, RemoteMessage.Notification notification, Map<String, String> data) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String,String> e : data.entrySet()) {
            bundle.putString(e.getKey(), e.getValue());
        }

        TaskStackBuilder taskStackBuilder = processDeepLinkRoute(context, bundle);
        if (taskStackBuilder == null || taskStackBuilder.getIntentCount() == 0) {
            return;
        }

        // Routes whose screens differ only in extras share one pending intent; updating it makes
        // the tap open this message's route rather than that of an earlier, untapped one.
        PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // Channels do not exist below Android O, so the empty id is ignored there; from O on, the
        // app name serves as the channel id and must be registered before posting on it.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = AppBuild.getAppName();
            NotificationChannel channel = new NotificationChannel(channelId, "Push Messaging", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(false);
            // From O on, the channel's settings, not the builder's, decide the sound, so these
            // notifications are silent there; the default sound set on the builder below applies
            // only on older versions.
            channel.setSound(null, null);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) ElvalioApplication.get().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(notification.getTitle())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getBody()))
                .setContentText(notification.getBody())
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // From Lollipop the small status icon gets a tint color and the app icon is shown as a
        // large icon; older versions use the app icon itself as the small icon.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            notificationBuilder.setSmallIcon(R.drawable.elvalio_stat_name);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(ElvalioApplication.get().getResources(), R.drawable.elvalio_appicon));
            notificationBuilder.setColor(context.getResources().getColor(R.color.elvalio_green));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.elvalio_appicon);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // With the fixed id 0, each new push notification replaces the one still showing
            // instead of stacking beside it.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        }
    }

    /**
     * Returns null only when "host" is missing; otherwise the builder always starts with the main
     * intent and, for a recognized host whose required key is present, gets one more intent. A
     * recognized host without its key, such as "goal" without "goal_id", yields the main screen
     * alone.
     */
    private static TaskStackBuilder processDeepLinkRoute(Context context, Bundle extras) {
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        Intent mainIntent = new Intent(context, MainActivity.class).setAction(Intent.ACTION_VIEW);
        taskStackBuilder.addNextIntent(mainIntent);

        String host = extras.getString("host");
        if (null == host) {
            return null;
        }

        if (URL_HOST.equals(host)) {

            if (extras.containsKey("url")) {
                String url = extras.getString("url");
                // The title is used only by the embedded view; a missing title falls back to a
                // fixed one.
                String title = extras.getString("title");

                // Message data pairs are strings, so the flag comes as "true".
                if (Boolean.parseBoolean(extras.getString("embed"))) {
                    Intent intent = new Intent(context, WebViewActivity.class).setAction(Intent.ACTION_VIEW);
                    intent.putExtra("web_view_title", title != null ? title : "Elvalio");
                    intent.putExtra("web_view_url", url);
                    taskStackBuilder.addNextIntent(intent);
                }
                else {
                    // parseBoolean gives false for a missing flag or any value other than "true"
                    // in any case, so the URL goes to whichever app handles viewing it, such as a
                    // browser.
                    taskStackBuilder.addNextIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }

        } else if (LIVE_TRACKING_HOST.equals(host)) {
            if (extras.containsKey("session_id")) {
                String session_id = extras.getString("session_id");
                // The session id is turned into a live tracking page address by LiveActivity, and
                // that page is shown in the embedded view under a fixed title.
                String liveTrackingUrl = LiveActivity.getEmbeddableLiveTrackingUrlForSessionId(session_id);

                Intent intent = new Intent(context, WebViewActivity.class).setAction(Intent.ACTION_VIEW);
                intent.putExtra("web_view_title", "Live Tracking");
                intent.putExtra("web_view_url", liveTrackingUrl);
                taskStackBuilder.addNextIntent(intent);
            }
        }

        else if (GOAL_HOST.equals(host)) {
            if (extras.containsKey("goal_id")) {

                String goalId = extras.getString("goal_id");
                // For goal id "42" this gives the configured base URL for "/proto/goals" followed
                // by "/42"; the "?" added next starts the query string.
                String goalUrl = String.format("%s/%s", DeviceConfig.getInstance(context).getURLStringWithPath("/proto/goals"), goalId);
                goalUrl += "?";
                // Only registered accounts add device_id; for others the URL is the goal path plus
                // "?", followed directly by the embed parameters.
                if (ElvalioAccount.getInstance(ElvalioApplication.get()).hasRegistered()) {
                    goalUrl = goalUrl + "device_id=" + ElvalioAccount.getInstance(context).getDeviceId();
                }

                goalUrl += DeviceConfig.getInstance(context).getEmbedParamsAsString();

                Intent intent = new Intent(context, WebViewActivity.class).setAction(Intent.ACTION_VIEW);
                intent.putExtra("web_view_title", "Goal");
                intent.putExtra("web_view_url", goalUrl);
                taskStackBuilder.addNextIntent(intent);
            }
        }

        else if (ACHIEVEMENTS_HOST.equals(host)) {
            if (extras.containsKey("period")) {
                String period = extras.getString("period");

                Intent intent = new Intent(context, ResultsActivity.class).setAction(Intent.ACTION_VIEW);
                // The tab is passed as its ordinal, so the receiver must map it back by enum
                // order; reordering the Tab constants changes which tab opens. The period string
                // is passed on unchanged.
                intent.putExtra("results_activity_start_tab", ResultsActivity.Tab.MyBests.ordinal());
                intent.putExtra("results_activity_start_period_tab", period);
                taskStackBuilder.addNextIntent(intent);
            }
        }

        else if (APP_REVIEW.equals(host)) {
            // Ask the main screen to request an app review
            mainIntent.putExtra("main_activity_request_review_param", true);
        }

        // Reached by every host value, known or not, so the caller always receives at least the
        // main intent here.
        return taskStackBuilder;
    }
}
