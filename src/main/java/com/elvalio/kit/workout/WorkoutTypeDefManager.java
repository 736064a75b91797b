/*
 * Keeps the app's catalogue of workout type definitions as one lazily built singleton list, saved
 * as JSON through Gson and FileUtil under FILE_NAME. getInstance first tries load(), which parses
 * the saved file. Only when that yields nothing usable does it build the built-in catalogue with
 * loadDefinitions, which writes it back through save(). Lookups by type and mode, lookups by
 * title, and the query methods scan that shared list in insertion order, so built-ins come before
 * any custom types appended later by createNewCustomTypeNamed. Every method that changes the list
 * ends by calling save(), and reloadDefinitions rebuilds the built-ins while carrying over custom
 * entries and favorite marks.
 */
package com.elvalio.kit.workout;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.util.DateUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds one list of WorkoutTypeDef objects behind a lazily created singleton. The constructor is
 * private, so instances come only from getInstance or load. Static methods that read the list
 * reach it through getInstance(), which may load or build the catalogue on first use. The
 * exceptions are queryAllWorkoutTypeDefinitions, and queryFavoriteWorkoutTypeDefinitions through
 * it, which read the instance field directly and see nothing until the singleton exists.
 */
public class WorkoutTypeDefManager
{
	// member data
	private ArrayList<WorkoutTypeDef> workoutTypeDefs;

	// singleton instance
	private static WorkoutTypeDefManager instance;
	/**
	 * Log tag passed to DebugLog for every message this class writes.
	 */
	private static final String TAG = "WorkoutTypeDefManager";
	/**
	 * Name under which save writes and load reads the JSON text through FileUtil, using the
	 * application object from ElvalioApplication.get(). Both methods must use the same name for a
	 * saved list to be read back.
	 */
	private static final String FILE_NAME = "workout_type_def_manager_list_file";

	/**
	 * Returns the shared manager and creates it on the first call. Because it is static
	 * synchronized, concurrent first calls cannot both build a catalogue. The class lock is
	 * reentrant, so nested calls made from the same thread while the catalogue is being built do
	 * not block.
	 */
	public static synchronized WorkoutTypeDefManager getInstance()
	{
		// Once instance is set, later calls skip straight to the return and never reload the file.
		if (WorkoutTypeDefManager.instance == null)
		{
			// Tries the saved file first. A non-null result is used as is, without running
			// loadDefinitions, so a saved catalogue keeps whatever titles and flags it was saved
			// with.
			WorkoutTypeDefManager.instance = WorkoutTypeDefManager.load();

			// Reached when load gave null: the saved text parsed to nothing, parsed to an empty
			// list, or raised a JsonSyntaxException.
			if (WorkoutTypeDefManager.instance == null)
			{
				DebugLog.i(TAG, "creating new instance of WorkoutTypeDefManager");
				// The instance is assigned before loadDefinitions runs because loadDefinitions
				// calls getWorkoutTypeDefinition and save, and both call getInstance. With
				// instance already set, those nested calls return this same object instead of
				// starting another load.
				WorkoutTypeDefManager.instance = new WorkoutTypeDefManager();
				// Fills the empty list with the built-in catalogue and writes it to FILE_NAME
				// through save, so a later process can take the load path above.
				instance.loadDefinitions();
			}
		}
		// Every caller gets the same object, and the other methods change the list it holds in
		// place.
		return WorkoutTypeDefManager.instance;
	}

	/**
	 * Starts with an empty list. getInstance then fills it through loadDefinitions, while load
	 * replaces it with the parsed list.
	 */
	private WorkoutTypeDefManager()
	{
		// initialize members
		this.workoutTypeDefs = new ArrayList<WorkoutTypeDef>();
	}
	
	/**
	 * Save the singleton instance of this class to disk. 
	 */
	public static synchronized void save()
	{
		// A fresh Gson with default settings. Only the list is serialised, not the manager, so the
		// file holds a bare JSON array of WorkoutTypeDef objects.
		Gson gson = new Gson(); 		
		// Calling getInstance() here means save also works before the singleton exists. In that
		// case it first loads or builds the catalogue, which may itself save, and then writes
		// again.
		String jsonText = gson.toJson(getInstance().workoutTypeDefs); 
	
		// Writes the whole list to FILE_NAME through FileUtil, including custom types and the
		// import-only type 2048 entry.
		FileUtil.writeToFile(ElvalioApplication.get(), FILE_NAME, jsonText);
	}
	
	/**
	 * This will load a previously saved list of workout type definitions from the app sandbox
	 */
	@SuppressWarnings("unchecked")
	public static WorkoutTypeDefManager load()
	{
		// Gson needs the TypeToken below to learn the element type, because generic type
		// parameters are erased at runtime.
		Gson gson = new Gson();
		// The anonymous TypeToken subclass captures Collection<WorkoutTypeDef>, so each array
		// element is built as a WorkoutTypeDef rather than as a generic map.
		Type listType = new TypeToken<Collection<WorkoutTypeDef>>(){}.getType();
		
		// Reads the text written by save. A null or empty result makes fromJson below return null,
		// and the check after the try turns that into a null return.
		String jsonText = FileUtil.readFromFile(ElvalioApplication.get(), FILE_NAME);
		
		// Built through the private constructor. Its empty list is replaced by the parsed one, and
		// the object is dropped if parsing fails or yields nothing.
		WorkoutTypeDefManager returnValue = new WorkoutTypeDefManager();
		try
		{
			// The parsed Collection is cast to ArrayList because the field has that type, and the
			// unchecked warning is suppressed on the method.
			returnValue.workoutTypeDefs = (ArrayList<WorkoutTypeDef>)gson.fromJson(jsonText, listType);
		}
		catch (JsonSyntaxException e)
		{
			// Malformed JSON is logged and reported as null. getInstance then builds the built-in
			// catalogue afresh, and the save at the end of loadDefinitions writes a new list to
			// FILE_NAME.
			DebugLog.e(TAG, "load(): JsonSyntaxException: " + e);
			return null;
		}		
		
		// An empty array such as [] counts as no saved data, so the built-ins are rebuilt rather
		// than starting with an empty catalogue.
		if(returnValue.workoutTypeDefs == null || returnValue.workoutTypeDefs.isEmpty())
		{
			returnValue = null;			
		}
		
		// Non-null only when at least one definition was parsed.
		return returnValue;
	} 
	
	
	/**
	 * Rebuilds the built-in entries from loadDefinitions while keeping custom entries and favorite
	 * choices. When called on the singleton, the built-ins become new objects, so their dates
	 * restart from the fixed creation timestamp and references held elsewhere to the old objects
	 * are no longer in the list. Example: with Run (128) and Yoga (65) favorite beforehand,
	 * loadDefinitions marks Bike, Cardio, Indoor Cycling, Run and Walk, the clearing loop unmarks
	 * all five, and the restore loop marks only Run and Yoga.
	 */
	public void reloadDefinitions()
	{
		// Determine which workout types are marked as favorites right now
		List<Integer> favoriteWorkoutTypes = new ArrayList<Integer>();
		// Collects type numbers rather than objects, because the old built-in objects are
		// discarded below. Custom entries that are favorite also contribute their type here.
		for(WorkoutTypeDef workoutType: this.workoutTypeDefs)
		{
			if(workoutType.isFavorite())
			{
				favoriteWorkoutTypes.add(workoutType.getWorkoutType());				
			}
		}
		
		// Preserve the users custom types
		List<WorkoutTypeDef> customWorkoutTypes = new ArrayList<WorkoutTypeDef>();
		// Custom entries are kept as the same objects with their own field values, including their
		// favorite flag. The clearing loop below never reaches them because they are appended
		// after it.
		for(WorkoutTypeDef workoutType: this.workoutTypeDefs)
		{
			if(workoutType.isCustom())
			{
				customWorkoutTypes.add(workoutType);				
			}
		}
		
		// Remove all the previous definitions
		this.workoutTypeDefs = new ArrayList<WorkoutTypeDef>();
		
		// Load the new definitions
		this.loadDefinitions();
		
		// Clear the favorite marks given on creation, so only the previous favorites are restored
		for(WorkoutTypeDef workoutType: this.workoutTypeDefs)
		{
			workoutType.setFavorite(false);
		}
		
		// Re-add the custom types. 
		this.workoutTypeDefs.addAll(customWorkoutTypes);
		
		// Mark the previous favorites as such
		for(Integer workoutType: favoriteWorkoutTypes)
		{
			// Built-in favorite marks were cleared above, so only the previous favorites are set
			// again here. The lookup returns the first entry with mode 0, and built-ins come
			// before custom entries. So a favorite custom entry that shares a built-in's type
			// marks the built-in instead.
			WorkoutTypeDef typeDef = getWorkoutTypeDefinition(workoutType, 0);
			// Null when neither the rebuilt built-ins nor the re-added customs have that type with
			// mode 0, for instance a type present in the saved file but not defined by
			// loadDefinitions. That favorite is then dropped.
			if(typeDef != null)
			{
				typeDef.setFavorite(true);					
			}
		}
		
		// Needed even though loadDefinitions already saved. That save ran before the custom
		// entries were re-added and before the favorites were restored, so only this write stores
		// the final list.
		WorkoutTypeDefManager.save();
	}
	
	/**
	 * Removes the chosen workout type from the list of options
	 */
	public void removeWorkoutType(WorkoutTypeDef workoutTypeDef)
	{
		// Matches on workoutType and the custom flag, not on mode or object identity, and removes
		// only the first match in list order. A custom entry that shares a type with a built-in
		// removes only the custom entry. A null argument throws NullPointerException at
		// getWorkoutType().
		for(int i = 0; i < this.workoutTypeDefs.size(); i++){
			// Compares the field on each stored entry with the argument's getter, so an argument
			// built elsewhere with the same type and custom flag matches even when it is a
			// different object.
			if(this.workoutTypeDefs.get(i).workoutType == workoutTypeDef.getWorkoutType()
					&& this.workoutTypeDefs.get(i).isCustom() == workoutTypeDef.isCustom()){
				DebugLog.i(TAG, "removed workout type def: "+workoutTypeDef.getTitle());
				// The break that follows ends the loop after one removal. Continuing after
				// remove(i) would skip the element that shifts into index i.
				this.workoutTypeDefs.remove(i);
				break;
			}
		}
		
		// Saves even when nothing matched, so in that case the file is rewritten with an unchanged
		// list.
		WorkoutTypeDefManager.save();
	}

	/**
	 * Creates or refreshes every built-in definition, then saves. For each type number it looks
	 * for an existing entry with mode 0. If there is none, it creates one, gives it fixed
	 * last-selected and last-workout timestamps and, in most blocks, a default favorite flag, and
	 * appends it. Display and tracking fields are then assigned whether the entry is new or
	 * reused. List order follows block order, and the query methods return that order. Both shown
	 * callers start from an empty list and the 56 type numbers are distinct, so each entry is
	 * created here.
	 */
	private void loadDefinitions()
	{
		WorkoutTypeDef workoutType = null;

		// Reuses an existing type 10 entry with mode 0, so its favorite flag and dates survive,
		// and makes a new one only when it is absent. Unlike every later creation branch, this one
		// does not assign isFavorite, leaving whatever the WorkoutTypeDef constructor sets.
		workoutType = getWorkoutTypeDefinition(10, 0);
		if (workoutType == null)
		{
			workoutType = new WorkoutTypeDef(10, 0);

            // Both dates start at the same fixed timestamp, parsed with a pattern that matches its
            // layout. This is the same starting pair every other built-in and custom entry in this
            // file receives.
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
			// Appending fixes the entry's position: Aerobics is first in a freshly built list, and
			// list order is what the query methods return.
			this.workoutTypeDefs.add(workoutType);
		}

		// These assignments run for new and reused entries alike, so every call rewrites the
		// display text, icon names and tracking flags of the built-ins to the values below.
		workoutType.analyticsPageName = "<Aerobics>";
		workoutType.title = "Aerobics";
		workoutType.titleID = "aerobics";
		workoutType.displayTitle = "Aerobics";
		workoutType.callToActionPhrase = "Break a sweat with Aerobics!";
		workoutType.webLockerWorkoutType = "AEROBICS";
		workoutType.iconNameForLightBackground = "workout_type_aerobics";
        workoutType.iconNameForDarkBackground = "workout_type_aerobics";
        workoutType.grayIconName = "DFITAerobicsIcon";
		workoutType.carouselIconName = "workout_type_aerobics";
		workoutType.carouselPhotoName = "ActivityImage_Aerobics.jpg";
		workoutType.color = 0;
		// Indoor true and outdoor false make isWorkoutTypeDefinitionIndoorsOnly return true. With
		// speed and distance tracking off, isWorkoutTypeDefinitionSpeedAndDistanceTrackable
		// returns false.
		workoutType.supportsIndoor = true; 
		workoutType.supportsOutdoor = false; 
		workoutType.shouldTrackRoute = false; 
		workoutType.shouldTrackSpeed = false;
		workoutType.shouldTrackDistance = false;
		workoutType.usesLocomotionFeet = false;
		workoutType.usesLocomotionWheels = false;
		workoutType.defaultUsePace = false;
		// countdownSetting is 5 here as in most blocks; only Baseball and Basketball use 0.
		workoutType.countdownSetting = 5;

		// Type 11 supports both indoor and outdoor, so the indoors-only check is false, and with
		// speed and distance off the trackable check is false too. It is created as a
		// non-favorite.
		workoutType = getWorkoutTypeDefinition(11, 0);
		if (workoutType == null)
		{
			workoutType = new WorkoutTypeDef(11, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

		}

		workoutType.analyticsPageName = "<Badminton>";
		
		workoutType.title = "Badminton";
		workoutType.titleID = "badminton";
		workoutType.displayTitle = "Badminton";
		workoutType.callToActionPhrase = "Birdies and Badminton!";
		workoutType.webLockerWorkoutType = "BADMINTON";
		workoutType.iconNameForLightBackground = "workout_type_badminton";
        workoutType.iconNameForDarkBackground = "workout_type_badminton";
        workoutType.grayIconName = "DFITBadmintonIcon";
		workoutType.carouselIconName = "workout_type_badminton";
		workoutType.carouselPhotoName = "ActivityImage_Badminton.jpg";
		workoutType.color = 0;
		workoutType.supportsIndoor = true; 
		workoutType.supportsOutdoor = true; 
		workoutType.shouldTrackRoute = false; 
		workoutType.shouldTrackSpeed = false;
		workoutType.shouldTrackDistance = false;
		workoutType.usesLocomotionFeet = false;
		workoutType.usesLocomotionWheels = false;
		workoutType.defaultUsePace = false;
		workoutType.countdownSetting = 5;

		// Type 12 is indoor only with no route, speed or distance tracking, so it counts as
		// indoors-only and not as speed-and-distance trackable.
		workoutType = getWorkoutTypeDefinition(12, 0);
		if (workoutType == null)
		{
			workoutType = new WorkoutTypeDef(12, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

		}
		workoutType.analyticsPageName = "<Ballet>";
		
		workoutType.title = "Ballet";
		workoutType.titleID = "ballet";
		workoutType.displayTitle = "Ballet";
		workoutType.callToActionPhrase = "Be beautiful with Ballet!";
		workoutType.webLockerWorkoutType = "BALLET";
		workoutType.iconNameForLightBackground = "workout_type_ballet";
        workoutType.iconNameForDarkBackground = "workout_type_ballet";
        workoutType.grayIconName = "DFITBalletIcon";
		workoutType.carouselIconName = "workout_type_ballet";
		workoutType.carouselPhotoName = "ActivityImage_Ballet.jpg";
		workoutType.color = 0;
		workoutType.supportsIndoor = true; 
		workoutType.supportsOutdoor = false; 
		workoutType.shouldTrackRoute = false; 
		workoutType.shouldTrackSpeed = false;
		workoutType.shouldTrackDistance = false;
		workoutType.usesLocomotionFeet = false;
		workoutType.usesLocomotionWheels = false;
		workoutType.defaultUsePace = false;
		workoutType.countdownSetting = 5;

        // Type 71 follows Ballet in list order although its number is higher, because order comes
        // from block position, not from type number. It is indoor only with route, speed and
        // distance flags true, so both the indoors-only and the trackable checks return true for
        // it.
        workoutType = getWorkoutTypeDefinition(71, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(71, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<Barre>";

        workoutType.title = "Barre";
        workoutType.titleID = "Barre";
        workoutType.displayTitle = "Barre";
        workoutType.callToActionPhrase = "Be beautiful with Barre!";
        workoutType.webLockerWorkoutType = "BARRE";
        workoutType.iconNameForLightBackground = "workout_type_barre";
        workoutType.iconNameForDarkBackground = "workout_type_barre";
        workoutType.grayIconName = "DFITBarreIcon";
        workoutType.carouselIconName = "workout_type_barre";
        workoutType.carouselPhotoName = "ActivityImage_Barre.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = false;
        workoutType.shouldTrackRoute = true;
        workoutType.shouldTrackSpeed = true;
        workoutType.shouldTrackDistance = true;
        workoutType.usesLocomotionFeet = false;
        workoutType.usesLocomotionWheels = true;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

        // Type 13 is outdoor only, so the indoors-only check is false because supportsIndoor is
        // false. Its countdownSetting below is 0, one of the two built-ins that differ from the
        // usual 5.
        workoutType = getWorkoutTypeDefinition(13, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(13, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<Baseball>";

        workoutType.title = "Baseball";
        workoutType.titleID = "Baseball";
        workoutType.displayTitle = "Baseball";
        workoutType.callToActionPhrase = "Out of the park with Baseball!";
        workoutType.webLockerWorkoutType = "BASEBALL";
        workoutType.iconNameForLightBackground = "workout_type_baseball";
        workoutType.iconNameForDarkBackground = "workout_type_baseball";
        workoutType.grayIconName = "DFITBaseballIcon";
        workoutType.carouselIconName = "workout_type_baseball";
        workoutType.carouselPhotoName = "ActivityImage_Baseball.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = false;
        workoutType.supportsOutdoor = true;
        workoutType.shouldTrackRoute = false;
        workoutType.shouldTrackSpeed = false;
        workoutType.shouldTrackDistance = false;
        workoutType.usesLocomotionFeet = false;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 0;

        // Type 14 supports indoor and outdoor, tracks route, speed and distance, and marks foot
        // locomotion. Its countdownSetting is 0, like Baseball.
        workoutType = getWorkoutTypeDefinition(14, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(14, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<Basketball>";

        workoutType.title = "Basketball";
        workoutType.titleID = "Basketball";
        workoutType.displayTitle = "Basketball";
        workoutType.callToActionPhrase = "High scores with Basketball!";
        workoutType.webLockerWorkoutType = "BASKETBALL";
        workoutType.iconNameForLightBackground = "workout_type_basketball";
        workoutType.iconNameForDarkBackground = "workout_type_basketball";
        workoutType.grayIconName = "DFITBasketballIcon";
        workoutType.carouselIconName = "workout_type_basketball";
        workoutType.carouselPhotoName = "ActivityImage_Basketball.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = true;
        workoutType.shouldTrackRoute = true;
        workoutType.shouldTrackSpeed = true;
        workoutType.shouldTrackDistance = true;
        workoutType.usesLocomotionFeet = true;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 0;

		// Type 2 is created as a favorite, one of five built-ins that are, together with Cardio 1,
		// Indoor Cycling 4, Run 128 and Walk 256. It is matched by isWorkoutTypeDefinitionBikeSpin
		// and isWorkoutTypeDefinitionAnOriginalWorkoutType.
		workoutType = getWorkoutTypeDefinition(2, 0);
		if (workoutType == null)
		{
			workoutType = new WorkoutTypeDef(2, 0);


            workoutType.isFavorite = true;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

		}
        workoutType.analyticsPageName = "<Bike>";

		workoutType.title = "Bike";
		workoutType.titleID = "bike";
		workoutType.displayTitle = "Bike";
		workoutType.callToActionPhrase = "Let's go biking!";
		workoutType.webLockerWorkoutType = "BIKE";
        workoutType.carouselIconName = "workout_type_biker";
		workoutType.iconNameForLightBackground = "workout_type_biker";
        workoutType.iconNameForDarkBackground = "workout_type_biker";
        workoutType.grayIconName = "DFITGrayBikeIcon";
		workoutType.carouselPhotoName = "ActivityImage_Bike.jpg";
		workoutType.color = 0;
		workoutType.supportsIndoor = true; 
		workoutType.supportsOutdoor = true; 
		workoutType.shouldTrackRoute = true; 
		workoutType.shouldTrackSpeed = true;
		workoutType.shouldTrackDistance = true;
		workoutType.usesLocomotionFeet = false;
		workoutType.usesLocomotionWheels = true;
		// supportsLaps is assigned only in the Bike, Run and Walk blocks. Every other block leaves
		// the field as the constructor or earlier data set it.
		workoutType.supportsLaps = true;
		workoutType.defaultUsePace = false;
		workoutType.countdownSetting = 5;

        // Type 67 is indoor only and untracked, so it counts as indoors-only and not trackable.
        workoutType = getWorkoutTypeDefinition(67, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(67, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<BOXING>";

        workoutType.title = "Box";
        workoutType.titleID = "Box";
        workoutType.displayTitle = "Box";
        workoutType.callToActionPhrase = "Go Boxing!";
        workoutType.webLockerWorkoutType = "BOXING";
        workoutType.iconNameForLightBackground = "workout_type_boxing";
        workoutType.iconNameForDarkBackground = "workout_type_boxing";
        workoutType.grayIconName = "DFITBoxingIcon";
        workoutType.carouselIconName = "workout_type_boxing";
        workoutType.carouselPhotoName = "ActivityImage_Boxing.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = false;
        workoutType.shouldTrackRoute = false;
        workoutType.shouldTrackSpeed = false;
        workoutType.shouldTrackDistance = false;
        workoutType.usesLocomotionFeet = false;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

		// Type 1 is a default favorite and part of the original set checked by
		// isWorkoutTypeDefinitionAnOriginalWorkoutType. It enables both foot and wheel locomotion
		// and all three tracking flags.
		workoutType = getWorkoutTypeDefinition(1, 0);
		if (workoutType == null)
		{
			workoutType = new WorkoutTypeDef(1, 0);


            workoutType.isFavorite = true;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

		}
        workoutType.analyticsPageName = "<Cardio>";

		workoutType.title = "Cardio";
		workoutType.titleID = "cardio";
		workoutType.displayTitle = "Cardio";
		workoutType.callToActionPhrase = "Pump it up with Cardio!";
		workoutType.webLockerWorkoutType = "CARDIO";
        workoutType.carouselIconName = "workout_type_cardio";
		workoutType.iconNameForLightBackground = "workout_type_cardio";
        workoutType.iconNameForDarkBackground = "workout_type_cardio";
        workoutType.grayIconName = "DFITGrayHeartIcon";
		workoutType.carouselPhotoName = "ActivityImage_Cardio.jpg";
		workoutType.color = 0;
		workoutType.supportsIndoor = true; 
		workoutType.supportsOutdoor = true; 
		workoutType.shouldTrackRoute = true; 
		workoutType.shouldTrackSpeed = true;
		workoutType.shouldTrackDistance = true;
		workoutType.usesLocomotionFeet = true;
		workoutType.usesLocomotionWheels = true;
		workoutType.defaultUsePace = false;
		workoutType.countdownSetting = 5;

        // Type 78 uses 'Circuit Train', with a space, for title, titleID and displayTitle. Its
        // flags make it indoors-only and not trackable.
        workoutType = getWorkoutTypeDefinition(78, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(78, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<CIRCUITTRAIN>";

        workoutType.title = "Circuit Train";
        workoutType.titleID = "Circuit Train";
        workoutType.displayTitle = "Circuit Train";
        workoutType.callToActionPhrase = "Go Circuit Training!";
        workoutType.webLockerWorkoutType = "CIRCUITTRAIN";
        workoutType.iconNameForLightBackground = "workout_type_circuittrain";
        workoutType.iconNameForDarkBackground = "workout_type_circuittrain";
        workoutType.grayIconName = "DFITCircuitTrainingIcon";
        workoutType.carouselIconName = "workout_type_circuittrain";
        workoutType.carouselPhotoName = "ActivityImage_CircuitTraining.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = false;
        workoutType.shouldTrackRoute = false;
        workoutType.shouldTrackSpeed = false;
        workoutType.shouldTrackDistance = false;
        workoutType.usesLocomotionFeet = false;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

        // Type 3 is indoor only without tracking, so it gets the same helper results as Aerobics:
        // indoors-only true, trackable false.
        workoutType = getWorkoutTypeDefinition(3, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(3, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<Core>";

        workoutType.title = "Core";
        workoutType.titleID = "Core";
        workoutType.displayTitle = "Core";
        workoutType.callToActionPhrase = "Strengthen the core!";
        workoutType.webLockerWorkoutType = "CORE";
        workoutType.iconNameForLightBackground = "workout_type_core";
        workoutType.iconNameForDarkBackground = "workout_type_core";
        workoutType.grayIconName = "DFITCoreIcon";
        workoutType.carouselIconName = "workout_type_core";
        workoutType.carouselPhotoName = "ActivityImage_Core.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = false;
        workoutType.shouldTrackRoute = false;
        workoutType.shouldTrackSpeed = false;
        workoutType.shouldTrackDistance = false;
        workoutType.usesLocomotionFeet = false;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

        // Type 15 supports both settings and tracks route, speed and distance. Locomotion is
        // marked as wheels rather than feet here.
        workoutType = getWorkoutTypeDefinition(15, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(15, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<CrossCountrySkiing>";

        workoutType.title = "Cross Country Ski";
        workoutType.titleID = "Cross Country Ski";
        workoutType.displayTitle = "Cross Country Ski";
        workoutType.callToActionPhrase = "Cross Country Skiing";
        workoutType.webLockerWorkoutType = "CROSSCOUNTRYSKIING";
        workoutType.iconNameForLightBackground = "workout_type_crosscountryski";
        workoutType.iconNameForDarkBackground = "workout_type_crosscountryski";
        workoutType.grayIconName = "DFITCrossCountrySkiingIcon";
        workoutType.carouselIconName = "workout_type_crosscountryski";
        workoutType.carouselPhotoName = "ActivityImage_CrossCountrySkiing.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = true;
        workoutType.shouldTrackRoute = true;
        workoutType.shouldTrackSpeed = true;
        workoutType.shouldTrackDistance = true;
        workoutType.usesLocomotionFeet = false;
        workoutType.usesLocomotionWheels = true;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

        // Type 16 supports indoor and outdoor but has no tracking, so it is neither indoors-only
        // nor trackable.
        workoutType = getWorkoutTypeDefinition(16, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(16, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<Crossfit>";

        workoutType.title = "Crossfit";
        workoutType.titleID = "crossfit";
        workoutType.displayTitle = "Crossfit";
        workoutType.callToActionPhrase = "Get fit with Crossfit!";
        workoutType.webLockerWorkoutType = "CROSSFIT";
        workoutType.iconNameForLightBackground = "workout_type_crossfit";
        workoutType.iconNameForDarkBackground = "workout_type_crossfit";
        workoutType.grayIconName = "DFITCrossfitIcon";
        workoutType.carouselIconName = "workout_type_crossfit";
        workoutType.carouselPhotoName = "ActivityImage_Crossfit.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = true;
        workoutType.shouldTrackRoute = false;
        workoutType.shouldTrackSpeed = false;
        workoutType.shouldTrackDistance = false;
        workoutType.usesLocomotionFeet = false;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

        // Type 18 has the title 'Dance', while the analytics and web locker values use the longer
        // dancing names. It is indoor only and untracked.
        workoutType = getWorkoutTypeDefinition(18, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(18, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }

        workoutType.analyticsPageName = "<Dancing>";

        workoutType.title = "Dance";
        workoutType.titleID = "Dance";
        workoutType.displayTitle = "Dance";
        workoutType.callToActionPhrase = "Dance, dance, dance!";
        workoutType.webLockerWorkoutType = "DANCING";
        workoutType.iconNameForLightBackground = "workout_type_dancing";
        workoutType.iconNameForDarkBackground = "workout_type_dancing";
        workoutType.grayIconName = "DFITDancingIcon";
        workoutType.carouselIconName = "workout_type_dancing";
        workoutType.carouselPhotoName = "ActivityImage_Dancing.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = false;
        workoutType.shouldTrackRoute = false;
        workoutType.shouldTrackSpeed = false;
        workoutType.shouldTrackDistance = false;
        workoutType.usesLocomotionFeet = false;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

        // Type 68 tracks route, speed and distance on feet and sets defaultUsePace true, like
        // Hike, Run, Walk and both treadmill types. It is still not matched by
        // isWorkoutTypeDefinitionRunWalkHike, which checks type numbers only.
        workoutType = getWorkoutTypeDefinition(68, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(68, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }

        workoutType.analyticsPageName = "<DogWalking>";

        workoutType.title = "Dog Walk";
        workoutType.titleID = "Dog Walk";
        workoutType.displayTitle = "Dog Walk";
        workoutType.callToActionPhrase = "Taking the pooch for a cruise.";
        workoutType.webLockerWorkoutType = "DOGWALKING";
        workoutType.iconNameForLightBackground = "workout_type_dogwalk";
        workoutType.iconNameForDarkBackground = "workout_type_dogwalk";
        workoutType.grayIconName = "DFITDogWalkingIcon";
        workoutType.carouselIconName = "workout_type_dogwalk";
        workoutType.carouselPhotoName = "ActivityImage_DogWalking.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = true;
        workoutType.shouldTrackRoute = true;
        workoutType.shouldTrackSpeed = true;
        workoutType.shouldTrackDistance = true;
        workoutType.usesLocomotionFeet = true;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = true;
        workoutType.countdownSetting = 5;

		// Type 21 is indoor only and untracked, with foot locomotion set.
		workoutType = getWorkoutTypeDefinition(21, 0);
		if (workoutType == null)
		{
			workoutType = new WorkoutTypeDef(21, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

		}
        workoutType.analyticsPageName = "<Elliptical>";

		workoutType.title = "Elliptical";
		workoutType.titleID = "elliptical";
		workoutType.displayTitle = "Elliptical";
		workoutType.callToActionPhrase = "Step it up with Elliptical!";
		workoutType.webLockerWorkoutType = "ELLIPTICAL";
		workoutType.iconNameForLightBackground = "workout_type_elliptical";
        workoutType.iconNameForDarkBackground = "workout_type_elliptical";
        workoutType.grayIconName = "workout_type_Elliptical";
		workoutType.carouselIconName = "workout_type_elliptical";
		workoutType.carouselPhotoName = "ActivityImage_Elliptical.jpg";
		workoutType.color = 0;
		workoutType.supportsIndoor = true; 
		workoutType.supportsOutdoor = false; 
		workoutType.shouldTrackRoute = false; 
		workoutType.shouldTrackSpeed = false;
		workoutType.shouldTrackDistance = false;
		workoutType.usesLocomotionFeet = true;
		workoutType.usesLocomotionWheels = false;
		workoutType.defaultUsePace = false;
		workoutType.countdownSetting = 5;

		// Type 73 supports both settings, has all tracking on and marks foot locomotion, so the
		// trackable check returns true.
		workoutType = getWorkoutTypeDefinition(73, 0);
		if (workoutType == null)
		{
			workoutType = new WorkoutTypeDef(73, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

		}
		workoutType.analyticsPageName = "<FamilyPlay>";
		
		workoutType.title = "Family Play";
		workoutType.titleID = "Family Play";
		workoutType.displayTitle = "Family Play";
		workoutType.callToActionPhrase = "Having family fun!";
		workoutType.webLockerWorkoutType = "FAMILYPLAY";
		workoutType.iconNameForLightBackground = "workout_type_familyplay";
        workoutType.iconNameForDarkBackground = "workout_type_familyplay";
        workoutType.grayIconName = "DFITFamilyPlayIcon";
		workoutType.carouselIconName = "workout_type_familyplay";
		workoutType.carouselPhotoName = "ActivityImage_FamilyPlay.jpg";
		workoutType.color = 0;
		workoutType.supportsIndoor = true; 
		workoutType.supportsOutdoor = true; 
		workoutType.shouldTrackRoute = true; 
		workoutType.shouldTrackSpeed = true;
		workoutType.shouldTrackDistance = true;
		workoutType.usesLocomotionFeet = true;
		workoutType.usesLocomotionWheels = false;
		workoutType.defaultUsePace = false;
		workoutType.countdownSetting = 5;

		// Type 74 has the same flag set as Family Play: indoor and outdoor, tracked, on feet.
		workoutType = getWorkoutTypeDefinition(74, 0);
		if (workoutType == null)
		{
			workoutType = new WorkoutTypeDef(74, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

		}
		workoutType.analyticsPageName = "<FocusT25>";
		
		workoutType.title = "Focus T25";
		workoutType.titleID = "Focus T25";
		workoutType.displayTitle = "Focus T25";
		workoutType.callToActionPhrase = "Focus T25 - Push it!";
		workoutType.webLockerWorkoutType = "FOCUST25";
		workoutType.iconNameForLightBackground = "workout_type_focust25";
        workoutType.iconNameForDarkBackground = "workout_type_focust25";
        workoutType.grayIconName = "DFITFocusT25Icon";
		workoutType.carouselIconName = "workout_type_focust25";
		workoutType.carouselPhotoName = "ActivityImage_FocusT25.jpg";
		workoutType.color = 0;
		workoutType.supportsIndoor = true; 
		workoutType.supportsOutdoor = true; 
		workoutType.shouldTrackRoute = true; 
		workoutType.shouldTrackSpeed = true;
		workoutType.shouldTrackDistance = true;
		workoutType.usesLocomotionFeet = true;
		workoutType.usesLocomotionWheels = false;
		workoutType.defaultUsePace = false;
		workoutType.countdownSetting = 5;

        // Type 23 is outdoor only and untracked, so the indoors-only and trackable checks both
        // return false.
        workoutType = getWorkoutTypeDefinition(23, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(23, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<Football>";

        workoutType.title = "Football";
        workoutType.titleID = "Football";
        workoutType.displayTitle = "Football";
        workoutType.callToActionPhrase = "Get a touchdown with Football!";
        workoutType.webLockerWorkoutType = "FOOTBALL";
        workoutType.iconNameForLightBackground = "workout_type_football";
        workoutType.iconNameForDarkBackground = "workout_type_football";
        workoutType.grayIconName = "DFITFootballIcon";
        workoutType.carouselIconName = "workout_type_football";
        workoutType.carouselPhotoName = "ActivityImage_Football.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = false;
        workoutType.supportsOutdoor = true;
        workoutType.shouldTrackRoute = false;
        workoutType.shouldTrackSpeed = false;
        workoutType.shouldTrackDistance = false;
        workoutType.usesLocomotionFeet = false;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

        // Type 25 is outdoor only but tracks route, speed and distance on feet, so the trackable
        // check is true while indoors-only is false.
        workoutType = getWorkoutTypeDefinition(25, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(25, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<Golf>";

        workoutType.title = "Golf";
        workoutType.titleID = "Golf";
        workoutType.displayTitle = "Golf";
        workoutType.callToActionPhrase = "Hole in one with Golf!";
        workoutType.webLockerWorkoutType = "GOLF";
        workoutType.iconNameForLightBackground = "workout_type_golf";
        workoutType.iconNameForDarkBackground = "workout_type_golf";
        workoutType.grayIconName = "DFITGolfIcon";
        workoutType.carouselIconName = "workout_type_golf";
        workoutType.carouselPhotoName = "ActivityImage_Golf.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = false;
        workoutType.supportsOutdoor = true;
        workoutType.shouldTrackRoute = true;
        workoutType.shouldTrackSpeed = true;
        workoutType.shouldTrackDistance = true;
        workoutType.usesLocomotionFeet = true;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

        // Type 26 is indoor only and untracked.
        workoutType = getWorkoutTypeDefinition(26, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(26, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<Gymnastics>";

        workoutType.title = "Gymnastics";
        workoutType.titleID = "gymnastics";
        workoutType.displayTitle = "Gymnastics";
        workoutType.callToActionPhrase = "Spring up with Gymnastics!";
        workoutType.webLockerWorkoutType = "GYMNASTICS";
        workoutType.iconNameForLightBackground = "workout_type_gymnastics";
        workoutType.iconNameForDarkBackground = "workout_type_gymnastics";
        workoutType.grayIconName = "DFITGymnasticsIcon";
        workoutType.carouselIconName = "workout_type_gymnastics";
        workoutType.carouselPhotoName = "ActivityImage_Gymnastics.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = false;
        workoutType.shouldTrackRoute = false;
        workoutType.shouldTrackSpeed = false;
        workoutType.shouldTrackDistance = false;
        workoutType.usesLocomotionFeet = false;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

        // Type 75 uses 'HIIT' for title, titleID, displayTitle and web locker value. It supports
        // indoor and outdoor and is tracked on feet.
        workoutType = getWorkoutTypeDefinition(75, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(75, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<HIIT>";

        workoutType.title = "HIIT";
        workoutType.titleID = "HIIT";
        workoutType.displayTitle = "HIIT";
        workoutType.callToActionPhrase = "HIIT - Push it!";
        workoutType.webLockerWorkoutType = "HIIT";
        workoutType.iconNameForLightBackground = "workout_type_hiit";
        workoutType.iconNameForDarkBackground = "workout_type_hiit";
        workoutType.grayIconName = "DFITHIITIcon";
        workoutType.carouselIconName = "workout_type_hiit";
        workoutType.carouselPhotoName = "ActivityImage_HIIT.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = true;
        workoutType.shouldTrackRoute = true;
        workoutType.shouldTrackSpeed = true;
        workoutType.shouldTrackDistance = true;
        workoutType.usesLocomotionFeet = true;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = false; 
        workoutType.countdownSetting = 5;

		// Type 512 is one of the three numbers isWorkoutTypeDefinitionRunWalkHike accepts and is
		// also in the original set, but it is not a default favorite. It is outdoor only, tracked,
		// and shows pace by default.
		workoutType = getWorkoutTypeDefinition(512, 0);
		if (workoutType == null)
		{
			workoutType = new WorkoutTypeDef(512, 0);


            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

		}
        workoutType.analyticsPageName = "<Hike>";

		workoutType.title = "Hike";
		workoutType.titleID = "hike";
		workoutType.displayTitle = "Hike";
		workoutType.webLockerWorkoutType = "HIKE";
        workoutType.carouselIconName = "workout_type_hiker";
		workoutType.callToActionPhrase = "Go take a hike!";
		workoutType.iconNameForLightBackground = "workout_type_hiker";
        workoutType.iconNameForDarkBackground = "workout_type_hiker";
        workoutType.grayIconName = "DFITGrayHikerIcon";
        workoutType.carouselPhotoName = "ActivityImage_Hike.jpg";
		workoutType.color = 0;
		workoutType.supportsIndoor = false; 
		workoutType.supportsOutdoor = true; 
		workoutType.shouldTrackRoute = true; 
		workoutType.shouldTrackSpeed = true;
		workoutType.shouldTrackDistance = true;
		workoutType.usesLocomotionFeet = true;
		workoutType.usesLocomotionWheels = false;
		workoutType.defaultUsePace = true;
		workoutType.countdownSetting = 5;


        // Type 69 supports both settings and is tracked on feet.
        workoutType = getWorkoutTypeDefinition(69, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(69, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<IceSkating>";

        workoutType.title = "Ice Skate";
        workoutType.titleID = "Ice Skate";
        workoutType.displayTitle = "Ice Skate";
        workoutType.callToActionPhrase = "Ice Skating";
        workoutType.webLockerWorkoutType = "ICESKATING";
        workoutType.iconNameForLightBackground = "workout_type_iceskate";
        workoutType.iconNameForDarkBackground = "workout_type_iceskate";
        workoutType.grayIconName = "DFITIceSkatingIcon";
        workoutType.carouselIconName = "workout_type_iceskate";
        workoutType.carouselPhotoName = "ActivityImage_IceSkating.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = true;
        workoutType.shouldTrackRoute = true;
        workoutType.shouldTrackSpeed = true;
        workoutType.shouldTrackDistance = true;
        workoutType.usesLocomotionFeet = true;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

		// Type 4 is a default favorite and is matched by the BikeSpin and original-type checks. It
		// is indoor only yet tracked, so both the indoors-only and the trackable checks return
		// true for it.
		workoutType = getWorkoutTypeDefinition(4, 0);
		if (workoutType == null)
		{
			workoutType = new WorkoutTypeDef(4, 0);


            workoutType.isFavorite = true;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

		}
        workoutType.analyticsPageName = "<IndoorCycling>";

		workoutType.title = "Indoor Cycling";
		workoutType.titleID = "indoorcycling";
		workoutType.displayTitle = "Indoor Cycling";
		workoutType.webLockerWorkoutType = "INDOORCYCLING";
		workoutType.callToActionPhrase = "Indoor Cycling";
		workoutType.carouselIconName = "workout_type_indoorcycling";
		workoutType.iconNameForLightBackground = "workout_type_indoorcycling";
        workoutType.iconNameForDarkBackground = "workout_type_indoorcycling";
        workoutType.grayIconName = "DFITGraySpinIcon";
		workoutType.carouselPhotoName = "ActivityImage_IndoorCycling.jpg";
		workoutType.color = 0;
		workoutType.supportsIndoor = true; 
		workoutType.supportsOutdoor = false; 
		workoutType.shouldTrackRoute = true; 
		workoutType.shouldTrackSpeed = true;
		workoutType.shouldTrackDistance = true;
		workoutType.usesLocomotionFeet = false;
		workoutType.usesLocomotionWheels = true;
		workoutType.defaultUsePace = false;
		workoutType.countdownSetting = 5;

        // Type 30 supports both settings and is tracked, with locomotion set as feet, not wheels.
        workoutType = getWorkoutTypeDefinition(30, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(30, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<InlineSkating>";

        workoutType.title = "Inline Skate";
        workoutType.titleID = "Inline Skate";
        workoutType.displayTitle = "Inline Skate";
        workoutType.callToActionPhrase = "Inline Skating";
        workoutType.webLockerWorkoutType = "INLINESKATING";
        workoutType.iconNameForLightBackground = "workout_type_inlineskate";
        workoutType.iconNameForDarkBackground = "workout_type_inlineskate";
        workoutType.grayIconName = "DFITInlineSkatingIcon";
        workoutType.carouselIconName = "workout_type_inlineskate";
        workoutType.carouselPhotoName = "ActivityImage_InlineSkating.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = true;
        workoutType.shouldTrackRoute = true;
        workoutType.shouldTrackSpeed = true;
        workoutType.shouldTrackDistance = true;
        workoutType.usesLocomotionFeet = true;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

		// Type 31 is indoor only and untracked.
		workoutType = getWorkoutTypeDefinition(31, 0);
		if (workoutType == null)
		{
			workoutType = new WorkoutTypeDef(31, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

		}
		workoutType.analyticsPageName = "<Insanity>";
		
		workoutType.title = "Insanity";
		workoutType.titleID = "insanity";
		workoutType.displayTitle = "Insanity";
		workoutType.callToActionPhrase = "Get insane with Insanity!";
		workoutType.webLockerWorkoutType = "INSANITY";
		workoutType.iconNameForLightBackground = "workout_type_insanity";
        workoutType.iconNameForDarkBackground = "workout_type_insanity";
        workoutType.grayIconName = "DFITInsanityIcon";
		workoutType.carouselIconName = "workout_type_insanity";
		workoutType.carouselPhotoName = "ActivityImage_Insanity.jpg";
		workoutType.color = 0;
		workoutType.supportsIndoor = true; 
		workoutType.supportsOutdoor = false; 
		workoutType.shouldTrackRoute = false; 
		workoutType.shouldTrackSpeed = false;
		workoutType.shouldTrackDistance = false;
		workoutType.usesLocomotionFeet = false;
		workoutType.usesLocomotionWheels = false;
		workoutType.defaultUsePace = false;
		workoutType.countdownSetting = 5;

		// Type 32 is indoor only and untracked, giving the same helper results as Insanity just
		// above.
		workoutType = getWorkoutTypeDefinition(32, 0);
		if (workoutType == null)
		{
			workoutType = new WorkoutTypeDef(32, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

		}
		workoutType.analyticsPageName = "<Jumprope>";
		
		workoutType.title = "Jumprope";
		workoutType.titleID = "jumprope";
		workoutType.displayTitle = "Jumprope";
		workoutType.callToActionPhrase = "Get Jumping!";
		workoutType.webLockerWorkoutType = "JUMPROPE";
		workoutType.iconNameForLightBackground = "workout_type_jumprope";
        workoutType.iconNameForDarkBackground = "workout_type_jumprope";
        workoutType.grayIconName = "DFITJumpropeIcon";
		workoutType.carouselIconName = "workout_type_jumprope";
		workoutType.carouselPhotoName = "ActivityImage_Jumprope.jpg";
		workoutType.color = 0;
		workoutType.supportsIndoor = true; 
		workoutType.supportsOutdoor = false; 
		workoutType.shouldTrackRoute = false; 
		workoutType.shouldTrackSpeed = false;
		workoutType.shouldTrackDistance = false;
		workoutType.usesLocomotionFeet = false;
		workoutType.usesLocomotionWheels = false;
		workoutType.defaultUsePace = false;
		workoutType.countdownSetting = 5;

        // Type 80 is indoor only with route, speed and distance tracking on, like Barre and Indoor
        // Cycling, so both helper checks return true.
        workoutType = getWorkoutTypeDefinition(80, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(80, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<Kettlebells>";

        workoutType.title = "Kettlebells";
        workoutType.titleID = "Kettlebells";
        workoutType.displayTitle = "Kettlebells";
        workoutType.callToActionPhrase = "Kettlebells";
        workoutType.webLockerWorkoutType = "KETTLEBELLS";
        workoutType.iconNameForLightBackground = "workout_type_kettlebells";
        workoutType.iconNameForDarkBackground = "workout_type_kettlebells";
        workoutType.grayIconName = "DFITKettleBellsIcon";
        workoutType.carouselIconName = "workout_type_kettlebells";
        workoutType.carouselPhotoName = "ActivityImage_Kettlebells.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = false;
        workoutType.shouldTrackRoute = true;
        workoutType.shouldTrackSpeed = true;
        workoutType.shouldTrackDistance = true;
        workoutType.usesLocomotionFeet = true;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

        // Type 36 uses titleID 'martialarts' without a space, while its title has one. It is
        // indoor only and untracked.
        workoutType = getWorkoutTypeDefinition(36, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(36, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<MartialArts>";

        workoutType.title = "Martial Arts";
        workoutType.titleID = "martialarts";
        workoutType.displayTitle = "Martial Arts";
        workoutType.callToActionPhrase = "Win the battle with Martial Arts!";
        workoutType.webLockerWorkoutType = "MARTIALARTS";
        workoutType.iconNameForLightBackground = "workout_type_martialarts";
        workoutType.iconNameForDarkBackground = "workout_type_martialarts";
        workoutType.grayIconName = "DFITMartialArtsIcon";
        workoutType.carouselIconName = "workout_type_martialarts";
        workoutType.carouselPhotoName = "ActivityImage_MartialArts.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = false;
        workoutType.shouldTrackRoute = false;
        workoutType.shouldTrackSpeed = false;
        workoutType.shouldTrackDistance = false;
        workoutType.usesLocomotionFeet = false;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

        // Type 81 uses wheels and tracking like Bike and reuses Bike's call-to-action text.
        // isWorkoutTypeDefinitionBikeSpin matches only types 2 and 4, so it returns false for this
        // entry.
        workoutType = getWorkoutTypeDefinition(81, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(81, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<MountainBike>";

        workoutType.title = "Mountain Bike";
        workoutType.titleID = "Mountain Bike";
        workoutType.displayTitle = "Mountain Bike";
        workoutType.callToActionPhrase = "Let's go biking!";
        workoutType.webLockerWorkoutType = "MOUNTAINBIKE";
        workoutType.iconNameForLightBackground = "workout_type_mountainbike";
        workoutType.iconNameForDarkBackground = "workout_type_mountainbike";
        workoutType.grayIconName = "DFITMountainBikeIcon";
        workoutType.carouselIconName = "workout_type_mountainbike";
        workoutType.carouselPhotoName = "ActivityImage_MountainBike.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = true;
        workoutType.shouldTrackRoute = true;
        workoutType.shouldTrackSpeed = true;
        workoutType.shouldTrackDistance = true;
        workoutType.usesLocomotionFeet = false;
        workoutType.usesLocomotionWheels = true;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

        // Type 1024 enables every support, tracking and locomotion flag. The import entry below
        // has the same title 'Other', but this entry is appended first, so
        // getWorkoutTypeDefinitionForWorkoutTypeTitle with 'Other' returns this one.
        workoutType = getWorkoutTypeDefinition(1024, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(1024, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }

        workoutType.analyticsPageName = "<Other>";

        workoutType.title = "Other";
        workoutType.titleID = "other";
        workoutType.displayTitle = "Other";
        workoutType.callToActionPhrase = "Other";
        workoutType.webLockerWorkoutType = "OTHER";
        workoutType.carouselIconName = "workout_type_other";
        workoutType.iconNameForLightBackground = "workout_type_other";
        workoutType.iconNameForDarkBackground = "workout_type_other";
        workoutType.grayIconName = "DFITGrayOtherIcon";
        workoutType.carouselPhotoName = "ActivityImage_OtherWorkoutType.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = true;
        workoutType.shouldTrackRoute = true;
        workoutType.shouldTrackSpeed = true;
        workoutType.shouldTrackDistance = true;
        workoutType.usesLocomotionFeet = true;
        workoutType.usesLocomotionWheels = true;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

        // Type 2048 is the import entry that queryAllWorkoutTypeDefinitions filters out, so it
        // never appears in the all or favorite queries, though it is saved with the rest. It is
        // also the largest built-in number, so getHighestWorkoutType returns 2048 and the first
        // custom type from the one-argument factory gets 2049.
        workoutType = getWorkoutTypeDefinition(2048, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(2048, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }

        workoutType.analyticsPageName = "<GPX-TCX-Import>";

        workoutType.title = "Other";
        workoutType.titleID = "gpx-tcx-import";
        workoutType.displayTitle = "Other";
        workoutType.callToActionPhrase = "Other";
        workoutType.webLockerWorkoutType = "OTHER";
        workoutType.carouselIconName = "workout_type_other";
        workoutType.iconNameForLightBackground = "workout_type_other";
        workoutType.iconNameForDarkBackground = "workout_type_other";
        workoutType.grayIconName = "DFITGrayOtherIcon";
        workoutType.carouselPhotoName = "ActivityImage_Cardio.jpg";
        workoutType.color = 0;
        // All support, tracking and locomotion flags below are false, so both helper checks return
        // false. The analytics name and titleID differ from the Other entry above, while the
        // display text is the same.
        workoutType.supportsIndoor = false;
        workoutType.supportsOutdoor = false;
        workoutType.shouldTrackRoute = false;
        workoutType.shouldTrackSpeed = false;
        workoutType.shouldTrackDistance = false;
        workoutType.usesLocomotionFeet = false;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

        // Type 40 is indoor only and untracked.
        workoutType = getWorkoutTypeDefinition(40, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(40, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<P90X>";

        workoutType.title = "P90X";
        workoutType.titleID = "p90x";
        workoutType.displayTitle = "P90X";
        workoutType.callToActionPhrase = "Sweat it up with P90X!";
        workoutType.webLockerWorkoutType = "P90X";
        workoutType.iconNameForLightBackground = "workout_type_p90x";
        workoutType.iconNameForDarkBackground = "workout_type_p90x";
        workoutType.grayIconName = "DFITP90XIcon";
        workoutType.carouselIconName = "workout_type_p90x";
        workoutType.carouselPhotoName = "ActivityImage_P90X.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = false;
        workoutType.shouldTrackRoute = false;
        workoutType.shouldTrackSpeed = false;
        workoutType.shouldTrackDistance = false;
        workoutType.usesLocomotionFeet = false;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

        // Type 79 supports both settings and is tracked, with foot locomotion.
        workoutType = getWorkoutTypeDefinition(79, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(79, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<Paddleboard>";

        workoutType.title = "Paddleboard";
        workoutType.titleID = "Paddleboard";
        workoutType.displayTitle = "Paddleboard";
        workoutType.callToActionPhrase = "Paddleboard";
        workoutType.webLockerWorkoutType = "PADDLEBOARD";
        workoutType.iconNameForLightBackground = "workout_type_paddleboard";
        workoutType.iconNameForDarkBackground = "workout_type_paddleboard";
        workoutType.grayIconName = "DFITPaddleboardIcon";
        workoutType.carouselIconName = "workout_type_paddleboard";
        workoutType.carouselPhotoName = "ActivityImage_PaddleBoard.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = true;
        workoutType.shouldTrackRoute = true;
        workoutType.shouldTrackSpeed = true;
        workoutType.shouldTrackDistance = true;
        workoutType.usesLocomotionFeet = true;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

		// Type 43 is indoor only and untracked.
		workoutType = getWorkoutTypeDefinition(43, 0);
		if (workoutType == null)
		{
			workoutType = new WorkoutTypeDef(43, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

		}
		workoutType.analyticsPageName = "<Pilates>";
		
		workoutType.title = "Pilates";
		workoutType.titleID = "pilates";
		workoutType.displayTitle = "Pilates";
		workoutType.callToActionPhrase = "Get invigorated with Pilates!";
		workoutType.webLockerWorkoutType = "PILATES";
		workoutType.iconNameForLightBackground = "workout_type_pilates";
        workoutType.iconNameForDarkBackground = "workout_type_pilates";
        workoutType.grayIconName = "DFITPilatesIcon";
		workoutType.carouselIconName = "workout_type_pilates";
		workoutType.carouselPhotoName = "ActivityImage_Pilates.jpg";
		workoutType.color = 0;
		workoutType.supportsIndoor = true; 
		workoutType.supportsOutdoor = false; 
		workoutType.shouldTrackRoute = false; 
		workoutType.shouldTrackSpeed = false;
		workoutType.shouldTrackDistance = false;
		workoutType.usesLocomotionFeet = false;
		workoutType.usesLocomotionWheels = false;
		workoutType.defaultUsePace = false;
		workoutType.countdownSetting = 5;

        // Type 44 supports both settings and is tracked on feet.
        workoutType = getWorkoutTypeDefinition(44, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(44, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<RockClimbing>";

        workoutType.title = "Rock Climb";
        workoutType.titleID = "Rock Climb";
        workoutType.displayTitle = "Rock Climb";
        workoutType.callToActionPhrase = "Go Climb a Rock!";
        workoutType.webLockerWorkoutType = "ROCKCLIMBING";
        workoutType.iconNameForLightBackground = "workout_type_rockclimb";
        workoutType.iconNameForDarkBackground = "workout_type_rockclimb";
        workoutType.grayIconName = "DFITRockClimbingIcon";
        workoutType.carouselIconName = "workout_type_rockclimb";
        workoutType.carouselPhotoName = "ActivityImage_RockClimbing.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = true;
        workoutType.shouldTrackRoute = true;
        workoutType.shouldTrackSpeed = true;
        workoutType.shouldTrackDistance = true;
        workoutType.usesLocomotionFeet = true;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

        // Type 45 has title 'Row' and displayTitle 'Rowing'. A title lookup must use 'Row' in any
        // case, because 'Rowing' finds nothing. It is tracked in both settings with neither
        // locomotion flag set.
        workoutType = getWorkoutTypeDefinition(45, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(45, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<Row>";

        workoutType.title = "Row";
        workoutType.titleID = "rowingmachine";
        workoutType.displayTitle = "Rowing";
        workoutType.callToActionPhrase = "Stroke Stroke Stroke!";
        workoutType.webLockerWorkoutType = "ROWINGMACHINE";
        workoutType.iconNameForLightBackground = "workout_type_rowing";
        workoutType.iconNameForDarkBackground = "workout_type_rowing";
        workoutType.grayIconName = "DFITRowingIcon";
        workoutType.carouselIconName = "workout_type_rowing";
        workoutType.carouselPhotoName = "ActivityImage_RowingMachine.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = true;
        workoutType.shouldTrackRoute = true;
        workoutType.shouldTrackSpeed = true;
        workoutType.shouldTrackDistance = true;
        workoutType.usesLocomotionFeet = false;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

        // Type 128 is a default favorite with laps and pace on. It is accepted by the RunWalkHike
        // and original-type checks.
        workoutType = getWorkoutTypeDefinition(128, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(128, 0);

            workoutType.isFavorite = true;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<Run>";
		
		workoutType.title = "Run";
		workoutType.titleID = "run";
		workoutType.displayTitle = "Run";
		workoutType.callToActionPhrase = "As we run, we become.";
		workoutType.webLockerWorkoutType = "RUN";
		workoutType.carouselIconName = "workout_type_runner";
		workoutType.iconNameForLightBackground = "workout_type_runner";
        workoutType.iconNameForDarkBackground = "workout_type_runner";
        workoutType.grayIconName = "DFITGrayRunnerIcon";
		workoutType.carouselPhotoName = "ActivityImage_Run.jpg";
		workoutType.color = 0;
		workoutType.supportsIndoor = true; 
		workoutType.supportsOutdoor = true; 
		workoutType.shouldTrackRoute = true; 
		workoutType.shouldTrackSpeed = true;
		workoutType.shouldTrackDistance = true;
		workoutType.usesLocomotionFeet = true;
		workoutType.usesLocomotionWheels = false;
		workoutType.supportsLaps = true;
		workoutType.defaultUsePace = true;
		workoutType.countdownSetting = 5;

        // Type 53 supports both settings and is untracked.
        workoutType = getWorkoutTypeDefinition(53, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(53, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<Soccer>";

        workoutType.title = "Soccer";
        workoutType.titleID = "Soccer";
        workoutType.displayTitle = "Soccer";
        workoutType.callToActionPhrase = "Kick it up with Soccer!";
        workoutType.webLockerWorkoutType = "SOCCER";
        workoutType.iconNameForLightBackground = "workout_type_soccer";
        workoutType.iconNameForDarkBackground = "workout_type_soccer";
        workoutType.grayIconName = "DFITSoccerIcon";
        workoutType.carouselIconName = "workout_type_soccer";
        workoutType.carouselPhotoName = "ActivityImage_Soccer.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = true;
        workoutType.shouldTrackRoute = false;
        workoutType.shouldTrackSpeed = false;
        workoutType.shouldTrackDistance = false;
        workoutType.usesLocomotionFeet = false;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

		// Type 70 uses titleID 'skiing', which differs from the title 'Ski'. It supports both
		// settings, is tracked on feet, and shares its call-to-action text with Snowboard.
		workoutType = getWorkoutTypeDefinition(70, 0);
		if (workoutType == null)
		{
			workoutType = new WorkoutTypeDef(70, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

		}
        workoutType.analyticsPageName = "<Skiing>";

		workoutType.title = "Ski";
		workoutType.titleID = "skiing";
		workoutType.displayTitle = "Ski";
		workoutType.callToActionPhrase = "Find your snow and go!";
		workoutType.webLockerWorkoutType = "SKIING";
		workoutType.iconNameForLightBackground = "workout_type_skiing";
        workoutType.iconNameForDarkBackground = "workout_type_skiing";
        workoutType.grayIconName = "DFITSkiingIcon";
		workoutType.carouselIconName = "workout_type_skiing";
		workoutType.carouselPhotoName = "ActivityImage_Skiing.jpg";
		workoutType.color = 0;
		workoutType.supportsIndoor = true; 
		workoutType.supportsOutdoor = true; 
		workoutType.shouldTrackRoute = true; 
		workoutType.shouldTrackSpeed = true;
		workoutType.shouldTrackDistance = true;
		workoutType.usesLocomotionFeet = true;
		workoutType.usesLocomotionWheels = false;
		workoutType.defaultUsePace = false;
		workoutType.countdownSetting = 5;

		// Type 51 comes after Ski in the list despite its lower number, and it has the same flag
		// set as Ski.
		workoutType = getWorkoutTypeDefinition(51, 0);
		if (workoutType == null)
		{
			workoutType = new WorkoutTypeDef(51, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

		}
        workoutType.analyticsPageName = "<Snowboarding>";

		workoutType.title = "Snowboard";
		workoutType.titleID = "snowboarding";
		workoutType.displayTitle = "Snowboard";
		workoutType.callToActionPhrase = "Find your snow and go!";
		workoutType.webLockerWorkoutType = "SNOWBOARDING";
		workoutType.iconNameForLightBackground = "workout_type_snowboarding";
        workoutType.iconNameForDarkBackground = "workout_type_snowboarding";
        workoutType.grayIconName = "DFITSnowboardingIcon";
		workoutType.carouselIconName = "workout_type_snowboarding";
		workoutType.carouselPhotoName = "ActivityImage_Snowboarding.jpg";
		workoutType.color = 0;
		workoutType.supportsIndoor = true; 
		workoutType.supportsOutdoor = true; 
		workoutType.shouldTrackRoute = true; 
		workoutType.shouldTrackSpeed = true;
		workoutType.shouldTrackDistance = true;
		workoutType.usesLocomotionFeet = true;
		workoutType.usesLocomotionWheels = false;
		workoutType.defaultUsePace = false;
		workoutType.countdownSetting = 5;

        // Type 54 is indoor only and untracked.
        workoutType = getWorkoutTypeDefinition(54, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(54, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<Squash>";

        workoutType.title = "Squash";
        workoutType.titleID = "squash";
        workoutType.displayTitle = "Squash";
        workoutType.callToActionPhrase = "Squash it!";
        workoutType.webLockerWorkoutType = "SQUASH";
        workoutType.iconNameForLightBackground = "workout_type_squash";
        workoutType.iconNameForDarkBackground = "workout_type_squash";
        workoutType.grayIconName = "DFITSquashIcon";
        workoutType.carouselIconName = "workout_type_squash";
        workoutType.carouselPhotoName = "ActivityImage_Squash.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = false;
        workoutType.shouldTrackRoute = false;
        workoutType.shouldTrackSpeed = false;
        workoutType.shouldTrackDistance = false;
        workoutType.usesLocomotionFeet = false;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

        // Type 83 has the web locker value STAIRMASTER while its title is 'Stairs'. It supports
        // both settings and is tracked on feet.
        workoutType = getWorkoutTypeDefinition(83, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(83, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }

        workoutType.analyticsPageName = "<Stairs>";

        workoutType.title = "Stairs";
        workoutType.titleID = "stairs";
        workoutType.displayTitle = "Stairs";
        workoutType.callToActionPhrase = "Master the Stairs!";
        workoutType.webLockerWorkoutType = "STAIRMASTER";
        workoutType.iconNameForLightBackground = "workout_type_stairmaster";
        workoutType.iconNameForDarkBackground = "workout_type_stairmaster";
        workoutType.grayIconName = "DFITStairmasterIcon";
        workoutType.carouselIconName = "workout_type_stairmaster";
        workoutType.carouselPhotoName = "ActivityImage_Stairs.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = true;
        workoutType.shouldTrackRoute = true;
        workoutType.shouldTrackSpeed = true;
        workoutType.shouldTrackDistance = true;
        workoutType.usesLocomotionFeet = true;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

        // Type 76 is indoor only and untracked, with foot locomotion set.
        workoutType = getWorkoutTypeDefinition(76, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(76, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<Stretch>";

        workoutType.title = "Stretch";
        workoutType.titleID = "stretch";
        workoutType.displayTitle = "Stretch";
        workoutType.callToActionPhrase = "Stretch!";
        workoutType.webLockerWorkoutType = "STRETCH";
        workoutType.iconNameForLightBackground = "workout_type_stretch";
        workoutType.iconNameForDarkBackground = "workout_type_stretch";
        workoutType.grayIconName = "DFITStretchIcon";
        workoutType.carouselIconName = "workout_type_stretch";
        workoutType.carouselPhotoName = "ActivityImage_Stretch.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = false;
        workoutType.shouldTrackRoute = false;
        workoutType.shouldTrackSpeed = false;
        workoutType.shouldTrackDistance = false;
        workoutType.usesLocomotionFeet = true;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

		// Type 57 has title 'Swim' and titleID 'Swimming'. It supports indoor and outdoor and is
		// untracked, so neither helper check is true.
		workoutType = getWorkoutTypeDefinition(57, 0);
		if (workoutType == null)
		{
			workoutType = new WorkoutTypeDef(57, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

		}
		workoutType.analyticsPageName = "<Swimming>";
		
		workoutType.title = "Swim";
		workoutType.titleID = "Swimming";
		workoutType.displayTitle = "Swim";
		workoutType.callToActionPhrase = "Make waves with Swimming!";
		workoutType.webLockerWorkoutType = "SWIMMING";
		workoutType.iconNameForLightBackground = "workout_type_swimming";
        workoutType.iconNameForDarkBackground = "workout_type_swimming";
        workoutType.grayIconName = "DFITSwimmingIcon";
		workoutType.carouselIconName = "workout_type_swimming";
		workoutType.carouselPhotoName = "ActivityImage_Swim.jpg";
		workoutType.color = 0;
		workoutType.supportsIndoor = true; 
		workoutType.supportsOutdoor = true; 
		workoutType.shouldTrackRoute = false; 
		workoutType.shouldTrackSpeed = false;
		workoutType.shouldTrackDistance = false;
		workoutType.usesLocomotionFeet = false;
		workoutType.usesLocomotionWheels = false;
		workoutType.defaultUsePace = false;
		workoutType.countdownSetting = 5;

        // Type 58 is indoor only and untracked.
        workoutType = getWorkoutTypeDefinition(58, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(58, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<TableTennis>";

        workoutType.title = "Table Tennis";
        workoutType.titleID = "tabletennis";
        workoutType.displayTitle = "Table Tennis";
        workoutType.callToActionPhrase = "Live long - play pong!";
        workoutType.webLockerWorkoutType = "TABLETENNIS";
        workoutType.iconNameForLightBackground = "workout_type_tabletennis";
        workoutType.iconNameForDarkBackground = "workout_type_tabletennis";
        workoutType.grayIconName = "DFITTableTennisIcon";
        workoutType.carouselIconName = "workout_type_tabletennis";
        workoutType.carouselPhotoName = "ActivityImage_TableTennis.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = false;
        workoutType.shouldTrackRoute = false;
        workoutType.shouldTrackSpeed = false;
        workoutType.shouldTrackDistance = false;
        workoutType.usesLocomotionFeet = false;
        workoutType.usesLocomotionWheels = false;
        workoutType.defaultUsePace = false;
        workoutType.countdownSetting = 5;

		// Type 59 supports both settings and is untracked.
		workoutType = getWorkoutTypeDefinition(59, 0);
		if (workoutType == null)
		{
			workoutType = new WorkoutTypeDef(59, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

		}
		workoutType.analyticsPageName = "<Tennis>";
		
		workoutType.title = "Tennis";
		workoutType.titleID = "Tennis";
		workoutType.displayTitle = "Tennis";
		workoutType.callToActionPhrase = "Serve it up with Tennis!";
		workoutType.webLockerWorkoutType = "TENNIS";
		workoutType.iconNameForLightBackground = "workout_type_tennis";
        workoutType.iconNameForDarkBackground = "workout_type_tennis";
        workoutType.grayIconName = "DFITTennisIcon";
		workoutType.carouselIconName = "workout_type_tennis";
		workoutType.carouselPhotoName = "ActivityImage_Tennis.jpg";
		workoutType.color = 0;
		workoutType.supportsIndoor = true; 
		workoutType.supportsOutdoor = true; 
		workoutType.shouldTrackRoute = false; 
		workoutType.shouldTrackSpeed = false;
		workoutType.shouldTrackDistance = false;
		workoutType.usesLocomotionFeet = false;
		workoutType.usesLocomotionWheels = false;
		workoutType.defaultUsePace = false;
		workoutType.countdownSetting = 5;

		// Type 60 is indoor only and untracked but shows pace by default.
		// isWorkoutTypeDefinitionRunWalkHike returns false for it because only 128, 256 and 512
		// match.
		workoutType = getWorkoutTypeDefinition(60, 0);
		if (workoutType == null)
		{
			workoutType = new WorkoutTypeDef(60, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

		}
		workoutType.analyticsPageName = "<TreadmillRun>";
		
		workoutType.title = "Treadmill Run";
		workoutType.titleID = "treadmillrun";
		workoutType.displayTitle = "Treadmill Run";
		workoutType.callToActionPhrase = "Do a Treadmill Run!";
		workoutType.webLockerWorkoutType = "TREADMILLRUN";
		workoutType.iconNameForLightBackground = "workout_type_treadmill";
        workoutType.iconNameForDarkBackground = "workout_type_treadmill";
        workoutType.grayIconName = "DFITTreadmillIcon";
		workoutType.carouselIconName = "workout_type_treadmill";
		workoutType.carouselPhotoName = "ActivityImage_TreadmillRun.jpg";
		workoutType.color = 0;
		workoutType.supportsIndoor = true; 
		workoutType.supportsOutdoor = false;
		workoutType.shouldTrackRoute = false; 
		workoutType.shouldTrackSpeed = false;
		workoutType.shouldTrackDistance = false;
		workoutType.usesLocomotionFeet = false;
		workoutType.usesLocomotionWheels = false;
		workoutType.defaultUsePace = true;
		workoutType.countdownSetting = 5;

		// Type 61 mirrors Treadmill Run and shares its icon names; only the text and the photo
		// differ.
		workoutType = getWorkoutTypeDefinition(61, 0);
		if (workoutType == null)
		{
			workoutType = new WorkoutTypeDef(61, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

		}
		workoutType.analyticsPageName = "<TreadmillWalk>";
		
		workoutType.title = "Treadmill Walk";
		workoutType.titleID = "treadmillwalk";
		workoutType.displayTitle = "Treadmill Walk";
		workoutType.callToActionPhrase = "Do a Treadmill Walk!";
		workoutType.webLockerWorkoutType = "TREADMILLWALK";
		workoutType.iconNameForLightBackground = "workout_type_treadmill";
        workoutType.iconNameForDarkBackground = "workout_type_treadmill";
        workoutType.grayIconName = "DFITTreadmillIcon";
		workoutType.carouselIconName = "workout_type_treadmill";
		workoutType.carouselPhotoName = "ActivityImage_TreadmillWalk.jpg";
		workoutType.color = 0;
		workoutType.supportsIndoor = true; 
		workoutType.supportsOutdoor = false; 
		workoutType.shouldTrackRoute = false; 
		workoutType.shouldTrackSpeed = false;
		workoutType.shouldTrackDistance = false;
		workoutType.usesLocomotionFeet = false;
		workoutType.usesLocomotionWheels = false;
		workoutType.defaultUsePace = true;
		workoutType.countdownSetting = 5;

		// Type 77 is indoor only and untracked, with foot locomotion.
		workoutType = getWorkoutTypeDefinition(77, 0);
		if (workoutType == null)
		{
			workoutType = new WorkoutTypeDef(77, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

		}
		workoutType.analyticsPageName = "<TRX>";
		
		workoutType.title = "TRX";
		workoutType.titleID = "trx";
		workoutType.displayTitle = "TRX";
		workoutType.callToActionPhrase = "Get fit with TRX!";
		workoutType.webLockerWorkoutType = "TRX";
		workoutType.iconNameForLightBackground = "workout_type_trx";
        workoutType.iconNameForDarkBackground = "workout_type_trx";
        workoutType.grayIconName = "DFITTRXIcon";
		workoutType.carouselIconName = "workout_type_trx";
		workoutType.carouselPhotoName = "ActivityImage_TRX.jpg";
		workoutType.color = 0;
		workoutType.supportsIndoor = true; 
		workoutType.supportsOutdoor = false; 
		workoutType.shouldTrackRoute = false; 
		workoutType.shouldTrackSpeed = false;
		workoutType.shouldTrackDistance = false;
		workoutType.usesLocomotionFeet = true;
		workoutType.usesLocomotionWheels = false;
		workoutType.defaultUsePace = false;
		workoutType.countdownSetting = 5;

		// Type 62 supports both settings and is untracked.
		workoutType = getWorkoutTypeDefinition(62, 0);
		if (workoutType == null)
		{
			workoutType = new WorkoutTypeDef(62, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

		}
		workoutType.analyticsPageName = "<Volleyball>";
		
		workoutType.title = "Volleyball";
		workoutType.titleID = "Volleyball";
		workoutType.displayTitle = "Volleyball";
		workoutType.callToActionPhrase = "Ace it with Volleyball!";
		workoutType.webLockerWorkoutType = "VOLLEYBALL";
		workoutType.iconNameForLightBackground = "workout_type_volleyball";
        workoutType.iconNameForDarkBackground = "workout_type_volleyball";
        workoutType.grayIconName = "DFITVolleyballIcon";
		workoutType.carouselIconName = "workout_type_volleyball";
		workoutType.carouselPhotoName = "ActivityImage_Volleyball.jpg";
		workoutType.color = 0;
		workoutType.supportsIndoor = true; 
		workoutType.supportsOutdoor = true; 
		workoutType.shouldTrackRoute = false; 
		workoutType.shouldTrackSpeed = false;
		workoutType.shouldTrackDistance = false;
		workoutType.usesLocomotionFeet = false;
		workoutType.usesLocomotionWheels = false;
		workoutType.defaultUsePace = false;
		workoutType.countdownSetting = 5;

        // Type 256 is the last default favorite created, with laps and pace on. It is matched by
        // the RunWalkHike and original-type checks.
        workoutType = getWorkoutTypeDefinition(256, 0);
        if (workoutType == null)
        {
            workoutType = new WorkoutTypeDef(256, 0);

            workoutType.isFavorite = true;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

        }
        workoutType.analyticsPageName = "<Walk>";

        workoutType.title = "Walk";
        workoutType.titleID = "walk";
        workoutType.displayTitle = "Walk";
        workoutType.callToActionPhrase = "Walk and enjoy!";
        workoutType.webLockerWorkoutType = "WALK";
        workoutType.carouselIconName = "workout_type_walker";
        workoutType.iconNameForLightBackground = "workout_type_walker";
        workoutType.iconNameForDarkBackground = "workout_type_walker";
        workoutType.grayIconName = "DFITGrayWalkerIcon";
        workoutType.carouselPhotoName = "ActivityImage_Walk.jpg";
        workoutType.color = 0;
        workoutType.supportsIndoor = true;
        workoutType.supportsOutdoor = true;
        workoutType.shouldTrackRoute = true;
        workoutType.shouldTrackSpeed = true;
        workoutType.shouldTrackDistance = true;
        workoutType.usesLocomotionFeet = true;
        workoutType.usesLocomotionWheels = false;
        workoutType.supportsLaps = true;
        workoutType.defaultUsePace = true;
        workoutType.countdownSetting = 5;

		// Type 63 has the web locker value WEIGHTLIFTING while its titleID is 'weightlift'. It is
		// indoor only and untracked.
		workoutType = getWorkoutTypeDefinition(63, 0);
		if (workoutType == null)
		{
			workoutType = new WorkoutTypeDef(63, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

		}
		workoutType.analyticsPageName = "<WeightLift>";
		
		workoutType.title = "Weight Lift";
		workoutType.titleID = "weightlift";
		workoutType.displayTitle = "Weight Lift";
		workoutType.callToActionPhrase = "Toned and strong with Weight Lifting!";
		workoutType.webLockerWorkoutType = "WEIGHTLIFTING";
		workoutType.iconNameForLightBackground = "workout_type_weightlifting";
        workoutType.iconNameForDarkBackground = "workout_type_weightlifting";
        workoutType.grayIconName = "DFITGrayWeightLiftingIcon";
		workoutType.carouselIconName = "workout_type_weightlifting";
		workoutType.carouselPhotoName = "ActivityImage_WeightLifting.jpg";
		workoutType.color = 0;
		workoutType.supportsIndoor = true; 
		workoutType.supportsOutdoor = false; 
		workoutType.shouldTrackRoute = false;
		workoutType.shouldTrackSpeed = false;
		workoutType.shouldTrackDistance = false;
		workoutType.usesLocomotionFeet = false;
		workoutType.usesLocomotionWheels = false;
		workoutType.defaultUsePace = false;
		workoutType.countdownSetting = 5;

		// Type 65 is indoor only and untracked.
		workoutType = getWorkoutTypeDefinition(65, 0);
		if (workoutType == null)
		{
			workoutType = new WorkoutTypeDef(65, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

		}
		workoutType.analyticsPageName = "<Yoga>";
		
		workoutType.title = "Yoga";
		workoutType.titleID = "yoga";
		workoutType.displayTitle = "Yoga";
		workoutType.callToActionPhrase = "Transform yourself with Yoga!";
		workoutType.webLockerWorkoutType = "YOGA";
		workoutType.iconNameForLightBackground = "workout_type_yoga";
        workoutType.iconNameForDarkBackground = "workout_type_yoga";
        workoutType.grayIconName = "DFITGrayYogaIcon";
		workoutType.carouselIconName = "workout_type_yoga";
		workoutType.carouselPhotoName = "ActivityImage_Yoga.jpg";
		workoutType.color = 0;
		workoutType.supportsIndoor = true; 
		workoutType.supportsOutdoor = false; 
		workoutType.shouldTrackRoute = false; 
		workoutType.shouldTrackSpeed = false;
		workoutType.shouldTrackDistance = false;
		workoutType.usesLocomotionFeet = false;
		workoutType.usesLocomotionWheels = false;
		workoutType.defaultUsePace = false;
		workoutType.countdownSetting = 5;

		// Type 66 is the last block, so Zumba ends a freshly built list and any custom entries
		// added later follow it.
		workoutType = getWorkoutTypeDefinition(66, 0);
		if (workoutType == null)
		{
			workoutType = new WorkoutTypeDef(66, 0);

            workoutType.isFavorite = false;
            workoutType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            this.workoutTypeDefs.add(workoutType);

		}
		workoutType.analyticsPageName = "<Zumba>";
		
		workoutType.title = "Zumba";
		workoutType.titleID = "zumba";
		workoutType.displayTitle = "Zumba";
		workoutType.callToActionPhrase = "Let Zumba move you!";
		workoutType.webLockerWorkoutType = "ZUMBA";
		workoutType.iconNameForLightBackground = "workout_type_zumba";
        workoutType.iconNameForDarkBackground = "workout_type_zumba";
        workoutType.grayIconName = "DFITZumbaIcon";
		workoutType.carouselIconName = "workout_type_zumba";
		workoutType.carouselPhotoName = "ActivityImage_Zumba.jpg";
		workoutType.color = 0;
		workoutType.supportsIndoor = true; 
		workoutType.supportsOutdoor = false; 
		workoutType.shouldTrackRoute = false; 
		workoutType.shouldTrackSpeed = false;
		workoutType.shouldTrackDistance = false;
		workoutType.usesLocomotionFeet = false;
		workoutType.usesLocomotionWheels = false;
		workoutType.defaultUsePace = false;
		workoutType.countdownSetting = 5;

		// Saves the list as it stands, which in getInstance's build path is the complete new
		// catalogue. The getInstance call nested inside save returns the instance that getInstance
		// assigned before calling this method.
		WorkoutTypeDefManager.save();
	}

	/**
	 * Get a single workout type definition using the workout type and workout mode
	 */
	public static WorkoutTypeDef getWorkoutTypeDefinition(int workoutType, int workoutModifier)
	{
		// Holds each candidate in turn. The method returns early on a match, so reaching the end
		// means null.
		WorkoutTypeDef definition = null;
		
		// Searches the singleton's list, not the list of whatever object called it, and calls
		// getInstance on every pass; the first such call may load or build the catalogue. The
		// first entry in list order wins, so a custom entry re-typed through
		// createNewCustomTypeNamed(name, performAs) is shadowed by the built-in of that type.
		for (int i=0; i < WorkoutTypeDefManager.getInstance().workoutTypeDefs.size(); i++) 
		{
			definition = WorkoutTypeDefManager.getInstance().workoutTypeDefs.get(i);
			
			int wt = definition.workoutType;
			int wm = definition.workoutMode;
			
			// Type and mode must both match. For example, (128, 0) finds Run, while (128, 1) finds
			// nothing among the entries this file creates: all of them have mode 0 except the
			// add-option entry, which is never stored in the list.
			if (workoutType == wt && workoutModifier == wm) {
				return definition;
			}
		}	
		
		// Null when nothing matches; loadDefinitions and reloadDefinitions both test for it.
		return null;
	}

	/**
	 * Returns the first definition whose title equals the argument, ignoring case; for example,
	 * 'run' or 'RUN' returns the type 128 entry. The search uses title, not displayTitle. A null
	 * argument returns null because equalsIgnoreCase(null) is false for every title.
	 */
	public static WorkoutTypeDef getWorkoutTypeDefinitionForWorkoutTypeTitle(String workoutTypeTitle)
	{
		// Works on the live list, so entries added by createNewCustomTypeNamed are searched too,
		// after every built-in.
		ArrayList<WorkoutTypeDef> types = WorkoutTypeDefManager.getInstance().workoutTypeDefs;

		WorkoutTypeDef workoutTypeDefinition;
		for (int i = 0; i < types.size(); i++)
		{
			workoutTypeDefinition = types.get(i);

			String typeTitle = workoutTypeDefinition.title;
			// Entries with no title are skipped instead of throwing, for example a custom created
			// with a null name.
			if (typeTitle == null)
				continue;

			if (typeTitle.equalsIgnoreCase(workoutTypeTitle))
				return workoutTypeDefinition;
		}

		return null;
	}
	
	/* Query all workout type definitions, except the GPX/TCX import type
	 * 
	 * @return  array of WorkoutTypeDef
	 */
	public static ArrayList<WorkoutTypeDef> queryAllWorkoutTypeDefinitions()
	{
		// A new list on each call, holding the same WorkoutTypeDef objects as the manager.
		// Changing an element changes the stored definition, but adding or removing items does not
		// change the manager's list.
		ArrayList<WorkoutTypeDef> arrayWorkoutTypeDefinitions = new ArrayList<WorkoutTypeDef>();
		
		// Reads the field directly rather than calling getInstance, so before anything has created
		// the singleton this returns an empty list instead of triggering a load.
		if (WorkoutTypeDefManager.instance != null) 
		{
			for (WorkoutTypeDef definition : instance.workoutTypeDefs) 
			{
				// Excludes type 2048 only; custom entries and the Other entry (1024) stay in the
				// result, in list order. A custom entry re-typed through
				// createNewCustomTypeNamed(name, 2048) is dropped as well.
				if (definition.workoutType != 2048) 
				{
					arrayWorkoutTypeDefinitions.add(definition);
				}
			}
		}

	
		return arrayWorkoutTypeDefinitions;	
	}

	/**
	 * Query favorite workout type definitions.
	 * 
	 * @return array of WorkoutTypeDef
	 */
	public static ArrayList<WorkoutTypeDef> queryFavoriteWorkoutTypeDefinitions()
	{
		ArrayList<WorkoutTypeDef> favorites = new ArrayList<WorkoutTypeDef>();

		// Builds on queryAllWorkoutTypeDefinitions, so it inherits the 2048 exclusion and returns
		// an empty list when the singleton does not exist yet.
		ArrayList<WorkoutTypeDef> arAllTypes = queryAllWorkoutTypeDefinitions();

		// Logs the size of the filtered list, so the import entry is not counted.
		DebugLog.i(TAG, "arAllTypes size: " + arAllTypes.size());

		for( int i = 0; i < arAllTypes.size(); i++)
		{
			WorkoutTypeDef workoutTypeDefinition = (WorkoutTypeDef)arAllTypes.get(i);
			
			// Reads the isFavorite field directly. With a freshly built catalogue the result
			// includes Bike, Cardio, Indoor Cycling, Run and Walk, in that list order.
			if (workoutTypeDefinition.isFavorite) 
			{
				DebugLog.i(TAG, "Adding favorite with title: " + workoutTypeDefinition.getTitle());
				favorites.add(workoutTypeDefinition);
			}
		}

		return favorites;	
	}
	
	/**
	 * Query all favorite workout type definitions with an addition "add a new option"
	 * 
	 * @return array of WorkoutTypeDef
	 */
	public static ArrayList<WorkoutTypeDef> queryFavoriteWorkoutTypeDefinitionsWithAddOption()
	{
		// Starts from the favorites query and appends one extra entry, so the result is always one
		// longer than what queryFavoriteWorkoutTypeDefinitions returns.
		ArrayList<WorkoutTypeDef> favorites = queryFavoriteWorkoutTypeDefinitions();
		
		// Add an option for a custom "other" activity
		
		WorkoutTypeDef tryDef = new WorkoutTypeDef(-1, -1);
		// The title comes from a string resource through the application object, while
		// displayTitle below is fixed text. The add option is built fresh on each call and never
		// added to workoutTypeDefs, so save does not store it and getHighestWorkoutType never sees
		// its type of -1.
		tryDef.title = ElvalioApplication.get().getString(R.string.try_something_new);
		tryDef.displayTitle = "Try a New Activity!";
		tryDef.carouselIconName = "workout_type_other";
		tryDef.iconNameForLightBackground = "DFITOtherIcon";
        tryDef.iconNameForDarkBackground = "DFITOtherIcon";
        tryDef.grayIconName = "DFITGrayOtherIcon";
		tryDef.carouselPhotoName = "ActivityImage_Other.jpg";
		tryDef.color = 0;
		tryDef.supportsIndoor = true; 
		tryDef.supportsOutdoor = true; 
		tryDef.shouldTrackRoute = true; 
		tryDef.shouldTrackSpeed = true;
		tryDef.shouldTrackDistance = true;
		tryDef.usesLocomotionFeet = true;
		tryDef.usesLocomotionWheels = true;
		// Only dateLastSelected is set here; dateLastWorkout and the pace, laps and countdown
		// fields keep whatever the constructor gives.
		tryDef.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00",
					"yyyy-MM-dd'T'HH:mm:ss");
		// Added last, so it appears after all the favorites.
		favorites.add(tryDef);
		
		return favorites;
	}

	/**
	 *  return the highest workout type
	 */
	private static int getHighestWorkoutType()
	{
		// Scans the live list, customs included, so the value grows as custom types are created.
		ArrayList<WorkoutTypeDef> typeDefs = WorkoutTypeDefManager.getInstance().workoutTypeDefs;

		// Starting at 0 means an empty list yields 0, making the next custom type 1, and negative
		// types never raise the maximum.
		int max = 0;
		WorkoutTypeDef workoutTypeDefinition;
		for (int i = 0; i < typeDefs.size(); i++)
		{
			workoutTypeDefinition = typeDefs.get(i);
			int thisType = workoutTypeDefinition.getWorkoutType();
			// Example: the built-ins top out at 2048, so with one custom already at 2049 this
			// returns 2049 and the next custom gets 2050.
			if (thisType > max)
				max = thisType;
		}

		return max;
	}
	
	/**
	 * 	Creates a new "custom" workout type with the name passed in, then sets its workout type to the one
	 *  passed in.
	 */
	public static WorkoutTypeDef createNewCustomTypeNamed(String name, int performAs){
		
		// Delegates to the one-argument version, which already appends and saves the entry with a
		// fresh type number; that type is overwritten next.
		WorkoutTypeDef details = WorkoutTypeDefManager.createNewCustomTypeNamed(name);
		// The object in the list is the one being changed, so the list sees the new type. With
		// performAs 128 the entry shares Run's type: getWorkoutTypeDefinition(128, 0) still
		// returns the built-in Run because it comes first, while
		// isWorkoutTypeDefinitionRunWalkHike accepts this custom too.
		details.workoutType = performAs;
		
		// A second save is needed because the save inside the delegated call wrote the old type
		// number.
		WorkoutTypeDefManager.save();
		
		return details;
	}

	/**
	 * Creates a new "custom" workout type with the name passed in. The workout type is one above the
	 *  highest workout type in the list, the workout mode is 0.
	 */
	public static WorkoutTypeDef createNewCustomTypeNamed(String name){
		
		// Base this type originally on "other"
		WorkoutTypeDef details = new WorkoutTypeDef(getHighestWorkoutType() + 1, 0);
		// Custom entries start as non-favorites and are flagged custom. reloadDefinitions relies
		// on that flag to carry them over, and removeWorkoutType uses it when matching.
		details.isFavorite = false; 
		details.isCustom = true;
		// Same fixed starting dates that built-in entries get when created.
		details.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00",
				"yyyy-MM-dd'T'HH:mm:ss");
		details.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00",
				"yyyy-MM-dd'T'HH:mm:ss");
		// Example: the name 'Rugby' gives '<Rugby>'. A null name gives '<null>' here and a null
		// title, which the title lookup skips.
		details.analyticsPageName = String.format("<%s>", name);
		details.title = name;
		// titleID, call-to-action text, web locker value and icon names are those of the built-in
		// Other entry (type 1024), so only the name texts distinguish a custom entry.
		// carouselPhotoName is not assigned.
		details.titleID = "other";
		details.displayTitle = name;
		details.callToActionPhrase = "Other";
		details.webLockerWorkoutType = "OTHER";
		details.carouselIconName = "workout_type_other";
		details.iconNameForLightBackground = "workout_type_other";
        details.iconNameForDarkBackground = "workout_type_other";
        details.grayIconName = "DFITGrayOtherIcon";
		details.color = 0;
		// All support, tracking and locomotion flags are on, as for the built-in Other entry, so
		// the indoors-only check is false and the trackable check is true.
		details.supportsIndoor = true; 
		details.supportsOutdoor = true; 
		details.shouldTrackRoute = true; 
		details.shouldTrackSpeed = true;
		details.shouldTrackDistance = true;
		details.usesLocomotionFeet = true;
		details.usesLocomotionWheels = true;
		
		// getInstance() is called again here, after the type number was computed; both calls read
		// the same list. Appending after the built-ins keeps built-in lookups ahead of this entry.
		WorkoutTypeDefManager.getInstance().workoutTypeDefs.add(details);
		
		WorkoutTypeDefManager.save();
		
		return details;		
	}
	
	/**
	 * Is this workout type definition possible to do only as an indoors workout
	 */
	public static boolean isWorkoutTypeDefinitionIndoorsOnly(WorkoutTypeDef workoutTypeDef)
	{
		// A null definition is treated as not indoors-only rather than throwing; the three helpers
		// below handle null the same way.
		if(workoutTypeDef == null)
			return false;
		
		// True only for indoor-only definitions. For example, Yoga gives true and Swim gives false
		// because Swim also supports outdoors. The import entry 2048, with both flags false, gives
		// false.
		return ((workoutTypeDef.supportsIndoor == true) && 
				(workoutTypeDef.supportsOutdoor == false));
	}
	
	/**
	 * Can the speed and distance settings be able to be tracked for this workout type definition
	 */
	public static boolean isWorkoutTypeDefinitionSpeedAndDistanceTrackable(WorkoutTypeDef workoutTypeDef)
	{
		if(workoutTypeDef == null)
			return false;
		
		// Both flags must be true, and route tracking is not consulted. For example, Golf gives
		// true and Swim gives false.
		return ((workoutTypeDef.shouldTrackDistance == true) && 
				(workoutTypeDef.shouldTrackSpeed == true));
	}
	
	/**
	 * Is this workout type definition a running, walking or hiking workout type  
	 */
	public static boolean isWorkoutTypeDefinitionRunWalkHike(WorkoutTypeDef workoutTypeDef)
	{
		if(workoutTypeDef == null)
			return false;

		// Checks type numbers only: 128 Run, 256 Walk and 512 Hike as defined in loadDefinitions.
		// Titles and flags are ignored, so a custom created to perform as 128 also passes, while
		// Treadmill Run (60) does not.
		return ((workoutTypeDef.workoutType == 128) || 
				(workoutTypeDef.workoutType == 256) ||
				(workoutTypeDef.workoutType == 512));
	}
	

	/**
	 * Is this workout type definition a Bike or an Indoor Cycling workout type
	 */
	public static boolean isWorkoutTypeDefinitionBikeSpin(WorkoutTypeDef workoutTypeDef)
	{
		if(workoutTypeDef == null)
			return false;

		// Type 2 is Bike and type 4 is Indoor Cycling in loadDefinitions; Mountain Bike (81) is
		// not included.
		return ((workoutTypeDef.workoutType == 2) || 
				(workoutTypeDef.workoutType == 4));
	}

	/**
	 * Is this workout type definition one of the original workout types (Bike, Indoor Cycling,
	 * Run, Walk, Hike and Cardio)
	 */
	public static boolean isWorkoutTypeDefinitionAnOriginalWorkoutType(WorkoutTypeDef workoutTypeDef)
	{
		if(workoutTypeDef == null)
			return false;

		// Accepts the six numbers 2, 4, 128, 256, 512 and 1, which loadDefinitions assigns to
		// Bike, Indoor Cycling, Run, Walk, Hike and Cardio. A custom entry re-typed to one of them
		// passes too.
		return ((workoutTypeDef.workoutType == 2) || 
                (workoutTypeDef.workoutType == 4) ||
                (workoutTypeDef.workoutType == 128) ||
                (workoutTypeDef.workoutType == 256) ||
                (workoutTypeDef.workoutType == 512) ||
                (workoutTypeDef.workoutType == 1));
	}

}
