package com.elvalio.kit.workout;

import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.development.DebugLog;

import java.util.Date;

/**
 * Meta data definition of a workout type.
 */
public class WorkoutTypeDef
{
	int workoutType;
	int workoutMode;
	String analyticsPageName;
	String webLockerWorkoutType;
	String title;
	String titleID;
	boolean supportsIndoor;
	boolean supportsOutdoor;
	boolean shouldTrackDistance;
	boolean shouldTrackSpeed;
	boolean shouldTrackRoute;
	String iconNameForLightBackground;
	String iconNameForDarkBackground;
	String carouselIconName;
	String displayTitle;
	String carouselPhotoName;
	String grayIconName;
	int color;
	Date dateLastWorkout;
	Date dateLastSelected;
	boolean isFavorite;
	int workoutCount;
	boolean isCustom;
	
	boolean supportsLaps;
	public boolean shouldTrackSpeed() {
		return shouldTrackSpeed;
	}

	boolean usesLocomotionWheels;

	public boolean usesLocomotionWheels() {
		return usesLocomotionWheels;
	}
	
	boolean usesLocomotionFeet;
	boolean defaultUsePace;
	String callToActionPhrase;
	int countdownSetting;
	
	public boolean isDefaultUsePace() {
		return defaultUsePace;
	}

	/**
	 * @return the call to action phrase, or the display title if none is set
	 */
	public String getCallToActionPhrase() {
		// For built-in types the fallback goes through the resource lookup, so this can return an
		// empty string when neither a phrase nor a resource exists.
		return callToActionPhrase == null ? getDisplayTitle() : callToActionPhrase;
	}
	
	/**
	 * Create a WorkoutTypeDef for the given type and mode.
	 * @param workoutType
	 * @param workoutMode
	 */
	public WorkoutTypeDef(int workoutType, int workoutMode)
	{
		// Only type and mode are set here. Every other field keeps its default (false, 0 or null)
		// until package code assigns it.
		super();
		this.workoutType = workoutType;
		this.workoutMode = workoutMode;
	}
	
	public int getWorkoutType()
	{
		return workoutType;
	}
	
	public int getWorkoutMode() {
		return workoutMode;
	}

	/**
	 * Get the string used for tracking analytics
	 * @return
	 */
	public String getAnalyticsPageName()
	{
		return analyticsPageName;
	}

	/**
	 * Get the alphanumeric string needed for webLocker posts
	 * @return WebLocker Workout Type
	 */
	public String getWebLockerWorkoutType()
	{
		return webLockerWorkoutType;
	}

	/**
	 * @return a localized title string
	 */
	public String getTitle()
	{
		// Custom types and type -1 return the stored title field. Built-in types ignore that field
		// and use the string-resource lookup in getDisplayTitle instead.
		if(!isCustom() && workoutType != -1) {
			return getDisplayTitle();
		} else {
			return title;
		}
	}
	
	public String getTitleId() {
		return titleID;
	}

	public String getWorkoutTypeStringForAnalytics() {
		return this.analyticsPageName;
	}
	
	public String getDisplayTitle() {
		if(!isCustom() && workoutType != -1) {
			// The resource name comes from the numeric type, so type 128 looks up the string named
			// "eco128". Renumbering a type means renaming its resource too.
			String displayTitleId = "eco"+workoutType;
			// getIdentifier returns 0 when no such resource exists, and getString(0) then throws,
			// which the catch below handles.
			int id = ElvalioApplication.get().getResources().getIdentifier(displayTitleId, "string", ElvalioApplication.get().getPackageName());
			// the string resource may be missing for this workout type
			try {
				return ElvalioApplication.get().getString(id);
			} catch (Exception e) {
				DebugLog.e("WorkoutTypeDef", "resource not found: "+e);				
				// A built-in type with no matching resource yields an empty string, not null, so
				// callers get a blank title.
				return "";
			}
		} else {
			return displayTitle;
		}
	}
	
	public String getIconName()
	{
		// This always returns the dark-background variant, never the light-background one.
		return iconNameForDarkBackground;
	}

	public String getCarouselImageName(){
		return carouselIconName;
	}
	public String getCarouselPhotoName() {
		return carouselPhotoName;
	}
	public int getColor() {
		return color;
	}
	/**
	 * 
	 * @return the time that the user last selected this type
	 */
	public Date getLastSelectedDate()
	{
		return dateLastSelected;
	}

	/**
	 * Set the time this type was last selected.
	 * @param dateLastSelected
	 */
	public void setLastSelectedDate(Date dateLastSelected)
	{
		this.dateLastSelected = dateLastSelected;
	}
	
	/**
	 * @return How many workouts have been completed for this type
	 */
	public int getWorkoutCount()
	{
		return workoutCount;
	}

	/**
	 * Set the number of times this workout type has been completed.
	 * @param workoutCount
	 */
	public void setWorkoutCount(int workoutCount)
	{
		this.workoutCount = workoutCount;
	}
	
	/**
	 * 
	 * @return Whether this type has been flagged as a favorite.
	 */
	public boolean isFavorite()
	{
		return isFavorite;
	}

	/**
	 * Set whether this type is a favorite.
	 * @param isFavorite
	 */
	public void setFavorite(boolean isFavorite)
	{
		this.isFavorite = isFavorite;
	}
	
	/**
	 * @return the isCustom
	 */
	public boolean isCustom(){
		
		return isCustom;
	}

	/**
	 * @param isCustom the isCustom to set
	 */
	public void setCustom(boolean isCustom){
		
		this.isCustom = isCustom;
	}

	/**
	 * @return true if the WorkoutTypeDef supports laps 
	 */
	public boolean supportsLaps()
	{
		return supportsLaps;
	}

	/**
	 * @return true if workout supports indoor and not outdoor
	 */
	public boolean isWorkoutTypeDefinitionIndoorsOnly()
	{
		// Types with both flags set, or with neither set, are neither indoors-only nor
		// outdoors-only.
		return supportsIndoor && !supportsOutdoor;
	}

	/**
	 * @return true if workout supports outdoor and not indoor
	 */
	public boolean isWorkoutTypeDefinitionOutdoorsOnly()
	{
		return supportsOutdoor && !supportsIndoor;
	}

	/**
	 * @return true if the WorkoutTypeDef tracks distance and speed
	 */
	public boolean isWorkoutTypeDefinitionSpeedAndDistanceTrackable()
	{
		// Both flags must be true, so a type that tracks distance but not speed returns false.
		return shouldTrackDistance && shouldTrackSpeed;
	}
		
	
	/**
	 * checks if workout is run, walk, or hike based on raw workout type codes
	 * @return true is workout type is run, walk, hike
	 */
	public boolean isWorkoutTypeDefinitionRunWalkHike(){
		
		// These are raw type codes. Any change to code numbering must be mirrored here and in the
		// two checks below.
		return ((workoutType == 128 || workoutType == 256 || workoutType == 512 || workoutType == 61 || workoutType == 60));
	}
	
	public boolean isWorkoutTypeDefinitionBikeSpin(){
		return (workoutType == 2 || workoutType == 4);
	}
	
	
	/**
	 * determine if workout has one of the originally used workout types
	 * @return
	 */
	public boolean isWorkoutTypeDefinitionAnOriginalWorkoutType(){
		
		// Codes 2, 128, 256 and 512 also appear in the run/walk/hike and bike/spin checks, so one
		// type can satisfy several of these.
		return (workoutType == 2 ||  workoutType == 128 || workoutType == 256 || workoutType == 512 || workoutType == 1);
	
	}
}
