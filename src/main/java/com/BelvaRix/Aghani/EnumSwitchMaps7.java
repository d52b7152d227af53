/*
 * Builds lookup arrays that turn an enum ordinal into a case number counted from 1, for PlayOrder,
 * PlaylistError, PlayerState and RepeatMode. Each array has one slot per enum constant, so a
 * constant not listed keeps 0. Every store sits in its own NoSuchFieldError catch, so a missing
 * constant leaves its slot at 0 without stopping the rest of the block.
 */
package com.BelvaRix.Aghani;

/**
 * Switch tables for the playback order, playlist error, player state and repeat mode enums.
 */
final class EnumSwitchMaps7 {

    /**
     * Created in its own initializer, before the static block; the other three arrays are created
     * inside the block just before they are filled.
     */
    static final int[] playbackOrderMap = new int[ PlayOrder.values().length ];
    static final int[] playlistErrorMap;
    /**
     * Holds PlayerState: Preparing 1, Stopped 2, Playing 3, Paused 4, so map[Paused.ordinal()] is
     * 4 wherever Paused sits in the enum.
     */
    static final int[] map;
    static final int[] repeatModeMap;

    static {
        try {
            playbackOrderMap[ PlayOrder.SEQUENTIAL.ordinal() ] = 1;
        } catch ( NoSuchFieldError unused ) {}
        try {
            playbackOrderMap[ PlayOrder.SHUFFLE.ordinal() ] = 2;
        } catch ( NoSuchFieldError unused ) {}
        playlistErrorMap = new int[ PlaylistError.values().length ];
        try {
            playlistErrorMap[ PlaylistError.ERROR_SAVING.ordinal() ] = 1;
        } catch ( NoSuchFieldError unused ) {}
        try {
            playlistErrorMap[ PlaylistError.ERROR_LOADING.ordinal() ] = 2;
        } catch ( NoSuchFieldError unused ) {}
        try {
            playlistErrorMap[ PlaylistError.ERROR_EXPANDING.ordinal() ] = 3;
        } catch ( NoSuchFieldError unused ) {}
        map = new int[ PlayerState.values().length ];
        try {
            map[ PlayerState.Preparing.ordinal() ] = 1;
        } catch ( NoSuchFieldError unused ) {}
        try {
            map[ PlayerState.Stopped.ordinal() ] = 2;
        } catch ( NoSuchFieldError unused ) {}
        try {
            map[ PlayerState.Playing.ordinal() ] = 3;
        } catch ( NoSuchFieldError unused ) {}
        try {
            map[ PlayerState.Paused.ordinal() ] = 4;
        } catch ( NoSuchFieldError unused ) {}
        repeatModeMap = new int[ RepeatMode.values().length ];
        try {
            repeatModeMap[ RepeatMode.OFF.ordinal() ] = 1;
        } catch ( NoSuchFieldError unused ) {}
        try {
            repeatModeMap[ RepeatMode.ONE_TRACK.ordinal() ] = 2;
        } catch ( NoSuchFieldError unused ) {}
        try {
            repeatModeMap[ RepeatMode.ALL_TRACKS.ordinal() ] = 3;
        } catch ( NoSuchFieldError unused ) {}
    }
}
