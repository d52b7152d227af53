package com.BelvaRix.Aghani;

/**
 * State of the player that plays a playlist.
 */
public enum PlayerState {
	Stopped, Preparing, Playing, Paused
}
