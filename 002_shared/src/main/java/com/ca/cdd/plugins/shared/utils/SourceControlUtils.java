/*
 * Static entry points for source control work that build a RepositoryAction through
 * RepositoryActionFactory and delegate to it. Cloning takes two steps: the first call starts a
 * clone and records its command id in the caller's execution context, and later calls with that
 * context pass the id back to the action. Connectivity tests are reduced to a success flag and an
 * error message.
 */
package com.ca.cdd.plugins.shared.utils;

import com.ca.cdd.plugins.shared.async.responses.CloneResponse;
import com.ca.cdd.plugins.shared.async.responses.DiffResponse;
import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;
import com.ca.cdd.plugins.shared.repositories.GitRepositoryAction;
import com.ca.cdd.plugins.shared.repositories.RepositoryAction;
import com.ca.cdd.plugins.shared.repositories.RepositoryActionFactory;
import com.ca.cdd.plugins.shared.repositories.RepositoryType;
import com.ca.rp.plugins.dto.model.ConnectivityResult;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceControlUtils {
    private static final Logger logger = LoggerFactory.getLogger(SourceControlUtils.class);

    private static boolean hasBranch(RepositoryAction action, String branch) {
        // Exact, case-sensitive match against the listed names; for SVN, trunk is always in the
        // list.
        return action.listBranches().contains(branch);
    }

    private static CloneResponse startCloning(RepositoryAction action, String branch, String executorId) {
        // The branch is checked only here, when no command id exists yet; the action then receives
        // a null command id.
        if (StringUtils.isBlank(branch) ) {
            throw new PluginMissingInputException("branch");
        }
        return action.cloneRepository(branch, null, executorId);
    }

    public static CloneResponse cloneRepository(Map<String, String> executionContext, Map<String, String> endpointProperties, String branch, String executorId) {
        RepositoryAction action = RepositoryActionFactory.getAction(endpointProperties);
        String commandId = executionContext.get("commandId");
        CloneResponse cloneResponse;
        // executionContext must be mutable: the first call adds state=cloning and the returned
        // command id, so a later call with the same map takes the else branch.
        if (StringUtils.isBlank(commandId)) {
            cloneResponse = startCloning(action, branch, executorId);
            executionContext.put("state", "cloning");
            executionContext.put("commandId", cloneResponse.getCommandId());
        } else {
            // On follow-up calls the branch is passed through without the blank check.
            cloneResponse = action.cloneRepository(branch, commandId, executorId);
        }
        return cloneResponse;
    }

    public static ConnectivityResult testConnectivity(Map<String, String> endpointProperties) {
        boolean success = true;
        String errorMessage = null;
        // Any Exception, including an invalid sourceControl value from the factory, becomes a
        // failed result carrying its message instead of propagating.
        try {
            RepositoryAction action =  RepositoryActionFactory.getAction(endpointProperties);
            action.testConnection();
        } catch (Exception ex) {
            logger.error("Test connection failed due to '{}'", ex.getMessage(), ex);
            errorMessage = ex.getMessage();
            success = false;
        }
        return new ConnectivityResult(success, errorMessage);
    }

    public static DiffResponse diffRevisions(String projectRootFolder, String lastCommitId) {
        // Git diffs read no endpoint properties, so a bare instance is enough.
        return new GitRepositoryAction().diffRevisions(projectRootFolder, lastCommitId);
    }

    public static DiffResponse diffRevisionsSvn(String username, String password, String projectRootFolder, String lastCommitId) {
        // The map holds credentials and sourceControl=SVN but no svnUrl; the factory therefore
        // returns SvnRepositoryAction, which passes this map on to svnDiff.
        Map<String, String> endpointProperties = getCredentialsMap(username, password);
        RepositoryAction action = RepositoryActionFactory.getAction(endpointProperties);
        return action.diffRevisions(projectRootFolder, lastCommitId);
    }

    private static Map<String,String> getCredentialsMap(String username, String password) {
        Map<String,String> credentials =new HashMap<String ,String>();
        credentials.put("svnUsername", username);
        credentials.put("svnPassword", password);
        credentials.put("sourceControl", RepositoryType.SVN.toString());
        return credentials;
    }

}
