/*
 * Contract for the configuration of one activity type: Config.activityConfig builds one through
 * ActivityPreferences for a workout type and checks isValid before returning it. Besides read-only
 * display fields, it offers three setter and getter pairs (favorite, voice feedback and
 * orientation lock) and a set of flags that classify the workout type definition.
 */
package com.elvalio.app.app;

public interface ActivityConfig
{
    public boolean isValid();

    public int getId();
    public String getTitle();
    public String getCarouselPhotoName();
    public String getIconName();

    public void setFavoriteActivity(boolean favorite);
    public boolean isFavoriteActivity();

    public void setVoiceFeedbackEnabled(boolean enabled);
    public boolean voiceFeedbackEnabled();

    public void setLockOrientation(String lockOrientation);
    public String lockOrientation();

    public boolean isCustom();

    public boolean isWorkoutTypeDefinitionAnOriginalWorkoutType();
    public boolean isWorkoutTypeDefinitionSpeedAndDistanceTrackable();

    public boolean isWorkoutTypeDefinitionBikeSpin();
    public boolean isWorkoutTypeDefinitionIndoorsOnly();
    public boolean isWorkoutTypeDefinitionOutdoorsOnly();
    public boolean isWorkoutTypeDefinitionRunWalkHike();
}
