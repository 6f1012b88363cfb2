package com.ca.rp.plugins.dto.model;

/**
 * Stand-in for the release server's connectivity answer: a success flag and a message.
 */
public class ConnectivityResult {

    private final boolean success;
    private final String message;

    public ConnectivityResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
