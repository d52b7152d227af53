/*
 * Builds, once at class load, four tables that turn an ordinal of PlayOrder, PlaylistError,
 * PlayerState or RepeatMode into a small case number. Each table has one entry per constant, and
 * entries that are not assigned stay 0. A switch reads table[value.ordinal()], so the case numbers
 * do not depend on declaration order. Each try swallows NoSuchFieldError, so a missing constant
 * leaves its slot at 0 instead of failing class initialization.
 */
package com.BelvaRix.Aghani;

// Maps each enum constant's ordinal to its case number in switch statements.
final class SwitchMaps {
    /**
     * Sized from values().length, so a constant not listed below still gets a slot, which stays 0.
     */
    static final int[] playOrder = new int[PlayOrder.values().length];
    static final int[] playlistError;
    static final int[] playerState;
    static final int[] repeatMode;

    static {
        try {
            // Case numbers start at 1 in every table; for example, SHUFFLE maps to 2 wherever it
            // sits in the enum.
            playOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            playOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        playlistError = new int[PlaylistError.values().length];

        try {
            playlistError[PlaylistError.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            playlistError[PlaylistError.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            playlistError[PlaylistError.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

        playerState = new int[PlayerState.values().length];

        // Preparing through Paused take 1 to 4 in the order written here, which need not match
        // their declaration order.
        try {
            playerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            playerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            playerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

        try {
            playerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }

        repeatMode = new int[RepeatMode.values().length];

        try {
            repeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            repeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            repeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
