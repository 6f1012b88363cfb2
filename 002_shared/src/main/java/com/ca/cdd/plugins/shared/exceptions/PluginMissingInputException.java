/*
 * Unchecked exception naming the absent input, as in "Input 'branch' is missing".
 */
package com.ca.cdd.plugins.shared.exceptions;

public class PluginMissingInputException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PluginMissingInputException(String inputName) {
        super(String.format("Input '%s' is missing", inputName));
    }
}
