/*
 * Common contract for the Git and SVN implementations: test a connection, clone or check out a
 * branch, diff a working copy since a commit, and list branch names.
 */
package com.ca.cdd.plugins.shared.repositories;

import com.ca.cdd.plugins.shared.async.responses.CloneResponse;
import com.ca.cdd.plugins.shared.async.responses.DiffResponse;

import java.util.List;

public interface RepositoryAction {

    void testConnection();
    CloneResponse cloneRepository(String branch, String commandId, String executorId);
    DiffResponse diffRevisions(String projectRootFolder, String lastCommitId);
    List<String> listBranches();

}
