package com.evrario.pass.core.task

import android.os.AsyncTask

/**
 * Runs doInBackground off the main thread and hands its result to onPostExecute on the main thread.
 */
abstract class BackgroundTask<Params, Progress, Result> : AsyncTask<Params, Progress, Result>()
