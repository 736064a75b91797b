package com.elvalio.app.app;

import java.util.List;

/**
 * App-wide settings. Config.appConfig throws for any instance whose isValid() is false, so
 * callers that go through it always get a valid definition.
 */
public interface AppConfig
{
    public boolean isValid();

    public List<ActivityConfig> favoriteActivities(boolean includeConfigurable);

    public boolean liveTrackingEnabled();
    public void setLiveTrackingEnabled(boolean isEnabled);
}
