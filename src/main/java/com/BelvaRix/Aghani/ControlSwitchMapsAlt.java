/*
 * Maps the constants of four enums to case numbers through int arrays indexed by ordinal() and
 * sized by values().length. Listed constants get 1 to 4 in the order written, and all others stay
 * 0. The arrays are filled once, during class initialization.
 */
package com.BelvaRix.Aghani;

// maps enum constants to the case indices used by switch statements
final class ControlSwitchMapsAlt {
    /**
     * Allocated in the field initializer, which runs ahead of the static block that fills it.
     */
    static final int[] playbackOrderMap = new int[PlayOrder.values().length];
    static final int[] playlistStatusMap;
    static final int[] playerStateMap;
    static final int[] repeatModeMap;

    static {
        try {
            // Each assignment is guarded on its own, so a NoSuchFieldError for one missing
            // constant drops only that entry and leaves the rest mapped.
            playbackOrderMap[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            playbackOrderMap[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        playlistStatusMap = new int[PlaylistStatus.values().length];
        try {
            playlistStatusMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            playlistStatusMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            playlistStatusMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Example: PlayerState.Playing reads 3 and Paused reads 4, while an unlisted state reads
        // 0.
        playerStateMap = new int[PlayerState.values().length];
        try {
            playerStateMap[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            playerStateMap[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            playerStateMap[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            playerStateMap[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        repeatModeMap = new int[RepeatMode.values().length];
        try {
            repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
