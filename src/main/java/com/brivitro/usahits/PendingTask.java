package com.brivitro.usahits;

import android.os.AsyncTask;

/**
 * A background job a station keeps while it runs, so that it can cancel it when the screen goes.
 */
abstract class PendingTask extends AsyncTask<Object, Object, Object>
{
}
