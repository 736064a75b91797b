package com.elvalio.app.api;

/**
 * Envelope of a weblocker reply: {"response": {...}}. A server error comes back inside the
 * payload, as its "error" object.
 */
public class WeblockerResponse<T> {

    private T response;

    public T extract() {
        return response;
    }
}
