package com.elvalio.kit.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.format.Time;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.CalculatorUtil;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.TableLookups;
import com.elvalio.kit.util.UnitsUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * This class manages the Digifit client profile, that is, the profile of the user.
 * It manages the saving and retrieving of profile information, such as name, weight, age, etc.
 * It saves to a local file on the user's device.
 * You access the Profile object through the use of a singleton getInstance call.
 * You call one of the get() methods of the Profile class to access the information.
 */
public class Profile {
    private static final String TAG = "Profile";	//	Used for logging output
    /**
     * These bounds are not applied by the setters in this class. Each setter stores whatever
     * string it is given.
     */
    public static final int MINIMUM_AGE = 13;
    public static final int MAXIMUM_AGE = 105;
    public static final int MINIMUM_HEIGHT_FEET = 1;
    public static final int MAXIMUM_HEIGHT_FEET = 9;
    public static final float MINIMUM_V02_MAX = 1.0f;
    public static final float MAXIMUM_V02_MAX = 100.0f;
    public static final float MINIMUM_WEIGHT_LBS = 40.0f;
    public static final float MAXIMUM_WEIGHT_LBS = 800.0f;
    public static final float MINIMUM_HEIGHT_METERS = 0.5f;
    public static final float MAXIMUM_HEIGHT_METERS = 3.0f;
    public static final float MINIMUM_WEIGHT_KGS = 20.0f;
    public static final float MAXIMUM_WEIGHT_KGS = 400.0f;
    public static final float MINIMUM_MAX_HEART_RATE = 10.0f;
    public static final float MAXIMUM_MAX_HEART_RATE = 300.0f;

    /**
     * Id of the default heart rate zone set.
     */
    public static final String TARGET_HEART_ZONE_DEFAULT_ID = "digifit_default_zones";

    /**
     * Keys for the various entry types supported by the profile.
     */
    /**
     * The preference name for the Client's name
     */
    public static final String TPREF_NAME = "Name";
    /**
     * The preference name for the Client's preferred mode (US or Metric)
     */
    public static final String TPREF_UNIT_OF_MEASURE = "UnitOfMeasure";
    /**
     * The preference name for the Client's email address
     */
    public static final String TPREF_EMAIL_ADDRESS = "EmailAddress";
    /**
     * The preference name for the Client's gender
     */
    public static final String TPREF_GENDER = "Gender";
    /**
     * The preference name for the Client's target fitness level
     */
    public static final String TPREF_FITNESS_LEVEL = "FitnessLevel";
    /**
     * The preference name for the flag indicating Bluetooth auto shutdown status
     */
    public static final String TPREF_BLUETOOTH_AUTOOFF = "bluetoothAutoOff";
    /**
     * The preference name for the Client's daylight saving time enabled or disabled state
     */
    public static final String TPREF_DAYLIGHT_MODE_ENABLED = "daylightEnabled";
    /**
     * The preference name for the Client's photo
     */
    public static final String TPREF_PHOTO = "Photo";
    /**
     * The preference name for the Client's fit rank description, i.e. Elite, Excellent, Average, etc.
     */
    public static final String TPREF_FITRANK = "FitRank";
    /**
     * The preference name for the Client's fit rank value, i.e. a number out of 100
     */
    public static final String TPREF_FITRANKVALUE = "FitRankValue";
    /**
     * The preference name for the Client's weight
     */
    public static final String TPREF_WEIGHT = "Weight";
    /**
     * The preference name for the Client's weight goal
     */
    public static final String TPREF_WEIGHTGOAL = "WeightGoal";
    /**
     * The preference name for the Client's height
     */
    public static final String TPREF_HEIGHT	= "Height";
    /**
     * The preference name for the Client's birth date
     */
    public static final String TPREF_BIRTHDATE = "BirthDate";
    /**
     * The preference name for the Client's latest max heart rate
     */
    public static final String TPREF_HEARTRATE_MAX = "HeartRateMax";
    /**
     * The preference name for the Client's Sitting heart rate
     */
    public static final String TPREF_HEARTRATE_SITTING = "HeartRateSitting";
    /**
     * The preference name for the Client's latest VO2 Max
     */
    public static final String TPREF_VO2_MAX = "VO2Max";
    /**
     * The preference name for the Client's current odometer
     */
    public static final String TPREF_ODOMETER = "Odometer";
    /**
     * The preference name for the Client's basal metabolic rate
     */
    public static final String TPREF_BMR = "BMR";
    /**
     * The preference name for the Client's current time zone
     */
    public static final String TPREF_CURRENT_TIME_ZONE = "timezone";
    /**
    * The preference name for the Client's first installed date
    */
    public static final String TPREF_APP_FIRST_RUN_DATE = "appfirstrundate";
    /**
     * The preference name for the Client's facebook access token
     */
    public static final String TPREF_FB_ACCESS_TOKEN = "access_token";
    /**
     * The preference name for the Client's facebook access token expires date
     */
    public static final String TPREF_FB_ACCESS_EXPIRES = "access_expires";

    /**
     * The preference name for the registration flag.
     */
    public static final String TPREF_REGISTER = "Register"; //Not currently used.
    /**
     * The preference name for the Client's last computed lactate threshold
     */
    public static final String TPREF_LACTATE_THRESHOLD = "LactateThreshold";
    /**
     * The preference name for the date the profile data last changed
     */
    public static final String TPREF_DATA_CHANGED_SINCE_LAST_SYNC = "hasprofiledatachanged";
    /**
     * The preference name for the Client's default heart rate zone set id
     */
    public static final String TPREF_DEFAULT_HEART_RATE_ZONE_SET_ID = "HeartRateZoneSetId";
	
	/**
	 * The Client's target unit of measure (metric or standard)
	 */
	public static final String PROFILE_UNIT_OF_MEASURE_STANDARD = "US";	//	Do NOT change these values, as these are passed to and from the server
	/**
	 * This value is passed to and from the server, like the standard unit.
	 */
	public static final String PROFILE_UNIT_OF_MEASURE_METRIC = "Metric";
	
	/**
	 * The name of the file that these keys are stored in.
	 */
	public static final String PROFILE_PREFERENCES = "digifit_profile_file";	//	If this value is changed, the name of the file used for saving preferences changes as well.
	
	/**
	 * SharedPreferences object for managing the file of preferences.
	 */
	private SharedPreferences sp;
	
	/**
	 * The Singleton profile instance that this class manages. This variable is private static so that only this class can set it. Should only be one of these per application.
	 */
	private static Profile profile = null;
	
	/**
	 * Location instance last recorded by Profile to hold onto.  Useful for quickly getting the last recorded location.
	 */
	Location		location;
    /**
    * the sync manager needs to know if profile data has changed, so we will
    * 	keep track of the date each time the profile data changes.
    *
    */
	boolean 		isTrackingProfileChanges;

    /**
     * Key for the Minimum Impact sensor information dialog
     */
    public static final String TPREF_MIM_USER_HAS_SEEN_SENSOR_INFORMATION_DIALOG = "userHasSeenSensorInformationDialog";

    /**
     * Key for the Minimum Impact user's decision to never connect with a heart rate monitor
     */
    public static final String TPREF_MIM_USER_HAS_OPTED_OUT_OF_HEART_RATE_MONITORING = "userHasOptedOutOfHeartRateMonitoring";
    
	/**
	 * Instance manager for the client profile; handles the singleton.
	 * @param context Context with which this profile has been instantiated. This will also be the context that saves the preferences.
	 * @return Profile instance.
	 */
	public static Profile getInstance(Context context)
	{
        // Because Singleton
        if(profile == null){
            // The instance is created once. Only the first context passed here opens the
            // preferences file, and later contexts are ignored.
            profile = new Profile(context);
        }

		return profile;
	}

    public static Profile getInstance(){
        if(profile == null){
            // This is only valid after getInstance(Context) has run, and again after any call to
            // clear().
            throw new RuntimeException( "Profile instance does not exist. Be sure to call getInstance(Context) with a proper context first!" );
        }

        return profile;
    }

	/**
	 * Private construct to prevent object instantiation outside of getInstance(Context)
	 * @param context Context with which the profile has been instantiated.
	 */
	private Profile(Context context)
	{
        DebugLog.i(TAG, "Initializing user's account");
		sp = context.getSharedPreferences(PROFILE_PREFERENCES, Context.MODE_PRIVATE);
		// The first run date is written only when the preferences file has none. After clear(),
		// the next instance created writes a new one.
		if(this.getFirstRunDate() == null) {
            DebugLog.i(TAG, "Setting first run date to profile for Create Account");
            this.setFirstRunDate( DateUtil.formatDateUTC( new Date()) );
        }
	}

    public void clear(){
        // The singleton is dropped before the file is wiped. Afterwards getInstance() throws until
        // getInstance(Context) builds a fresh instance, which has no last location. On an instance
        // whose singleton is already null, this does nothing.
        if(profile != null){
            profile = null;
            SharedPreferences.Editor edit = sp.edit();
            edit.clear();
            edit.commit();
        }
    }

    // TODO: this doesn't do anything!
    public String getActivityMonitor(){
        return "";
    }
    public void setActivityMonitor( String monitor ){
    }
	
	/**
	 * Get the string form of unit of measure, either US or Metric.
	 * @return US or Metric
	 */
	public String getUnitOfMeasure()
	{
		String unitofmeasure = getStringValueForKey( Profile.TPREF_UNIT_OF_MEASURE);
		if(unitofmeasure == null || unitofmeasure.equals(""))
			unitofmeasure = PROFILE_UNIT_OF_MEASURE_STANDARD;

		return unitofmeasure;
	}
	
	/**
	 * Set unit of measure as specified in string (US or Metric)
	 * @param newUnitOfMeasure Either US or Metric
	 */
	public void setUnitOfMeasure( String newUnitOfMeasure)
	{
		// The comparison is against the getter, which returns "US" when nothing is stored. Setting
		// "US" first is therefore not a change.
		this.setProfileChangedIfValuesDifferent(this.getUnitOfMeasure(), newUnitOfMeasure);
		setStringValueForKey( Profile.TPREF_UNIT_OF_MEASURE, newUnitOfMeasure);
	}
	
	/**
	 * Return Location last recorded by Profile.
	 * @return Location of profile's most recently recorded location, so you don't have to ask Digifit for it.
	 */
	public Location getLastLocation()
	{
		// The location is held only in memory. It is never written to the preferences file and is
		// null in a new instance.
		return location;
	}
	
	public void setLastLocation(Location loc)
	{
		location = loc;
	}
	
	/**
	 * Get the stored time zone of this profile.
	 * @return Time zone name, or null if none is stored.
	 */
	public String getCurrentTimeZone()
	{
		return getStringValueForKey( Profile.TPREF_CURRENT_TIME_ZONE );
	}

    /**
     * Set the time zone for this profile.
     * @param newCurrentTimeZone Time zone name
     */
    public void setCurrentTimeZone( String newCurrentTimeZone )
    {
		setProfileChangedIfValuesDifferent( this.getCurrentTimeZone(), newCurrentTimeZone );
    	
    	setStringValueForKey( Profile.TPREF_CURRENT_TIME_ZONE, newCurrentTimeZone );
    }

    public void updateProfileWithCurrentTimeZone(){
        // The change date is set directly here rather than through
        // setProfileChangedIfValuesDifferent. It moves whether or not tracking is on and whether
        // or not the time zone differs.
        setProfileDataChangeDate( getProfileNextDataChangedDate() );
        String currentTimezone = Time.getCurrentTimezone();
        DebugLog.i(TAG, currentTimezone);
        setStringValueForKey(Profile.TPREF_CURRENT_TIME_ZONE, currentTimezone);
    }
    /**
     * Is the profile's unit of measure standard?
     * @return True if the unit of measure is standard, else false.
     */
    public boolean isUnitOfMeasureStandard()
    {
        String isUnitOfMeasureStandard = this.getStringValueForKey(Profile.TPREF_UNIT_OF_MEASURE);
        // A missing or empty unit counts as standard, which matches getUnitOfMeasure. Any stored
        // value other than "US" counts as non-standard.
        if(isUnitOfMeasureStandard == null || isUnitOfMeasureStandard.equals(""))
            return true;
        else
        if(isUnitOfMeasureStandard.equals(PROFILE_UNIT_OF_MEASURE_STANDARD))
            return true;

        return false;
    }

    /**
     * Name accessor.
     * @return Client's name.
     */
    public String getName() {
        String name = getStringValueForKey(Profile.TPREF_NAME);
        if(name == null || name.equals("")) {
            // Reading the name returns an empty name when none is saved, and nothing is written.
            name = "";
        }
        return name;
    }

    /**
     * Name setter.
     * @param newName String containing the name of the Client.
     */
    public void setName( String newName){
        this.setProfileChangedIfValuesDifferent(this.getName(), newName);
        setStringValueForKey(Profile.TPREF_NAME, newName);
    }

    /**
     * Gender accessor.
     * @return Client's gender as a string, either "Male" or "Female".
     */
    public String getGender() {
        String gender = getStringValueForKey(Profile.TPREF_GENDER);
        if(gender == null || gender.equals(""))
            gender = "Male";

        return gender;
    }

    /**
     * Gender setter.
     * @param newGender Gender of the client, as expressed by a string, either "Male" or "Female".
     */
    public void setGender( String newGender){
        this.setProfileChangedIfValuesDifferent(this.getGender(), newGender);
        setStringValueForKey(Profile.TPREF_GENDER, newGender);
    }

    /**
     * Returns true if the Client is Female, false if Male.
     * @return True if this Client is Female, false if Male.
     */
    public boolean isFemale() {
        String gender = getGender();
        // Any value other than exactly "Male" counts as female, including "male". A missing gender
        // defaults to "Male" and gives false.
        if(!gender.equals("Male")){
            return true;
        }
        return false;
    }

    /**
     * Fitness Level accessor.
     * @return Client's fitness level (1-10 scale) as a string.
     */
    public String getFitnessLevel() {
        String fitnessLevel = getStringValueForKey(Profile.TPREF_FITNESS_LEVEL);
        if(fitnessLevel == null || fitnessLevel.equals("")){
            fitnessLevel = "5";
        }
        DebugLog.i(TAG, "getFitnessLevel(): " + fitnessLevel);
        return fitnessLevel;
     }

    /**
     * Fitness Level setter.
     * @param newLevel String describing the Client's fitness level.
     */
    public void setFitnessLevel( String newLevel) {
        // it is very important to have the getter FIRST, otherwise the setter is updated before the comparison is done.
        DebugLog.i(TAG, "setFitnessLevel()" + newLevel);
        this.setProfileChangedIfValuesDifferent( this.getFitnessLevel(), newLevel );
        setStringValueForKey(Profile.TPREF_FITNESS_LEVEL, newLevel);
    }

    /**
     * Fitness Level accessor.
     * @return Client's fitness level as an integer.
     */
    public int getFitnessLevelInt(){
        int fitnessLevel = 5;
        String sFitnessLevel = getFitnessLevel();
        if(sFitnessLevel != null && sFitnessLevel.equals("") == false) {
            try {
                // Only the first two characters are parsed. For example, "10 - Elite" gives 10 and
                // "7 x" becomes "7 " and then 7. A value that still fails to parse leaves the
                // default of 5.
                if( sFitnessLevel.length() > 2 )
                    sFitnessLevel = sFitnessLevel.substring( 0, 2 ).trim();
                fitnessLevel = Integer.parseInt(sFitnessLevel);
            } catch (NumberFormatException e) {
                DebugLog.e( TAG, "Error parsing int from string: " + sFitnessLevel );
            }
        }
        DebugLog.i(TAG, "getFitnessLevelInt(): " + fitnessLevel);
        return fitnessLevel;
    }

    public String getFitRank() {
        String fitrank = getStringValueForKey(Profile.TPREF_FITRANK);
        return fitrank;
    }

    public void setFitRank( String newFitRank ){
        this.setProfileChangedIfValuesDifferent( this.getFitRank(), newFitRank);
        setStringValueForKey( Profile.TPREF_FITRANK, newFitRank );
    }

    public int getFitRankInt() {
        String sfitrank = getStringValueForKey( Profile.TPREF_FITRANKVALUE );
        int fitrank = 50;
        if(sfitrank != null) {
            try {
                // A missing or unparsable rank value gives 50.
                fitrank = Integer.parseInt(sfitrank);
            } catch (NumberFormatException e) {
                DebugLog.e(TAG, "NumberFormatException: " + e);
            }
        }
        return fitrank;
    }

    public void setFitRankInt(int newFitRank ){
		// The integer is compared and the change date set directly, only while tracking is on.
		if(this.isTrackingProfileChanges && this.getFitRankInt() != newFitRank)
			this.setProfileDataChangeDate(this.getProfileNextDataChangedDate());
    	
        setStringValueForKey( Profile.TPREF_FITRANKVALUE, "" + newFitRank );
    }

    /**
     * Email Address accessor.
     * @return Client's email address.
     */
    public String getEmailAddress() {
        String emailAddress = getStringValueForKey(Profile.TPREF_EMAIL_ADDRESS);
        if(emailAddress == null || emailAddress.equals("")) {
            emailAddress = "";
        }
        return emailAddress;
    }

    /**
     * Email Address setter.
     * @param newEmailAddress The Client's email address.
     */
    public void setEmailAddress( String newEmailAddress){
        this.setProfileChangedIfValuesDifferent(this.getEmailAddress(), newEmailAddress);
        setStringValueForKey(Profile.TPREF_EMAIL_ADDRESS, newEmailAddress);
    }

    /**
     * Weight accessor.
     * @return String update the number representing the weight of the Client.
     */
    public String getWeight() {
        String weight = getStringValueForKey(Profile.TPREF_WEIGHT);
        if(weight == null || weight.equals(""))
            weight = "170";
        return weight;
    }

    /**
     * Weight setter.
     * @param newWeight String representing the Client's weight.
     */
    public void setWeight(String newWeight) {
        DebugLog.i(TAG, "setWeight: " + newWeight);
        // The comparison uses the getter with its default. Setting "170" on an empty profile is
        // therefore not a change.
        this.setProfileChangedIfValuesDifferent( this.getWeight(), newWeight );
        setStringValueForKey(Profile.TPREF_WEIGHT, newWeight);
    }

    /**
     * Weight in Pounds accessor.
     * @return float representing the Client's weight in pounds.
     */
    public float getWeightInLbs() {
        return StringUtil.stringToFloat(getWeight());
    }

    /**
     * Weight in Kilograms accessor.
     * @return float representing the Client's weight in kilograms.
     */
    public float getWeightInKgs() {
        return UnitsUtil.poundsToKilograms(StringUtil.stringToFloat(getWeight()));
    }

    /**
     * Weight Goal accessor.
     * @return String representing the Client's goal weight, in pounds.
     */
    public String getWeightGoal() {
        String weightGoal = getStringValueForKey(Profile.TPREF_WEIGHTGOAL);
        if(weightGoal == null || weightGoal.equals(""))
            weightGoal = "150";
        return weightGoal;
    }

    /**
     * Weight Goal setter.
     * @param newWeightGoal String representing the Client's weight goal, in pounds.
     */
    public void setWeightGoal(String newWeightGoal) {
        this.setProfileChangedIfValuesDifferent( this.getWeightGoal(), newWeightGoal);
        setStringValueForKey(Profile.TPREF_WEIGHTGOAL, newWeightGoal);
    }

    /**
     * Height accessor, in inches.
     * @return String representing the Client's height, in inches.
     */
    public String getHeight() {
        String height = getStringValueForKey(Profile.TPREF_HEIGHT);
        if(height == null || height.equals(""))
            height = "70";
        return height;
    }

    /**
     * Height setter, in inches.
     * @param newHeight String representing the Client's height, in inches.
     */
    public void setHeight( String newHeight){
        this.setProfileChangedIfValuesDifferent( this.getHeight(), newHeight);
        setStringValueForKey(Profile.TPREF_HEIGHT, newHeight);
    }

    /**
     * Birthdate accessor.
     * @return String representing the Client's birthdate, in YYYY-MM-DDThh:mm:ss format
     */
    public String getBirthDate() {
        String birthDate = getStringValueForKey(Profile.TPREF_BIRTHDATE);
        if(birthDate == null || birthDate.equals("")){
            birthDate = "1958-01-05T08:00:00";
        }
        // A date-only value such as "1980-04-02" (10 characters) becomes "1980-04-02T00:00:00", so
        // that it matches the pattern getAge parses.
        if( birthDate.length() < 11){
            birthDate += "T00:00:00";
        }
        return birthDate;
    }

    /**
     * Birthdate setter.
     * @param newBirthDate String containing the Client's birthdate, in YYYY-MM-DDThh:mm:ss format
     */
    public void setBirthDate( String newBirthDate) {
        this.setProfileChangedIfValuesDifferent( this.getBirthDate(), newBirthDate);
        setStringValueForKey(Profile.TPREF_BIRTHDATE, newBirthDate);
    }

    /**
     * Returns the age of the user.
     * @return int representing the Client's age, in years.
     */
    public int getAge(){
        int age = -1;
        String birthDay = getBirthDate();
        // getBirthDate never returns null, so the age is always computed here.
        if(birthDay != null){
            Date newBirthDate = DateUtil.dateFromString(birthDay, "yyyy-MM-dd'T'HH:mm:ss");

            // convert birthDate to month and year
            Calendar cal = Calendar.getInstance();
            cal.setTime(newBirthDate);
            int bdYear = cal.get(Calendar.YEAR);
            int bdMonth = cal.get(Calendar.MONTH);
            // convert current date to month and year
            Calendar today = Calendar.getInstance();
            today.setTime(new Date());
            int year = today.get(Calendar.YEAR);
            int month = today.get(Calendar.MONTH);
            // The age counts a year only once the birthday has passed this year. For example, with
            // a year difference of 30, a birth date of the 15th of June and today being the 10th
            // of June, the age is 29.
            age = year - bdYear;
            //age invalid if month earlier or month same, but current day earlier
            if(bdMonth > month)
                age--;
            else
            if(bdMonth == month && cal.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH))
                age--;
            DebugLog.i(TAG, "getAge(): " + age);
            return age;
        }
        DebugLog.i(TAG, "getAge(): age not found");
        return age;
    }

    /**
     * Basal Metabolic Rate accessor.
     * @return float representing the user's Basal Metabolic Rate.
     */
    public float getBMR(){
        String bmr = getStringValueForKey(Profile.TPREF_BMR);
        float basalMR = 1500.0f;
        // A missing BMR reads as 1500, and nothing is written.
        if(bmr != null) {
            basalMR = StringUtil.stringToFloat(bmr);
        }
        return basalMR;
    }

    /**
     * Basal Metabolic Rate setter.
     * @param newBMR String representing the Client's most recently-calculated Basal Metabolic Rate
     */
    public void setBMR(String newBMR) {
        // The comparison uses the raw stored value, not a default. The first value set on an empty
        // profile therefore always counts as a change. The same holds for odometer, heart rates
        // and VO2 max.
        this.setProfileChangedIfValuesDifferent(getStringValueForKey(Profile.TPREF_BMR), newBMR);
        setStringValueForKey(Profile.TPREF_BMR, newBMR);
    }

    /**
     * Odometer accessor.
     * @return float representing the Client's aggregated total workout distance, in miles.
     */
    public float getOdometer(){
        String odo = getStringValueForKey(Profile.TPREF_ODOMETER);
        float odometer = 0.0f;
        // A missing odometer reads as 0, and nothing is written.
        if(odo != null) {
            odometer = StringUtil.stringToFloat(odo);
        }
        return odometer;
    }

    /**
     * Odometer setter.
     * @param newODO String containing the Client's most recently-calculated aggregated total workout distance, in miles.
     */
    public void setOdometer(String newODO) {
        this.setProfileChangedIfValuesDifferent(getStringValueForKey(Profile.TPREF_ODOMETER), newODO);
        setStringValueForKey(Profile.TPREF_ODOMETER, newODO);
    }

    /**
     * Max Heart Rate accessor.
     * @return String representing the Client's target Max Heart Rate.
     */
    public String getHeartRateMax() {
        String checkIt = getStringValueForKey(Profile.TPREF_HEARTRATE_MAX);
        if ((checkIt == null) || (checkIt.equals(""))) {
            int myAge = this.getAge();
            // The age-derived value is returned but not stored, so later reads derive it again.
            if (myAge != -1) {
                float max_hr = CalculatorUtil.getMaxHr(myAge);
                checkIt = Integer.toString((int) max_hr);
            }
        }
        return checkIt;
    }

    /**
     * Sets the Max Heart Rate of the Client as a string, in beats/min.
     * @param max String containing the Client's max heart rate, in beats/min.
     */
    public void setHeartRateMax( String max ){
        String oldMax = getStringValueForKey(Profile.TPREF_HEARTRATE_MAX);
        this.setProfileChangedIfValuesDifferent( oldMax, max );
        setStringValueForKey( Profile.TPREF_HEARTRATE_MAX, max );
    }

    public int getHeartRateMaxInt(){
        int checkIt = 166;
        String checkItStr = getHeartRateMax();
        // 166 is used only when no max is stored and none can be derived from age.
        if (checkItStr == null || checkItStr.equals("")) {
        }else{
            try {
                checkIt = Integer.parseInt(checkItStr);
            } catch (NumberFormatException e) {
                // A stored value that does not parse as an integer, such as "172.0", is replaced
                // by the age-derived value and written back. When tracking is on, this also marks
                // a change.
                checkIt = (int)CalculatorUtil.getMaxHr(getAge());
                setHeartRateMax(String.format("%d", checkIt));
            }
        }
        return checkIt;
    }

    /**
     * Resting Heart Rate accessor.
     * @return String representing the user's resting heart rate.
     */
    public String getHeartRateSitting(){
        String checkIt = getStringValueForKey( Profile.TPREF_HEARTRATE_SITTING );
        DebugLog.i(TAG, "getHeartRateSitting(): " + checkIt);
        return checkIt;
    }

    /**
     * Returns the user's Resting Heart Rate as an integer.
     * @return int value of latest resting heart rate.
     */
    public int getHeartRateSittingInt(){
        String str = getHeartRateSitting();
        int checkIt = -1;
        if (str != null && !str.equals("")) {
            // A decimal reading is truncated. For example, "62.5" gives 62. A missing or
            // unparsable value gives -1.
            if(str.contains(".")) {
                checkIt = (int)StringUtil.stringToFloat(str);
            }
            else {
                try {
                    checkIt = Integer.parseInt(str);
                } catch (NumberFormatException e) {
                }
            }
        }
        return checkIt;
    }

    /**
     * Resting Heart Rate setter.
     * @param newHeartRate String containing the user's resting heart rate.
     */
    public void setHeartRateSitting( String newHeartRate ){
        String oldHeartRate = getStringValueForKey(Profile.TPREF_HEARTRATE_SITTING);
        this.setProfileChangedIfValuesDifferent( oldHeartRate, newHeartRate );
        setStringValueForKey(Profile.TPREF_HEARTRATE_SITTING, newHeartRate);
    }

    /**
     * VO2 Max accessor.
     * @return String representing the Client's VO2 (oxygen) Max.
     */
    public String getVO2Max() {
        String checkIt = getStringValueForKey(Profile.TPREF_VO2_MAX);
        DebugLog.i(TAG, "getVO2Max(): s = " + checkIt);
        if (checkIt == null || checkIt.equals("")) {
            int myAge = this.getAge();
            if (myAge != -1) {
                // The table value is derived from age, gender and fitness level, and is not
                // stored.
                float val = this.isFemale() ? TableLookups.getFemaleV02Max(myAge, this.getFitnessLevelInt()) : TableLookups.getMaleV02Max(myAge, this.getFitnessLevelInt());
                // The number is rounded to a whole value. Locale.US keeps the digits in ASCII for
                // the server.
                checkIt = String.format(Locale.US, "%2.0f", val);
                DebugLog.i(TAG, "getVO2Max(): s = " + checkIt);
            }
        }
        return checkIt;
    }

    /**
     * VO2 Max setter.
     * @param newVO2Max String representing the VO2 (oxygen) Max of the client
     */
    public void setVO2Max( String newVO2Max ){
        String oldVO2Max = getStringValueForKey( Profile.TPREF_VO2_MAX );
        this.setProfileChangedIfValuesDifferent( oldVO2Max, newVO2Max );
        setStringValueForKey( Profile.TPREF_VO2_MAX, newVO2Max );
    }

    /**
     * Lactate Threshold accessor.
     * @return Latest String representing the user's latest lactate threshold.
     */
    public String getLactateThreshold(){
        return getStringValueForKey( Profile.TPREF_LACTATE_THRESHOLD);
    }

    /**
     * Lactate Threshold setter.
     * @param newLactateThreshold String containing the new lactate threshold.  Should be in BPM format
     */
    public void setLactateThreshold( String newLactateThreshold ){
        setProfileChangedIfValuesDifferent( this.getLactateThreshold(), newLactateThreshold);
        setStringValueForKey( Profile.TPREF_LACTATE_THRESHOLD, newLactateThreshold );
    }

    public String getFirstRunDate(){
        return  getStringValueForKey(Profile.TPREF_APP_FIRST_RUN_DATE);
    }

    public void setFirstRunDate(String date){
        // The first run date is written without comparing against the old value, so it never marks
        // a change.
        setStringValueForKey(Profile.TPREF_APP_FIRST_RUN_DATE, date);
    }

    /**
     * Returns the Bluetooth auto-shutdown preference value, i.e. should the
     * device knock itself out of Bluetooth mode after a certain amount of inactivity or not.
     * @return boolean value of the Bluetooth auto-shutdown flag.
     */
    public boolean isBluetoothAutoOffEnabled(){
        return getBoolValueForKey(Profile.TPREF_BLUETOOTH_AUTOOFF);
    }
    /**
     * Sets the Bluetooth AutoOff preference to on or off (true or false)
     * @param newbAuto Boolean value to enable (true) or disable (false)
     */
    public void setBluetoothAutoOffEnabled(boolean newbAuto){
        setBoolValueForKey(Profile.TPREF_BLUETOOTH_AUTOOFF, newbAuto);
    }

    /**
    * Returns the enabled state of the Client's daylight saving time preference.
    * @return Boolean true if daylight saving time is enabled, false otherwise.
    */
    public boolean isDaylightEnabled() {
        // Daylight saving defaults to enabled when no value is stored. The other flags default to
        // false.
        return getBoolValueForKey(Profile.TPREF_DAYLIGHT_MODE_ENABLED, true);
    }
    /**
     * Sets the enabled state of the Client's daylight saving time preference.
     * @param newbEnable Boolean value, true if daylight saving time is to be enabled, false otherwise.
     */
    public void setDaylightEnabled(boolean newbEnable) {
        setBoolValueForKey(Profile.TPREF_DAYLIGHT_MODE_ENABLED, newbEnable);
    }

    /**
     * Returns the facebook access token for this device for the current logged in user
     * @return facebook access token for the current logged in user
     */
    public String getFbAccessToken(){
        return getStringValueForKey(Profile.TPREF_FB_ACCESS_TOKEN);
    }
    /**
     * Saves Facebook OAuth access token to preferences
     * @param newFbAccessToken String containing the Facebook client's (or user's) OAuth access token
     */
    public void setFbAccessToken(String newFbAccessToken ){
        setStringValueForKey(Profile.TPREF_FB_ACCESS_TOKEN, newFbAccessToken);
    }

    /**
     * Returns the facebook access token expiry time
     * @return Long expiry value, or 0 if none is stored
     */
    public long getFbExpiresToken(){
        return getLongValueForKey(Profile.TPREF_FB_ACCESS_EXPIRES);
    }
    /**
     * Saves Facebook OAuth access token expires after to preferences
     * @param newExpires Long containing the Facebook client's (or user's) OAuth access token expires after
     */
    public void setFbExpiresToken(long newExpires){
        setLongValueForKey(Profile.TPREF_FB_ACCESS_EXPIRES, newExpires);
    }

    public String getDefaultHeartRateZoneSetId(){
        String key = getStringValueForKey(Profile.TPREF_DEFAULT_HEART_RATE_ZONE_SET_ID);
        // Only a missing key falls back to the default set. A stored empty string is returned as
        // it is.
        if(key == null) return TARGET_HEART_ZONE_DEFAULT_ID;
        return key;
    }
    public void setDefaultHeartRateZoneSetId(String key){
        setStringValueForKey(TPREF_DEFAULT_HEART_RATE_ZONE_SET_ID, key);
    }

    public void checkForDefaultHeartZoneIdChange(String oldZoneSetId, String newZoneSetId){
        // The default set id is moved to the new id only when the old id was the default.
        // oldZoneSetId must not be null.
        if(oldZoneSetId.equals(this.getDefaultHeartRateZoneSetId())){
            this.setDefaultHeartRateZoneSetId(newZoneSetId);
        }
    }

    public JSONObject getProfileDataForSync() {
        JSONObject profileObject = new JSONObject();
        String value;

        // We want to always pass our profile data.  The server will tell us
        // if it needs to be changed
        value = getName();
        if(value != null) {
            JSONUtils.put(profileObject, "name", value);
        }
        value = getGender();
        if(value != null) {
            JSONUtils.put(profileObject, "gender", value);
        }
        value = getFitnessLevel();
        if(value != null) {
            JSONUtils.put(profileObject, "fitnessLevel", value);
        }
        // The fit rank is always sent as an integer. A missing or unparsable rank is sent as 50.
        value = String.format(Locale.US, "%d", getFitRankInt());
        if(value != null) {
            JSONUtils.put(profileObject, "fitRank", value);
        }
        value = getHeartRateMax();
        if(value != null) {
            JSONUtils.put(profileObject, "heartRateMax", value);
        }
        value = getHeartRateSitting();
        if(value != null) {
            JSONUtils.put(profileObject, "heartRateSitting", value);
        }
        value = getVO2Max();
        if(value != null) {
            JSONUtils.put(profileObject, "vo2Max", value);
        }
        value = getWeight();
        if(value != null) {
            JSONUtils.put(profileObject, "weight", value);
        }
        value = getWeightGoal();
        if(value != null) {
            JSONUtils.put(profileObject, "weightGoal", value);
        }
        // Pass height value as an int in standard, or a float for other
        value = getHeight();
        if(value != null) {
            // In standard units the height is sent as whole inches with the fraction cut off. For
            // example, "70.5" is sent as "70". Metric values are sent unchanged.
            if(isUnitOfMeasureStandard() && value.contains(".")) {
                String[] height2 = value.split("\\.");
                value = height2[0];
            }
            JSONUtils.put(profileObject, "height", value);
        }
        value = getBirthDate();
        if(value != null) {
            JSONUtils.put(profileObject, "birthDate", value);
        }
        float fval = getOdometer();
        // The odometer is sent only when it is above zero, so a zero or missing odometer is left
        // out.
        if(fval > 0.f) {
            JSONUtils.put(profileObject, "odometer", "" + fval);
        }
        value = getUnitOfMeasure();
        if(value != null) {
            JSONUtils.put(profileObject, "unitOfMeasure", value);
        }
        // force profile to update latest time zone information
        this.updateProfileWithCurrentTimeZone();
        value = getCurrentTimeZone();
        if(value != null) {
            JSONUtils.put(profileObject, TPREF_CURRENT_TIME_ZONE, value);
        }

        DebugLog.i(TAG, "getProfileDataForSync()" + profileObject.toString());
        return profileObject;
    }

    /*  - parses response data from server with latest profile data and
        updates every profile value present in it.
     */
    public void updateProfileDataFromSync(String data) {

        DebugLog.i(TAG, "updateProfileFromSync: " + data);
        JSONObject serverJObject = JSONUtils.getJSONObjectFromString( data );

        String value = JSONUtils.getString( serverJObject, "name" );
        if(value != null)
            setName( value );
        value = JSONUtils.getString( serverJObject, "gender" );
        if(value != null)
            setGender(value);

        value = JSONUtils.getString( serverJObject, "fitRank");
        if(value != null) {
            try {
                setFitRankInt(Integer.parseInt(value));
            } catch ( NumberFormatException e ) {
                DebugLog.e(TAG, "Error parsing fit rank: " + e);
            } finally {
                // The raw server string is always stored as the fit rank description, even if
                // parsing fails. A numeric "85" ends up in both keys. A non-numeric value leaves
                // the stored rank value as it was.
                setFitRank( value );
            }
        }
        value = JSONUtils.getString( serverJObject, "fitnessLevel");
        if(value != null)
            setFitnessLevel(value.trim());
        value = JSONUtils.getString( serverJObject, "emailAddress");
        if(value != null)
            setEmailAddress(value);
        value = JSONUtils.getString( serverJObject, "heartRateMax");
        if(value != null)
            setHeartRateMax(value.trim());
        value = JSONUtils.getString( serverJObject, "heartRateSitting" );
        if(value != null)
            setHeartRateSitting(value.trim());
        value = JSONUtils.getString( serverJObject, "vo2Max");
        if(value != null)
            setVO2Max(value.trim());
        value = JSONUtils.getString( serverJObject, "weight");
        if(value != null)
            setWeight(value.trim());
        value = JSONUtils.getString( serverJObject, "weightGoal");
        if(value != null)
            setWeightGoal(value.trim());
        value = JSONUtils.getString( serverJObject, "height");
        if(value != null)
            setHeight(value.trim());
        value = JSONUtils.getString( serverJObject, "birthDate");
        if(value != null)
            setBirthDate(value);
        value = JSONUtils.getString( serverJObject, "odometer");
        if(value != null)
            setOdometer(value.trim());
        value = JSONUtils.getString( serverJObject, "unitOfMeasure");
        // The unit is applied last. Height and weight strings from the same payload are stored
        // without conversion.
        if(value != null)
            setUnitOfMeasure(value);
    }


    /**
     * Reports a change only when the stored change date is strictly later than the sync date. A
     * null sync date or no stored change date gives false.
     */
    public boolean hasProfileDataChangedSinceSyncDate(Date lastSyncDate) {
        if (lastSyncDate == null) return false;
        boolean changed = false;
        DebugLog.i(TAG, "hasProfileDataChangedSinceSyncDate()");
        String value = getStringValueForKey(Profile.TPREF_DATA_CHANGED_SINCE_LAST_SYNC);
        if(value != null) {
            Date dateLastProfileDataChanged = DateUtil.dateFromUTCDateTimeString(value);
            int compareValue = dateLastProfileDataChanged.compareTo(lastSyncDate);
            DebugLog.i(TAG, "Comparing: " + dateLastProfileDataChanged.toString() + " to " + lastSyncDate.toString());
            if(compareValue > 0) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Returns the current UTC time, unless the stored change date is the same or later. In that
     * case it returns the stored date plus one second, so each recorded change date is strictly
     * later than the one before. For example, if the stored date is 12:00:05 and now is also
     * 12:00:05, the result is 12:00:06.
     */
    public Date getProfileNextDataChangedDate() {
        DebugLog.i(TAG, "getProfileNextDataChangedDate()");
        // return only in UTC
        Date now = DateUtil.dateUTC();
        String value = getStringValueForKey(Profile.TPREF_DATA_CHANGED_SINCE_LAST_SYNC);
        if(value != null) {
            Date dateLastProfileDataChanged = DateUtil.dateFromUTCDateTimeString(value);
            int compareValue = now.compareTo(dateLastProfileDataChanged);
            DebugLog.i(TAG, "Comparing: " + now.toString() + " to " + dateLastProfileDataChanged.toString());
            if(compareValue <= 0 ) {
                // add 1 second to date
                now = DateUtil.addTimeInterval(dateLastProfileDataChanged, 1000L);
            }
        }
        return now;
    }

    public void setProfileDataChangeDate(Date newDataChangeDate) {
        DebugLog.i(TAG, "setProfileDataChangeDate()");
        // The change date is stored as a UTC string, which hasProfileDataChangedSinceSyncDate and
        // getProfileNextDataChangedDate parse back.
        String stringDataChangeDate = DateUtil.formatDateUTC(newDataChangeDate);
        setStringValueForKey(Profile.TPREF_DATA_CHANGED_SINCE_LAST_SYNC, stringDataChangeDate);
    }

    /**
     * Records a change only while tracking is on, so values applied before tracking starts never
     * mark the profile as changed. A null on one side and a value on the other counts as
     * different, and two nulls do not. Callers must read the old value before writing the new one,
     * or the comparison sees the new value twice.
     */
    public void setProfileChangedIfValuesDifferent( String a, String b ){

        //  return unless we are tracking profile changes (after server data comes in)
        if ( !this.isTrackingProfileChanges )
            return;

        boolean nullable = ((a == null && b != null) || (a != null && b == null));
        boolean notEqual = (a != null && b != null) && !a.equals(b);
        boolean valuesDifferent = nullable || notEqual;
        if ( valuesDifferent ){
            DebugLog.i(TAG, "setProfileChangedIfValuesDifferent: Values are different");
            this.setProfileDataChangeDate( this.getProfileNextDataChangedDate() );
        }
    }

    public void beginTrackingProfileDataChanges(){
        this.isTrackingProfileChanges = true;
    }

    public void endTrackingProfileDataChanges(){
        this.isTrackingProfileChanges = false;
    }

    /**
     * Helper method to get a string value for a named key.
     * @param key String containing the key value.
     * @return String value, or null for key-value pair is not saved.
     */
    String getStringValueForKey( String key ) {
        return sp.getString(key, null);
    }
    
    /**
     * Helper method to put a string value for a named key.
     * @param key String containing the key value.
     * @param value String containing the key value or preference value replacement.
     */
    void setStringValueForKey( String key, String value ) {
        SharedPreferences.Editor editor = sp.edit();
        // Passing null as the value removes the key, so the matching getter falls back to its
        // default. A failed commit is only logged and is not reported to the caller.
        editor.putString(key, value);
        
        // keep the Facebook access token out of the log
        String loggedValue = TPREF_FB_ACCESS_TOKEN.equals(key) ? "<hidden>" : value;
        boolean putIt = editor.commit();
        if(putIt)
            DebugLog.i(TAG, "putStringValueForKey: key = " + key + ": value = " + loggedValue + " was successful");
        else
            DebugLog.e(TAG, "SEVERE: putStringValueForKey: key = " + key + ": value = " + loggedValue + " was unsuccessful");
    }
    
    /**
     * Helper method to get a preference boolean.
     * @param key String key value representing the named preference.
     * @return Boolean value of the preference value.
     */
    boolean getBoolValueForKey( String key ) {
        return sp.getBoolean(key, false);
    }

    /**
     * Helper method to return a boolean value based on a key.
     * @param key String representing the key of the hash entry.
     * @param defaultvalue Boolean value to use if the preference is not saved.
     * @return Boolean value of the preference; true or false.
     */
    boolean getBoolValueForKey( String key, boolean defaultvalue ) {
        return sp.getBoolean(key, defaultvalue);
    }
    
    /**
     * Helper method to put a boolean value for a named key.
     * @param key String containing the key value.
     * @param value Boolean representing a preference value.
     */
    void setBoolValueForKey( String key, boolean value ) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        
        boolean putIt = editor.commit();
        if(putIt)
            DebugLog.i(TAG, "putBoolValueForKey: key = " + key + ": value = " + value + " was successful");
        else
            DebugLog.e(TAG, "SEVERE: putBoolValueForKey: key = " + key + ": value = " + value + " was unsuccessful");
    }

    /**
     * Helper method to get a long value for a named key.
     * @param key String containing the key value.
     * @return Long value, or 0 for key-value pair is not saved.
     */
    long getLongValueForKey(String key){
        // A missing expiry reads as 0.
        long value = sp.getLong(key, 0L);
        return value;
    }

    /**
     * Helper method to put a long value for a named key.
     * @param key String containing the key value.
     * @param value long containing the key value or preference value replacement.
     */
    void setLongValueForKey(String key, long value){
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        boolean putIt = editor.commit();
        if(putIt)
            DebugLog.i(TAG, "putLongValueForKey: key = " + key + ": value = " + value + " was successful");
        else
            DebugLog.e(TAG, "SEVERE: putLongValueForKey: key = " + key + ": value = " + value + " was unsuccessful");

    }
    
    /**
     * Erase a key value.
     * Debug logs an error message if the key value could not be removed.
     * @param key String of the key value to remove from the preferences.
     */
    void removeEntryForKey( String key ) {
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        
        boolean putIt = editor.commit();
        if(putIt)
            DebugLog.i(TAG, "removeEntryForKey: key = " + key + " was successful");
        else
            DebugLog.e(TAG, "SEVERE: removeEntryForKey: key = " + key + " was unsuccessful");
    }

    /**
     * Returns true if the profile instance has data in it.  This is different from the singleton instance existing or not.
     * @return True if the profile holds more than one stored entry.
     */
    public boolean hasData() {
        // The constructor always stores the first run date, so a profile with only that one entry
        // counts as having no data.
        return sp.getAll().size() > 1;
    }
    
    /**
     * Did the user see an information dialog about sensor connections? Used by the Minimum Impact operating mode.
     * @return Boolean value indicating if the user has seen the Bluetooth sensor information dialog or not.
     */
    public boolean userHasSeenSensorInfoDialog() {
        return getBoolValueForKey(TPREF_MIM_USER_HAS_SEEN_SENSOR_INFORMATION_DIALOG);
    }
    
    /**
     * Set the preference for having seen the information dialog about sensors. Used by the Minimum Impact operating mode.
     * @param status Boolean status used to set the preference regarding the status of the sensor information dialog.
     */
    public void setUserHasSeenSensorInfoDialog(boolean status) {
        setBoolValueForKey(TPREF_MIM_USER_HAS_SEEN_SENSOR_INFORMATION_DIALOG, status);
    }
    
    /**
     * Did the user tell the system not to again scan for a heart rate monitor? Used by the Minimum Impact operating mode.
     * @return Boolean value indicating if the user has opted out of heart rate monitor connections or not.
     */
    public boolean userHasOptedOutOfHeartRateMonitoring() {
        return getBoolValueForKey(TPREF_MIM_USER_HAS_OPTED_OUT_OF_HEART_RATE_MONITORING);
    }
    
    /**
     * Set whether the user tells the system not to again scan for a heart rate monitor. Used by the Minimum Impact operating mode.
     * @param status Boolean status used to set whether the user wants to opt out of heart rate monitoring.
     */
    public void setUserHasOptedOutOfHeartRateMonitoring(boolean status) {
        setBoolValueForKey(TPREF_MIM_USER_HAS_OPTED_OUT_OF_HEART_RATE_MONITORING, status);
    }
}
