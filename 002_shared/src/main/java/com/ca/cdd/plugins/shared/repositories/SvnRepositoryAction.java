/*
 * Implements the repository operations for Subversion using svnUrl, svnUsername and svnPassword
 * from the endpoint property map. Connection tests and diffs go through RepositoryUtils, checkouts
 * through the CommandExecutor singleton, and branch listing runs the svn command-line client
 * against the branches folder under the base URL and parses its XML listing. A successful branch
 * listing starts with trunk, followed by the directory names found under branches. Command
 * failures, timeouts, I/O errors and XML lookup errors are all turned into GenericPluginException.
 */
package com.ca.cdd.plugins.shared.repositories;

import com.ca.cdd.plugins.shared.async.CommandExecutor;
import com.ca.cdd.plugins.shared.async.responses.CloneResponse;
import com.ca.cdd.plugins.shared.async.responses.DiffResponse;
import com.ca.cdd.plugins.shared.async.utils.RepositoryUtils;
import com.ca.cdd.plugins.shared.exceptions.GenericPluginException;
import com.ca.cdd.plugins.shared.exceptions.XmlEntityNotFoundException;
import com.ca.cdd.plugins.shared.utils.XmlUtils;
import com.ca.cdd.plugins.shared.validators.PropertiesValidator;
import com.ca.cdd.plugins.shared.validators.URLValidator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SvnRepositoryAction implements RepositoryAction {
    private static final Logger logger = LoggerFactory.getLogger(SvnRepositoryAction.class);

    /**
     * diffRevisions hands this whole map to RepositoryUtils.svnDiff rather than individual values.
     */
    private Map<String, String> endpointProperties;
    private static final String SVN_URL = "svnUrl";
    private static final String SVN_USERNAME = "svnUsername";
    private static final String SVN_PASSWORD = "svnPassword";

    /**
     * Selects the name text of each entry whose kind is dir, so plain files directly under
     * branches are left out of the list.
     */
    private static final String FETCH_BRANCH_NAMES_XPATH = "/lists/list/entry[@kind='dir']/name/text()";

    /**
     * Public constant for the branch name that listBranches puts first in its result.
     */
    public static final String TRUNK_BRANCH = "trunk";
    public static final String BRANCHES_URL_EXTENSION = "branches";

    SvnRepositoryAction(Map<String, String> endpointProperties) {
        this.endpointProperties = endpointProperties;
    }

    @Override
    public void testConnection() {
        // Only svnUrl is checked for presence; the user name and password are passed on as found,
        // possibly null.
        PropertiesValidator.validateMissingProperty(endpointProperties, SVN_URL);
        String svnUrl = endpointProperties.get(SVN_URL);
        String username = endpointProperties.get(SVN_USERNAME);
        String password = endpointProperties.get(SVN_PASSWORD);

        logger.trace("Svn Connectivity for URL: '{}' with user '{}'", svnUrl, username);
        URLValidator.validateURL(SVN_URL, svnUrl);
        RepositoryUtils.testSvnConnection(svnUrl, username, password);
    }

    @Override
    public CloneResponse cloneRepository(String branch, String commandId, String executorId) {
        String svnUrl = endpointProperties.get(SVN_URL);
        String username = endpointProperties.get(SVN_USERNAME);
        String password = endpointProperties.get(SVN_PASSWORD);

        logger.trace("Svn Clone for URL: '{}' at branch '{}' with user '{}'", svnUrl, branch, username);
        // Argument order differs from gitClone: here the branch comes before the credentials.
        return CommandExecutor.getInstance().svnCheckout(svnUrl, branch, username, password, commandId, executorId);
    }

    @Override
    public DiffResponse diffRevisions(String projectRootFolder, String lastCommitId) {
        return RepositoryUtils.svnDiff(endpointProperties, projectRootFolder, lastCommitId);
    }

    @Override
    public List<String> listBranches() {
        String svnBaseUrl = endpointProperties.get(SVN_URL);
        String username = endpointProperties.get(SVN_USERNAME);
        String password = endpointProperties.get(SVN_PASSWORD);

        List<String> branchesList = new ArrayList<>();
        // trunk is added up front because the listing below covers only the branches folder.
        branchesList.add(TRUNK_BRANCH);

        Process process = null;
        File output = null;
        try {
            // Joins with exactly one slash: both base/ and base give base/branches.
            String svnBranchesUrl = svnBaseUrl.endsWith("/") ? String
                    .format("%s%s", svnBaseUrl, BRANCHES_URL_EXTENSION)
                    : String.format("%s/%s", svnBaseUrl, BRANCHES_URL_EXTENSION);

            // The immediates depth asks svn for the direct children of branches only, not their
            // contents.
            List<String> branchesCmd = RepositoryUtils
                    .buildSvnLsCommand(svnBranchesUrl, username, password, "immediates", true);
            // The listing goes to a file, so a listing larger than the pipe buffer cannot block svn.
            output = File.createTempFile("svn-branches", ".xml");
            ProcessBuilder processBuilder = new ProcessBuilder().command(branchesCmd).redirectOutput(output);
            process = processBuilder.start();
            // waitFor returns false on timeout without stopping svn; the finally block destroys
            // the process on this path as on every other.
            if (!process.waitFor(60L, TimeUnit.SECONDS)) {
                throw new GenericPluginException(String
                        .format("Failed getting branches for '%s'. No answer within 60 seconds", svnBaseUrl));
            }

            if (process.exitValue() != 0) {
                // stderr is read only on failure, to build the message; stdout is already in the
                // temp file.
                String errorString = IOUtils.toString(process.getErrorStream(), StandardCharsets.UTF_8);
                logger.error("Process execution '{}' failed with code '{}'; error = '{}'", branchesCmd.toString(),
                        process.exitValue(), errorString);
                throw new GenericPluginException(String
                        .format("Failed getting branches for '%s'. Error code: %d; Error: %s", svnBaseUrl,
                                process.exitValue(), errorString));
            }

            String xmlOutput = FileUtils.readFileToString(output, StandardCharsets.UTF_8);
            // Branch names are appended after trunk in the order the XPath lookup returns them.
            branchesList.addAll(XmlUtils.getEntitiesNamesByXpath(xmlOutput, FETCH_BRANCH_NAMES_XPATH));

            return branchesList;
        } catch (IOException | InterruptedException | XmlEntityNotFoundException ex) {
            // An interruption while waiting is also reported as a branch listing failure through
            // the same message format.
            String errorMessage = String.format("Failed getting branches for '%s'. Error code: %s", svnBaseUrl, ex.getMessage());
            logger.error(errorMessage);
            throw new GenericPluginException(errorMessage);
        } finally {
            // Runs on every exit path; deleteQuietly accepts a null output when a failure happened
            // before the temp file was created.
            if (process != null) {
                process.destroy();
            }
            FileUtils.deleteQuietly(output);
        }
    }


}
