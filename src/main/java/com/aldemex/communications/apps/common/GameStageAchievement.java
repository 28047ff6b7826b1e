package com.aldemex.communications.apps.common;

/**
 * Points and stars reached in one stage of one world.
 */
public class GameStageAchievement {
	public int points;
	public int stars;
}
