/*
 * Builds four int tables, one each for PlayOrder, PlaylistError, PlayerState and RepeatMode. Each
 * table is sized to its enum's value count and indexed by a constant's ordinal(). Each listed
 * constant is given a case number starting at 1 in the order written here, and slots that are not
 * assigned stay 0. A lookup by ordinal() therefore returns the same case number even if the enum
 * constants are declared in another order.
 */
package com.BelvaRix.Aghani;

final class Audio68005SwitchMap {
  /**
   * This array is sized where it is declared; the other three are created inside the static block,
   * just before they are filled.
   */
  static final int[] $SwitchMap$com$StoreMedia$Aghani$PlayOrder = new int[PlayOrder.values().length];

  static final int[] $SwitchMap$com$StoreMedia$Aghani$PlaylistError;

  static final int[] $SwitchMap$com$StoreMedia$Aghani$PlayerState;

  static final int[] $SwitchMap$com$StoreMedia$Aghani$RepeatMode;

  static {
    // Each assignment has its own try, so a constant missing at run time throws NoSuchFieldError,
    // which is swallowed; that slot stays 0 and the remaining assignments still run.
    try {
      // Example: SEQUENTIAL gets 1 and SHUFFLE gets 2, whatever ordinals they have.
      $SwitchMap$com$StoreMedia$Aghani$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }

    try {
      $SwitchMap$com$StoreMedia$Aghani$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }

    // The array must exist before the PlaylistError assignments below, because a
    // NullPointerException is not caught by these try blocks.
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

    $SwitchMap$com$StoreMedia$Aghani$PlayerState = new int[PlayerState.values().length];

    try {
      // PlayerState case numbers: Preparing 1, Stopped 2, Playing 3, Paused 4.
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
