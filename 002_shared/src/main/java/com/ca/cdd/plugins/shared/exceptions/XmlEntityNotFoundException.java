/*
 * Checked exception, so callers must declare or handle it; it keeps the underlying cause.
 */
package com.ca.cdd.plugins.shared.exceptions;

public class XmlEntityNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public XmlEntityNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
