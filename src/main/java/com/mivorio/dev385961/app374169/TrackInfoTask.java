package com.mivorio.dev385961.app374169;

import android.os.AsyncTask;

/**
 * A cancellable fetch of a track's details, run off the main thread; its result is handed over
 * on the main thread.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
