/*
 * Builds its fixtures once for the whole class: a jgit repository with two commits and a feature
 * branch at the first, and an svn repository made with svnadmin and the svn client, so both tools
 * must be on the PATH. Tests reach these through endpoint maps from git() and svn(), and reach
 * clones through cloneUntilDone, which polls with one context map. The svn diff test commits into
 * the shared working copy, so the revision numbers it relies on follow from the fixture order.
 */
package com.ca.cdd.plugins.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.cdd.plugins.shared.async.responses.CloneResponse;
import com.ca.cdd.plugins.shared.async.responses.DiffResponse;
import com.ca.cdd.plugins.shared.exceptions.PluginInvalidInputException;
import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;
import com.ca.cdd.plugins.shared.repositories.RepositoryActionFactory;
import com.ca.cdd.plugins.shared.utils.SourceControlUtils;
import com.ca.rp.plugins.dto.model.ConnectivityResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Calls the library as a plug-in does, against a git and an svn repository made here.
 */
public class SourceControlUtilsTest {

    /**
     * Deleted after the last test, so each fixture folder lives for the whole class.
     */
    @ClassRule
    public static final TemporaryFolder temp = new TemporaryFolder();

    private static File gitFolder;
    private static RevCommit firstCommit;
    private static RevCommit secondCommit;
    private static String svnUrl;
    private static File svnWorkingCopy;

    @BeforeClass
    public static void makeRepositories() throws Exception {
        // feature is created after the first commit, so it holds only a.txt while master also gets
        // b.txt.
        gitFolder = temp.newFolder("git");
        try (Git git = Git.init().setDirectory(gitFolder).call()) {
            firstCommit = commit(git, "a.txt");
            git.branchCreate().setName("feature").call();
            secondCommit = commit(git, "b.txt");
        }

        File svnRepository = temp.newFolder("svn");
        run(null, "svnadmin", "create", svnRepository.getPath());
        svnUrl = "file://" + svnRepository.getPath();
        // Enough branches that svn's listing outgrows a pipe buffer.
        List<String> layout = new ArrayList<>(Arrays.asList("svn", "mkdir", "-m", "layout", svnUrl + "/trunk", svnUrl + "/branches"));
        // A single svn mkdir with many URLs commits once, so the layout is revision 1, adding
        // a.txt is 2 and the b1 copy is 3; the diff test below commits 4 and diffs from 2.
        for (int i = 0; i < 600; i++) {
            layout.add(svnUrl + "/branches/x" + i);
        }
        run(null, layout.toArray(new String[0]));
        svnWorkingCopy = temp.newFolder("svn-wc");
        // A working copy of trunk, used to add a.txt here and later to commit and diff.
        run(null, "svn", "checkout", svnUrl + "/trunk", svnWorkingCopy.getPath());
        write(new File(svnWorkingCopy, "a.txt"), "one");
        run(svnWorkingCopy, "svn", "add", "a.txt");
        run(svnWorkingCopy, "svn", "commit", "-m", "a");
        // b1 starts as a copy of trunk, so it holds a.txt.
        run(null, "svn", "copy", "-m", "branch", svnUrl + "/trunk", svnUrl + "/branches/b1");
    }

    @Test
    public void testConnectivityReachesGitAndSvn() {
        assertTrue(SourceControlUtils.testConnectivity(git("file://" + gitFolder.getPath())).isSuccess());
        assertTrue(SourceControlUtils.testConnectivity(svn(svnUrl)).isSuccess());
    }

    @Test
    public void testConnectivityGivesTheReasonOfAFailure() {
        // Each failure message must name its cause: the absent gitUrl property, the bad url as
        // given, or the missing path.
        assertFailure(git(null), "gitUrl");
        assertFailure(git("not a url"), "not a url");
        assertFailure(git("file://" + temp.getRoot() + "/missing"), "missing");
        assertFailure(svn(svnUrl + "/missing"), "missing");
    }

    @Test
    public void cloneRepositoryReportsRunningThenTheFolderOfTheBranch() throws Exception {
        Map<String, String> context = new HashMap<>();
        CloneResponse response = cloneUntilDone(context, git("file://" + gitFolder.getPath()), "feature");

        // cloneRepository leaves "cloning" under state in the context even after the clone has
        // finished.
        assertEquals("cloning", context.get("state"));
        assertEquals(CloneResponse.State.FINISHED, response.getState());
        assertTrue(new File(response.getFolder(), "a.txt").exists());
        // b.txt is absent because feature stops at the first commit.
        assertFalse(new File(response.getFolder(), "b.txt").exists());

        response = cloneUntilDone(new HashMap<>(), svn(svnUrl), "b1");
        assertEquals(CloneResponse.State.FINISHED, response.getState());
        assertTrue(new File(response.getFolder(), "a.txt").exists());
    }

    @Test
    public void cloneRepositoryFailsWithoutBranchOrRepository() throws Exception {
        try {
            // A blank branch is refused by a throw before any clone starts, and the message names
            // branch.
            SourceControlUtils.cloneRepository(new HashMap<>(), git("file://" + gitFolder.getPath()), " ", "e1");
            fail("a blank branch starts no clone");
        } catch (PluginMissingInputException expected) {
            assertTrue(expected.getMessage().contains("branch"));
        }
        // A missing svn branch still starts a checkout; it fails in the background, and the error
        // mentions the path.
        CloneResponse response = cloneUntilDone(new HashMap<>(), svn(svnUrl), "missing");
        assertEquals(CloneResponse.State.FAILED, response.getState());
        assertTrue(response.getError(), response.getError().contains("missing"));
    }

    @Test
    public void diffRevisionsListsGitChangesSinceACommit() {
        DiffResponse diff = SourceControlUtils.diffRevisions(gitFolder.getPath(), firstCommit.getName());

        // Only b.txt was added after the first commit, and HEAD is the second commit.
        assertEquals(Collections.singletonList("b.txt"), diff.getChangedPaths());
        assertEquals(secondCommit.getName(), diff.getCurrentCommitId());
    }

    @Test
    public void diffRevisionsSvnListsChangesSinceARevision() throws Exception {
        // Commits revision 4 into the shared working copy: a.txt changed and c.txt added.
        write(new File(svnWorkingCopy, "a.txt"), "two");
        write(new File(svnWorkingCopy, "c.txt"), "three");
        run(svnWorkingCopy, "svn", "add", "c.txt");
        run(svnWorkingCopy, "svn", "commit", "-m", "change");

        DiffResponse diff = SourceControlUtils.diffRevisionsSvn(null, null, svnWorkingCopy.getPath(), "2");

        // Revision 3 only copied trunk to branches/b1, outside this working copy, so just the two
        // paths from revision 4 appear.
        assertEquals(Arrays.asList("a.txt", "c.txt"), diff.getChangedPaths());
        assertEquals("4", diff.getCurrentCommitId());
    }

    @Test
    public void listBranchesGivesGitHeadsAndSvnTrunkWithBranches() {
        // Compared as sets because branch order is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("feature", "master")),
                new HashSet<>(RepositoryActionFactory.getAction(git("file://" + gitFolder.getPath())).listBranches()));
        List<String> svnBranches = RepositoryActionFactory.getAction(svn(svnUrl)).listBranches();
        // trunk comes first, then the branches; 602 is trunk plus b1 plus the 600 x branches.
        assertEquals(Arrays.asList("trunk", "b1", "x0"), svnBranches.subList(0, 3));
        assertEquals(602, svnBranches.size());
    }

    @Test(expected = PluginInvalidInputException.class)
    public void getActionRefusesAnUnknownSourceControl() {
        // "cvs" is not a known source control value.
        Map<String, String> properties = new HashMap<>();
        properties.put("sourceControl", "cvs");
        RepositoryActionFactory.getAction(properties);
    }

    private static void assertFailure(Map<String, String> endpointProperties, String reason) {
        ConnectivityResult result = SourceControlUtils.testConnectivity(endpointProperties);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage(), result.getMessage().contains(reason));
    }

    /**
     * Polls up to 300 times at 100 ms, about 30 seconds, and returns the last state seen; callers
     * assert on that state.
     */
    private static CloneResponse cloneUntilDone(Map<String, String> context, Map<String, String> endpointProperties,
            String branch) throws InterruptedException {
        CloneResponse response = SourceControlUtils.cloneRepository(context, endpointProperties, branch, "e1");
        // The first call must leave a commandId in the context, which is how later calls poll
        // instead of starting a new clone.
        assertNotNull(context.get("commandId"));
        for (int i = 0; i < 300 && response.getState() == CloneResponse.State.RUNNING; i++) {
            Thread.sleep(100);
            response = SourceControlUtils.cloneRepository(context, endpointProperties, branch, "e1");
        }
        return response;
    }

    private static Map<String, String> git(String url) {
        Map<String, String> properties = new HashMap<>();
        properties.put("sourceControl", "git");
        properties.put("gitUrl", url);
        return properties;
    }

    private static Map<String, String> svn(String url) {
        // Has no sourceControl entry, and the tests expect such maps to be handled as svn; it is
        // copied into a HashMap so it can be changed.
        return new HashMap<>(Collections.singletonMap("svnUrl", url));
    }

    private static RevCommit commit(Git git, String file) throws Exception {
        write(new File(gitFolder, file), file);
        git.add().addFilepattern(file).call();
        // A fixed author and committer, so the commits do not depend on any git user
        // configuration.
        PersonIdent author = new PersonIdent("Test", "test@localhost");
        return git.commit().setMessage(file).setAuthor(author).setCommitter(author).call();
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void run(File folder, String... command) throws Exception {
        // inheritIO sends the tool's output to the test console, so no pipe can fill and block; a
        // non-zero exit fails the test with the command in the message.
        Process process = new ProcessBuilder(command).directory(folder).inheritIO().start();
        assertEquals(String.join(" ", command), 0, process.waitFor());
    }
}
