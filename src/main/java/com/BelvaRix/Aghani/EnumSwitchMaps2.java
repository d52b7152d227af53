/*
 * Provides tables that map the ordinal of each PlayOrder, PlaylistError, PlayerState and
 * RepeatMode constant to a fixed 1-based case number for switch dispatch. Every table has one slot
 * per enum constant, taken from values().length, and all slots are written once when the class
 * initializes. A slot that is never written stays 0, which corresponds to no case.
 */
package com.BelvaRix.Aghani;

final class EnumSwitchMaps2 {
	/**
	 * Only the PlayOrder array is allocated here. The remaining arrays are allocated in the static
	 * block right before their entries are set.
	 */
	static final int[] $SwitchMap$com$StoreMedia$Aghani$PlayOrder = new int[PlayOrder.values().length];
	static final int[] $SwitchMap$com$StoreMedia$Aghani$PlaylistError;
	static final int[] $SwitchMap$com$StoreMedia$Aghani$PlayerState;
	static final int[] $SwitchMap$com$StoreMedia$Aghani$RepeatMode;

    static {
        // Each write sits in its own try block, so a constant that no longer exists at run time
        // throws NoSuchFieldError for that entry alone. The error is swallowed and loading
        // continues.
        try {
            $SwitchMap$com$StoreMedia$Aghani$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        }
        catch (NoSuchFieldError localNoSuchFieldError) {}
        try {
            $SwitchMap$com$StoreMedia$Aghani$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        }
        catch (NoSuchFieldError localNoSuchFieldError) {}
        $SwitchMap$com$StoreMedia$Aghani$PlaylistError = new int[PlaylistError.values().length];
        try {
            $SwitchMap$com$StoreMedia$Aghani$PlaylistError[PlaylistError.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError localNoSuchFieldError) {}
        try {
            $SwitchMap$com$StoreMedia$Aghani$PlaylistError[PlaylistError.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError localNoSuchFieldError) {}
        try {
            $SwitchMap$com$StoreMedia$Aghani$PlaylistError[PlaylistError.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError localNoSuchFieldError) {}
        $SwitchMap$com$StoreMedia$Aghani$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$StoreMedia$Aghani$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError localNoSuchFieldError) {}
        try {
            $SwitchMap$com$StoreMedia$Aghani$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError localNoSuchFieldError) {}
        try {
            $SwitchMap$com$StoreMedia$Aghani$PlayerState[PlayerState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError localNoSuchFieldError) {}
        try {
            $SwitchMap$com$StoreMedia$Aghani$PlayerState[PlayerState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError localNoSuchFieldError) {}
        // Example: ALL_TRACKS gets case 3 at index RepeatMode.ALL_TRACKS.ordinal(), and an ordinal
        // with no entry reads 0.
        $SwitchMap$com$StoreMedia$Aghani$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$StoreMedia$Aghani$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError localNoSuchFieldError) {}
        try {
            $SwitchMap$com$StoreMedia$Aghani$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError localNoSuchFieldError) {}
        try {
            $SwitchMap$com$StoreMedia$Aghani$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError localNoSuchFieldError) {}
    }
}
