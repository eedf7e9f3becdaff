/*
 * Runs a task in three steps. onPreExecute runs synchronously inside execute. doInBackground runs
 * on one worker thread shared by every instance, so tasks run one after another. onPostExecute is
 * posted to the main looper. cancel only sets a flag, which is checked before the background step
 * and before onPostExecute; it never interrupts a running doInBackground.
 */
package app.core.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AsyncTask-like: onPreExecute runs in execute() on the calling thread, doInBackground on one
 * serial worker, onPostExecute on the main thread; the status is FINISHED after onPostExecute.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    /**
     * One static thread for every task, so a long task delays all tasks queued after it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        status = TaskStatus.RUNNING;
        onPreExecute();
        // onPreExecute may cancel the task. In that case nothing is queued and no later callback
        // runs.
        if (cancelled) {
            status = TaskStatus.FINISHED;
            return this;
        }
        EXECUTOR.execute(() -> {
            Result value = null;
            RuntimeException failure = null;
            try {
                value = cancelled ? null : doInBackground(params);
            } catch (RuntimeException ex) {
                failure = ex;
            }
            final Result result = value;
            final RuntimeException error = failure;
            MAIN.post(() -> {
                if (error != null) {
                    status = TaskStatus.FINISHED;
                    // A runtime exception from doInBackground is rethrown on the main thread,
                    // after the status is set, so it surfaces there rather than on the worker.
                    throw error;
                }
                try {
                    if (!cancelled) {
                        onPostExecute(result);
                    }
                } finally {
                    status = TaskStatus.FINISHED;
                }
            });
        });
        return this;
    }

    /**
     * mayInterruptIfRunning is ignored, and true is returned even for a finished task.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return true;
    }

    public final TaskStatus getStatus() {
        return status;
    }
}
