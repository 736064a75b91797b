/*
 * Syncs daily step activity between Google Fit, a local HealthEntryList and the server.
 * backgroundSync and fullSync each verify the partner link, build a fresh client and run one pass
 * while holding a shared static lock, so passes do not overlap. A pass first merges server entries
 * into the local list, then queries Google Fit from startDate to now and reconciles the results.
 * It then uploads pending entries in batches, records the sync time and broadcasts the outcome to
 * registered delegates through LocalBroadcastManager. Background passes also trigger the daily
 * summary and health notifications.
 */
package com.elvalio.app.model.health;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerError;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.googlefit.DailyActivityEntry;
import com.elvalio.app.model.googlefit.GoogleFitClient;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.DateUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import retrofit2.Response;

public class ElvalioHealthClient {

    private static final String TAG = "ElvalioHealthClient";
    public static final String kGoogleFitSourceKey = "GoogleFit";

    private static final String HEALTH_CLIENT_SYNC_COMPLETED_INTENT_ACTION = "ElvalioHealthClientSyncCompleted";
    private static final String HEALTH_CLIENT_SYNC_ERROR_INTENT_ACTION = "ElvalioHealthClientSyncError";
    private static final String HEALTH_CLIENT_SYNC_STATUS_INTENT_ACTION = "ElvalioHealthClientSyncStatus";

    /**
     * Static, so both entry points and every instance share it. It is held for the whole pass,
     * including the network calls.
     */
    private static Lock lock = new ReentrantLock();

    private GoogleFitClient googleFitClient;
    private HealthEntryList healthEntryList;
    /**
     * startDate and endDate are set by startBackground or startFull and then read by
     * queryAndUpload, so they must be set before it runs.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Set only by startBackground. onSyncComplete reads it to decide whether to fire
     * notifications.
     */
    private boolean isBackground;

    /**
     * Maximum number of entries sent in one upload request; processNextUpload splits the upload
     * list by it.
     */
    private static final int HEALTH_UPLOAD_RECORDS_PER_BATCH = 365;

    private ElvalioHealthClient() {
        googleFitClient = GoogleFitClient.getInstance();
        healthEntryList = HealthEntryList.getInstance();
    }

    /**
     * True only when the Google Fit partner flag is set locally and a previous sync time is
     * stored. No network call is made.
     */
    public static boolean isSetup() {
        return GoogleFitClient.getInstance().isGoogleFitPartnerLinked() && HealthEntryList.getInstance().getLastSync() != null;
    }

    /**
     * Runs on the calling thread and blocks until any pass holding the lock finishes. Exceptions
     * from the pass are logged and not rethrown.
     */
    public static void backgroundSync() {
        DebugLog.i(TAG, "acquiring lock: " + Thread.currentThread().getName() + " at time: " + System.currentTimeMillis());
        lock.lock();
        DebugLog.i(TAG, "got the lock: " + Thread.currentThread().getName());

        try {
            if (verifyPartnerLinked()) {
                ElvalioHealthClient client = new ElvalioHealthClient();
                client.startBackground();
            } else {
                DebugLog.e(TAG, "no data to sync, google fit partner not linked");
            }
        } catch (Exception e) {
            DebugLog.e(TAG, "exception: " + e);
        } finally {
            DebugLog.i(TAG, "releasing lock: " + Thread.currentThread());
            lock.unlock();
        }
    }

    /**
     * Runs the same kind of pass as backgroundSync, but on a new thread, so it returns at once. It
     * never sets isBackground, so no notifications are fired.
     */
    public static void fullSync() {
        Thread worker = new Thread() {
            @Override
            public void run() {
                DebugLog.i(TAG, "acquiring lock: " + Thread.currentThread().getName() + " at time: " + System.currentTimeMillis());
                lock.lock();
                DebugLog.i(TAG, "got the lock: " + Thread.currentThread().getName());

                try {
                    if (verifyPartnerLinked()) {
                        ElvalioHealthClient client = new ElvalioHealthClient();
                        client.startFull();
                    } else {
                        DebugLog.e(TAG, "no data to sync, google fit partner not linked");
                    }
                } catch (Exception e) {
                    DebugLog.e(TAG, "exception: " + e);
                } finally {
                    DebugLog.i(TAG, "releasing lock: " + Thread.currentThread().getName());
                    lock.unlock();
                }
            }
        };
        worker.start();
    }

    private void startBackground() throws IOException {
        // A background pass needs an earlier sync time; without one it logs and returns with no
        // broadcast. With one, the upload list is emptied before anything is reconciled.
        if (healthEntryList.getLastSync() != null) {
            isBackground = true;

            // start an empty array for new records
            healthEntryList.healthEntriesForUpload = new ArrayList<>();

            // fetch only the most recent entry from weblocker
            HealthEntry lastEntry = weblockerGetLastHealthEntry(kGoogleFitSourceKey);

            // A null entry covers both a server error and a missing record. The pass ends here
            // without updating the last sync time or notifying delegates.
            if (lastEntry == null) {
                DebugLog.e(TAG, "startBackground: no last health entry or error");
                return;
            }

            List<HealthEntry> response = new ArrayList<>();
            response.add(lastEntry);
            this.processListingResponse(response);

            // Google Fit is queried from midnight of the last server entry's day up to now, so
            // that day is read again and later days are filled in. For example, a last entry two
            // days old gives a range from midnight two days ago to now.
            startDate = DateUtil.startOfDayForDate(lastEntry.getDate());
            endDate = new Date();
            queryAndUpload();
        } else {
            DebugLog.e(TAG, "startBackground: last sync date null");
        }
    }

    private void startFull() throws IOException {
        // A full pass re-reads from the last sync time, or from the default start when no sync has
        // happened yet.
        startDate = healthEntryList.getLastSync();

        // fall back to the default last sync date
        if (startDate == null) {
            DebugLog.i(TAG, "full sync is using the default last sync timestamp: " + healthEntryList.getDefaultLastSync());
            startDate = healthEntryList.getDefaultLastSync();
        }

        endDate = new Date();

        // fetch entries from weblocker
        List<HealthEntry> entries = weblockerGetHealthEntries(startDate, endDate, kGoogleFitSourceKey);

        // process response and sync to ElvalioAPI
        this.processListingResponse(entries);
        queryAndUpload();
    }

    /**
     * Moves startDate back to 0:00 of its day, which startFull has not done yet. It then blocks
     * until Google Fit connects and queries the range, and closes the connection before reconcile
     * and upload.
     */
    private void queryAndUpload() throws IOException {

        // get the start of day (0:00) for the start date
        startDate = DateUtil.startOfDayForDate(startDate);

        // try to connect to google fit
        googleFitClient.blockingConnect();
        DebugLog.i(TAG, "google fit connected!");

        // wait for response from google fit
        List<DailyActivityEntry> entries = googleFitClient.queryDailyActivity(startDate, endDate);
        googleFitClient.disconnect();

        // A null or empty query result still counts as a completed sync, so the last sync time
        // moves to now.
        if (entries != null && entries.size() != 0) {
            // reconcile the entries with the local list
            healthEntryList.reconcileHealthEntries(entries);

            // check the local list for entries to upload
            if (healthEntryList.healthEntriesForUpload.size() > 0) {
                // The upload list is read after reconcile. When it is empty, the pass completes
                // without any upload request.
                apiUploadHealthEntries();
            } else {
                DebugLog.i(TAG, "no entries in upload array.");
                onSyncComplete();
                DebugLog.i(TAG, "queryAndUpload: sync completed successfully");
            }
        } else {
            DebugLog.e(TAG, "query returned empty result");
            onSyncComplete();
        }
    }

    /**
     * Merges the server entries into the local list and saves it at once, so the merged state
     * persists even if a later step fails.
     */
    private void processListingResponse(List<HealthEntry> entries) {
        // update list fetched from weblocker
        healthEntryList.addHealthEntries(entries);
        healthEntryList.save();
    }

    private void apiUploadHealthEntries() throws IOException {
        DebugLog.i(TAG, "building upload health entries request");

        int len = healthEntryList.healthEntriesForUpload.size();
        // Number of batches, rounded up: 800 pending entries give ceil(800 / 365) = 3 steps.
        healthEntryList.uploadSteps = (int) Math.ceil(len / (double) HEALTH_UPLOAD_RECORDS_PER_BATCH);
        healthEntryList.currentUploadStep = 0;

        processNextUpload();
    }

    /**
     * Sends one batch per call and then calls itself for the next, so batches go out in order and
     * each waits for the previous response. With 800 entries, the offsets are 0, 365 and 730 and
     * the counts are 365, 365 and 70.
     */
    private void processNextUpload() throws IOException {
        int offset = healthEntryList.currentUploadStep * HEALTH_UPLOAD_RECORDS_PER_BATCH;
        int count;
        // The last batch takes whatever remains rather than a full batch.
        if (offset + HEALTH_UPLOAD_RECORDS_PER_BATCH > healthEntryList.healthEntriesForUpload.size()) {
            count = healthEntryList.healthEntriesForUpload.size() - offset;
        } else {
            count = HEALTH_UPLOAD_RECORDS_PER_BATCH;
        }

        HealthEntryUploadResponse response = weblockerUploadHealthEntries(kGoogleFitSourceKey, healthEntryList.healthEntriesForUpload.subList(offset, offset + count));

        // Each successful batch is handed to processUpload before the step advances. A failure
        // stops the remaining batches, broadcasts an error and leaves the last sync time
        // unchanged.
        if (response != null && response.error == null) {
            healthEntryList.processUpload(response.healthItems);
            healthEntryList.currentUploadStep++;

            if (healthEntryList.currentUploadStep < healthEntryList.uploadSteps) {
                processNextUpload();
            } else {
                DebugLog.i(TAG, "all uploads complete");
                onSyncComplete();
                DebugLog.i(TAG, "processNextUpload: sync completed successfully");
            }
        } else {
            if (response != null) {
                DebugLog.e(TAG, "weblocker error: " + String.valueOf(response.error));
                notifyDelegatesSyncError(response.error);
            } else {
                DebugLog.e(TAG, "health entry upload response was null");
                // A null response is reported with an empty WeblockerError so delegates still
                // receive an error broadcast.
                notifyDelegatesSyncError(new WeblockerError());
            }
        }
    }

    /**
     * Called when a pass ends without an upload error. It stamps the last sync with the current
     * time, saves, runs notifications for background passes and then broadcasts completion.
     */
    private void onSyncComplete() {
        healthEntryList.setLastSync(new Date());
        healthEntryList.save();

        if (isBackground) {
            // handle notifications
            handleNotifications();
        }

        notifyDelegatesSyncCompleted();
    }

    /**
     * Treats the last local entry as today and the second-to-last as yesterday. The summary is
     * processed first, only when shouldScheduleSummary agrees. Then the health notification is
     * processed for the last entry, if there is one.
     */
    private void handleNotifications() {

        DebugLog.i(TAG, "handle notifications");

        HealthEntry lastHealthEntry = null;
        List<HealthEntry> entries = healthEntryList.getHealthEntries();

        if(shouldScheduleSummary()) {
            DebugLog.i(TAG, "handling daily summary notification for yesterday");

            // NOTE - THIS NOTIFICATION FIRES TODAY, BUT USES YESTERDAY'S ENTRY!

            // get the 2nd to last entry in the entries array
            HealthEntry yEntry = null;
            if (entries != null && entries.size() > 1) {
                yEntry = entries.get(entries.size() - 2);
            }

            long start = System.currentTimeMillis();
            HealthNotificationManager.processSummaryNotification(yEntry);
            long end = System.currentTimeMillis();
            DebugLog.i(TAG, String.format("TOTAL TIME TO PROCESS SUMMARY NOTIFICATION: %d milliseconds", (end - start)));
        }

        DebugLog.i(TAG, "handling health notification for today");

        // get the last entry in the entries array
        if (entries != null && !entries.isEmpty()) {
            lastHealthEntry = entries.get(entries.size() - 1);
        }

        if (lastHealthEntry != null) {
            long start = System.currentTimeMillis();
            HealthNotificationManager.processHealthNotification(lastHealthEntry);
            long end = System.currentTimeMillis();
            DebugLog.i(TAG, String.format("TOTAL TIME TO PROCESS HEALTH NOTIFICATION: %d milliseconds", (end - start)));
        }
    }

    private boolean shouldScheduleSummary() {
        boolean scheduleSummary = HealthNotificationManager.shouldScheduleSummary();
        List<HealthEntry> entries = healthEntryList.getHealthEntries();

        /* need at least 2 entries in this list to determine */
        /* yesterday's health entry                           */
        if (scheduleSummary && entries.size() > 1) {
            // get the 2nd to last entry in the entries array
            HealthEntry yEntry = null;
            if (entries != null && entries.size() > 1) {
                yEntry = entries.get(entries.size() - 2);
            }

            // True only when the notification manager wants a summary, there are at least two
            // local entries and the second-to-last entry is dated yesterday. For example, checked
            // on a Tuesday, entries ending Monday, Tuesday give true, while entries ending Sunday,
            // Tuesday give false.
            if(DateUtil.isYesterday(yEntry.getDate())) {
                DebugLog.i(TAG, "found yesterday's entry");
                return true;
            } else {
                DebugLog.i(TAG, "second to last entry is not yesterday!");
            }
        } else {
            DebugLog.i(TAG, "no entries for yesterday");
        }
        return false;
    }

    /**
     * Returns the entry only when the response has neither a status nor an error. Any status value
     * is treated as no result.
     */
    private static HealthEntry weblockerGetLastHealthEntry(String source) throws IOException {
        GetLastHealthEntryRequest request = new GetLastHealthEntryRequest(source);
        LastHealthEntryResponse response = ((WeblockerResponse<LastHealthEntryResponse>) Weblocker.api().getLastHealthEntry(request).execute().body()).extract();
        if (response.status == null && response.error == null) {
            return response.lastStepsEntry;
        }

        return null;
    }

    /**
     * The response has no error field, so the records are returned as received, possibly null.
     */
    private static List<HealthEntry> weblockerGetHealthEntries(Date from, Date to, String source) throws IOException {
        GetHealthEntriesRequest request = new GetHealthEntriesRequest(from, to, source);
        HealthEntriesResponse response = ((WeblockerResponse<HealthEntriesResponse>) Weblocker.api().getHealthEntries(request).execute().body()).extract();
        return response.records;
    }

    /**
     * Returns the raw response so processNextUpload can inspect its error field. The request
     * constructor overwrites the source of the entries passed in.
     */
    private static HealthEntryUploadResponse weblockerUploadHealthEntries(String source, List<HealthEntry> entries) throws IOException {
        UploadHealthEntriesRequest request = new UploadHealthEntriesRequest(source, entries);
        return ((WeblockerResponse<HealthEntryUploadResponse>) Weblocker.api().uploadHealthEntries(request).execute().body()).extract();
    }

    /**
     * Registers the delegate's three receivers for the completion, error and status actions.
     * removeDelegate unregisters whatever receivers the delegate returns at that time, so it must
     * return the same receiver objects for removal to match.
     */
    public static void addDelegate(ElvalioHealthClientDelegate delegate) {
        LocalBroadcastManager.getInstance(ElvalioApplication.get()).registerReceiver(delegate.healthClientSyncCompleted(), new IntentFilter(HEALTH_CLIENT_SYNC_COMPLETED_INTENT_ACTION));
        LocalBroadcastManager.getInstance(ElvalioApplication.get()).registerReceiver(delegate.healthClientSyncError(), new IntentFilter(HEALTH_CLIENT_SYNC_ERROR_INTENT_ACTION));
        LocalBroadcastManager.getInstance(ElvalioApplication.get()).registerReceiver(delegate.healthClientSyncStatus(), new IntentFilter(HEALTH_CLIENT_SYNC_STATUS_INTENT_ACTION));
    }

    public static void removeDelegate(ElvalioHealthClientDelegate delegate) {
        LocalBroadcastManager.getInstance(ElvalioApplication.get()).unregisterReceiver(delegate.healthClientSyncCompleted());
        LocalBroadcastManager.getInstance(ElvalioApplication.get()).unregisterReceiver(delegate.healthClientSyncError());
        LocalBroadcastManager.getInstance(ElvalioApplication.get()).unregisterReceiver(delegate.healthClientSyncStatus());
    }

    private static void notifyDelegatesSyncCompleted() {
        Intent completedIntent = new Intent(HEALTH_CLIENT_SYNC_COMPLETED_INTENT_ACTION);
        LocalBroadcastManager.getInstance(ElvalioApplication.get()).sendBroadcast(completedIntent);
    }

    /**
     * The error details go out as the payload, code and message extras.
     */
    private static void notifyDelegatesSyncError(WeblockerError error) {
        Intent errorIntent = new Intent(HEALTH_CLIENT_SYNC_ERROR_INTENT_ACTION);
        errorIntent.putExtra("payload", error.getPayload());
        errorIntent.putExtra("code", error.getCode());
        errorIntent.putExtra("message", error.getMessage());
        LocalBroadcastManager.getInstance(ElvalioApplication.get()).sendBroadcast(errorIntent);
    }

    private static void notifyDelegatesSyncStatus(String status) {
        Intent statusIntent = new Intent(HEALTH_CLIENT_SYNC_STATUS_INTENT_ACTION);
        statusIntent.putExtra("status", status);
        LocalBroadcastManager.getInstance(ElvalioApplication.get()).sendBroadcast(statusIntent);
    }

    /**
     * Returns false at once if the local flag is off. Otherwise it asks the server whether GFD|
     * plus the hardware UUID is authorized for GoogleFit. Only an explicit unauthorized answer
     * clears the local flag. An HTTP failure, a server error or an IOException returns false and
     * leaves the flag set.
     */
    public static boolean verifyPartnerLinked() {
        // quick local call, then ask Elvalio if there is a mapping...
        if(GoogleFitClient.getInstance().isGoogleFitPartnerLinked() == false) {
            return false;
        }

        String unique_id = String.format("GFD|%s", ElvalioAccount.getInstance(ElvalioApplication.get()).getHardwareUUID());
        AuthenticateRequest request = new AuthenticateRequest("GoogleFit", unique_id);
        Response<WeblockerResponse<AuthenticateResponse>> response;
        boolean resp = false;

        try {
            response = Weblocker.api().authenticatePartner(request).execute();
            if (response.body() == null) {
                DebugLog.e(TAG, "verifyPartnerLinked error: HTTP " + response.code());
                return resp;
            }
            WeblockerError error = response.body().extract().error;
            if (error == null) {
                resp = response.body().extract().authorized;
                DebugLog.i(TAG, "verifyPartnerLinked: response is " + resp);
                if(resp == false) {
                    GoogleFitClient.getInstance().setGoogleFitPartnerLinked(false);
                }
            } else {
                DebugLog.e(TAG, "verifyPartnerLinked error: " + error);
            }
        } catch (IOException e) {
            DebugLog.e(TAG, "verifyPartnerLinked error: " + e);
        }
        return resp;
    }

    public interface ElvalioHealthClientDelegate {
        BroadcastReceiver healthClientSyncCompleted();

        BroadcastReceiver healthClientSyncError();

        BroadcastReceiver healthClientSyncStatus();
    }

    private static class AuthenticateRequest extends WeblockerRequest{

        private static final String PROVIDER_NAME = "providerName";
        private static final String UNIQUE_ID = "unique_id";

        AuthenticateRequest(String provider_name, String unique_id) {
            params.put(PROVIDER_NAME, provider_name);
            params.put(UNIQUE_ID, unique_id);
        }

    }

    /**
     * Filled from the authenticate call. verifyPartnerLinked checks error first and reads
     * authorized only when error is null.
     */
    public class AuthenticateResponse {
        private boolean authorized;
        private WeblockerError error;
    }

    private static class GetLastHealthEntryRequest extends WeblockerRequest {

        private static final String SOURCE = "source";

        GetLastHealthEntryRequest(String source) {
            params.put(SOURCE, source);
        }

    }

    public class LastHealthEntryResponse {
        private WeblockerError error;
        String status;
        HealthEntry lastStepsEntry;
    }

    private static class GetHealthEntriesRequest extends WeblockerRequest {

        private static final String SOURCE = "source";
        private static final String DATE_FROM = "startDate";
        private static final String DATE_TO = "endDate";

        GetHealthEntriesRequest(Date startDate, Date endDate, String source) {
            params.put(DATE_FROM, startDate);
            params.put(DATE_TO, endDate);
            params.put(SOURCE, source);
        }

    }

    public class HealthEntriesResponse {
        private int totalRecordsCount;
        private int totalValidRecordsCount;
        private String healthType;
        private String source;
        private List<HealthEntry> records;
    }

    public class HealthEntryUploadResponse {
        private WeblockerError error;
        private Date syncDate;
        private List<HealthEntry> healthItems;
    }

    /**
     * Carries the device id, read from the account when the request is built, plus the entries to
     * upload. The constructor sets the source on each entry in place, so the same objects in the
     * shared upload list change too.
     */
    public static class UploadHealthEntriesRequest {

        private String deviceId = ElvalioAccount.getInstance(ElvalioApplication.get()).getDeviceId();
        private List<HealthEntry> healthItems;

        UploadHealthEntriesRequest(String source, List<HealthEntry> healthItems) {
            for (HealthEntry he : healthItems) {
                he.setSource(source);
            }

            this.healthItems = healthItems;
        }
    }
}
