package com.brivitro.usahits;

/**
 * Holds case-number tables for PlaylistError, PlayerState and RepeatMode, each indexed by the
 * constant's ordinal and sized from values(). The static block fills them once, on first use of
 * the class. PlaylistError maps to 1 to 3, PlayerState to 1 to 4 and RepeatMode to 1 to 3, in the
 * order listed. Unlisted slots read 0.
 */
final class EnumSwitchMapsB {
    static final int[] $SwitchMap$com$brivitro$usahits$PlaylistError;
    static final int[] $SwitchMap$com$brivitro$usahits$PlayerState;
    static final int[] $SwitchMap$com$brivitro$usahits$RepeatMode;

    static {
        int[] iArr = new int[PlaylistError.values().length];
        $SwitchMap$com$brivitro$usahits$PlaylistError = iArr;

        // A constant missing from the loaded enum raises NoSuchFieldError here. It is caught per
        // entry, leaving just that slot at 0.
        try {
            $SwitchMap$com$brivitro$usahits$PlaylistError[(PlaylistError.ERROR_SAVING).ordinal()] = 1;
        } catch (NoSuchFieldError localNoSuchFieldError1) {}

        try {
            $SwitchMap$com$brivitro$usahits$PlaylistError[(PlaylistError.ERROR_LOADING).ordinal()] = 2;
        } catch (NoSuchFieldError localNoSuchFieldError2) {}

        try {
            $SwitchMap$com$brivitro$usahits$PlaylistError[(PlaylistError.ERROR_EXPANDING).ordinal()] = 3;
        } catch (NoSuchFieldError localNoSuchFieldError3) {}

        iArr = new int[PlayerState.values().length];
        $SwitchMap$com$brivitro$usahits$PlayerState = iArr;

        // The numbers come from this table, not from the ordinals themselves. Example: if Paused
        // had ordinal 0, slot 0 would hold 4, and a switch would still see 4 for Paused.
        try {
            $SwitchMap$com$brivitro$usahits$PlayerState[(PlayerState.Preparing).ordinal()] = 1;
        }
        catch (NoSuchFieldError localNoSuchFieldError4) {}
        try
        {
            $SwitchMap$com$brivitro$usahits$PlayerState[(PlayerState.Stopped).ordinal()] = 2;
        }
        catch (NoSuchFieldError localNoSuchFieldError5) {}
        try
        {
            $SwitchMap$com$brivitro$usahits$PlayerState[(PlayerState.Playing).ordinal()] = 3;
        }
        catch (NoSuchFieldError localNoSuchFieldError6) {}
        try
        {
            $SwitchMap$com$brivitro$usahits$PlayerState[(PlayerState.Paused).ordinal()] = 4;
        }
        catch (NoSuchFieldError localNoSuchFieldError7) {}

        // RepeatMode: OFF gives 1, ONE_TRACK gives 2 and ALL_TRACKS gives 3.
        iArr = new int[RepeatMode.values().length];
        $SwitchMap$com$brivitro$usahits$RepeatMode = iArr;

        try
        {
            $SwitchMap$com$brivitro$usahits$RepeatMode[(RepeatMode.OFF).ordinal()] = 1;
        }
        catch (NoSuchFieldError localNoSuchFieldError8) {}
        try
        {
            $SwitchMap$com$brivitro$usahits$RepeatMode[(RepeatMode.ONE_TRACK).ordinal()] = 2;
        }
        catch (NoSuchFieldError localNoSuchFieldError9) {}
        try
        {
            $SwitchMap$com$brivitro$usahits$RepeatMode[(RepeatMode.ALL_TRACKS).ordinal()] = 3;
        }
        catch (NoSuchFieldError localNoSuchFieldError10) {}
    }
}
