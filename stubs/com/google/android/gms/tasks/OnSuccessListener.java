// Stand-in for the Play services tasks API (part of Firebase / Google Play services, not served).
package com.google.android.gms.tasks;

/**
 * Receives a task's result on the main thread once the task has succeeded.
 */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
