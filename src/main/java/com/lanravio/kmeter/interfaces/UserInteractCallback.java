package com.lanravio.kmeter.interfaces;

/**
 * Tells the registered fragment that the user touched the screen.
 */
public interface UserInteractCallback {
    void onUserInteractCallback(boolean isInteract);
}
