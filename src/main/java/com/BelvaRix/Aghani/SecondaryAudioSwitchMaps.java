/*
 * Holds four tables, one per enum, mapping each listed constant's ordinal to a case number from 1
 * upward in listing order; every other slot stays 0. The values equal those in
 * PrimaryAudioSwitchMaps entry for entry.
 */
package com.BelvaRix.Aghani;

final class SecondaryAudioSwitchMaps {
    /**
     * playOrder is created at its declaration, while the other three finals are created in the
     * static block; each array exists before its first store.
     */
    static final int[] playOrder = new int[PlayOrder.values().length];
    static final int[] playlistError;
    static final int[] playerState;
    static final int[] repeatMode;

    static {
        // A NoSuchFieldError from a constant absent at run time is caught and ignored, leaving
        // that slot 0 and letting later stores run.
        try {
            playOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            // ignore
        }
        try {
            playOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            // ignore
        }

        playlistError = new int[PlaylistError.values().length];
        try {
            playlistError[PlaylistError.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            // ignore
        }
        try {
            playlistError[PlaylistError.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            // ignore
        }
        try {
            playlistError[PlaylistError.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
            // ignore
        }

        // playerState holds 1 for Preparing, 2 for Stopped, 3 for Playing, 4 for Paused, and 0 for
        // any other constant.
        playerState = new int[PlayerState.values().length];
        try {
            playerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            // ignore
        }
        try {
            playerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            // ignore
        }
        try {
            playerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
            // ignore
        }
        try {
            playerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
            // ignore
        }

        // repeatMode maps OFF, ONE_TRACK and ALL_TRACKS to 1, 2 and 3.
        repeatMode = new int[RepeatMode.values().length];
        try {
            repeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            // ignore
        }
        try {
            repeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            // ignore
        }
        try {
            repeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
            // ignore
        }
    }
}
