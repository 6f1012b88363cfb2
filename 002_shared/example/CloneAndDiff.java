/*
 * Runs the shared source control helpers from the command line against a git repository: a
 * connectivity check, then a clone polled until it leaves RUNNING, then a diff from the given
 * commit to the clone's HEAD.
 */
import com.ca.cdd.plugins.shared.async.responses.CloneResponse;
import com.ca.cdd.plugins.shared.async.responses.DiffResponse;
import com.ca.cdd.plugins.shared.utils.SourceControlUtils;

import java.util.HashMap;
import java.util.Map;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests the connection to a git repository, clones one of its branches and lists what changed in
 * it since a commit. Arguments: the repository url, the branch and the commit.
 */
public class CloneAndDiff {

    /**
     * Expects three arguments in this order: url, branch, commit.
     */
    public static void main(String[] args) throws InterruptedException {
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
        Map<String, String> endpoint = new HashMap<>();
        endpoint.put("sourceControl", "git");
        endpoint.put("gitUrl", args[0]);
        System.out.println("Connected: " + SourceControlUtils.testConnectivity(endpoint).isSuccess());

        // Passed unchanged on every call; cloneRepository keeps the command id here, so later
        // calls poll the same clone instead of starting another.
        Map<String, String> context = new HashMap<>();
        CloneResponse clone = SourceControlUtils.cloneRepository(context, endpoint, args[1], "example");
        // Polls every 200 ms with no time limit until the state is FINISHED or FAILED.
        while (clone.getState() == CloneResponse.State.RUNNING) {
            Thread.sleep(200);
            clone = SourceControlUtils.cloneRepository(context, endpoint, args[1], "example");
        }
        if (clone.getState() == CloneResponse.State.FAILED) {
            System.out.println("Clone failed: " + clone.getError());
            return;
        }
        System.out.println("Cloned into " + clone.getFolder());

        // Opens the cloned folder and lists the paths changed between args[2] and HEAD.
        DiffResponse diff = SourceControlUtils.diffRevisions(clone.getFolder(), args[2]);
        System.out.println("Changed since " + args[2] + ": " + diff.getChangedPaths());
        System.out.println("Current commit: " + diff.getCurrentCommitId());
    }
}
