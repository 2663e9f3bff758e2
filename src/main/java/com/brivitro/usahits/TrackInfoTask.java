package com.brivitro.usahits;

import android.os.AsyncTask;

/**
 * The common type of the track info tasks (stream metadata and file tags), which the station
 * activities keep while a fetch runs and cancel when they go.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
