/*
 * Interface fields are implicitly static final, so STREAM is PlayerType.STREAM itself.
 */
package com.brivitro.usahits;

/** Another name for PlayerType: its constants are PlayerType's. */
public interface PlayMode
{
	PlayerType STREAM = PlayerType.STREAM;
}
