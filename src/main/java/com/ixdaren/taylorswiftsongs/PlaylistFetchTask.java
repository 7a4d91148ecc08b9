package com.ixdaren.taylorswiftsongs;

import android.os.AsyncTask;

/**
 * Common type of the activity's track info lookups, so that one field can hold and cancel
 * whichever of them is running.
 */
abstract class PlaylistFetchTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
}
