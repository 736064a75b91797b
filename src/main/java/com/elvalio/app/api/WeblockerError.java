/*
 * Gson fills the three private fields by name from the reply's error object; toString reports only
 * code and message, leaving payload out.
 */
package com.elvalio.app.api;

/**
 * The "error" object of a weblocker reply: {"code": "...", "message": "...", "payload": "..."}.
 */
public class WeblockerError {

    private String code;
    private String message;
    private String payload;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return String.format("Code = %s, Message = %s", code, message);
    }
}
