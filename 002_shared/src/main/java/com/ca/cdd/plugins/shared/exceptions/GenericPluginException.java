/*
 * Unchecked exception carrying only a message, used for repository and svn command failures.
 */
package com.ca.cdd.plugins.shared.exceptions;

public class GenericPluginException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public GenericPluginException(String message) {
        super(message);
    }
}
