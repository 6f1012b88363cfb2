package com.ca.cdd.plugins.shared.async.responses;

import java.util.List;

/**
 * The paths changed since the last commit or revision, and the current one, to be passed as the
 * last one next time.
 */
public class DiffResponse {

    private final List<String> changedPaths;
    private final String currentCommitId;

    /**
     * The list is stored as given, not copied. The id is a git commit name or an svn revision
     * number.
     */
    public DiffResponse(List<String> changedPaths, String currentCommitId) {
        this.changedPaths = changedPaths;
        this.currentCommitId = currentCommitId;
    }

    public List<String> getChangedPaths() {
        return changedPaths;
    }

    public String getCurrentCommitId() {
        return currentCommitId;
    }
}
