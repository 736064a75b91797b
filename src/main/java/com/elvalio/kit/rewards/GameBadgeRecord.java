/*
 * Holds one badge award with its definition, dates, client and server identifiers and point value,
 * and converts it to and from a JSONObject through JSONUtils. Dates travel as epoch-millisecond
 * longs, and the definition is nested as the JSON object that GameBadgeDefinition produces.
 * recordWithBadgeRecord builds a copy with new Date objects rather than sharing the source's.
 */
package com.elvalio.kit.rewards;

import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.DateUtil;

import java.util.Date;

import org.json.JSONObject;

/**
 * This object represents an event in which a badge has been rewarded.
 */
public class GameBadgeRecord {

	public GameBadgeDefinition badgeDefinition;
	
	public Date eventDate; // the date when the reward was issued
	public Date lastTransactionDate; // the last date when this record was modified.
	public String clientId; // identifier generated on the client side
	public String serverId; // identifier assigned on the server side
	public int badgePointsValue = 0;
	
	
	/**
	 * A new record is stamped with the current time and a clientId built from the clock, so one
	 * created at 1700000000000 ms gets "cid1700000000000". Two records made in the same
	 * millisecond get the same clientId, and serverId stays null.
	 */
	public GameBadgeRecord() {
		eventDate = new Date();
		lastTransactionDate = DateUtil.distantFuture();
		clientId = "cid" + System.currentTimeMillis();
	}
	
	/**
	 * The source's eventDate and lastTransactionDate must be non-null, since both are read through
	 * getTime(). The copy replaces the clientId its own constructor generated with the source's
	 * value, even when that value is null.
	 */
	public static GameBadgeRecord recordWithBadgeRecord(GameBadgeRecord record) {
		GameBadgeRecord myClonedRecord = new GameBadgeRecord();
		myClonedRecord.badgeDefinition = GameBadgeDefinition.definitionWithBadgeDefinition(record.badgeDefinition);
		myClonedRecord.eventDate = new Date(record.eventDate.getTime());
		myClonedRecord.lastTransactionDate = new Date(record.lastTransactionDate.getTime());
		myClonedRecord.serverId = record.serverId;
		myClonedRecord.clientId = record.clientId;
		myClonedRecord.badgePointsValue = record.badgePointsValue;
		return myClonedRecord;
	}
	
	/**
	 * internal key, container constants
	 */
	private final static String kGameBadgeRecord_BadgeDefinitionKey = "badgeDefinition";
	private final static String kGameBadgeRecord_EventDateKey = "eventDate";
	private final static String kGameBadgeRecord_LastTransactionDateKey = "lastTransactionDate";
	private final static String kGameBadgeRecord_ServerIdKey = "serverId";
	private final static String kGameBadgeRecord_ClientIdKey = "clientId";
	private final static String kGameBadgeRecord_EvaluationPointsKey = "evaluationPoints";

	
	public JSONObject toJson() {
		JSONObject returnValue = new JSONObject();
		// badgeDefinition must be set before this call because its toJson() is invoked directly.
		JSONUtils.put(returnValue, kGameBadgeRecord_BadgeDefinitionKey, badgeDefinition.toJson());
		JSONUtils.put(returnValue, kGameBadgeRecord_EventDateKey, eventDate.getTime());
		JSONUtils.put(returnValue, kGameBadgeRecord_LastTransactionDateKey, lastTransactionDate.getTime());
		JSONUtils.put(returnValue, kGameBadgeRecord_ServerIdKey, serverId);
		JSONUtils.put(returnValue, kGameBadgeRecord_ClientIdKey, clientId);
		// The point value is written under the "evaluationPoints" key, and fromJson reads it back
		// from the same key.
		JSONUtils.put(returnValue, kGameBadgeRecord_EvaluationPointsKey, badgePointsValue);
		return returnValue;
	}
	
	public void fromJson(JSONObject jsonData) {
		badgeDefinition = new GameBadgeDefinition();
		badgeDefinition.fromJson(JSONUtils.getJSONObject(jsonData, kGameBadgeRecord_BadgeDefinitionKey));
		eventDate = new Date(JSONUtils.getLong(jsonData, kGameBadgeRecord_EventDateKey));
		lastTransactionDate = new Date(JSONUtils.getLong(jsonData, kGameBadgeRecord_LastTransactionDateKey));
		serverId = JSONUtils.getString(jsonData, kGameBadgeRecord_ServerIdKey);
		clientId = JSONUtils.getString(jsonData, kGameBadgeRecord_ClientIdKey);
		badgePointsValue = JSONUtils.getInt(jsonData, kGameBadgeRecord_EvaluationPointsKey);
	}

}
