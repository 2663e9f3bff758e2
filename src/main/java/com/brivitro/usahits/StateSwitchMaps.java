/*
 * Lookup tables from enum constants to switch case numbers for PlaylistError, PlaybackState and
 * RepeatMode. Each array is sized to its enum and indexed by ordinal, and the listed constants get
 * 1, 2, 3 and so on in order. Any ordinal not assigned keeps the default 0, which matches no
 * numbered case.
 */
package com.brivitro.usahits;

final class StateSwitchMaps {
  /**
   * Example: for ERROR_LOADING, table[ERROR_LOADING.ordinal()] is 2, so a switch on that value
   * takes its second case.
   */
  static final int[] $SwitchMap$com$brivitro$usahits$PlaylistError = new int[PlaylistError.values().length];
  static final int[] $SwitchMap$com$brivitro$usahits$PlaybackState;
  static final int[] $SwitchMap$com$brivitro$usahits$RepeatMode;
    
  static {
    try {
      // Each assignment is wrapped on its own, so a NoSuchFieldError for a missing constant leaves
      // that slot at 0 without stopping the rest of the static initialiser.
      $SwitchMap$com$brivitro$usahits$PlaylistError[PlaylistError.ERROR_SAVING.ordinal()] = 1;
    }catch (NoSuchFieldError localNoSuchFieldError1) {
    }
        
    try {
      $SwitchMap$com$brivitro$usahits$PlaylistError[PlaylistError.ERROR_LOADING.ordinal()] = 2;
    }catch (NoSuchFieldError localNoSuchFieldError2) {
    }
        
    try {
      $SwitchMap$com$brivitro$usahits$PlaylistError[PlaylistError.ERROR_EXPANDING.ordinal()] = 3;
    }catch (NoSuchFieldError localNoSuchFieldError3) {
    }
           
    // The PlaybackState and RepeatMode tables are created inside the static block so they exist
    // before their slots are filled.
    $SwitchMap$com$brivitro$usahits$PlaybackState = new int[PlaybackState.values().length];
    try {
      $SwitchMap$com$brivitro$usahits$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
    }catch (NoSuchFieldError localNoSuchFieldError4) {
    }
        
    try {
      $SwitchMap$com$brivitro$usahits$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
    }catch (NoSuchFieldError localNoSuchFieldError5) {
    }
                
    try {
      $SwitchMap$com$brivitro$usahits$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
    }catch (NoSuchFieldError localNoSuchFieldError6) {
    }
        
    try {
      $SwitchMap$com$brivitro$usahits$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
    }catch (NoSuchFieldError localNoSuchFieldError7) {
    }
        
    $SwitchMap$com$brivitro$usahits$RepeatMode = new int[RepeatMode.values().length];
    try {
      $SwitchMap$com$brivitro$usahits$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
    }catch (NoSuchFieldError localNoSuchFieldError8) {
    }
        
    try {
      $SwitchMap$com$brivitro$usahits$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
    }catch (NoSuchFieldError localNoSuchFieldError9) {
    }
        
    try {
      $SwitchMap$com$brivitro$usahits$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    }catch (NoSuchFieldError localNoSuchFieldError10) {
    }
	}
}
