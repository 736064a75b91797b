package com.uservoice.uservoicesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in (stubs/) for the UserVoice SDK, which the registry doesn't serve. Instead of the
 * SDK's own screens, launchPostIdea() opens the feedback site of the Config given to init() in
 * the phone's browser.
 */
public class UserVoice {

    private static Config config;

    public static void init(Config config, Context context) {
        UserVoice.config = config;
    }

    public static void launchPostIdea(Context context) {
        if (config == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + config.site));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
