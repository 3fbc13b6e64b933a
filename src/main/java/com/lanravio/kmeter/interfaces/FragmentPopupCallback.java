package com.lanravio.kmeter.interfaces;

/**
 * Hands the result of a popup shown by the activity back to the fragment that opened it. The
 * second argument names the popup (its "from" tag), the others carry its value.
 */
public interface FragmentPopupCallback {
    void onFragmentPopupCallback(String value, String from, String extra);
}
