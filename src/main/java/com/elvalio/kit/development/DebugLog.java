package com.elvalio.kit.development;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;

import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.util.FirebaseStorageUtil;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.util.DateUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Used to write app debug output to file
 */

public class DebugLog {

    private static final String LOG_EXTENSION = ".txt";
    static final String APP_TAG = "Elvalio";        // All logging debugging messages will be prefixed with this
    private static final String ELVALIO_DEBUG_LOG_ARCHIVE = "debug_log";
    private FileWriter mainFileWriter;
    private File mainFile;
    private SimpleDateFormat dateFormatter;
    private Context context;
    private boolean inUSBMassStorageMode = false;
    private static DebugLog instance;
    private static String appName;  // for emailing debugging info (first parameter when calling getInstance())
    private static String appVersion; // for emailing debugging info (second parameter when calling getInstance())
    private static boolean debugMode;   // enables output to logcat

    /**
     * Only the application context is kept, so the long-lived singleton does not hold on to an
     * activity.
     */
    private DebugLog(Context context) {
        this.context = context.getApplicationContext();
        // With the zone forced to UTC, every entry's offset prints as +0000 regardless of the
        // device zone.
        this.dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));   // optional
    }

    /**
     * The first caller's context creates the singleton and later contexts are ignored. Until this
     * runs, the static helpers log to logcat only.
     */
    public static DebugLog getInstance(Context context) {
        if (instance == null) {
            instance = new DebugLog(context);
        }
        return instance;
    }

    // Sets the app name, version and debug mode before returning the singleton
    public static DebugLog getInstance(Context context, String appNameVal, String appVersionVal, boolean debugModeVal) {

        // These statics are overwritten on every call, even when the instance already exists.
        setAppName(appNameVal);
        setAppVersion(appVersionVal);
        setDebugMode(debugModeVal);
        if (instance == null) {
            instance = new DebugLog(context);
        }
        return instance;
    }

    private static void setAppName(String appNameVal) {
        appName = appNameVal;
    }

    private static void setAppVersion(String appVersionVal) {
        appVersion = appVersionVal;
    }

    private static void setDebugMode(boolean boolVal) {
        debugMode = boolVal;
    }

    /**
     * Both fields are nulled so that the next write recreates the file and the writer.
     */
    public void clearLog() {
        try {
            mainFileWriter.close();
            mainFile.delete();
            mainFile = null;
            mainFileWriter = null;
        } catch (Exception ex) {
            Log.e(APP_TAG, "DebugLog: Exception removing debug log file! : " + ex);
        }
    }

    //
    // Private methods
    //

    private void logString(String tag, String message) {
        // Check the device config for the enabled state
        if (DeviceConfig.getInstance(this.context).isDebugLoggingEnabled() && !inUSBMassStorageMode) {
            // Entry format is "<UTC timestamp> <tag>: <message>" and one newline. The d, i and e
            // helpers all produce the same line, with no level marker.
            String mergedString = this.dateFormatter.format(new Date()) + " " + tag + ": " + message + "\n"; // utf-8 newline
            try {
                writeToMainFile(mergedString);
            } catch (Exception ex) {
                // If we can't write to the file, assume we are connected to a PC
                Log.e(APP_TAG, "DebugLog: Exception: " + ex);
                // This flag is never reset, so after one failed write, file logging stays off for
                // the life of the instance.
                inUSBMassStorageMode = true;
            }
        }
    }

    private void writeToMainFile(String logEntry) throws Exception {
        if (logEntry == null) {
            //If we don't have a log, there's no reason to continue something has gone horribly wrong somewhere in the code
            Log.i(APP_TAG, "DebugLog: writeLogEntryToFile() : log is null!");
            return;
        }

        if (this.mainFile == null) {
            // The log lives in the app-private files directory as debug_log.txt.
            mainFile = new File(this.context.getFilesDir(), ELVALIO_DEBUG_LOG_ARCHIVE + LOG_EXTENSION);
        }

        if (mainFileWriter == null) {
            // Append mode keeps earlier entries across restarts until clearLog() deletes the file.
            mainFileWriter = new FileWriter(mainFile, true); // append to file
        }

        mainFileWriter.write(logEntry);
        // Flushing after every entry means a crash loses at most the entry being written.
        mainFileWriter.flush();

    }

    //---------------------------------------
    // Static helpers
    //----------------------------------------

    public static void d(String tag, String message) {
        // Don't watch debug output by default
        if (debugMode) {
            Log.d(APP_TAG, tag + ": " + message);
        }

        if (DebugLog.instance != null) {
            DebugLog.instance.logString(tag, message);
        }
    }

    /**
     * The file argument is ignored, so this behaves exactly like the two-argument form.
     */
    public static void d(String tag, String message, String file) {
        // Don't watch debug output by default
        if (debugMode) {
            Log.d(APP_TAG, tag + ": " + message);
        }

        if (DebugLog.instance != null) {
            DebugLog.instance.logString(tag, message);
        }
    }

    public static void i(String tag, String message) {
        // Don't watch debug output by default
        if (debugMode) {
            Log.i(APP_TAG, tag + ": " + message);
        }

        if (DebugLog.instance != null) {
            DebugLog.instance.logString(tag, message);
        }
    }

    public static void i(String tag, String message, String file) {
        // Don't watch debug output by default
        if (debugMode) {
            Log.i(APP_TAG, tag + ": " + message);
        }

        if (DebugLog.instance != null) {
            DebugLog.instance.logString(tag, message);
        }
    }

    public static void e(String tag, String message) {
        // Don't watch debug output by default
        if (debugMode) {
            Log.e(APP_TAG, tag + ": " + message);
        }

        if (DebugLog.instance != null) {
            DebugLog.instance.logString(tag, message);
        }
    }

    public static void e(String tag, String message, String file) {
        // Don't watch debug output by default
        if (debugMode) {
            Log.e(APP_TAG, tag + ": " + message);
        }

        if (DebugLog.instance != null) {
            DebugLog.instance.logString(tag, message);
        }
    }

    public void sendDebugLogging(Context callerContext) {
        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"debug@mail.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, appName + " Debug Log");
        i.putExtra(Intent.EXTRA_TEXT, appName + " Android Version: " + appVersion + " debug log is attached.");
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // The log is attached only if it has been written since the instance was created or last
        // cleared. Otherwise the email goes out with an empty attachment list.
        // The mail app reads the private file through the app's file provider, with a read grant.
        if (DebugLog.instance != null && DebugLog.instance.mainFile != null) {
            uris.add(FileProvider.getUriForFile(callerContext, callerContext.getPackageName() + ".debuglog", DebugLog.instance.mainFile));
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        i.setType("multipart/mixed");
        callerContext.startActivity(Intent.createChooser(i, "Email Log:"));
    }

    public void sendCrashLogging(Context callerContext) {
        BufferedReader bufferedReader = null;
        StringBuilder sb = new StringBuilder();
        try {
            // "-d" dumps the current buffer and exits. The filter keeps AndroidRuntime errors and
            // silences every other tag.
            Process process = Runtime.getRuntime().exec(
                    new String[]{"logcat", "-d", "AndroidRuntime:E *:S"});
            bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
        }
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"debug@mail.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, appName + " Crash Log for Version: " + appVersion);
        i.putExtra(Intent.EXTRA_TEXT, sb.toString());
        i.setType("multipart/mixed");
        callerContext.startActivity(Intent.createChooser(i, "Email Log:"));
    }

    public static void sendFullReport(Context callerContext) {
        BufferedReader bufferedReader = null;
        StringBuilder sb = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "AndroidRuntime:E *:S"});
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException | SecurityException e) {
        }
        // No stream extra is added. The log file, when one has been written, reaches the recipient
        // through the upload link appended to the text instead.
        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"debug@mail.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, appName + " Report for Version: " + appVersion);
        String text = "APP: " + appName + " " + appVersion + "\n";
        text += "USER: " + ElvalioAccount.getInstance(callerContext).getUsername() + "\n";
        text += "EMAIL: " + ElvalioAccount.getInstance(callerContext).getEmail() + "\n";
        text +="SUPPORT TICKET #: " + getSupportTicketNumber();
        text += "DEVICE INFORMATION: " + "\n" + collectPhoneInfo() + "\n";
        text += "CRASH LOGGING: " + "\n" + sb.toString() + "\n";


        //Upload logs to Firebase
        String accountID = ElvalioAccount.getInstance(callerContext).getAccountId();
        String date = DateUtil.formatDate(new Date(), "yyyy-MM-dd");
        // "hh" is a 12-hour clock with no AM/PM marker, so 14:05:09 and 02:05:09 give the same
        // time part.
        String time = DateUtil.formatDate(new Date(), "hh:mm:ss");
        String formattePath = String.format( date + "T" + time);
        // The storage path and the mailed download URL are built from the same account id and
        // timestamp, so the link points at this upload.
        String firebasePath = String.format("%s/%s/%s", FirebaseStorageUtil.path,accountID, formattePath );
        String downloadUrl = FirebaseStorageUtil.rootUrl + accountID + "/" + formattePath;
        if (DebugLog.instance != null && DebugLog.instance.mainFile != null) {
            FirebaseStorageUtil.upload(DebugLog.instance.mainFile, FirebaseStorageUtil.debugLogBucket, firebasePath);
            text += downloadUrl;
        }

        i.putExtra(Intent.EXTRA_TEXT, text);
        i.setType("text/html");
        // The chooser is what starts, from the caller's (application) context: it needs the flag too.
        callerContext.startActivity(Intent.createChooser(i, "Email Log:").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Format is "X", the account id's character count, "-", then the Base64 of its UTF-8 bytes.
     * For example, "abc" gives "X3-YWJj" followed by the newline that Base64.DEFAULT appends.
     */
    public static String getSupportTicketNumber() {
        String accountId = ElvalioAccount.getInstance(ElvalioApplication.get()).getAccountId();
        String encodedString = "";
        try {
            byte[] data = accountId.getBytes("UTF-8");
            encodedString = Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Exception ex) {
        }
        // If encoding throws, the Base64 part is empty, e.g. "X3-".
        return String.format(Locale.US, "X%d-%s", accountId.length(), encodedString);
    }

    private static String collectPhoneInfo() {
        String str = "BRAND: %s\nDEVICE: %s\nBOARD: %s\nDISPLAY: %s\nMODEL: %s\nPRODUCT: %s\nVERSION: %s | %s | %s\n";
        // SDK_INT is an int, and %s prints it through its string form.
        return String.format(str, Build.BRAND, Build.DEVICE, Build.BOARD, Build.DISPLAY, Build.MODEL, Build.PRODUCT, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.VERSION.CODENAME);
    }

}
