package com.norvivia.smartmall.Utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs runTask on a background thread. onPreExecute, onProgress and onComplete run on the main
 * thread; the optional delay (ms) passes on the main looper before onPreExecute. The activity is
 * only the caller's context.
 */
public class TaskLoader {

    public interface OnActionCompleteListener {
        void onPreExecute();

        Object runTask();

        void onProgress(int progress);

        void onComplete(Object result);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int delay;
    private final OnActionCompleteListener listener;

    public TaskLoader(Activity activity, OnActionCompleteListener listener) {
        this(0, activity, listener);
    }

    public TaskLoader(int delay, Activity activity, OnActionCompleteListener listener) {
        this.delay = delay;
        this.listener = listener;
    }

    public void start() {
        mainHandler.postDelayed(() -> {
            listener.onPreExecute();
            new Thread(() -> {
                final Object result = listener.runTask();
                mainHandler.post(() -> listener.onComplete(result));
            }).start();
        }, delay);
    }

    /** May be called from runTask; onProgress gets the value on the main thread. */
    public void publishTaskProgress(int progress) {
        mainHandler.post(() -> listener.onProgress(progress));
    }
}
