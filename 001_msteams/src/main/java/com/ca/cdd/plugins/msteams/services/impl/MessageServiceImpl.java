package com.ca.cdd.plugins.msteams.services.impl;

import com.ca.cdd.plugins.msteams.config.MsTeamsRestEasy;
import com.ca.cdd.plugins.msteams.services.MessageService;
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
		String useProxy = endPointProperties.get("useProxy");
		logger.info("Using proxy: {}",useProxy);
		// Must run before the client is built, because the proxy constructor reads "webhookUrl"
		// from this map.
		reformatWebhookIfRequired(endPointProperties, taskProperties);
		try (MsTeamsRestEasy msTeamsRestEasy = Boolean.parseBoolean(useProxy)
				? new MsTeamsRestEasy(endPointProperties)
				: new MsTeamsRestEasy(endPointProperties.get("webhookUrl"))) {
			msTeamsRestEasy.getClient().request().post(Entity.text(MsTeamsPluginUtils.getPostMessagePayload(taskProperties)));
			logger.info("Message posted successfully.");
		}

		return ExternalTaskResult.createResponseForFinished("finished", "Message Sent");
	}
	/**
	 * Applies the task's "webhookSuffix" and then "groupId" to the URL, in that order, and writes
	 * the result back into the caller's endpoint map. Blank values leave the URL as it is.
	 */
	private void reformatWebhookIfRequired(Map<String, String> endpointProperties, Map<String, String> taskProperties) {
		String[] updatedUrlParts;
		String currentWebhook = endpointProperties.get("webhookUrl");
		logger.info("Webhook url: [{}]", currentWebhook);

		if (StringUtils.isNotBlank(taskProperties.get("webhookSuffix"))) {
			final String newValueFromTaskProperties = taskProperties.get("webhookSuffix");
			updatedUrlParts = MsTeamsPluginUtils.replaceGUIDWithTaskProperty(currentWebhook, newValueFromTaskProperties);
			// The helper returns URL parts, which are joined again with "/".
			currentWebhook = String.join("/", updatedUrlParts);
			logger.info("Webhook url after overriding GUID: [{}]", currentWebhook);
		}
		if (StringUtils.isNotBlank(taskProperties.get("groupId"))) {
			final String newValueFromTaskProperties = taskProperties.get("groupId");
			updatedUrlParts = MsTeamsPluginUtils.replaceGroupIdWithTaskProperty(currentWebhook, newValueFromTaskProperties);
			currentWebhook = String.join("/", updatedUrlParts);
			logger.info("Webhook url after overriding Group Id: [{}]", currentWebhook);
		}
		endpointProperties.put("webhookUrl", currentWebhook);
	}

	@Override
	public ExternalTaskResult newConversation(Map<String, String> endPointProperties,
			Map<String, String> taskProperties) throws JsonProcessingException, URISyntaxException {
		String useProxy = endPointProperties.get("useProxy");
		logger.info("Using proxy: {}",useProxy);
		String webhookSuffix = taskProperties.get("webhookSuffix");
		String url = endPointProperties.get("webhookUrl");
		if (StringUtils.isNotBlank(webhookSuffix)) {
			// Unlike postMessage, the result goes only into a local variable, so the endpoint map
			// keeps the original URL.
			url = MsTeamsPluginUtils.getOverridenUrl(endPointProperties.get("webhookUrl"), webhookSuffix);
		}
		// The URL is passed explicitly in both branches, so the override applies with or without a
		// proxy.
		try (MsTeamsRestEasy msTeamsRestEasy = Boolean.parseBoolean(useProxy)
				? new MsTeamsRestEasy(url,endPointProperties)
				: new MsTeamsRestEasy(url)) {
			msTeamsRestEasy.getClient().request().post(Entity.text(MsTeamsPluginUtils.getPostMessagePayload(taskProperties)));
			logger.info("Message posted successfully.");
		}

		return ExternalTaskResult.createResponseForFinished("finished", "Message Sent");
	}

}
