/*
 * Holds three lookup tables that map the ordinals of PlaylistError, PlaybackState and RepeatMode
 * to fixed case numbers starting at 1, letting a switch branch on numbers that stay put if
 * constants are reordered. Each table is sized from its enum's values() and filled once in the
 * static initializer; any slot not assigned keeps 0.
 */
package com.brivitro.usahits;

final class Radio122199EnumSwitchMap {
    /**
     * Example: the slot for ERROR_EXPANDING holds 3 whatever ordinal that constant has at run
     * time.
     */
    static final int[] $SwitchMap$com$brivitro$usahits$PlaylistError = new int[PlaylistError.values().length];
    static final int[] $SwitchMap$com$brivitro$usahits$PlaybackState;
    static final int[] $SwitchMap$com$brivitro$usahits$RepeatMode;

    static {
        // Each write is guarded so a constant absent from the enum at run time raises a
        // NoSuchFieldError that is swallowed, leaving that slot 0 instead of failing class
        // initialization.
        try {
            $SwitchMap$com$brivitro$usahits$PlaylistError[PlaylistError.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError ex) { }
        try {
            $SwitchMap$com$brivitro$usahits$PlaylistError[PlaylistError.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError ex) { }
        try {
            $SwitchMap$com$brivitro$usahits$PlaylistError[PlaylistError.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError ex) { }
        $SwitchMap$com$brivitro$usahits$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$com$brivitro$usahits$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError ex) { }
        try {
            $SwitchMap$com$brivitro$usahits$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError ex) { }
        try {
            $SwitchMap$com$brivitro$usahits$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError ex) { }
        try {
            $SwitchMap$com$brivitro$usahits$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError ex) { }
        $SwitchMap$com$brivitro$usahits$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$brivitro$usahits$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError ex) { }
        try {
            $SwitchMap$com$brivitro$usahits$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError ex) { }
        try {
            $SwitchMap$com$brivitro$usahits$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError ex) { }
    }
}
