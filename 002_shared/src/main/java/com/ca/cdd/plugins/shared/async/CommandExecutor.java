/*
 * Keeps one process-wide registry of clone commands keyed by random UUID, filled by a pool of
 * daemon threads. start stores a RUNNING entry before submitting the job. The worker later
 * replaces that entry with FINISHED and the folder path, or with FAILED and the exception message.
 * gitClone and svnCheckout differ only in the CloneTask they hand to start; given a commandId,
 * both just read the registry.
 */
package com.ca.cdd.plugins.shared.async;

import com.ca.cdd.plugins.shared.async.responses.CloneResponse;
import com.ca.cdd.plugins.shared.async.responses.CloneResponse.State;
import com.ca.cdd.plugins.shared.async.utils.RepositoryUtils;
import com.ca.cdd.plugins.shared.repositories.SvnRepositoryAction;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs clones in the background. A call without a commandId starts one in a new folder and
 * answers at once with its commandId; a call with that commandId reports its state.
 */
public class CommandExecutor {
    private static final Logger logger = LoggerFactory.getLogger(CommandExecutor.class);
    private static final CommandExecutor instance = new CommandExecutor();

    /**
     * A concurrent map, because pool threads write entries while callers read them.
     */
    private final Map<String, CloneResponse> commands = new ConcurrentHashMap<>();
    /**
     * Threads are created as needed and are daemons, so a running clone does not keep the JVM from
     * exiting.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "clone");
        thread.setDaemon(true);
        return thread;
    });

    private CommandExecutor() {
    }

    public static CommandExecutor getInstance() {
        return instance;
    }

    /**
     * Username and password come before branch here but after it in svnCheckout. When a commandId
     * is given, every other argument is ignored.
     */
    public CloneResponse gitClone(String gitUrl, String username, String password, String branch, String commandId, String executorId) {
        if (commandId != null) {
            return getState(commandId);
        }
        return start(executorId, folder -> {
            CloneCommand clone = Git.cloneRepository().setURI(gitUrl).setBranch(branch).setDirectory(folder);
            // Credentials are set only when both are non-empty; otherwise the clone is anonymous.
            if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)) {
                clone.setCredentialsProvider(new UsernamePasswordCredentialsProvider(username, password));
            }
            // Closes the jgit handle; the cloned folder stays for the caller.
            clone.call().close();
        });
    }

    public CloneResponse svnCheckout(String svnUrl, String branch, String username, String password, String commandId, String executorId) {
        if (commandId != null) {
            return getState(commandId);
        }
        String baseUrl = StringUtils.removeEnd(svnUrl, "/");
        String branchUrl = SvnRepositoryAction.TRUNK_BRANCH.equals(branch)
                ? baseUrl + "/" + SvnRepositoryAction.TRUNK_BRANCH
                : baseUrl + "/" + SvnRepositoryAction.BRANCHES_URL_EXTENSION + "/" + branch;
        // With a null folder svn runs in the current directory; the target is passed as an
        // absolute path, so that directory does not matter.
        return start(executorId, folder -> RepositoryUtils.runSvn(null,
                RepositoryUtils.svnCommand(username, password, "checkout", branchUrl, folder.getAbsolutePath())));
    }

    private CloneResponse getState(String commandId) {
        CloneResponse response = commands.get(commandId);
        // An unknown id gets a FAILED answer that is not stored, rather than null.
        return response != null ? response
                : new CloneResponse(commandId, State.FAILED, null, "Unknown command " + commandId);
    }

    private CloneResponse start(String executorId, CloneTask task) {
        String commandId = UUID.randomUUID().toString();
        CloneResponse running = new CloneResponse(commandId, State.RUNNING, null, null);
        // Stored before submitting, so a poll that races the worker still finds the command.
        commands.put(commandId, running);
        executor.submit(() -> {
            try {
                // The folder is made inside the job, so a failure to create it also ends as
                // FAILED; its name prefix carries the executorId.
                File folder = Files.createTempDirectory("clone-" + executorId + "-").toFile();
                task.cloneInto(folder);
                commands.put(commandId, new CloneResponse(commandId, State.FINISHED, folder.getAbsolutePath(), null));
            } catch (Exception e) {
                logger.error("Clone '{}' failed due to '{}'", commandId, e.getMessage(), e);
                commands.put(commandId, new CloneResponse(commandId, State.FAILED, null, e.getMessage()));
            }
        });
        // The caller sees later states only by polling with this commandId.
        return running;
    }

    /**
     * Unlike Runnable or Consumer, this lets the clone body throw checked exceptions.
     */
    private interface CloneTask {
        void cloneInto(File folder) throws Exception;
    }
}
