package com.ca.rp.plugins.dto.model;

/**
 * Stand-in for the release server's task answer: the task's status and a message.
 */
public class ExternalTaskResult {

    private final String status;
    private final String message;

    private ExternalTaskResult(String status, String message) {
        this.status = status;
        this.message = message;
    }

    public static ExternalTaskResult createResponseForFinished(String status, String message) {
        return new ExternalTaskResult(status, message);
    }

    public static ExternalTaskResult createResponseForFailure(String status, String message) {
        return new ExternalTaskResult(status, message);
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
