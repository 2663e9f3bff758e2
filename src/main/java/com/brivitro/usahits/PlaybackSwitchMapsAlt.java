/*
 * Builds three static int tables when the class loads, keyed by enum ordinal. They map
 * PlaylistStatus errors to 1 to 3, PlaybackState values to 1 to 4 and RepeatMode values to 1 to 3.
 * A switch indexes them with a constant's ordinal, so its case numbers stay fixed even if the
 * enums are reordered.
 */
package com.brivitro.usahits;

// ordinal lookup tables for the switch statements over these enums
final class PlaybackSwitchMapsAlt
{

    /**
     * The length comes from values(), so every ordinal indexes in range. Slots for unlisted
     * constants stay 0 and fall to a switch's default.
     */
    static final int[] playlistStatusMap = new int[PlaylistStatus.values().length];
    static final int[] playbackStateMap;
    static final int[] repeatModeMap;

    static
    {
        try
        {
            // A NoSuchFieldError for a constant missing at run time is swallowed per entry. That
            // slot stays 0, and the other slots are still filled.
            playlistStatusMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            playlistStatusMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            playlistStatusMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
        playbackStateMap = new int[PlaybackState.values().length];
        try
        {
            playbackStateMap[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            playbackStateMap[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            playbackStateMap[PlaybackState.Playing.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            playbackStateMap[PlaybackState.Paused.ordinal()] = 4;
        }
        catch(NoSuchFieldError e) { }
        // If ONE_TRACK has ordinal 1, repeatModeMap[1] becomes 2, and a switch on it runs case 2.
        repeatModeMap = new int[RepeatMode.values().length];
        try
        {
            repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
    }

    PlaybackSwitchMapsAlt()
    {
    }
}
