/*
 * Runs an active workout as a foreground service. Each start command reads the workout type from
 * the intent, posts an ongoing notification that reopens MainActivity for that type and holds a
 * partial wake lock so the CPU keeps running with the screen off. onCreate prepares the managers
 * and the wake lock, and the lock is only acquired once onStartCommand runs. onDestroy removes the
 * notification and releases the lock. The service cannot be bound.
 */
package com.elvalio.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.elvalio.app.R;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.app.ElvalioWorkoutTypes;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

public class WorkoutService extends Service {

    private static final String TAG = "WorkoutService";

    private NotificationManager nm;
    private PowerManager pm;
    /**
     * Created unacquired in onCreate, acquired on a start command if not already held, released in
     * onDestroy.
     */
    private PowerManager.WakeLock wl;

    private int icon;
    private int smallIcon;
    private WorkoutTypeDef workoutType;

    @Override
    public IBinder onBind(Intent intent) {

        // Returning null means clients cannot bind; the service is driven only by start and stop
        // requests.
        return null;

    }

    @Override
    public void onCreate() {

        super.onCreate();

        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while letting the screen turn off.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WorkoutService");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The system can restart a killed service with a null intent; without a workout type no
        // notification can be built, so nothing else is done.
        if(intent == null){
            DebugLog.e(TAG, "Intent service null. Has the process been killed in an awkward way?");
            return super.onStartCommand(intent, flags, startId);
        }

         // ViewType selects the workout definition, whose image resource serves as both the large
         // and the small notification icon.
         int viewType = intent.getExtras().getInt("ViewType");

        workoutType = WorkoutTypeDefManager.getWorkoutTypeDefinition(viewType, 0);
        icon = ElvalioWorkoutTypes.getImageResourceByWorkoutType(this, workoutType);
        smallIcon = ElvalioWorkoutTypes.getImageResourceByWorkoutType(this, workoutType);

        showNotification();

        DebugLog.i(TAG, "startingWakeLock");

        // Wake locks are reference counted by default, so checking isHeld keeps repeated start
        // commands from stacking acquisitions that the single release in onDestroy would not undo.
        if (!wl.isHeld())
            wl.acquire();

        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onRebind(Intent intent) {

        DebugLog.i(TAG, "onRebind");

        super.onRebind(intent);

    }

    @Override
    public boolean onUnbind(Intent intent){

        DebugLog.i(TAG, "onUnbind");

        return super.onUnbind(intent);

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        DebugLog.i(TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public void onDestroy() {

        // The notification id R.string.name matches the one given to startForeground, so the
        // cancel below removes that ongoing notification.
        DebugLog.i(TAG, "onDestroy()");

        // Cancel the persistent notification.
        nm.cancel(R.string.name);

        DebugLog.i(TAG, "endingWakeLock");
        // Releasing only when held avoids the exception release throws for a lock that is not
        // held.
        if (wl.isHeld())
            wl.release();

        pm = null;
        wl = null;


        super.onDestroy();

    }

    private void showNotification() {

        DebugLog.i(TAG, "showNotification()");

        // The PendingIntent to launch our activity if the user selects this notification.
        Intent intent = new Intent(this, MainActivity.class);
        // The extra carries the workout type so MainActivity can open the matching view.
        intent.putExtra("ViewType", workoutType.getWorkoutType());
        // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent is reused
        // with its extras replaced by the current ones.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Below Android O the empty channel id is ignored by NotificationCompat; from O on the
        // channel is created and its id is the app name.
        String channelId = "";

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            channelId = AppBuild.getAppName();
            CharSequence name = "Active Workout";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);

            mChannel.setShowBadge(false);
            // The channel is silent; channel settings are fixed once a channel exists, so changing
            // them here does not affect an already created channel.
            mChannel.setSound(null, null);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null)
                notificationManager.createNotificationChannel(mChannel);

        }

        // Ongoing with maximum priority, so the user cannot swipe the notification away while the
        // workout runs.
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setContentTitle(AppBuild.getAppName())
                .setContentText("Current workout in progress.")
                .setContentIntent(contentIntent)
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), icon))
                .setTicker("Workout started!")
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .build();

        // Run in the foreground with the ongoing notification.
        startForeground(R.string.name, notification);

    }

}
