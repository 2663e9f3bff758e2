/*
 * Holds three int tables indexed by enum ordinal, giving PlaylistStatus, PlaybackState and
 * RepeatMode constants case numbers from 1 upward. Constants not listed keep 0. Each assignment is
 * wrapped so that a NoSuchFieldError, raised if a named constant is missing at runtime, leaves
 * that slot at 0 and does not stop the class from loading.
 */
package com.brivitro.usahits;

// Ordinal lookup tables for switches over PlaylistStatus, PlaybackState and RepeatMode
final class SwitchMapHolder2 {
    /**
     * Sized by values().length, so every ordinal of the enum is a valid index.
     */
    static final int[] playlistStatusMap = new int[PlaylistStatus.values().length];
    static final int[] playbackStateMap;
    static final int[] repeatModeMap;

    static {
        try {
            // Example: ERROR_SAVING maps to 1 and ERROR_EXPANDING to 3; any other status reads 0.
            playlistStatusMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
            playlistStatusMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
        try {
            playlistStatusMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }
        // Created in the static block, after the first table is filled, because it is not
        // initialized where it is declared.
        playbackStateMap = new int[PlaybackState.values().length];
        try {
            playbackStateMap[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
            playbackStateMap[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
        try {
            playbackStateMap[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }
        try {
            // Paused gets 4, so playbackStateMap[PlaybackState.Paused.ordinal()] reads 4.
            playbackStateMap[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {
        }
        // RepeatMode tables run from OFF as 1 to ALL_TRACKS as 3.
        repeatModeMap = new int[RepeatMode.values().length];
        try {
            repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
            repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
        try {
            repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }
    }
}
