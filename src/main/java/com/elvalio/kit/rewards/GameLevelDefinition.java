package com.elvalio.kit.rewards;

/**
 * A game level. GameManager keeps the player's level id in its archive but loads no levels yet
 * (loadGameLevels and getCurrentGameLevel are empty), so no level ids are defined.
 */
public class GameLevelDefinition {

	public enum GameLevelId {
	}

}
