/*
 * Records that an experience was achieved, possibly several times, by pairing a
 * GameExperienceDefinition with an occurrence count, dates, identifiers and a context string.
 * toJson and fromJson map it to a JSONObject using key names that differ from the field names,
 * such as "dateCompleted" for eventDate and "unique_id" for serverId, with dates stored as
 * epoch-millisecond longs. getPoints derives the record's total from the definition's
 * per-occurrence value.
 */
package com.elvalio.kit.rewards;

import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.DateUtil;

import java.util.Date;

import org.json.JSONObject;

/**
 * This object represents an event in which an experience has been achieved.
 */
public class GameExperienceRecord {

	public GameExperienceDefinition experienceDefinition;
	
	public int occurrences;
	public Date eventDate; // the date when the reward was issued
	public Date lastTransactionDate; // the last date when this record was modified.
	public String clientId; // identifier generated on the client side
	public String serverId; // identifier assigned on the server side
	public String uniqueContext; // distinguishes one occurrence of a repeatable achievement from another
	
	/**
	 * Starts with one occurrence, the current time and a clock-based clientId such as
	 * "cid1700000000000". serverId and uniqueContext start null.
	 */
	public GameExperienceRecord() {
		eventDate = new Date();
		lastTransactionDate = DateUtil.distantFuture();
		clientId = "cid" + System.currentTimeMillis();
		occurrences = 1;
	}
	
	/**
	 * The source's definition and both dates must be non-null. When the source's clientId is null,
	 * the copy keeps the clientId its own constructor generated rather than null, while a null
	 * serverId or uniqueContext stays null.
	 */
	public static GameExperienceRecord recordWithExperienceRecord(GameExperienceRecord record) {
		GameExperienceRecord myClonedRecord = new GameExperienceRecord();
		myClonedRecord.experienceDefinition = GameExperienceDefinition.definitionWithExperienceDefinition(record.experienceDefinition);
		myClonedRecord.eventDate = new Date(record.eventDate.getTime());
		myClonedRecord.lastTransactionDate = new Date(record.lastTransactionDate.getTime());
		if (record.serverId != null) {
			myClonedRecord.serverId = new String(record.serverId);
		}
		if (record.clientId != null) {
			myClonedRecord.clientId = new String(record.clientId);
		}
		myClonedRecord.occurrences = record.occurrences;
		if (record.uniqueContext != null) {
			myClonedRecord.uniqueContext = new String(record.uniqueContext);
		}
		return myClonedRecord;
	}
	
	private final static String kGameExperienceRecord_ExperienceDefinitionKey = "experienceDefinition";
	private final static String kGameExperienceRecord_OccurenceKey = "occurences";
	private final static String kGameExperienceRecord_DateCompletedKey = "dateCompleted";
	private final static String kGameExperienceRecord_LastTransactionDateKey = "lastTransactionDate";
	private final static String kGameExperienceRecord_ServerIdKey = "unique_id";
	private final static String kGameExperienceRecord_ClientIdKey = "client_id";
	private final static String kGameExperienceRecord_ContentKey = "content";
	
	public JSONObject toJson() {
		JSONObject returnValue = new JSONObject();
		JSONUtils.put(returnValue, kGameExperienceRecord_ExperienceDefinitionKey, experienceDefinition.toJson());
		JSONUtils.put(returnValue, kGameExperienceRecord_DateCompletedKey, eventDate.getTime());
		JSONUtils.put(returnValue, kGameExperienceRecord_LastTransactionDateKey, lastTransactionDate.getTime());
		JSONUtils.put(returnValue, kGameExperienceRecord_OccurenceKey, occurrences);
		JSONUtils.put(returnValue, kGameExperienceRecord_ServerIdKey, serverId);
		JSONUtils.put(returnValue, kGameExperienceRecord_ClientIdKey, clientId);
		JSONUtils.put(returnValue, kGameExperienceRecord_ContentKey, uniqueContext);
		return returnValue;
	}
	
	/**
	 * Every field is overwritten, including occurrences, so the constructor's default of 1 only
	 * survives if the JSON supplies it. The definition comes back without category or one-time
	 * settings, because its fromJson does not read them.
	 */
	public void fromJson(JSONObject jsonData) {
		experienceDefinition = new GameExperienceDefinition();
		experienceDefinition.fromJson(JSONUtils.getJSONObject(jsonData, kGameExperienceRecord_ExperienceDefinitionKey));
		eventDate = new Date(JSONUtils.getLong(jsonData, kGameExperienceRecord_DateCompletedKey));
		lastTransactionDate = new Date(JSONUtils.getLong(jsonData, kGameExperienceRecord_LastTransactionDateKey));
		occurrences = JSONUtils.getInt(jsonData, kGameExperienceRecord_OccurenceKey);
		serverId = JSONUtils.getString(jsonData, kGameExperienceRecord_ServerIdKey);
		clientId = JSONUtils.getString(jsonData, kGameExperienceRecord_ClientIdKey);
		uniqueContext = JSONUtils.getString(jsonData, kGameExperienceRecord_ContentKey);
	}
	
	public int getPoints() {
		// Total points are occurrences times the definition's value; for example, 3 occurrences of
		// a 10-point experience give 30. The product uses int arithmetic, so very large values
		// wrap, and experienceDefinition must be set.
		return occurrences * experienceDefinition.experiencePointsValue;
	}

}
