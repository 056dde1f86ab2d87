// Stands in for egle.android.util.CallbackAsyncTask of the "egle" library (not served by any
// registry): an AsyncTask that hands its result to a callback on the main thread.
package egle.android.util;

import android.os.AsyncTask;

public abstract class CallbackAsyncTask<Result> extends AsyncTask<Void, Void, Result> {

    public interface ResultCallback<T> {
        void onResult(CallbackAsyncTask<T> task, T result);
    }

    private final ResultCallback<Result> callback;

    protected CallbackAsyncTask(ResultCallback<Result> callback) {
        this.callback = callback;
    }

    /** Runs on the main thread; a cancelled task calls onCancelled instead, not the callback. */
    @Override
    protected void onPostExecute(Result result) {
        if (callback != null)
            callback.onResult(this, result);
    }
}
