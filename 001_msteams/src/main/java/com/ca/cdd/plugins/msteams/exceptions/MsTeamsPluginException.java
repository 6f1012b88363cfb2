/*
 * An unchecked exception that carries only a message, with no cause.
 */
package com.ca.cdd.plugins.msteams.exceptions;

public class MsTeamsPluginException extends RuntimeException {

	private static final long serialVersionUID = 7232198265436402334L;

	public MsTeamsPluginException(final String message) {
		super(message);
	}

}
