/*
 * Before-create hook for asset commands that returns the incoming node unchanged; its injected
 * factory and logger are not used by onBeforeCreate.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.core.generic.handlers.OnBeforeCreate;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AssetCommandHandler implements OnBeforeCreate {
	private static final Logger LOGGER = LoggerFactory.getLogger(AssetCommandHandler.class);

	@Autowired
	private DomainServiceFactory factory;

	public JsonNode onBeforeCreate(JsonNode assetCommand) {
		return assetCommand;
	}

}
