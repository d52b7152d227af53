package com.BelvaRix.Aghani;

/**
 * How the player plays remote tracks.
 */
public enum PlayerType {
	STREAM
}
