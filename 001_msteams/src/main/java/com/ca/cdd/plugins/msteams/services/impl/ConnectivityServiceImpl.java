/*
 * Checks connectivity by posting a fixed test payload as text to the endpoint URL. The request
 * goes through a proxy engine when USE_PROXY parses as true, and goes direct otherwise. Any status
 * other than 200 throws from the response filter, so reaching the return means success.
 */
package com.ca.cdd.plugins.msteams.services.impl;

import com.ca.cdd.plugins.msteams.config.MsTeamsRestEasy;
import com.ca.cdd.plugins.msteams.services.ConnectivityService;
import com.ca.cdd.plugins.msteams.utils.Constants;
import com.ca.cdd.plugins.msteams.utils.MsTeamsPluginUtils;
import com.ca.rp.plugins.dto.model.ConnectivityResult;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.net.URISyntaxException;
import java.util.Map;

import javax.ws.rs.client.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectivityServiceImpl implements ConnectivityService {

	private static final Logger logger = LoggerFactory.getLogger(ConnectivityServiceImpl.class);

	@Override
	public ConnectivityResult testConnectivity(Map<String, String> endPointProperties)
			throws URISyntaxException, JsonProcessingException {
		String useProxy = endPointProperties.get(Constants.USE_PROXY);
		logger.info("Using proxy: {}",useProxy);
		// Only "true" in any letter case enables the proxy. A null or "yes" value goes direct. The
		// client is closed even when the filter throws.
		try (MsTeamsRestEasy msTeamsRestEasy = Boolean.parseBoolean(useProxy)
				? new MsTeamsRestEasy(endPointProperties)
				: new MsTeamsRestEasy(endPointProperties.get(Constants.URL))) {
			msTeamsRestEasy.getClient().request().post(Entity.text(MsTeamsPluginUtils.getConnectivityTestPayload()));
			logger.info("Connectivity tested successfully.");
		}
		return new ConnectivityResult(true, "Success");
	}

}
