/*
 * Built for one delete with its uri and file name. On success it updates the service's entry
 * before broadcasting, so the entry has already changed when the broadcast goes out.
 */
package com.brivitro.usahits;

/**
 * Told by FileDeleteTask how the delete of a cached file went. A deleted file leaves its entry
 * uncached and READY and is broadcast as DELETED; a file that stays is broadcast as an ERROR.
 */
public class FileDeleteCallback
{
	final AudioCacheService service;
	final String uri;
	final String filename;

	public FileDeleteCallback(AudioCacheService service, String uri, String filename)
	{
		this.service = service;
		this.uri = uri;
		this.filename = filename;
	}

	void onDeleted(boolean deleted)
	{
		if (deleted)
		{
			service.setCached(uri, false);
			service.setStatus(uri, CacheState.READY);
			service.broadcastDeleted(uri, filename);
		}
		else
			service.broadcastErrorMessage(uri, "Could not delete " + filename);
	}
}
