package app.feed.util;

import android.os.AsyncTask;

/**
 * Work off the main thread with its result delivered on it, as the screens' tasks expect:
 * onPreExecute, doInBackground, onPostExecute, and getStatus() to tell whether a task still runs.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
