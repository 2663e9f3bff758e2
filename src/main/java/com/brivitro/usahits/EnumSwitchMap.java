/*
 * Holds one lookup array per enum, indexed by a constant's ordinal, whose entries give the 1-based
 * case number used in a switch. Any slot not assigned keeps 0. Each assignment sits in its own
 * try, so a constant absent from the enum at run time raises NoSuchFieldError only for that entry
 * and the rest of the tables still load.
 */
package com.brivitro.usahits;

// Maps enum constants to the case indices used by switch statements.
final class EnumSwitchMap {
    /**
     * Sized from values().length so every ordinal has a slot; ERROR_SAVING maps to 1 and
     * ERROR_EXPANDING to 3.
     */
    static final int[] $SwitchMap$com$brivitro$usahits$PlaylistError = new int[PlaylistError.values().length];
    static final int[] $SwitchMap$com$brivitro$usahits$PlaybackState;
    static final int[] $SwitchMap$com$brivitro$usahits$RepeatMode;

    static {
        try {
            $SwitchMap$com$brivitro$usahits$PlaylistError[PlaylistError.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$brivitro$usahits$PlaylistError[PlaylistError.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$brivitro$usahits$PlaylistError[PlaylistError.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // The case numbers follow the listed order (Preparing 1 through Paused 4), not the enum's
        // ordinals.
        $SwitchMap$com$brivitro$usahits$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$com$brivitro$usahits$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$brivitro$usahits$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$brivitro$usahits$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$brivitro$usahits$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // OFF, ONE_TRACK and ALL_TRACKS map to cases 1, 2 and 3.
        $SwitchMap$com$brivitro$usahits$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$brivitro$usahits$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$brivitro$usahits$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$brivitro$usahits$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
