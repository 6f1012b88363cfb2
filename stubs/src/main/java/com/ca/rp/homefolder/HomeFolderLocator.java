package com.ca.rp.homefolder;

import org.slf4j.Logger;

/**
 * Stand-in for the release server's home folder lookup. The folder is named on this machine by the
 * system property "<project>.home" or else the environment variable "<PROJECT>_HOME", e.g.
 * cdd.home or CDD_HOME.
 */
public class HomeFolderLocator {

    private final String projectName;

    public HomeFolderLocator(String projectName) {
        this.projectName = projectName;
    }

    /**
     * Returns null when neither setting is given; logs where the folder came from when asked to.
     */
    public String getHomeFolderLocation(Logger logger, boolean logLocation) {
        String property = projectName + ".home";
        String variable = projectName.toUpperCase() + "_HOME";
        String home = System.getProperty(property, System.getenv(variable));
        if (logLocation) {
            logger.info("Home folder from '{}' or '{}': '{}'", property, variable, home);
        }
        return home;
    }
}
