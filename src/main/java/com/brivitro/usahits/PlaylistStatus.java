/*
 * Radio122184 reads it in onRestart, where EXPANDED and SAVED start an expansion or reload, and
 * from ERROR broadcasts.
 */
package com.brivitro.usahits;

/**
 * Status of a playlist manager's last LOAD, EXPAND or SAVE job. It is persisted by name(), so
 * renaming a constant breaks stored values.
 */
public enum PlaylistStatus
{
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING;
}
