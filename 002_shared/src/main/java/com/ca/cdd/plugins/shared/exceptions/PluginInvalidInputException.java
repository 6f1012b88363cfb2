/*
 * Unchecked exception whose message names the input, quotes its value and ends with the reason's
 * text: gitUrl with value x and MALFORMED_URL gives "Input 'gitUrl' with value 'x' is not a
 * well-formed absolute url".
 */
package com.ca.cdd.plugins.shared.exceptions;

public class PluginInvalidInputException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public enum InvalidationReason {
        VALUE_NOT_IN_ENUMERATION("is not one of the allowed values"),
        MALFORMED_URL("is not a well-formed absolute url");

        private final String description;

        InvalidationReason(String description) {
            this.description = description;
        }
    }

    public PluginInvalidInputException(String inputName, String value, InvalidationReason reason) {
        super(String.format("Input '%s' with value '%s' %s", inputName, value, reason.description));
    }
}
