/*
 * Serves two POST endpoints under message. Both validate endpoint properties and then mandatory
 * task properties before delegating to the shared MessageServiceImpl. Any exception becomes a
 * FAILED ExternalTaskResult whose text comes from MsTeamsPluginUtils.getErrorMessage.
 */
package com.ca.cdd.plugins.msteams.controllers;

import com.ca.cdd.plugins.msteams.services.MessageService;
import com.ca.cdd.plugins.msteams.services.impl.MessageServiceImpl;
import com.ca.cdd.plugins.msteams.utils.Constants;
import com.ca.cdd.plugins.msteams.utils.MsTeamsPluginUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("message")
public class MessageController {

	private static final Logger logger = LoggerFactory.getLogger(MessageController.class);
	/**
	 * One static instance is shared across requests.
	 */
	private static final MessageService messageService = new MessageServiceImpl();

	@POST
	@Path("post-message")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public ExternalTaskResult postMessage(ExternalTaskInputs taskInputs) {
		logger.info("Post message starts.");
		Map<String, String> endPointProperties = taskInputs.getEndPointProperties();
		Map<String, String> taskProperties = taskInputs.getTaskProperties();
		try {
			logger.debug("Validating inputs in MessageController.");
			// Endpoint properties are checked first, so a bad endpoint is reported even when task
			// properties are also invalid.
			MsTeamsPluginUtils.validateEndpointProperties(endPointProperties);
			MsTeamsPluginUtils.validateMandatoryTaskProperties(taskProperties);
			// The service may rewrite the URL entry in this endpoint map in place before posting.
			return messageService.postMessage(endPointProperties,taskProperties);
		} catch (Exception e) {
			logger.error("Post message failed due to ='{}'", e.getMessage(), e);
			return ExternalTaskResult.createResponseForFailure(Constants.FAILED, MsTeamsPluginUtils.getErrorMessage(e));
		}
	}
	
	@POST
	@Path("new-conversation")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public ExternalTaskResult newConversation(ExternalTaskInputs taskInputs) {
		logger.info("new conversation starts.");
		Map<String, String> endPointProperties = taskInputs.getEndPointProperties();
		Map<String, String> taskProperties = taskInputs.getTaskProperties();
		try {
			logger.debug("Validating inputs in MessageController.");
			MsTeamsPluginUtils.validateEndpointProperties(endPointProperties);
			MsTeamsPluginUtils.validateMandatoryTaskProperties(taskProperties);
			return messageService.newConversation(endPointProperties,taskProperties);
		} catch (Exception e) {
			logger.error("new conversation failed due to ='{}'", e.getMessage(), e);
			return ExternalTaskResult.createResponseForFailure(Constants.FAILED, MsTeamsPluginUtils.getErrorMessage(e));
		}
	}

}
