/*
 * Builds three tables that map each StorageError, PlaybackState and RepeatMode constant's ordinal
 * to a case number counted from 1, e.g. playbackStateMap[Paused.ordinal()] is 4. Each table is
 * sized by values().length, so an ordinal with no assignment stays 0.
 */
package com.brivitro.usahits;

/**
 * Generated switchmaps.
 */
final class SwitchMaps {
	static final int[] errorMap = new int[StorageError.values().length];
	static final int[] playbackStateMap;
	static final int[] repeatModeMap;
	
	static {
		// Each assignment has its own try that ignores NoSuchFieldError, so a constant missing at
		// run time leaves its slot 0 rather than failing class initialisation.
		try {
			errorMap[StorageError.ERROR_SAVING.ordinal()] = 1;
		} catch ( NoSuchFieldError e ) {
		}
		try {
			errorMap[StorageError.ERROR_LOADING.ordinal()] = 2;
		} catch ( NoSuchFieldError e ) {
		}
		try {
			errorMap[StorageError.ERROR_EXPANDING.ordinal()] = 3;
		} catch ( NoSuchFieldError e ) {
		}
		playbackStateMap = new int[PlaybackState.values().length];
		try {
			playbackStateMap[PlaybackState.Preparing.ordinal()] = 1;
		} catch ( NoSuchFieldError e ) {
		}
		try {
			playbackStateMap[PlaybackState.Stopped.ordinal()] = 2;
		} catch ( NoSuchFieldError e ) {
		}
		try {
			playbackStateMap[PlaybackState.Playing.ordinal()] = 3;
		} catch ( NoSuchFieldError e ) {
		}
		try {
			playbackStateMap[PlaybackState.Paused.ordinal()] = 4;
		} catch ( NoSuchFieldError e ) {
		}
		repeatModeMap = new int[RepeatMode.values().length];
		try {
			repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
		} catch ( NoSuchFieldError e ) {
		}
		try {
			repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch ( NoSuchFieldError e ) {
		}
		try {
			repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch ( NoSuchFieldError e ) {
		}
	}
}
