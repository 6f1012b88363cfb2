/*
 * Contract for sending a message built from task properties to the endpoint's webhook, with two
 * operations that each return an ExternalTaskResult and may throw URI or JSON processing
 * exceptions.
 */
package com.ca.cdd.plugins.msteams.services;

import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.net.URISyntaxException;
import java.util.Map;

public interface MessageService {

	ExternalTaskResult postMessage(Map<String, String> endPointProperties, Map<String, String> taskProperties)
			throws JsonProcessingException, URISyntaxException;

	ExternalTaskResult newConversation(Map<String, String> endPointProperties, Map<String, String> taskProperties)
			throws JsonProcessingException, URISyntaxException;
}
