package com.elvalio.app;

import com.elvalio.app.api.Weblocker;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.network.HttpConnection;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

/**
 * Test support for the sync, groups and health tests: a server address that cannot be reached,
 * steps held by the Google Fit stand-in, and the steps the server holds.
 */
public final class SyncSupport {

    private SyncSupport() {
    }

    /** Points the app's server address (its own setting) at a host that does not resolve, or back. */
    public static void offline(boolean offline) {
        if (offline) {
            DeviceConfig.getInstance(SignedIn.app()).setBaseAPIUrl("offline");
        } else {
            DeviceConfig.getInstance(SignedIn.app()).resetBaseAPIUrl();
        }
        Weblocker.reset();
    }

    /** Puts steps in the Google Fit history of this application (one point from start). */
    public static void steps(DataType type, long start, int value) throws Exception {
        final GoogleApiClient client = new GoogleApiClient.Builder(SignedIn.app()).addApi(Fitness.HISTORY_API).build();
        client.connect();
        Screens.until(() -> client.isConnected());
        DataSet set = DataSet.create(new DataSource.Builder().setDataType(type).setType(DataSource.TYPE_DERIVED).build());
        DataPoint point = set.createDataPoint().setTimeInterval(start, start + 60000, TimeUnit.MILLISECONDS);
        if (type == DataType.TYPE_STEP_COUNT_DELTA) {
            point.getValue(Field.FIELD_STEPS).setInt(value);
        } else {
            point.getValue(Field.FIELD_CALORIES).setFloat(value);
        }
        set.add(point);
        Fitness.HistoryApi.insertData(client, set);
        client.disconnect();
    }

    /** The steps of the newest Google Fit entry the server holds for this account, or null. */
    public static String serverSteps() throws Exception {
        HttpConnection connection = new HttpConnection(null);
        connection.request(DeviceConfig.getInstance(SignedIn.app()).getWeblockerAPI("health/get_last_steps_entry"),
                "{\"deviceId\":\"" + ElvalioAccount.getInstance(SignedIn.app()).getDeviceId() + "\",\"params\":{\"source\":\"GoogleFit\"}}", false);
        JSONObject response = new JSONObject(HttpConnection.getStringFromResponse(connection.getResponse())).getJSONObject("response");
        return response.has("lastStepsEntry") ? response.getJSONObject("lastStepsEntry").getJSONObject("measures").getString("steps") : null;
    }
}
