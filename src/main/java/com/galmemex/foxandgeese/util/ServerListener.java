/*
 * Receives each message that Server.notifyJsonReceived dispatches; the default body ignores it.
 */
package com.galmemex.foxandgeese.util;

import org.json.JSONObject;

public class ServerListener {
    public void onDataReceive(String key, JSONObject json){
        //to override
    }
}
