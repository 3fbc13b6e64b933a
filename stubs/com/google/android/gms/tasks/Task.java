// Stand-in for the Play services tasks API (part of Firebase / Google Play services, not served).
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;

/**
 * An asynchronous piece of work. It runs later on the main looper and hands its result to each
 * success listener there, as the real tasks do; a failed task calls none of them.
 */
public class Task<TResult> {
    private final Callable<TResult> work;

    public Task(Callable<TResult> work) {
        this.work = work;
    }

    /**
     * Posts the work to the main looper; on success its result goes to the listener.
     */
    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TResult result;
                try {
                    result = work.call();
                } catch (Exception e) {
                    Log.w("Task", "task failed", e);
                    return;
                }
                listener.onSuccess(result);
            }
        });
        return this;
    }
}
