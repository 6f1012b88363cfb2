package com.ca.cdd.plugins.shared.async.responses;

/**
 * The state of one clone command: running, then finished with the folder holding the sources, or
 * failed with the error.
 */
public class CloneResponse {

    public enum State {
        RUNNING, FINISHED, FAILED
    }

    private final String commandId;
    private final State state;
    private final String folder;
    private final String error;

    /**
     * Each state change makes a new immutable response. CommandExecutor sets a folder only with
     * FINISHED and an error only with FAILED.
     */
    public CloneResponse(String commandId, State state, String folder, String error) {
        this.commandId = commandId;
        this.state = state;
        this.folder = folder;
        this.error = error;
    }

    public String getCommandId() {
        return commandId;
    }

    public State getState() {
        return state;
    }

    public String getFolder() {
        return folder;
    }

    public String getError() {
        return error;
    }
}
