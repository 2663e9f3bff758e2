/*
 * Tables that turn StorageError, PlaybackState and RepeatMode constants into fixed case numbers
 * from 1 upward. They are filled once when the class is first initialised.
 */
package com.brivitro.usahits;

/**
 * Synthetic class to handle enum -> ordinal number mapping
 */
final class SwitchMapHolder205 {
    /**
     * The array length comes from values().length, so every ordinal has a slot. Constants not
     * assigned below keep 0, which no case uses.
     */
    static final int[] $SwitchMap$com$brivitro$usahits$StorageError = new int[StorageError.values().length];
    /**
     * Final fields assigned inside the static block, after the StorageError table is complete.
     */
    static final int[] $SwitchMap$com$brivitro$usahits$PlaybackState;
    static final int[] $SwitchMap$com$brivitro$usahits$RepeatMode;

    static {
        // Each store has its own try, so a constant absent at runtime throws NoSuchFieldError for
        // that entry only. For example, if ERROR_LOADING had ordinal 0, slot 0 would hold 2.
        try {
            $SwitchMap$com$brivitro$usahits$StorageError[StorageError.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$brivitro$usahits$StorageError[StorageError.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$brivitro$usahits$StorageError[StorageError.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // The states get 1 to 4 in the order Preparing, Stopped, Playing, Paused, independent of
        // how the enum declares them.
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
        // OFF becomes 1, ONE_TRACK 2 and ALL_TRACKS 3. Unlisted constants stay 0.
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
