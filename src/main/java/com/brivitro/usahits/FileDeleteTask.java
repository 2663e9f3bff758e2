/*
 * Runs the deletes on a background thread, then calls the callback on the main thread from
 * onPostExecute.
 */
package com.brivitro.usahits;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files it is given in the background and reports to its callback whether they are
 * all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... files)
	{
		boolean deleted = true;
		for (String file : files)
		{
			File f = new File(file);
			// A file that is already gone counts as deleted. One failure marks the whole batch as
			// failed, and an empty batch succeeds.
			if (!f.delete() && f.exists())
				deleted = false;
		}
		return Boolean.valueOf(deleted);
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onDeleted(deleted.booleanValue());
	}
}
