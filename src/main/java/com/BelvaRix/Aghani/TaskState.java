package com.BelvaRix.Aghani;

/**
 * State of the load or save work of a PlaylistStore, and of a PlaylistBuilder's expansion.
 */
public enum TaskState {
	PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
