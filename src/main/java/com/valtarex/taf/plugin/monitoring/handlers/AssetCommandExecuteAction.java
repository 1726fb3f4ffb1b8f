/*
 * Starts an asset command on its engine. It loads the command by the request's "id", refuses it if
 * it already has an overallState, runs "performexecutecommand" through setupAndPerformAction, and
 * then records the outcome with updateAssetCommand. A "Success" status patches the command to
 * InProgress, which is a state the cancel action accepts. Any other status patches it to
 * UnableToExecute with the engine's statusMessage and then throws BAD_REQUEST. Exceptions raised
 * inside setupAndPerformAction leave the command unpatched.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

public class AssetCommandExecuteAction extends AbstractAssetCommandAction {
	private static final Logger LOGGER = LoggerFactory.getLogger(AssetCommandExecuteAction.class);

	@Override
	public ObjectNode onExecuteCustomAction(JsonNode dataIn) {
		DomainService assetCommandsService = factory.get("assetcommands");
		
		String assetCommandId = dataIn.get("id").asText();
		JsonNode assetCommand = assetCommandsService.getById(assetCommandId, null);
		// Any overallState field at all counts as already executed. Even an explicit JSON null
		// qualifies, because get returns a NullNode for it rather than null.
		if (assetCommand.get("overallState") != null) {
			LOGGER.debug("Appears that command has already been executed per its state {}", assetCommand);
			throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
					"taf-plugin-monitoring.error.asset.command.already.executed");
		}

		JsonNode actionReturn = setupAndPerformAction(assetCommand, "performexecutecommand");
		String actionStatus = actionReturn.get("status").asText();
		// The failure is patched onto the command before the throw so the stored record reflects
		// it. path(...).asText() never returns null, so executeFailureDetails is always written on
		// this path.
		if (actionStatus.compareTo("Success") != 0) {
			// update the AssetCommand to UnableToExecute so it can't be cancelled
			updateAssetCommand(assetCommandsService, assetCommandId, "UnableToExecute",
					actionReturn.path("statusMessage").asText());
			
			LOGGER.debug("Unable to execute command successfully assetCommand {}  actionReturn {}", assetCommand, actionReturn);
			throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
					"taf-plugin-monitoring.error.asset.command.unable.to.initiate.successfully");
		}

		// update the AssetCommand to InProgress so it can be cancelled
		return updateAssetCommand(assetCommandsService, assetCommandId, "InProgress", null);
	}

	/**
	 * startTimestamp is written for both success and failure, and it equals lastUpdateTimestamp. A
	 * null statusMessage, as on success, leaves executeFailureDetails out of the patch.
	 */
	protected ObjectNode updateAssetCommand(DomainService assetCommandsService, String assetCommandId, String status,
			String statusMessage) {
		long timestamp = System.currentTimeMillis();
		ObjectNode patchAssetCommand = JsonUtil.createObjectNode();
		patchAssetCommand.set("startTimestamp", new LongNode(timestamp));
		patchAssetCommand.set("lastUpdateTimestamp", new LongNode(timestamp));
		patchAssetCommand.set("overallState", new TextNode(status));
		if (statusMessage != null) {
			patchAssetCommand.set("executeFailureDetails", new TextNode(statusMessage));
		}
		return (ObjectNode) assetCommandsService.patchUpdate(assetCommandId, patchAssetCommand);
	}

}
