/*
 * Chooses the RepositoryAction implementation from the sourceControl endpoint property, matching
 * it case-insensitively against RepositoryType and falling back to SVN when the property is absent
 * or blank.
 */
package com.ca.cdd.plugins.shared.repositories;

import com.ca.cdd.plugins.shared.exceptions.PluginInvalidInputException;

import java.util.Map;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepositoryActionFactory {
    private static final String SOURCE_CONTROL = "sourceControl";

    private static final Logger logger = LoggerFactory.getLogger(RepositoryActionFactory.class);


    private static RepositoryType getRepositoryType(String sourceControl) {
        logger.trace("Requested source control is: {}", sourceControl);
        // A non-blank unknown value such as hg is rejected; git and Git both become GIT after
        // upper-casing, and null or whitespace passes through to yield no type.
        if (StringUtils.isNotBlank(sourceControl) && !EnumUtils.isValidEnum(RepositoryType.class, StringUtils.upperCase(sourceControl))) {
            throw new PluginInvalidInputException(SOURCE_CONTROL, sourceControl, PluginInvalidInputException.InvalidationReason.VALUE_NOT_IN_ENUMERATION);
        }
        // null when no source control was given
        return EnumUtils.getEnum(RepositoryType.class, StringUtils.upperCase(sourceControl));

    }

    public static RepositoryAction getAction(Map<String, String> endpointProperties) {
        // The whole property map goes to the chosen implementation, which reads its own URL and
        // credential keys from it.
        RepositoryType repoType = getRepositoryType(endpointProperties.get(SOURCE_CONTROL));
        if (repoType == null) {
            return new SvnRepositoryAction(endpointProperties);
        }
        switch (repoType) {
            case GIT:
                return new GitRepositoryAction(endpointProperties);
            case SVN:
            default:
                //svn is default
                return new SvnRepositoryAction(endpointProperties);
        }
    }

}
