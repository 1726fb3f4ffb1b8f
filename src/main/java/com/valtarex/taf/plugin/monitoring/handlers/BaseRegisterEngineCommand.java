/*
 * Shared helpers for engine registration commands. getEngineAndSetState loads an engine and sets
 * its operational state through HandlerHelper, and getEngineService maps an engine's "_type" to
 * its specific service. executeAction runs a named action on that service with an engineId
 * parameter, and defaultOperationalState picks the fallback state. Lookup failures in the first
 * two helpers are logged and rethrown as BAD_REQUEST MtpRuntimeException, while executeAction lets
 * errors propagate. Subclasses implement onExecuteCommand and use the injected services.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCommand;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.plugin.monitoring.services.MonitoringEvents;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public abstract class BaseRegisterEngineCommand implements OnExecuteCommand {
	private final static Logger LOGGER = LoggerFactory.getLogger(BaseRegisterEngineCommand.class);

	@Autowired
	DomainServiceFactory factory;

	@Autowired
	HandlerHelper handlerHelper;

	@Autowired
	MonitoringEvents monitoringEventsService;

	@Autowired
	EngineMonitorCommand engineMonitorCommand;

	/*
	 * Sets Engine OperationalState to the provided state
	 */
	JsonNode getEngineAndSetState(String engineId, String state, String programmaticErrorCode) {
		// Any exception, including one from updateEngineState, is replaced by the caller-supplied
		// error code; the original exception appears only in the log.
		try {
			DomainService enginesService = factory.get("engines");
			JsonNode engine = enginesService.getById(engineId, null);
			return handlerHelper.updateEngineState(enginesService, engine, state, null);
		} catch (Exception ex) {
			LOGGER.error("Error looking up engine " + engineId + " and setting state " + state, ex);
			throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, programmaticErrorCode);
		}
	}

	DomainService getEngineService(JsonNode engine) {
		String serviceName = null;
		Exception getServiceException = null;
		try {
			// The service name is the lowercased "_type" plus "s", so a type of "SnmpEngine" maps
			// to "snmpengines". A missing "_type" throws here and is caught below.
			String instanceType = engine.get("_type").asText().toLowerCase();
			serviceName = instanceType + "s";
			DomainService service = factory.get(serviceName);
			if (service != null) {
				return service;
			}
			// A null from the factory is wrapped in an exception so that it is logged along the
			// same path as a thrown lookup failure.
			getServiceException = new NullPointerException(serviceName + " not found");
		} catch (Exception ex) {
			getServiceException = ex;
		}

		LOGGER.error("Unable to locate specific engine service " + serviceName
				+ ". Development error, naming conventions not followed.", getServiceException);
		throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
				"Specific Engine Service named incorrectly.");
	}

	JsonNode executeAction(String engineId, DomainService engineService, String action) {
		ObjectNode actionParameters = JsonUtil.createObjectNode();
		actionParameters.set("engineId", new TextNode(engineId));

		// The engine id goes both as the target argument and inside the action parameters.
		JsonNode actionReturn = engineService.executeAction(engineId, action, actionParameters);

		LOGGER.debug("{} parameters {} return {}", action, actionParameters, actionReturn);

		return actionReturn;
	}

	/*
	 * Unregistered when the engine exists and does not request registration
	 * retries, NotRegistered otherwise.
	 */
	String defaultOperationalState(JsonNode engine) {
		// A missing flag reads as false, so {"_id":"e1"} gives Unregistered, while an engine with
		// "requestsRegistrationRetries": true gives NotRegistered.
		if (engine != null && !engine.path("requestsRegistrationRetries").asBoolean(false)) {
			return "Unregistered";
		}
		return "NotRegistered";
	}

}
