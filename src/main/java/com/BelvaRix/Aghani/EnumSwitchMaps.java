/*
 * Holds four int arrays indexed by enum ordinal, each mapping a constant to a case number from 1
 * upward. A constant that no assignment reaches keeps the default 0. Each assignment sits in its
 * own try that catches NoSuchFieldError, so a constant missing from the enum leaves its slot at 0
 * while the others are still filled. The static block must allocate each later array before its
 * assignments run.
 */
package com.BelvaRix.Aghani;

/**
 * Ordinal lookup tables used by switches over enums.
 */
final class EnumSwitchMaps {
    /**
     * Each array is sized by values().length, so a new constant gets a slot that stays 0.
     */
    static final int[] $SwitchMap$com$StoreMedia$Aghani$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$StoreMedia$Aghani$PlaylistError;
    static final int[] $SwitchMap$com$StoreMedia$Aghani$PlayerState;
    static final int[] $SwitchMap$com$StoreMedia$Aghani$RepeatMode;

    static {
        try {
            // Example: indexing by SEQUENTIAL.ordinal() gives 1 and by SHUFFLE.ordinal() gives 2.
            $SwitchMap$com$StoreMedia$Aghani$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$StoreMedia$Aghani$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$StoreMedia$Aghani$PlaylistError = new int[PlaylistError.values().length];
        try {
            $SwitchMap$com$StoreMedia$Aghani$PlaylistError[PlaylistError.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$StoreMedia$Aghani$PlaylistError[PlaylistError.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$StoreMedia$Aghani$PlaylistError[PlaylistError.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        // The four player states map to 1 through 4 in the order Preparing, Stopped, Playing,
        // Paused.
        $SwitchMap$com$StoreMedia$Aghani$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$StoreMedia$Aghani$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$StoreMedia$Aghani$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$StoreMedia$Aghani$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$StoreMedia$Aghani$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        // OFF, ONE_TRACK and ALL_TRACKS map to 1, 2 and 3.
        $SwitchMap$com$StoreMedia$Aghani$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$StoreMedia$Aghani$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$StoreMedia$Aghani$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$StoreMedia$Aghani$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
