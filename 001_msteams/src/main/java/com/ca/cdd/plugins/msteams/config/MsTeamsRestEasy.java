/*
 * Wraps a RESTEasy client bound to one base URL and is used in try-with-resources by the services.
 * The one-string constructor builds a direct engine. The map constructors build the engine on a
 * proxy-configured HTTP client, and the base URL comes either from the map's URL entry or from a
 * separate argument. getClient returns a target for that URL with the status filter attached, and
 * close releases the client.
 */
package com.ca.cdd.plugins.msteams.config;

import com.ca.cdd.plugins.msteams.utils.ClientUtil;
import com.ca.cdd.plugins.msteams.utils.Constants;

import java.net.URISyntaxException;
import java.util.Map;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.jboss.resteasy.client.jaxrs.engines.ApacheHttpClient43Engine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsTeamsRestEasy implements AutoCloseable {

	private static final Logger logger = LoggerFactory.getLogger(MsTeamsRestEasy.class);
	private ResteasyClient client;
	/**
	 * This is the target of every getClient call. In the three-argument constructor it may differ
	 * from the map's URL entry.
	 */
	private String baseUrl;

	public MsTeamsRestEasy(String baseUrl) {
		this.baseUrl = baseUrl;
		ApacheHttpClient43Engine engine = new ApacheHttpClient43Engine();
		// Redirects are followed here, and proxyConfig sets the same for the proxy engine.
		engine.setFollowRedirects(true);
		this.client = new ResteasyClientBuilder().httpEngine(engine).build();

	}

	public MsTeamsRestEasy(Map<String,String> endPointProperties) throws URISyntaxException {
		this.baseUrl=endPointProperties.get(Constants.URL);
		ApacheHttpClient43Engine engine = proxyConfig(endPointProperties);

		this.client = new ResteasyClientBuilder().httpEngine(engine).build();
	}
	
	/**
	 * Used when the caller has already computed an overridden URL but still needs the proxy
	 * settings from the map.
	 */
	public MsTeamsRestEasy(String baseUrl,Map<String,String> endPointProperties) throws URISyntaxException {
		this.baseUrl=baseUrl;
		ApacheHttpClient43Engine engine = proxyConfig(endPointProperties);
		this.client = new ResteasyClientBuilder().httpEngine(engine).build();
	}

	/**
	 * Proxy URL, user and password are read from the map and handed to ClientUtil, and the
	 * declared URISyntaxException propagates out of both map constructors.
	 */
	private ApacheHttpClient43Engine proxyConfig(Map<String,String> endPointProperties) throws URISyntaxException {
		ApacheHttpClient43Engine engine = new ApacheHttpClient43Engine(
				ClientUtil.createClientWithProxy(endPointProperties.get(Constants.PROXY_URL),
						endPointProperties.get(Constants.PROXY_USERNAME), endPointProperties.get(Constants.PROXY_PASSWORD)));
		engine.setFollowRedirects(true);
		return engine;
	}

	@Override
	public void close() {
		if (client != null) {
			logger.info("Closing client");
			client.close();
		}

	}

	/**
	 * Each call builds a new target and registers a new filter instance.
	 */
	public ResteasyWebTarget getClient() {
		logger.info("Creating auth client");
		return this.client.target(baseUrl).register(new MsTeamsRequestResponseFilter());
	}

}
