package com.facebook.login;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the Facebook sign-in service behind the served Facebook SDK, which can't be had
 * here. It holds one person, who has signed in to Facebook and lets this app have the token below.
 * It gives two answers, each built from the request:
 *   signIn(started)    for the sign-in request that the SDK starts (the FacebookActivity intent
 *                      that LoginManager starts for a result), the result data that FacebookActivity
 *                      hands back once the person has signed in: the person's access token for the
 *                      request's app, with the permissions the request asks for (the same token
 *                      at each sign-in while it is valid). The caller does the phone's part: it
 *                      hands over the intent that was started and the answer back as its result.
 *   graph(path, query) the Graph API's GET answer on GRAPH_HOST: "me" (or the person's id) with
 *                      the fields asked for, for the person's token, else a Graph error. The
 *                      server replacement (com.elvalio.stubs.server.WeblockerServer) serves it for
 *                      that host, reached through its hosts file and trust store.
 */
public final class FacebookSignInService {

    /** The Graph API's host name: the SDK's graph URL base, https://graph.<facebook domain>. */
    public static final String GRAPH_HOST = "graph.facebook.com";

    /** The person's token for this app; a long-lived token from a web sign-in lasts 60 days. */
    private static final String TOKEN = "EAAStandInDanaWhitfield0SignInToken";
    private static final long TOKEN_DAYS = 60;
    private static final Map<String, String> PERSON = new LinkedHashMap<String, String>();

    static {
        PERSON.put("id", "100000000004711");
        PERSON.put("name", "Dana Whitfield");
        PERSON.put("first_name", "Dana");
        PERSON.put("last_name", "Whitfield");
        PERSON.put("email", "dana.whitfield@example.com");
        PERSON.put("gender", "female");
        PERSON.put("birthday", "04/17/1988");
    }

    private FacebookSignInService() {
    }

    /** The result data for the sign-in request that `started` (the SDK's intent) carries. */
    public static Intent signIn(Intent started) {
        return SignInScreen.result(started);
    }

    /**
     * The answer to a Graph API GET of `path` (/v3.0/me) with `query` (fields, access_token): the
     * person's fields that are asked for (id always, as Graph gives it), or {"error": ...}.
     */
    public static JsonObject graph(String path, String query) {
        Map<String, String> parameters = new HashMap<String, String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int equals = pair.indexOf('=');
            parameters.put(decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : decode(pair.substring(equals + 1)));
        }
        String node = path.replaceFirst("^/(v\\d+\\.\\d+/)?", "");
        if (!node.equals("me") && !node.equals(PERSON.get("id"))) {
            return error("Unsupported get request: " + path, "GraphMethodException", 100);
        }
        if (!TOKEN.equals(parameters.get("access_token"))) {
            return error("Invalid OAuth access token.", "OAuthException", 190);
        }
        String fields = parameters.containsKey("fields") ? parameters.get("fields") : "id,name";
        JsonObject user = new JsonObject();
        user.addProperty("id", PERSON.get("id"));
        for (String field : fields.split(",")) {
            if (PERSON.containsKey(field.trim())) {
                user.addProperty(field.trim(), PERSON.get(field.trim()));
            }
        }
        return user;
    }

    private static JsonObject error(String message, String type, int code) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", type);
        error.addProperty("code", code);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        return answer;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The sign-in's Android side, in a class of its own: the server replacement loads the outer
     * class for graph() in JVMs that have no Android classes.
     */
    private static final class SignInScreen {
        static Intent result(Intent started) {
            LoginClient.Request request = started.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
            AccessToken accessToken = new AccessToken(TOKEN, request.getApplicationId(), PERSON.get("id"),
                    request.getPermissions(), null, AccessTokenSource.WEB_VIEW,
                    new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(TOKEN_DAYS)), new Date());
            Bundle result = new Bundle();
            result.putParcelable(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, accessToken));
            return new Intent().putExtras(result);
        }
    }
}
