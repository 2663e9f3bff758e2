/*
 * Three kinds: a save, a load or an expansion went wrong.
 */
package com.brivitro.usahits;

/** The playlist manager's failure kinds, as the switch maps of some stations name them. */
public enum StorageError
{
	ERROR_SAVING, ERROR_LOADING, ERROR_EXPANDING;
}
