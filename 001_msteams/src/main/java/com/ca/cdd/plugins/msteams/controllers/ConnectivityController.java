/*
 * Serves POST connectivity-tests/connect. It validates the endpoint properties, then delegates to
 * the shared service. Any exception, from validation or from the response filter, is converted
 * into a failed ConnectivityResult that carries the exception message, so the caller gets a result
 * body instead of an error response.
 */
package com.ca.cdd.plugins.msteams.controllers;

import com.ca.cdd.plugins.msteams.services.ConnectivityService;
import com.ca.cdd.plugins.msteams.services.impl.ConnectivityServiceImpl;
import com.ca.cdd.plugins.msteams.utils.MsTeamsPluginUtils;
import com.ca.rp.plugins.dto.model.ConnectivityInput;
import com.ca.rp.plugins.dto.model.ConnectivityResult;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("connectivity-tests")
public class ConnectivityController {

	private static final Logger logger = LoggerFactory.getLogger(ConnectivityController.class);
	/**
	 * One static instance is shared by all requests. The implementation shown keeps no per-request
	 * state.
	 */
	private static final ConnectivityService connectivityService = new ConnectivityServiceImpl();

	@POST
	@Path("connect")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public ConnectivityResult connectivityTest(ConnectivityInput connectivityInput) {
		logger.info("Connectivity test starts.");
		Map<String, String> endPointProperties = connectivityInput.getEndPointProperties();
		try {
			logger.debug("Validating inputs in ConnectivityController.");
			MsTeamsPluginUtils.validateEndpointProperties(endPointProperties);
			return connectivityService.testConnectivity(endPointProperties);

		} catch (Exception ex) {
			logger.error("Connectivity test failed due to ='{}'", ex.getMessage(), ex);
			return new ConnectivityResult(false, ex.getMessage());
		}
	}

}
