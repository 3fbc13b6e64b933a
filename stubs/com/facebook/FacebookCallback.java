// Stand-in for the Facebook SDK's result callback (a sign-in service, not served).
package com.facebook;

/**
 * Told how a Facebook request that went through an activity result ended.
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();
}
