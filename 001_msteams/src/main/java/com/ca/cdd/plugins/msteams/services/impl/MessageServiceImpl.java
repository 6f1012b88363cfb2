/*
 * Posts a payload built from task properties to the webhook URL, after optionally overriding parts
 * of that URL from task properties. postMessage rewrites the URL entry of the endpoint map in
 * place and then builds the client from that map. newConversation computes a local URL, passes it
 * explicitly, and leaves the map untouched. Both return FINISHED with MESSAGE_SENT once the post
 * returns, and filter exceptions propagate to the controller.
 */
package com.ca.cdd.plugins.msteams.services.impl;

import com.ca.cdd.plugins.msteams.config.MsTeamsRestEasy;
import com.ca.cdd.plugins.msteams.services.MessageService;
import com.ca.cdd.plugins.msteams.utils.Constants;
import com.ca.cdd.plugins.msteams.utils.MsTeamsPluginUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.net.URISyntaxException;
import java.util.Map;

import javax.ws.rs.client.Entity;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageServiceImpl implements MessageService {

	private static final Logger logger = LoggerFactory.getLogger(MessageServiceImpl.class);

	@Override
	public ExternalTaskResult postMessage(Map<String, String> endPointProperties, Map<String, String> taskProperties)
			throws JsonProcessingException, URISyntaxException {
		String useProxy = endPointProperties.get(Constants.USE_PROXY);
		logger.info("Using proxy: {}",useProxy);
		// This must run before the client is built, because both constructor branches read
		// Constants.URL from the map.
		reformatWebhookIfRequired(endPointProperties, taskProperties);
		try (MsTeamsRestEasy msTeamsRestEasy = Boolean.parseBoolean(useProxy)
				? new MsTeamsRestEasy(endPointProperties)
				: new MsTeamsRestEasy(endPointProperties.get(Constants.URL))) {
			msTeamsRestEasy.getClient().request().post(Entity.text(MsTeamsPluginUtils.getPostMessagePayload(taskProperties)));
			logger.info("Message posted successfully.");
		}

		return ExternalTaskResult.createResponseForFinished(Constants.FINISHED, Constants.MESSAGE_SENT);
	}
	/**
	 * Applies the suffix override, then the group id override, each to the result of the last, and
	 * skips blank or missing values. It writes back to the caller's map even when nothing changed.
	 */
	private void reformatWebhookIfRequired(Map<String, String> endpointProperties, Map<String, String> taskProperties) {
		String[] updatedUrlParts;
		String currentWebhook = endpointProperties.get(Constants.URL);
		logger.info("Webhook url: [{}]", currentWebhook);

		if (StringUtils.isNotBlank(taskProperties.get(Constants.WEBHOOK_SUFFIX))) {
			final String newValueFromTaskProperties = taskProperties.get(Constants.WEBHOOK_SUFFIX);
			updatedUrlParts = MsTeamsPluginUtils.replaceGUIDWithTaskProperty(currentWebhook, newValueFromTaskProperties);
			// The helpers return URL segments, and joining them with "/" rebuilds the full URL.
			currentWebhook = String.join("/", updatedUrlParts);
			logger.info("Webhook url after overriding GUID: [{}]", currentWebhook);
		}
		// This operates on the URL as already changed by the suffix step, so both overrides
		// combine.
		if (StringUtils.isNotBlank(taskProperties.get(Constants.GROUP_ID))) {
			final String newValueFromTaskProperties = taskProperties.get(Constants.GROUP_ID);
			updatedUrlParts = MsTeamsPluginUtils.replaceGroupIdWithTaskProperty(currentWebhook, newValueFromTaskProperties);
			currentWebhook = String.join("/", updatedUrlParts);
			logger.info("Webhook url after overriding Group Id: [{}]", currentWebhook);
		}
		// Mutating the caller's map makes the rewritten URL visible to the constructor below and
		// to anyone holding this map.
		endpointProperties.put(Constants.URL, currentWebhook);
	}

	@Override
	public ExternalTaskResult newConversation(Map<String, String> endPointProperties,
			Map<String, String> taskProperties) throws JsonProcessingException, URISyntaxException {
		String useProxy = endPointProperties.get(Constants.USE_PROXY);
		logger.info("Using proxy: {}",useProxy);
		String webhookSuffix = taskProperties.get(Constants.WEBHOOK_SUFFIX);
		String url = endPointProperties.get(Constants.URL);
		// Only the webhook suffix is considered on this path. GROUP_ID is not read here.
		if (StringUtils.isNotBlank(webhookSuffix)) {
			url = MsTeamsPluginUtils.getOverridenUrl(endPointProperties.get(Constants.URL), webhookSuffix);
		}
		try (MsTeamsRestEasy msTeamsRestEasy = Boolean.parseBoolean(useProxy)
				? new MsTeamsRestEasy(url,endPointProperties)
				: new MsTeamsRestEasy(url)) {
			msTeamsRestEasy.getClient().request().post(Entity.text(MsTeamsPluginUtils.getPostMessagePayload(taskProperties)));
			logger.info("Message posted successfully.");
		}

		return ExternalTaskResult.createResponseForFinished(Constants.FINISHED, Constants.MESSAGE_SENT);
	}

}
