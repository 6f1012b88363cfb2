/*
 * A JAX-RS client filter that logs each outgoing request URL and turns every response status other
 * than 200 into an unchecked exception. Statuses below 200 or from 400 up have their body read and
 * logged, then are mapped by code: 401 and 407 raise the unauthenticated exception, 404 raises
 * resource-not-found, and the rest raise connection failure with a status-specific message.
 * Statuses 201 to 399 also raise connection failure. MsTeamsRestEasy.getClient registers it on
 * each target, so every call made through that target passes through it.
 */
package com.ca.cdd.plugins.msteams.config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;

import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsTeamsRequestResponseFilter implements ClientRequestFilter, ClientResponseFilter {

private static final Logger logger = LoggerFactory.getLogger(MsTeamsRequestResponseFilter.class);

	@Override
	public void filter(ClientRequestContext requestContext) {
		logger.info("Calling URL:" + requestContext.getUri());
	}

	@Override
	public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) {
		int status = responseContext.getStatus();
		logger.info("Status :" + status);
		String errorMsg;
		String baseErrorMsg = String.format("Calling URL: %s returned the following error: ",
				requestContext.getUri());
		// This is the error range. For example, 500 falls here, while 302 skips it and fails in
		// the else branch instead.
		if (!(status >= HttpStatus.SC_OK && status < HttpStatus.SC_BAD_REQUEST)) {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(responseContext.getEntityStream(), StandardCharsets.UTF_8));
			// The whole body is read with its lines joined by newlines, but it is only logged,
			// since each case below replaces or drops it.
			errorMsg = reader.lines().collect(Collectors.joining("\n"));
			logger.error("Error Message :" + errorMsg);
			switch (status) {
			case HttpStatus.SC_BAD_REQUEST:
				errorMsg = String.format("Bad Request:[%d], Please check input values", status);
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				throw new RestClientUnauthenticatedException(
						baseErrorMsg + String.format("Unauthenticated:[%d], Please check credentials", status));
			case HttpStatus.SC_FORBIDDEN:
				errorMsg = String.format("Unauthorized:[%d], Please check credentials", status);
				break;
			case HttpStatus.SC_NOT_FOUND:
				throw new RestClientResourceNotFoundException(
						baseErrorMsg + String.format("Resource Not Found:[%d], Please check input values", status));
			case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
				throw new RestClientUnauthenticatedException(
						String.format("Unauthenticated:[%d], Proxy Authentication Required", status));
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				errorMsg = String.format("Internal Server Error:[%d] ", status);
				break;
			default:
				errorMsg = String.format("Http Status :[%d]", status);
			}
			// 400, 403, 500 and unmapped codes end here. For example, 503 gives "...returned the
			// following error: Http Status :[503]".
			throw new RestClientConnectionFailureException(baseErrorMsg + errorMsg);
		} else if (status != HttpStatus.SC_OK) {
			throw new RestClientConnectionFailureException(baseErrorMsg + 
					String.format("response status is:[%d]", status));
		}
	}

	/**
	 * These exceptions are unchecked, so they leave the JAX-RS call and reach the services and the
	 * controllers' catch blocks.
	 */
	public static class RestClientConnectionFailureException extends RuntimeException {
		RestClientConnectionFailureException(String message) {
			super(message);
		}
	}

	public static class RestClientResourceNotFoundException extends RuntimeException {
		RestClientResourceNotFoundException(String message) {
			super(message);
		}
	}

	public static class RestClientUnauthenticatedException extends RuntimeException {
		RestClientUnauthenticatedException(String message) {
			super(message);
		}
	}

}
