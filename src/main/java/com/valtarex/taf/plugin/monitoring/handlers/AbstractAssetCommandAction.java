/*
 * Resolves the asset an asset command targets, finds the registered engine responsible for it, and
 * forwards the command to that engine's type-specific service as a named action.
 * setupAndPerformAction reads the first entry of the command's "assets" array and loads that
 * asset. It then calls performActionOnAsset, which uses determineEngine to pick the engine and
 * then calls executeAction on the engine's own service. A missing asset, an unmonitored asset, an
 * unregistered engine, an unknown engine service, or an adapter without the action each becomes a
 * BAD_REQUEST MtpRuntimeException carrying a message key.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCustomAction;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.commons.monitoring.MonitoringUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public abstract class AbstractAssetCommandAction implements OnExecuteCustomAction {
	private final static Logger LOGGER = LoggerFactory.getLogger(AbstractAssetCommandAction.class);

	/**
	 * Package-visible so subclasses can look up services by name through the same factory, such as
	 * "assets", "assetcommands" and "engines".
	 */
	@Autowired
	DomainServiceFactory factory;

	protected JsonNode setupAndPerformAction(JsonNode assetCommand, String actionName) {
		// Only the first asset in the list is used. A command without "assets", or with an empty
		// array, fails here with a NullPointerException rather than a BAD_REQUEST error.
		String assetId = ((ArrayNode) assetCommand.get("assets")).get(0).get("assetId").asText();

		DomainService assetsService = factory.get("assets");
		JsonNode asset = assetsService.getById(assetId, null);
		if (asset == null) {
			throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
					"taf-plugin-monitoring.error.asset.command.asset.does.not.exist");
		}

		return performActionOnAsset(assetCommand, actionName, asset);
	}

	protected JsonNode performActionOnAsset(JsonNode assetCommand, String actionName, JsonNode asset) {
		DomainService assetCommandsService = factory.get("assetcommands");

		// determineEngine either returns an engine in the "Registered" state or throws, so engine
		// is non-null from here on.
		JsonNode engine = determineEngine(assetCommand, asset);
		String engineId = engine.get("_id").asText();

		String specificServiceName = MonitoringUtil.determineServiceNameForSpecificEngineInstance(engine);
		DomainService specificEnginesService = factory.get(specificServiceName);
		// The factory yields null for a service name it does not know, and that case is turned
		// into the unsupported-adapter error.
		if (specificEnginesService == null) {
			LOGGER.error("Unable to locate specific engine service {}. Development error, naming conventions not followed.", specificServiceName);
			throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
					"taf-plugin-monitoring.error.unsupported.adapter");
		}

		// don't send along any private fields of asset command
		JsonNode adjustedAssetCommand = JsonUtil.copyWithoutPrivateFields((ObjectNode) assetCommand);

		// keep the asset command's id on the copy
		((ObjectNode) adjustedAssetCommand).set(assetCommandsService.getIdProperty(),
				assetCommand.get(assetCommandsService.getIdProperty()));

		JsonNode actionReturn = null;
		try {
			// Only NoSuchMethodError is mapped to the not-supported error; any other exception
			// from the engine service propagates unchanged to the caller.
			actionReturn = specificEnginesService.executeAction(engineId, actionName, adjustedAssetCommand);
		} catch (NoSuchMethodError e) {
			LOGGER.debug("Adapter associated with this device does not support executing AssetCommands {} engine {}.",
					assetCommand, engine);
			throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
					"taf-plugin-monitoring.error.asset.command.not.supported.by.adapter");
		}

		return actionReturn;
	}

	protected JsonNode determineEngine(JsonNode assetCommand, JsonNode asset) {
		// An asset whose "_hierarchy" array contains "Engine" is treated as the engine itself. A
		// missing "_hierarchy" makes stringInArray fail with a NullPointerException.
		ArrayNode assetHierarchy = (ArrayNode) asset.get("_hierarchy");

		boolean isEngine = stringInArray(assetHierarchy, "Engine");
		JsonNode engine = null;
		if (!isEngine) {
			boolean assetIsMonitored = MonitoringUtil.assetIsMonitored(asset);
			if (!assetIsMonitored) {
				LOGGER.debug("Asset not monitored {}.  Not executing command {}.", asset, assetCommand);
				throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
						"taf-plugin-monitoring.error.asset.command.cannot.be.executed.not.monitored");
			}

			String engineId = MonitoringUtil.getEngineIdOfAsset(asset);
			DomainService enginesService = factory.get("engines");
			// getById may give null for an unknown engine id; the null check below turns that into
			// the not-monitored error.
			engine = enginesService.getById(engineId, null);
		} else {
			engine = asset;
		}

		// Only an engine whose operational state is exactly "Registered" is returned; a missing
		// engine or state counts as not registered.
		String engineOperationalState = engine == null ? null : engine.path("operationalState").path("state").asText(null);
		// compareTo == 0 is an exact, case-sensitive match, so a state of "registered" is
		// rejected.
		if (engineOperationalState != null && engineOperationalState.compareTo("Registered") == 0) {
			return engine;
		}

		LOGGER.debug("Engine is not registered and cannot Asset not monitored {}.  Not executing command {}.", asset,
				assetCommand);
		// Reuses the not-monitored message key, so callers cannot tell an unregistered engine from
		// an unmonitored asset by the key alone.
		throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
				"taf-plugin-monitoring.error.asset.command.cannot.be.executed.not.monitored");
	}

	/**
	 * Linear scan comparing each element's text exactly; an empty array returns false.
	 */
	private boolean stringInArray(ArrayNode array, String matchString) {
		for (int i = 0; i < array.size(); i++) {
			if (matchString.compareTo(array.get(i).asText()) == 0) {
				return true;
			}
		}

		return false;
	}
}
