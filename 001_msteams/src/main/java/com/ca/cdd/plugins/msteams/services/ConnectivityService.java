/*
 * Contract for checking an endpoint from its properties; it returns a ConnectivityResult or throws
 * URI or JSON processing exceptions.
 */
package com.ca.cdd.plugins.msteams.services;

import com.ca.rp.plugins.dto.model.ConnectivityResult;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.net.URISyntaxException;
import java.util.Map;

public interface ConnectivityService {

	ConnectivityResult testConnectivity(Map<String, String> endPointProperties)
			throws URISyntaxException, JsonProcessingException;

}
