/*
 * Turns a JSON string into an instance of the requested class with one shared Jackson mapper,
 * rethrowing any read or mapping failure as MsTeamsPluginException with the parser's message.
 */
package com.ca.cdd.plugins.msteams.converters;

import com.ca.cdd.plugins.msteams.exceptions.MsTeamsPluginException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class InputConverter {

	private static final ObjectMapper mapper = new ObjectMapper();

	private InputConverter() {

	}

	public static <T> T readFrom(Class<T> type, String json) {
		try {
			return mapper.readValue(json, type);
		} catch (IOException e) {
			throw new MsTeamsPluginException("Invalid input: " + e.getMessage());
		}
	}

}
