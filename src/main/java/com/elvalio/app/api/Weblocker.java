package com.elvalio.app.api;

import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.development.DeviceConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the Retrofit WeblockerApi, built once on DeviceConfig's weblocker address
 * (https://prefix.appspot.com/rpc/json/). reset() drops it, so the next api() call picks up a
 * changed server prefix.
 */
public class Weblocker {

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private static WeblockerApi api;

    public static synchronized WeblockerApi api() {
        if (api == null) {
            Gson gson = new GsonBuilder()
                    .setDateFormat(DATE_FORMAT)
                    .create();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(DeviceConfig.getInstance(ElvalioApplication.get()).getWeblockerAPI(""))
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
            api = retrofit.create(WeblockerApi.class);
        }
        return api;
    }

    public static synchronized void reset() {
        api = null;
    }
}
