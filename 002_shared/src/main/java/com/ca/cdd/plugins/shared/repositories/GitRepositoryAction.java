/*
 * Implements the repository operations for Git, reading the remote URL, user name and password
 * from the endpoint property map given at construction. Connection tests, clones and diffs are
 * handed to RepositoryUtils and the CommandExecutor singleton, while branch listing talks to the
 * remote directly through JGit's ls-remote. Connection tests and clones first require gitUrl to be
 * present and to pass URL validation; branch listing reads the properties as they are. JGit
 * failures during branch listing are logged and rethrown as unchecked RuntimeExceptions with a
 * shorter message.
 */
package com.ca.cdd.plugins.shared.repositories;

import com.ca.cdd.plugins.shared.async.CommandExecutor;
import com.ca.cdd.plugins.shared.async.responses.CloneResponse;
import com.ca.cdd.plugins.shared.async.responses.DiffResponse;
import com.ca.cdd.plugins.shared.async.utils.RepositoryUtils;
import com.ca.cdd.plugins.shared.validators.PropertiesValidator;
import com.ca.cdd.plugins.shared.validators.URLValidator;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.errors.NoRemoteRepositoryException;
import org.eclipse.jgit.errors.NotSupportedException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitRepositoryAction implements RepositoryAction {
    private static final Logger logger = LoggerFactory.getLogger(GitRepositoryAction.class);
    /**
     * Holds the gitUrl, gitUsername and gitUserPassword keys; the caller's map is stored by
     * reference here, and it stays null when the no-argument constructor is used.
     */
    private Map<String, String> endpointProperties;

    private static final String GIT_URL = "gitUrl";
    private static final String GIT_USERNAME = "gitUsername";
    private static final String GIT_PASSWORD = "gitUserPassword";

    /**
     * Leaves the property map unset, so diffRevisions, which reads no properties, is the only
     * method that can be used on an instance made this way.
     */
    public GitRepositoryAction() {

    }

    GitRepositoryAction(Map<String, String> endpointProperties) {
        this.endpointProperties = endpointProperties;
    }

    @Override
    public void testConnection() {
        // A missing gitUrl is rejected before anything else is read or logged.
        PropertiesValidator.validateMissingProperty(endpointProperties, GIT_URL);
        String gitUrl = endpointProperties.get(GIT_URL);
        String username = endpointProperties.get(GIT_USERNAME);
        String password = endpointProperties.get(GIT_PASSWORD);

        logger.trace("Git Connectivity for URL: '{}' with user '{}'", gitUrl, username);
        URLValidator.validateURL(GIT_URL, gitUrl);
        RepositoryUtils.testConnection(gitUrl, username, password);
    }

    @Override
    public CloneResponse cloneRepository(String branch, String commandId, String executorId) {
        PropertiesValidator.validateMissingProperty(endpointProperties, GIT_URL);
        String gitUrl = endpointProperties.get(GIT_URL);
        String username = endpointProperties.get(GIT_USERNAME);
        String password = endpointProperties.get(GIT_PASSWORD);
        URLValidator.validateURL(GIT_URL, gitUrl);

        logger.trace("Git Clone for URL: '{}' at branch '{}' with user '{}'", gitUrl, branch, username);
        // The command and executor ids go to the executor unchanged; SourceControlUtils passes a
        // null command id when it starts a new clone.
        return CommandExecutor.getInstance().gitClone(gitUrl, username, password, branch, commandId, executorId);
    }

    @Override
    public DiffResponse diffRevisions(String projectRootFolder, String lastCommitId) {
        // Works only from the local working copy folder and the last commit id, which is why no
        // endpoint property is read here.
        return RepositoryUtils.gitDiff(projectRootFolder, lastCommitId);
    }

    @Override
    public List<String> listBranches() {
        String gitUrl = endpointProperties.get(GIT_URL);
        String username = endpointProperties.get(GIT_USERNAME);
        String password = endpointProperties.get(GIT_PASSWORD);

        // Lists branch heads only, no tags, with a 60-second transport timeout.
        LsRemoteCommand remoteCommand = Git.lsRemoteRepository().setRemote(gitUrl).setHeads(true).setTags(false)
                .setTimeout(60);
        // Credentials are attached only when both user name and password are non-empty; otherwise
        // the remote is contacted without credentials.
        if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)) {
            remoteCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(username, password));
        }
        try {
            Collection<Ref> data = remoteCommand.call();
            // Each ref name loses its refs/heads/ prefix, so refs/heads/release/1.0 becomes
            // release/1.0; names without the prefix pass through unchanged.
            return data.stream()
                    .map(Ref::getName)
                    .map(refName -> StringUtils.removeStart(refName, "refs/heads/"))
                    .collect(Collectors.toList());
        } catch (TransportException e) {
            logger.error("Failed to connect to git repository due to = '{}'", e.getMessage(), e);
            // A missing remote gets a fixed message; TransportException has to be caught before
            // GitAPIException because it is a subclass of it.
            if(e.getCause() instanceof NoRemoteRepositoryException) {
                throw new RuntimeException("Remote repository not found");
            }
            throw new RuntimeException("Failed to connect to git repository due to = "+ e.getMessage());
        } catch (GitAPIException e) {
            logger.error("Failed to connect to git repository due to = '{}'", e.getMessage(), e);
            throw new RuntimeException(e.getMessage());
        } catch (JGitInternalException ex) {
            // JGitInternalException is unchecked; when it wraps a NotSupportedException, the
            // cause's message is the one reported instead of the wrapper's.
            logger.error("Failed to connect to git repository due to = '{}' ", ex.getMessage(), ex);
            if (ex.getCause() instanceof NotSupportedException) {
                throw new RuntimeException(ex.getCause().getMessage());
            }
            throw new RuntimeException(ex.getMessage());
        }

    }
}
