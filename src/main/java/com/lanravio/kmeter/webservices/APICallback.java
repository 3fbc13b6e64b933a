/*
 * Receives a parsed JSON reply together with the method name it belongs to.
 */
package com.lanravio.kmeter.webservices;

import com.google.gson.JsonObject;

public interface APICallback
{
    void apiCallback(JsonObject response, String method);
}
