/*
 * Holds lookup tables that turn the ordinals of PlaylistError, PlayState and RepeatMode into fixed
 * case numbers starting at 1, so a switch over these enums can branch on an int read from a table.
 * Each array is sized to its enum's values() length and filled once in the static initializer. Any
 * constant not listed keeps 0.
 */
package com.brivitro.usahits;

final class RadioEnumMapping {
	static final int[] $SwitchMap$com$brivitro$usahits$PlaylistError = new int[PlaylistError.values().length];
	static final int[] $SwitchMap$com$brivitro$usahits$PlayState;
	static final int[] $SwitchMap$com$brivitro$usahits$RepeatMode;
	static {
		// Each assignment has its own try, so a constant missing from the enum at run time raises
		// NoSuchFieldError for that entry alone. That entry stays 0 while the rest still load.
		try {
			$SwitchMap$com$brivitro$usahits$PlaylistError[PlaylistError.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e1) {
		}
		try {
			$SwitchMap$com$brivitro$usahits$PlaylistError[PlaylistError.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e2) {
		}
		try {
			$SwitchMap$com$brivitro$usahits$PlaylistError[PlaylistError.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e3) {
		}
		$SwitchMap$com$brivitro$usahits$PlayState = new int[PlayState.values().length];
		try {
			$SwitchMap$com$brivitro$usahits$PlayState[PlayState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e4) {
		}
		try {
			$SwitchMap$com$brivitro$usahits$PlayState[PlayState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e5) {
		}
		try {
			$SwitchMap$com$brivitro$usahits$PlayState[PlayState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e6) {
		}
		try {
			// Example: Paused always reads 4, wherever it sits in PlayState's declaration order,
			// because the index comes from ordinal().
			$SwitchMap$com$brivitro$usahits$PlayState[PlayState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e7) {
		}
		$SwitchMap$com$brivitro$usahits$RepeatMode = new int[RepeatMode.values().length];
		try {
			$SwitchMap$com$brivitro$usahits$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e8) {
		}
		try {
			$SwitchMap$com$brivitro$usahits$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e9) {
		}
		try {
			$SwitchMap$com$brivitro$usahits$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e10) {
		}
	}
}
