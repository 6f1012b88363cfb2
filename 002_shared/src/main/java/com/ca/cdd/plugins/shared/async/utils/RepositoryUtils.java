/*
 * Checks git and svn repositories, builds svn ls commands, and lists the paths changed since a
 * stored revision. Git work runs in-process through jgit. Every svn call is an argument list from
 * svnCommand, run by runSvn, which turns a non-zero exit or an I/O failure into
 * GenericPluginException. Both diffs return the HEAD id or revision alongside the paths, so the
 * caller can pass it back as the last one next time.
 */
package com.ca.cdd.plugins.shared.async.utils;

import com.ca.cdd.plugins.shared.async.responses.DiffResponse;
import com.ca.cdd.plugins.shared.exceptions.GenericPluginException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;

/**
 * Git calls through jgit and svn calls through the svn command line client.
 */
public class RepositoryUtils {

    /**
     * Endpoint property keys from which svnDiff reads its credentials.
     */
    private static final String SVN_USERNAME = "svnUsername";
    private static final String SVN_PASSWORD = "svnPassword";

    private RepositoryUtils() {
    }

    public static void testConnection(String gitUrl, String username, String password) {
        // Lists only the remote's heads, with a 60-second timeout, so reachability is checked
        // without fetching any objects.
        LsRemoteCommand remoteCommand = Git.lsRemoteRepository().setRemote(gitUrl).setHeads(true).setTimeout(60);
        if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)) {
            remoteCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(username, password));
        }
        try {
            remoteCommand.call();
        } catch (GitAPIException | JGitInternalException e) {
            throw new GenericPluginException("Failed to connect to git repository due to = " + e.getMessage());
        }
    }

    public static void testSvnConnection(String svnUrl, String username, String password) {
        // Runs svn info on the url; runSvn throws when it exits non-zero.
        runSvn(null, svnCommand(username, password, "info", svnUrl));
    }

    /**
     * --xml goes after the credentials; for example, ls of u at depth immediates with no
     * credentials gives svn ls u --depth immediates --non-interactive --xml.
     */
    public static List<String> buildSvnLsCommand(String url, String username, String password, String depth, boolean xml) {
        List<String> command = svnCommand(username, password, "ls", url, "--depth", depth);
        if (xml) {
            command.add("--xml");
        }
        return command;
    }

    /**
     * Paths changed between lastCommitId and HEAD of the clone in the folder; a deleted path is
     * given by its old name.
     */
    public static DiffResponse gitDiff(String projectRootFolder, String lastCommitId) {
        // Both the Git handle and the reader are closed on every exit path.
        try (Git git = Git.open(new File(projectRootFolder)); ObjectReader reader = git.getRepository().newObjectReader()) {
            Repository repository = git.getRepository();
            ObjectId head = repository.resolve("HEAD");
            // ^{tree} peels the commit to its tree; an unknown id resolves to null and is reported
            // here instead of failing inside the parser.
            ObjectId lastTree = repository.resolve(lastCommitId + "^{tree}");
            if (lastTree == null) {
                throw new GenericPluginException(String.format("Commit '%s' not found in '%s'", lastCommitId, projectRootFolder));
            }
            CanonicalTreeParser oldTree = new CanonicalTreeParser(null, reader, lastTree);
            CanonicalTreeParser newTree = new CanonicalTreeParser(null, reader, repository.resolve("HEAD^{tree}"));
            // jgit gives a deleted entry /dev/null as its new path, so its old path is kept
            // instead; for example, with a.txt in the last commit and b.txt added since, the list
            // is [b.txt].
            List<String> paths = git.diff().setOldTree(oldTree).setNewTree(newTree).call().stream()
                    .map(entry -> entry.getChangeType() == DiffEntry.ChangeType.DELETE ? entry.getOldPath() : entry.getNewPath())
                    .collect(Collectors.toList());
            // The HEAD commit id as 40 hex characters, to be stored as the next lastCommitId.
            return new DiffResponse(paths, head.getName());
        } catch (IOException | GitAPIException e) {
            throw new GenericPluginException(String.format("Failed to diff '%s' from '%s': %s", projectRootFolder, lastCommitId, e.getMessage()));
        }
    }

    /**
     * Paths changed between revision lastCommitId and HEAD, relative to the working copy in the
     * folder.
     */
    public static DiffResponse svnDiff(Map<String, String> endpointProperties, String projectRootFolder, String lastCommitId) {
        // Either may be null or empty, in which case svnCommand leaves it out.
        String username = endpointProperties.get(SVN_USERNAME);
        String password = endpointProperties.get(SVN_PASSWORD);
        File folder = new File(projectRootFolder);
        // Prints HEAD's revision number followed by a line break, hence the trim; for example "4".
        String head = runSvn(folder, svnCommand(username, password, "info", "-r", "HEAD", "--show-item", "revision")).trim();
        // The range last:head, for example 2:4, covers changes committed after revision 2.
        String summary = runSvn(folder, svnCommand(username, password, "diff", "--summarize", "-r", lastCommitId + ":" + head));
        // Each summary line is status columns padded to eight characters and then the path, so "M
        // a.txt" gives "a.txt"; shorter lines, empty ones included, are dropped.
        List<String> paths = Arrays.stream(summary.split("\\R"))
                .filter(line -> line.length() > 8)
                .map(line -> line.substring(8))
                .collect(Collectors.toList());
        return new DiffResponse(paths, head);
    }

    /**
     * The svn command with the given arguments, never prompting, with the credentials that are
     * given.
     */
    public static List<String> svnCommand(String username, String password, String... arguments) {
        // The order is svn, the arguments, --non-interactive, then credentials; runSvn relies on
        // the subcommand being at index 1.
        List<String> command = new ArrayList<>();
        command.add("svn");
        command.addAll(Arrays.asList(arguments));
        command.add("--non-interactive");
        // Empty or null credentials are left out rather than passed as empty values.
        if (StringUtils.isNotEmpty(username)) {
            command.addAll(Arrays.asList("--username", username));
        }
        if (StringUtils.isNotEmpty(password)) {
            command.addAll(Arrays.asList("--password", password));
        }
        return command;
    }

    /**
     * Runs the command in the folder (null: the current one) and returns its output; a non-zero
     * exit throws with svn's error text.
     */
    public static String runSvn(File folder, List<String> command) {
        try {
            Process process = new ProcessBuilder(command).directory(folder).start();
            // stdin is closed at once, so svn cannot block waiting to read from it.
            process.getOutputStream().close();
            // stdout is drained fully before waitFor, so output larger than the pipe buffer cannot
            // stall svn before it exits.
            String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
            String error = IOUtils.toString(process.getErrorStream(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                // For lists built by svnCommand, index 1 is the subcommand, giving messages such
                // as "svn info failed: ...".
                throw new GenericPluginException(String.format("svn %s failed: %s", command.get(1), error.trim()));
            }
            return output;
        } catch (IOException e) {
            throw new GenericPluginException(String.format("svn %s failed: %s", command.get(1), e.getMessage()));
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            throw new GenericPluginException(String.format("svn %s interrupted", command.get(1)));
        }
    }
}
