package com.elvalio.kit.rewards;

/**
 * An entry of GameManager's game event history, kept in its archive. GameManager does not record
 * game events yet (recordGameEvent does nothing), so the entry holds only the event's id.
 */
public class GameEventDefinition {

	String eventId;

}
