package com.ca.cdd.plugins.shared.repositories;

/**
 * Type of source control as provided in endpoint properties.
 */
public enum RepositoryType {
    /**
     * Constant names are matched against the upper-cased sourceControl value, so renaming one
     * changes accepted input.
     */
    GIT, SVN
}
