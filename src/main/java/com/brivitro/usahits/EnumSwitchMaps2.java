/*
 * Builds three lookup tables that turn the ordinal of a PlaylistError, PlayerState or RepeatMode
 * value into a fixed case number starting at 1, so a switch can branch on those numbers. Each
 * table is sized to its enum's values() count and is filled once, when the class is first
 * initialized. Any constant not listed keeps the default 0.
 */
package com.brivitro.usahits;

final class EnumSwitchMaps2 {
    /**
     * Indexed by PlaylistError ordinal: ERROR_SAVING gives 1, ERROR_LOADING gives 2 and
     * ERROR_EXPANDING gives 3.
     */
    static final int[] $SwitchMap$com$brivitro$usahits$PlaylistError;
    static final int[] $SwitchMap$com$brivitro$usahits$PlayerState;
    static final int[] $SwitchMap$com$brivitro$usahits$RepeatMode;

    static {
        int[] iArr = new int[PlaylistError.values().length];
        $SwitchMap$com$brivitro$usahits$PlaylistError = iArr;

        // Each assignment has its own try. If a listed constant is absent from the loaded enum
        // class, the NoSuchFieldError affects only that slot, which stays 0, and the remaining
        // slots are still filled.
        try {
            $SwitchMap$com$brivitro$usahits$PlaylistError[(PlaylistError.ERROR_SAVING).ordinal()] = 1;
        } catch (NoSuchFieldError ignore) {}

        try {
            $SwitchMap$com$brivitro$usahits$PlaylistError[(PlaylistError.ERROR_LOADING).ordinal()] = 2;
        } catch (NoSuchFieldError ignore) {}

        try {
            $SwitchMap$com$brivitro$usahits$PlaylistError[(PlaylistError.ERROR_EXPANDING).ordinal()] = 3;
        } catch (NoSuchFieldError ignore) {}

        iArr = new int[PlayerState.values().length];
        $SwitchMap$com$brivitro$usahits$PlayerState = iArr;

        try {
            $SwitchMap$com$brivitro$usahits$PlayerState[(PlayerState.Preparing).ordinal()] = 1;
        } catch (NoSuchFieldError ignore) {}

        try {
            $SwitchMap$com$brivitro$usahits$PlayerState[(PlayerState.Stopped).ordinal()] = 2;
        } catch (NoSuchFieldError ignore) {}

        try {
            $SwitchMap$com$brivitro$usahits$PlayerState[(PlayerState.Playing).ordinal()] = 3;
        } catch (NoSuchFieldError ignore) {}

        try {
            $SwitchMap$com$brivitro$usahits$PlayerState[(PlayerState.Paused).ordinal()] = 4;
        } catch (NoSuchFieldError ignore) {}

        iArr = new int[RepeatMode.values().length];
        $SwitchMap$com$brivitro$usahits$RepeatMode = iArr;

        try {
            $SwitchMap$com$brivitro$usahits$RepeatMode[(RepeatMode.OFF).ordinal()] = 1;
        } catch (NoSuchFieldError ignore) {}

        try {
            $SwitchMap$com$brivitro$usahits$RepeatMode[(RepeatMode.ONE_TRACK).ordinal()] = 2;
        } catch (NoSuchFieldError ignore) {}

        try {
            $SwitchMap$com$brivitro$usahits$RepeatMode[(RepeatMode.ALL_TRACKS).ordinal()] = 3;
        } catch (NoSuchFieldError ignore) {}
    }
}
