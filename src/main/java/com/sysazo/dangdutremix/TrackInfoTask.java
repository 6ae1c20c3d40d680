package com.sysazo.dangdutremix;

import android.os.AsyncTask;

/**
 * A background lookup of track info that a screen keeps while its progress dialog shows, so
 * that it can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
} // TrackInfoTask
