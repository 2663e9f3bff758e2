/*
 * Declaration order fixes each state's ordinal, from PENDING at 0.
 */
package com.brivitro.usahits;

/** Life cycle of a background playlist job (PlaylistExpander, PlaylistStore). */
public enum TaskState
{
	PENDING, RUNNING, FINISHED, FAILED, CANCELLED;
}
