/*
 * Plain event object that carries a Parse object result: a caller tag, an integer state, the
 * object itself and any exception.
 */
package com.torsavia.hijikatakun.Libraries;

import com.parse.ParseException;
import com.parse.ParseObject;

public class RequestFavEvent {
    public String tag;
    public int state;
    public ParseObject object;
    public ParseException exception;

    public RequestFavEvent(String tag, int state, ParseObject object, ParseException exception) {
        this.tag = tag;
        this.state = state;
        this.object = object;
        this.exception = exception;
    }
}
