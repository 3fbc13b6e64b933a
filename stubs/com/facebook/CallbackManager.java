// Stand-in for the Facebook SDK's callback manager (a sign-in service, not served).
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the activity results of Facebook requests to the handler registered for their request code.
 * The activity passes every result to onActivityResult.
 */
public class CallbackManager {
    private final Map<Integer, ResultHandler> handlers = new HashMap<>();

    private CallbackManager() {
    }

    /**
     * Reads one activity result of a Facebook request.
     */
    public interface ResultHandler {
        void onResult(int resultCode, Intent data);
    }

    /**
     * Registers the handler for a request code, in place of any earlier one.
     */
    public void registerCallback(int requestCode, ResultHandler handler) {
        handlers.put(requestCode, handler);
    }

    /**
     * Returns true when the result was one of a Facebook request and was handled.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler = handlers.get(requestCode);
        if (handler == null) {
            return false;
        }
        handler.onResult(resultCode, data);
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
