package com.lanravio.kmeter.interfaces;

/**
 * Hands a value the activity obtained for a fragment (a picked date, a camera or gallery file
 * path) back to it, with a tag that tells which request it answers.
 */
public interface FragmentCallbackManager {
    void onFragmentCallback(String value, String tag);
}
