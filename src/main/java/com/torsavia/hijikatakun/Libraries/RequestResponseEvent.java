/*
 * Event that RequestManager.requestServer posts on the EventBus. On success the response map holds
 * the raw body and error is null, and on failure the response is null and error holds the cause.
 */
package com.torsavia.hijikatakun.Libraries;

import com.android.volley.VolleyError;

import java.util.HashMap;

public class RequestResponseEvent {
    public String tag;
    public int contentType;
    public HashMap response;
    public VolleyError error;

    public RequestResponseEvent(String tag, int contentType, HashMap response, VolleyError error) {
        this.tag = tag;
        this.contentType = contentType;
        this.response = response;
        this.error = error;
    }
}
