/*
 * Keeps an app's game state: experience and badge definitions, the experiences and badges earned,
 * a running point total, sync dates and a pending-reward flag. It holds all of this in one
 * Gson-archived object that is written to a JSON file after each change. A single instance is
 * created by getInstance(context), which first tries to load the file. Static record methods send
 * each event to an installed AppGameManager if there is one; otherwise they record it locally, as
 * the directly* variants always do. Public instance methods take one reentrant lock around private
 * underscore methods, which assume the lock is already held.
 */
package com.elvalio.kit.rewards;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Repository for game-related items such as experiences (game points), badges, and game levels.
 */
public class GameManager {
	
	/**
	 * Log tag for the DebugLog calls in the two record methods.
	 */
	private final static String TAG = "GameManager";
	
	/**
	 * Static, and set by every constructor call. Both loading and _saveArchive read it, so nothing
	 * can be saved until a GameManager has been built.
	 */
	private static Context context = null;
	
	// Archive
	
	private final static String archiveFileName = "itmp_gameManagerArchive.json";
	
	/**
	 * Holds all persisted state. FileUtil gets the Gson type and the file name from it through the
	 * GsonArchiveObject methods.
	 */
	class GameManagerArchive implements FileUtil.GsonArchiveObject {
		
		@Override
		public Type getType() {
			return archiveType;
		}

		@Override
		public String getArchiveFileName() {
			return archiveFileName;
		}
		
		// Product-defined games
		ArrayList<GameExperienceDefinition> 	gameExperienceDefinitions;
		/**
		 * Definitions are only appended, never removed. Path lookups return the first entry whose
		 * path matches.
		 */
		ArrayList<GameBadgeDefinition>			gameBadgeDefinitions;
		
		// Runtime-captured game play data
		ArrayList<GameEventDefinition>			gameEventHistory;
		
		float									pctCompleted;
		int										gameEventPointsTotal;
		
		ArrayList<GameExperienceRecord>			gameExperienceHistory;
		ArrayList<GameExperienceRecord>			gameExperiencePointsHistory;
		int										gameExperiencePointsTotal;
		/**
		 * Stays null until setExperiencesLastSyncDate is called. Only that setter and its getter
		 * use it.
		 */
		Date									experiencesLastSyncDate;
		
		ArrayList<GameBadgeRecord>				badgesEarned;
		Date									badgesLastSyncDate;
		
		GameLevelDefinition.GameLevelId			level;
		
		/**
		 * Set to true by every locally recorded experience. Set to false only by
		 * userAcknowledgedPendingExperiencePoints.
		 */
		boolean									hasPendingReward;			// Track whether GameManager should tell app to show new Experience Points alerts
		
		/**
		 * Starts every list empty and both sync dates null, so a manager built without a file can
		 * append and scan at once without null checks.
		 */
		protected GameManagerArchive() {
			// Product-defined games
			gameExperienceDefinitions = new ArrayList<GameExperienceDefinition>();
			gameBadgeDefinitions = new ArrayList<GameBadgeDefinition>();
			
			// Runtime-captured game play data
			gameEventHistory = new ArrayList<GameEventDefinition>();
			gameExperienceHistory = new ArrayList<GameExperienceRecord>();
			gameExperiencePointsHistory = new ArrayList<GameExperienceRecord>();
			badgesEarned = new ArrayList<GameBadgeRecord>();
			
			experiencesLastSyncDate = null;
			badgesLastSyncDate = null;
		}
	}
	
	/**
	 * The TypeToken captures the archive class for Gson; getType hands this value to FileUtil for
	 * deserializing.
	 */
	private final static Type archiveType = new TypeToken<GameManagerArchive>(){}.getType();



	/**
	 * Returns null when FileUtil yields nothing, and getInstance(context) then builds another
	 * manager with an empty archive.
	 */
	private static GameManager loadFromArchive(Context context) {
		// Assigns the static singleton as a side effect before loading finishes;
		// getInstance(context) overwrites it with this method's result.
		instance = new GameManager(context);
		// Passes the new manager's empty archive only as the descriptor of type and file name. The
		// loaded object replaces it below.
		GameManagerArchive ga = (GameManagerArchive)FileUtil.unarchiveObjectFromFile(context, instance.archive);
		if (ga == null)
			return null;
		
		instance.archive = ga;
		return instance;
	}
	
	/**
	 * Writes the whole archive, not just the field that changed. Callers invoke it after each
	 * change while holding the lock.
	 */
	private void _saveArchive() {
		FileUtil.archiveObjectToFile(context, archive);
	}
	
	private GameManagerArchive archive = null;
	/**
	 * A ReentrantLock, so a thread that already holds it can take it again. _recordEarnedBadge
	 * relies on this when it calls the locking getGameBadgeDefinitionByPath.
	 */
	private Lock gameManagerLock;

	// Game Manager is a singleton.
	private static GameManager instance = null;
	
	/**
	 * Every static record, sync-free entry point goes through here, so they all throw until
	 * getInstance(context) or setAppGameManager has run once.
	 */
	synchronized public static GameManager getInstance() {
		if(instance == null)
			throw new RuntimeException("Game Manager requires context to operate. Please call getInstance(context) first!!!");
		return instance;
	}
	
	/**
	 * Synchronized on the class, like the other two static accessors, so only one thread can
	 * create the singleton. The context argument is ignored once an instance exists.
	 */
	synchronized public static GameManager getInstance(Context context) {
		if(instance == null) {
			instance = loadFromArchive(context);
			// Null means the archive file gave no object, so the manager starts with empty lists,
			// zero totals and null dates.
			if (instance == null) 
				instance = new GameManager(context);
		}
		
		return instance;
	}

	private GameManager(Context context2) {
		// Keeps the application context rather than the passed one, because the field is static
		// and outlives any single component.
		GameManager.context = context2.getApplicationContext();
		archive = new GameManagerArchive();
		gameManagerLock = new ReentrantLock();
	}
	
	public static void addDelegate(GameManagerDelegate delegate)
	{

	}
	
	public static void removeDelegate(GameManagerDelegate delegate)
	{

	}

	// =========================================
	// Game-backend Synchronization
	//
	
	private AppGameManager appGameManager = null;

	/**
	 * Set an AppGameManager that GameManager forwards recorded experiences and badges to
	 *
	 */
	synchronized public static void setAppGameManager(Context context, AppGameManager appGameManager){
		// Builds the manager if needed, so this can be the first call. Passing null sends the
		// static record methods back to local recording.
		GameManager.getInstance(context).appGameManager = appGameManager;
	}
	
	/**
	 * Receives every event that a non-direct static record method would otherwise store. While one
	 * is set, GameManager keeps nothing of the forwarded event itself.
	 */
	public interface AppGameManager {
	    /**
	     * Record a BadgeRecord
	     */
		public void recordBadgeRecord(GameBadgeRecord badgeRecord);

		/**
		 * Record a BadgeRecord
		 */
		public void recordBadgeRecord(GameBadgeRecord badgeRecord, boolean isManual);

		/**
		 * Record an ExperienceRecord
		 */
		public void recordExperienceRecord(GameExperienceRecord experienceRecord);

		/**
		 * Record an ExperienceRecord
		 */
		public void recordExperienceRecord(GameExperienceRecord experienceRecord, boolean isManual);
		
		/**
		 * Record a EarnedBadge, with it's path and date specified
		 */
		public void recordEarnedBadge(String badgePath, Date eventDate);
		
		/**
		 * The static overloads call this with occurrences 1 unless given, uniqueContext null
		 * except from the String overload, and the current time unless a date is given.
		 */
		public void recordGameExperience(String experiencePath, int occurrences, String uniqueContext, Date eventDate);
	}
	
	public Date getExperiencesLastSyncDate() {
		gameManagerLock.lock();
        Date ret = _getExperiencesLastSyncDate();
        gameManagerLock.unlock();
        return ret;
	}
	
	private Date _getExperiencesLastSyncDate() {
		return archive.experiencesLastSyncDate;
	}
	
	/**
	 * The new value is written to the file at once, under the lock.
	 */
	public void setExperiencesLastSyncDate(Date value) {
		gameManagerLock.lock();
        _setExperiencesLastSyncDate(value);
        gameManagerLock.unlock();
	}
	
	private void _setExperiencesLastSyncDate(Date value) {
		archive.experiencesLastSyncDate = value;
		_saveArchive();
	}

	public Date getBadgesLastSyncDate() {
		gameManagerLock.lock();
		Date ret = _getBadgesLastSyncDate();
		gameManagerLock.unlock();
		return ret;
	}
	
	private Date _getBadgesLastSyncDate() {
		return archive.badgesLastSyncDate;
	}

	/**
	 * Like the experiences setter, this saves the whole archive as soon as the field is set.
	 */
	public void setBadgesLastSyncDate(Date value) {
		gameManagerLock.lock();
        _setBadgesLastSyncDate(value);
        gameManagerLock.unlock();
	}
	
	private void _setBadgesLastSyncDate(Date value) {
		archive.badgesLastSyncDate = value;
		_saveArchive();
	}

	public void resetGameData() {
		gameManagerLock.lock();
		_resetGameData();
		gameManagerLock.unlock();
	}

	/**
	 * Zeroes only the two totals; the histories, earned badges, definitions, sync dates and
	 * pending flag stay. After a reset, getExperiencePointsBalance returns 0 while
	 * getExperiencePointsBalanceForPath still sums the kept history.
	 */
	private void _resetGameData() {
		archive.gameEventPointsTotal = 0;
		archive.gameExperiencePointsTotal = 0;
		_saveArchive();
	}

	// =========================================
	// Game Definition methods
	//

	public void addGameExperienceDefinition(GameExperienceDefinition experience) {
		gameManagerLock.lock();
	    // Builds a new definition from name, description, point value, icon name and path. Later
	    // changes to the caller's object do not reach the stored list, and only these five values
	    // are carried over.
	    _addGameExperienceDefinition(new GameExperienceDefinition(experience.getName(), experience.getDescription(), experience.experiencePointsValue, experience.getIconName(), experience.getPath())); // make a copy just to be safe
	    gameManagerLock.unlock();
	}
	private void _addGameExperienceDefinition(GameExperienceDefinition experience) {
		// No duplicate check: adding a second definition with an existing path stores it, but
		// lookups by path still return the first.
		archive.gameExperienceDefinitions.add(experience);
		_saveArchive();
	}
	
	public GameExperienceDefinition getGameExperienceDefinitionByPath(String path) {
		gameManagerLock.lock();
	    GameExperienceDefinition ret = _getGameExperienceDefinitionByPath(path);
	    gameManagerLock.unlock();
	    return ret;
	}
	
	private GameExperienceDefinition _getGameExperienceDefinitionByPath(String path) {
		GameExperienceDefinition ret = null;
		
		// Stops at the first match. Definitions with a null path are skipped, and a null argument
		// matches nothing because equals(null) is false.
		for (int n = 0; n < archive.gameExperienceDefinitions.size(); n++) {
			GameExperienceDefinition experienceDefinition = archive.gameExperienceDefinitions.get(n);
			String defPath = experienceDefinition.getPath();
			if (defPath != null && defPath.equals(path)) {
				ret = experienceDefinition;
				break;
			}
		}
		
		if (ret == null)
			return null;
		
		// Return a copy (ideally, immutable objects would avoid the copy)
		return new GameExperienceDefinition(ret.getName(), ret.getDescription(), ret.experiencePointsValue, ret.getIconName(), ret.getPath());
	}
	
	public void addGameBadgeDefinition(GameBadgeDefinition badge) {
		gameManagerLock.lock();
	    _addGameBadgeDefinition(GameBadgeDefinition.definitionWithBadgeDefinition(badge));	// make a copy just to be safe
	    gameManagerLock.unlock();
	}
	/**
	 * Appends even when the path already exists; getGameBadgeDefinitionByPath keeps returning the
	 * earliest entry.
	 */
	private void _addGameBadgeDefinition(GameBadgeDefinition badge) {
		archive.gameBadgeDefinitions.add(badge);
		_saveArchive();
	}
	
	public GameBadgeDefinition getGameBadgeDefinitionByPath(String path) {
		gameManagerLock.lock();
        GameBadgeDefinition ret = _getGameBadgeDefinitionByPath(path);
        gameManagerLock.unlock();
        return ret;
	}

    private GameBadgeDefinition _getGameBadgeDefinitionByPath(String path){
    	GameBadgeDefinition ret = null;

    	for (int n = 0; n < archive.gameBadgeDefinitions.size(); n++) {
        	GameBadgeDefinition badgeDefinition = archive.gameBadgeDefinitions.get(n);
        	String defPath = badgeDefinition.getPath();
        	if (defPath != null && defPath.equals(path)) {
        		ret = badgeDefinition;
        		break;
        	}
        }
    	
    	// Null when no definition matches; otherwise the match is passed through
    	// definitionWithBadgeDefinition before it is returned.
    	return ret != null ? GameBadgeDefinition.definitionWithBadgeDefinition(ret) : ret;
    }
    

	
	
	// =========================================
	// Runtime methods
	//
	
	public void recordGameEvent(String eventId) {
	}
	
	// =========================================
	// Public "Read" Methods!!!
	//
	
    public int getExperiencePointsBalance() {
        // Returns the running total kept by _recordGamePointsForExperienceRecord, not a sum over
        // the history, and takes no lock.
        return archive.gameExperiencePointsTotal;
    }

	/**
	 * Sums getPoints over history records whose definition path equals the argument. It returns 0
	 * for an empty history, an unknown path or a null path.
	 */
	public int getExperiencePointsBalanceForPath(String path){
		int ret = 0;

		// getExperienceHistory takes the lock and builds its own list, so this loop runs without
		// the lock over that separate list.
		ArrayList<GameExperienceRecord> allRecords = getExperienceHistory();
		for (GameExperienceRecord experienceRecord:allRecords){
			String experiencePath = experienceRecord.experienceDefinition.getPath();
			if (experiencePath != null && experiencePath.equals(path)){
				ret += experienceRecord.getPoints();
			}
		}

		return ret;
	}

    public ArrayList<GameExperienceRecord> getExperienceHistory() {
        gameManagerLock.lock();
        ArrayList<GameExperienceRecord> ret = new ArrayList<GameExperienceRecord>();
        for (int n = 0; n < archive.gameExperienceHistory.size(); n++) {
            // Each stored record is returned through recordWithExperienceRecord, not as the list
            // element itself.
            ret.add(GameExperienceRecord.recordWithExperienceRecord(archive.gameExperienceHistory.get(n)));
        }
        gameManagerLock.unlock();
        return ret;
    }
    
    public ArrayList<GameExperienceDefinition> getExperienceDefinitions() {
    	gameManagerLock.lock();
        ArrayList<GameExperienceDefinition> ret = new ArrayList<GameExperienceDefinition>();
        // The new list holds the stored definition objects themselves, unlike
        // getGameExperienceDefinitionByPath, so changing an element here changes the in-memory
        // definition.
        ret.addAll(archive.gameExperienceDefinitions);
        gameManagerLock.unlock();
        return ret;
    }
	
	public GameExperienceRecord getCompletedExperienceWithDefinition(GameExperienceDefinition experienceDefinition) {
		gameManagerLock.lock();
	    GameExperienceRecord ret = _getCompletedExperienceWithDefinition(experienceDefinition);
	    gameManagerLock.unlock();
	    return ret;
	}
	
	private GameExperienceRecord _getCompletedExperienceWithDefinition(GameExperienceDefinition experienceDefinition) {
		GameExperienceRecord ret = null;
        // The loop has no break, so the last matching record wins. For example, if two records for
        // the same definition were appended, the later one is returned.
        for (int n = 0; n < archive.gameExperienceHistory.size(); n++) {
			GameExperienceRecord experienceRecord = archive.gameExperienceHistory.get(n);
			// Compares the expDefinitionPath field directly rather than getPath(). A null argument
			// throws NullPointerException as soon as the history holds a record.
			String defId = experienceRecord.experienceDefinition.expDefinitionPath;
			if (defId != null && defId.equals(experienceDefinition.expDefinitionPath)) {
				// Return a copy
				ret = GameExperienceRecord.recordWithExperienceRecord(experienceRecord);
			}
		}
        
        return ret;
	}
	
	public GameExperienceRecord getCompletedExperienceWithClientId(String clientId) {
		gameManagerLock.lock();
	    GameExperienceRecord ret = _getCompleteExperienceWithClientId(clientId);
	    gameManagerLock.unlock();
	    return ret;
	}
	
	private GameExperienceRecord _getCompleteExperienceWithClientId(String clientId) {
		GameExperienceRecord ret = null;
        // Same scan as the definition lookup: the last record with an equal non-null clientId is
        // returned. A null clientId finds nothing.
        for (int n = 0; n < archive.gameExperienceHistory.size(); n++) {
			GameExperienceRecord experienceRecord = archive.gameExperienceHistory.get(n);
			String expClientId = experienceRecord.clientId;
			if (expClientId != null && expClientId.equals(clientId)) {
				// Return a copy
				ret = GameExperienceRecord.recordWithExperienceRecord(experienceRecord);
			}
		}
        
        return ret;
	}

	public GameExperienceRecord getCompletedExperienceWithServerId(String serverId){
		gameManagerLock.lock();
		GameExperienceRecord ret = _getCompleteExperienceWithServerId(serverId);
		gameManagerLock.unlock();
		return ret;
	}

	private GameExperienceRecord _getCompleteExperienceWithServerId(String serverId){
		GameExperienceRecord ret = null;
		// The last record with an equal server id wins. Server ids are set only by
		// updateExperienceRecordWithClientId.
		for (int n = 0; n < archive.gameExperienceHistory.size(); n++) {
			GameExperienceRecord experienceRecord = archive.gameExperienceHistory.get(n);
			String experienceServerId = experienceRecord.serverId;
			if (experienceServerId != null && experienceServerId.equals(serverId)){
				ret = GameExperienceRecord.recordWithExperienceRecord(experienceRecord);
			}
		}
		return ret;
	}

	public ArrayList<GameBadgeRecord> getEarnedBadges(){
		gameManagerLock.lock();
		ArrayList<GameBadgeRecord> ret = _getEarnedBadges();
		gameManagerLock.unlock();
		return ret;
	}

	private ArrayList<GameBadgeRecord> _getEarnedBadges(){
		ArrayList<GameBadgeRecord> ret = new ArrayList<>();
		// Builds a fresh list so callers cannot add to or remove from the archived badge list.
		for (int n = 0; n < archive.badgesEarned.size(); n++){
			ret.add(GameBadgeRecord.recordWithBadgeRecord(archive.badgesEarned.get(n)));
		}
		return ret;
	}

	public GameBadgeRecord getEarnedBadgeWithClientId(String clientId) {
		gameManagerLock.lock();
        GameBadgeRecord ret = _getEarnedBadgeWithClientId(clientId);
        gameManagerLock.unlock();
        return ret;
	}
	
	private GameBadgeRecord _getEarnedBadgeWithClientId(String clientId) {
		GameBadgeRecord ret = null;
		// Keeps scanning after a match, so with duplicate client ids the most recently earned
		// badge is returned.
		for (int n = 0; n < archive.badgesEarned.size(); n++) {
			GameBadgeRecord badgeRecord = archive.badgesEarned.get(n);
			String badgeClientId = badgeRecord.clientId;
			if (badgeClientId != null && badgeClientId.equals(clientId)) {
				// Return a copy
				ret = GameBadgeRecord.recordWithBadgeRecord(badgeRecord);
			}
		}
		return ret;
	}

	public GameBadgeRecord getEarnedBadgeWithServerId(String serverId){
		gameManagerLock.lock();
		GameBadgeRecord ret = _getEarnedBadgeWithServerId(serverId);
		gameManagerLock.unlock();
		return ret;
	}

	private GameBadgeRecord _getEarnedBadgeWithServerId(String serverId){
		GameBadgeRecord ret = null;
		// Server ids are set only by updateBadgeRecordWithClientId, so records not yet updated
		// never match.
		for (int n = 0; n < archive.badgesEarned.size(); n++) {
			GameBadgeRecord badgeRecord = archive.badgesEarned.get(n);
			String badgeServerId = badgeRecord.serverId;
			if (badgeServerId != null && badgeServerId.equals(serverId)){
				ret = GameBadgeRecord.recordWithBadgeRecord(badgeRecord);
			}
		}
		return ret;
	}

	public GameBadgeRecord getEarnedBadgeWithDefinition(GameBadgeDefinition badgeDefinition){
		gameManagerLock.lock();
		GameBadgeRecord ret = _getEarnedBadgeWithDefinition(badgeDefinition);
		gameManagerLock.unlock();
		return ret;
	}

	private GameBadgeRecord _getEarnedBadgeWithDefinition(GameBadgeDefinition badgeDefinition){
		GameBadgeRecord ret = null;
		for (int n = 0; n < archive.badgesEarned.size(); n++){
			GameBadgeRecord badgeRecord = archive.badgesEarned.get(n);
			String path = badgeRecord.badgeDefinition.getPath();
			// Records whose definition path is null are skipped. A null argument throws
			// NullPointerException once any badge has been earned.
			if (path != null && path.equals(badgeDefinition.getPath()))
				ret = GameBadgeRecord.recordWithBadgeRecord(badgeRecord);
		}
		return ret;
	}

	public ArrayList<GameBadgeDefinition> getBadgeDefinitions(){
		gameManagerLock.lock();
		// The copy constructor shares the stored definition objects, as getExperienceDefinitions
		// does.
		ArrayList<GameBadgeDefinition> ret = new ArrayList<GameBadgeDefinition>(archive.gameBadgeDefinitions);
		gameManagerLock.unlock();
		return ret;
	}
	
	public GameLevelDefinition getCurrentGameLevel() {
		return null;
	}
	
	
	private void loadGameLevels() {
		
	}
	
	public boolean hasPendingExperiencePoints() {
		// Read without the lock. It stays true from the first recorded experience until
		// acknowledgement.
		return archive.hasPendingReward;
	}
	
	private void checkForNewLevel() {
	}
	
	private void checkForNewAchievements() {
		
	}
	
	/**
	 * Record a game experience to GameManager from specified path
     * @param experiencePath  
	 */
    public static void recordGameExperience(String experiencePath) {
    	// Throws through getInstance() if the manager has not been created. With an AppGameManager
    	// installed the event is only forwarded; otherwise it is recorded here once, dated now.
    	GameManager gameManager = getInstance();
		if (gameManager.appGameManager != null)
			gameManager.appGameManager.recordGameExperience(experiencePath, 1, null, new Date());
		else
			gameManager.recordGameExperience(experiencePath, 1, null, new Date());
    }

	/**
	 * Directly record a game experience to GameManager, bypassing the AppGameManager
	 * @param experiencePath
	 */
	public static void directlyRecordGameExperience(String experiencePath){
		// Always records locally, even when an AppGameManager is set. This suits events that came
		// back from that manager and must not be forwarded again.
		GameManager gameManager = getInstance();
		gameManager.recordGameExperience(experiencePath, 1, null, new Date());
	}
	
	/**
	 * Record a game experience to GameManager from specified path with occurred date specified
	 * @param experiencePath
	 * @param occurDate
	 */
	public static void recordGameExperience(String experiencePath, Date occurDate) {
		// The given date becomes the record's eventDate unchanged, and null is passed on as is.
		GameManager gameManager = getInstance();
		if (gameManager.appGameManager != null)
			gameManager.appGameManager.recordGameExperience(experiencePath, 1, null, occurDate);
		else
			gameManager.recordGameExperience(experiencePath, 1, null, occurDate);
	}

	/**
	 * Directly record a game experience to GameManager with occurred date specified, bypassing the AppGameManager
	 * @param experiencePath
	 * @param occurDate
	 */
	public static void directlyRecordGameExperience(String experiencePath, Date occurDate) {
		GameManager gameManager = getInstance();
		gameManager.recordGameExperience(experiencePath, 1, null, occurDate);
	}

    /**
     * Record a game experience to GameManager from specified path with unique context specified
     * @param  experiencePath
     * @param  uniqueContext
     */
    public static void recordGameExperience(String experiencePath, String uniqueContext) {
    	// The uniqueContext is stored on the record as given. Nothing here checks it against
    	// earlier records, so repeated calls add points each time.
    	GameManager gameManager = getInstance();
		if (gameManager.appGameManager != null)
			gameManager.appGameManager.recordGameExperience(experiencePath, 1, uniqueContext, new Date());
		else
			gameManager.recordGameExperience(experiencePath, 1, uniqueContext, new Date());
    }

    /**
     * Directly record a game experience to GameManager with unique context, bypassing the AppGameManager
     * @param  experiencePath
     * @param  uniqueContext
     */
    public static void directlyRecordGameExperience(String experiencePath, String uniqueContext) {
		GameManager gameManager = getInstance();
		gameManager.recordGameExperience(experiencePath, 1, uniqueContext, new Date());
	}




    /**
	 * Record a game experience to GameManager from specified path with many occurrences
	 * @param experiencePath
	 * @param occurrences
	 */
	public static void recordGameExperience(String experiencePath, int occurrences) {
    	// Occurrences are not range-checked: 0 still appends a record and sets the pending flag
    	// but adds no points, and a negative count lowers the total.
    	GameManager gameManager = getInstance();
		if (gameManager.appGameManager != null)
			gameManager.appGameManager.recordGameExperience(experiencePath, occurrences, null, new Date());
		else
			gameManager.recordGameExperience(experiencePath, occurrences, null, new Date());
	}

	/**
	 * Directly record a game experience to GameManager with many occurrences, bypassing the AppGameManager
	 * @param experiencePath
	 * @param occurrences
	 */
	public static void directlyRecordGameExperience(String experiencePath, int occurrences) {
		GameManager gameManager = getInstance();
		gameManager.recordGameExperience(experiencePath, occurrences, null, new Date());
	}

    /**
     * Record a game experience to GameManager from specified path with many occurrences and date specified
     * @param experiencePath
     * @param occurrences
     * @param occurDate
     */
    public static void recordGameExperience(String experiencePath, int occurrences, Date occurDate) {
    	// Combines an explicit count and date; the routing is the same as in the other non-direct
    	// overloads.
    	GameManager gameManager = getInstance();
		if (gameManager.appGameManager != null)
			gameManager.appGameManager.recordGameExperience(experiencePath, occurrences, null, occurDate);
		else
			gameManager.recordGameExperience(experiencePath, occurrences, null, occurDate);
    }

    public static void directlyRecordGameExperience(String experiencePath, int occurrences, Date occurDate){
       		GameManager gameManager = getInstance();
        	gameManager.recordGameExperience(experiencePath, occurrences, null, occurDate);
    	}

    /**
     * The static overloads all end here. An unknown path is only logged: no record is stored and
     * nothing is saved.
     */
    private void recordGameExperience(String experiencePath, int occurrences, String uniqueContext, Date occurDate) {
		DebugLog.i(TAG, "recordGameExperience(): "+experiencePath);

		// The definition is looked up through the locking public getter before the lock below is
		// taken. The result is a new instance, so the record does not share the stored definition.
		GameExperienceDefinition experienceDef = getGameExperienceDefinitionByPath(experiencePath);
		if(experienceDef != null) {
			GameExperienceRecord record = new GameExperienceRecord();
			record.experienceDefinition = experienceDef;
			record.eventDate = occurDate;
			record.occurrences = occurrences;
			record.uniqueContext = uniqueContext;
			
    		// Held across the append, the total update and the save, so another thread sees either
    		// none or all of them.
    		gameManagerLock.lock();
            _recordGamePointsForExperienceRecord(record);
            gameManagerLock.unlock();
    	}
	}
    
    public void recordExperienceRecord(GameExperienceRecord experienceRecord){
    	recordExperienceRecord(experienceRecord, false);
    }
    
    public void recordExperienceRecord(GameExperienceRecord experienceRecord, boolean isManualRecord){
        // The copy is made even when the event is forwarded, but the AppGameManager gets the
        // caller's record itself. isManualRecord is used only for forwarding.
        GameExperienceRecord copy = GameExperienceRecord.recordWithExperienceRecord(experienceRecord);     
        if(appGameManager != null)
        	appGameManager.recordExperienceRecord(experienceRecord, isManualRecord);
        else {
        	gameManagerLock.lock();    
        	_recordExperienceRecord(copy);
        	gameManagerLock.unlock();
        }
    }

	public void directlyRecordExperienceRecord(GameExperienceRecord experienceRecord){
		// Stores the copy, so later changes to the caller's record do not change the archived
		// history.
		GameExperienceRecord copy = GameExperienceRecord.recordWithExperienceRecord(experienceRecord);
		gameManagerLock.lock();
		_recordExperienceRecord(copy);
		gameManagerLock.unlock();
	}
    
    /**
     * Uses the record's own occurrences and definition. A record with a null definition throws
     * NullPointerException when the total is computed.
     */
    private void _recordExperienceRecord(GameExperienceRecord experienceRecord){
        _recordGamePointsForExperienceRecord(experienceRecord);    	
    }
	
	private void _recordGamePointsForExperienceRecord(GameExperienceRecord record) {
		archive.gameExperienceHistory.add(record);
		
		// Adds occurrences times the definition's point value. For example, a running total of 50
		// with 3 occurrences of a 10-point experience becomes 80.
		archive.gameExperiencePointsTotal = archive.gameExperiencePointsTotal + (record.occurrences * record.experienceDefinition.experiencePointsValue);
		archive.hasPendingReward = true;
		// Passes the new running total, not the points this record added.
		notifyNewExperiencePointsAwarded(archive.gameExperiencePointsTotal);
		
		// Check the runtime environment to see if there either (1) any new achievements have been obtained or (2) a change in game level
		checkForNewAchievements();
		checkForNewLevel();
		
		// Saved last so one file write covers the new record, the total and the pending flag.
		_saveArchive();
	}
	
	public static void recordEarnedBadge(String badgePath) {
		// Forwards with the current time when an AppGameManager is set; otherwise it takes the
		// local locked path.
		GameManager gameManager = getInstance();
		if (gameManager.appGameManager != null)
			gameManager.appGameManager.recordEarnedBadge(badgePath, new Date());
		else
			directlyRecordEarnedBadge(badgePath);
	}

	public static void directlyRecordEarnedBadge(String badgePath) {
		GameManager gameManager = getInstance();
		// The lock is held while _recordEarnedBadge looks up the definition, which locks again on
		// the same thread.
		gameManager.gameManagerLock.lock();
		gameManager._recordEarnedBadge(badgePath, new Date());
		gameManager.gameManagerLock.unlock();
	}
	
	public static void recordEarnedBadge(String badgePath, Date eventDate) {
		GameManager gameManager = getInstance();
		if (gameManager.appGameManager != null)
			gameManager.appGameManager.recordEarnedBadge(badgePath, eventDate);
		else
			directlyRecordEarnedBadge(badgePath, eventDate);
	}
	
	public static void directlyRecordEarnedBadge(String badgePath, Date eventDate){
		GameManager gameManager = getInstance();
		gameManager.gameManagerLock.lock();
		gameManager._recordEarnedBadge(badgePath, eventDate);
		gameManager.gameManagerLock.unlock();
	}
	
	/**
	 * Record an earned badge for the badge definition at the given path.
	 * @param badgePath
	 * @param eventDate
	 */
	private void _recordEarnedBadge(String badgePath, Date eventDate){
		DebugLog.i(TAG, "_recordEarnedBadge(): "+badgePath);
		
		// Re-enters the lock held by the caller. A path with no badge definition ends the call
		// without storing or saving anything.
		GameBadgeDefinition badgeDef = getGameBadgeDefinitionByPath(badgePath);
		if(badgeDef != null){
			GameBadgeRecord record = new GameBadgeRecord();
			record.badgeDefinition = badgeDef;
			record.eventDate = eventDate;
			// Earned badges are not deduplicated, so recording the same path twice stores two
			// records.
			archive.badgesEarned.add(record);
			_saveArchive();
			// Notified only after the save, once the badge is in the archive.
			notifyNewBadgeAwarded(badgeDef);
		}
	}
	
	public static void recordBadgeRecord(GameBadgeRecord badgeRecord){
		recordBadgeRecord(badgeRecord, false);
	}
	
	public static void recordBadgeRecord(GameBadgeRecord badgeRecord, boolean isManualRecord){
        GameManager gameManager = getInstance();
        // As with experience records, the copy is stored only on the local path, and the original
        // goes to the AppGameManager.
        GameBadgeRecord copy = GameBadgeRecord.recordWithBadgeRecord(badgeRecord);
		if (gameManager.appGameManager != null) {
			gameManager.appGameManager.recordBadgeRecord(badgeRecord, isManualRecord);
			return;
		}
		gameManager.gameManagerLock.lock();
        gameManager._recordBadgeRecord(copy);  
        gameManager.gameManagerLock.unlock();
    }

	public static void directlyRecordBadgeRecord(GameBadgeRecord badgeRecord){
		GameManager gameManager = getInstance();
		GameBadgeRecord copy = GameBadgeRecord.recordWithBadgeRecord(badgeRecord);
		gameManager.gameManagerLock.lock();
		gameManager._recordBadgeRecord(copy);
		gameManager.gameManagerLock.unlock();
	}
    
    private void _recordBadgeRecord(GameBadgeRecord badgeRecord){
        // Appended without checking client or server ids, then saved before the notification.
        archive.badgesEarned.add(badgeRecord);
        _saveArchive();
        notifyNewBadgeAwarded(badgeRecord.badgeDefinition);
    }
	
	public boolean updateBadgeRecordWithClientId(String clientId, String serverId, Date transactionDate) {
		boolean ret = false;
		
		gameManagerLock.lock();
		GameBadgeRecord badgeRecord = null;
		// Scans the whole list, so the last record with that client id is the one updated. A null
		// clientId matches nothing.
		for (GameBadgeRecord r : archive.badgesEarned)
			if (r.clientId != null && r.clientId.equals(clientId))
				badgeRecord = r;
		// Returns false and skips the save when no record matches. On a match it sets serverId and
		// lastTransactionDate and writes the archive.
		if (badgeRecord != null) {
			badgeRecord.serverId = serverId;
			badgeRecord.lastTransactionDate = transactionDate;
			_saveArchive();
			ret = true;
		}
		gameManagerLock.unlock();
		
		return ret;
	}
	
	public boolean updateExperienceRecordWithClientId(String clientId, String serverId, Date transactionDate) {
		boolean ret = false;
		
		gameManagerLock.lock();
		GameExperienceRecord experienceRecord = null;
		// Same matching as the badge version: the last experience record with an equal non-null
		// client id is updated.
		for (GameExperienceRecord r : archive.gameExperienceHistory)
			if (r.clientId != null && r.clientId.equals(clientId))
				experienceRecord = r;
		if (experienceRecord != null) {
			experienceRecord.serverId = serverId;
			experienceRecord.lastTransactionDate = transactionDate;
			_saveArchive();
			ret = true;
		}
		gameManagerLock.unlock();
		
		return ret;
	}

	public static void userAcknowledgedPendingExperiencePoints() {
		GameManager gameManager = getInstance();
		gameManager._userAcknowledgedPendingExperiencePoints();
	}
	
	private void _userAcknowledgedPendingExperiencePoints() {
		gameManagerLock.lock();
		// The cleared flag is not saved here. It reaches the file only with the next call that
		// writes the archive.
		archive.hasPendingReward = false;
		gameManagerLock.unlock();
		
		// Called after the lock is released, so the notification runs without holding the
		// manager's lock.
		notifyNewExperiencePointsAcknowledgement();
	}

	public interface GameManagerDelegate {
		public void playerDidEarnBadge();
		public void playerDidEarnNewExperiencePoints();
		public void playerDidAcknowledgeNewExperiencePoints();
	}
	
	private static final String kGameManagerPlayerDidEarnBadge = "playerDidEarnBadge";
	private static final String kGameManagerPlayerDidEarnExperiencePoints = "playerDidEarnExperiencePoints";
	private static final String kGameManagerPlayerDidAcknowledgeNewExperiencePoints = "playerDidAcknowledgeNewExperiencePoints";

	
	private static void notifyNewBadgeAwarded(GameBadgeDefinition definition) {
		
	}

	private static void notifyNewExperiencePointsAwarded(int experiencePoints) {
		
	}

	private static void notifyNewExperiencePointsAcknowledgement() {
		
	}
	
	public static void syncBadges(){
		
	}
	public static void syncBadgesFromDate(Date startDate, Date endDate){
		
	}
	public static void syncExperiences(){
		
	}
	public static void syncExperiencesFromDate(Date startDate, Date endDate){
		
	}
}
