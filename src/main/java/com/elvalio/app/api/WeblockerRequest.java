package com.elvalio.app.api;

import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.account.ElvalioAccount;

import java.util.HashMap;
import java.util.Map;

/**
 * Body of a weblocker call: {"deviceId": "...", "params": {...}}. The device id is read when the
 * request is built; subclasses fill params.
 */
public class WeblockerRequest {

    protected String deviceId = ElvalioAccount.getInstance(ElvalioApplication.get()).getDeviceId();
    protected Map<String, Object> params = new HashMap<>();
}
