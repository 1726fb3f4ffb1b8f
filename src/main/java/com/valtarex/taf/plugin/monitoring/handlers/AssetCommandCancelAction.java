/*
 * Handles a cancel request for an asset command. It loads the command by the request's "id" and
 * accepts it only when overallState is "InProgress" or "CancelRequested". It then asks the engine
 * to run "performcancelcommand" through the inherited setupAndPerformAction. Only when the engine
 * answers with status "Success" is the stored command patched to CancelRequested. Any other state
 * or status ends in a BAD_REQUEST MtpRuntimeException and leaves the record untouched.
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

public class AssetCommandCancelAction extends AbstractAssetCommandAction {
	private static final Logger LOGGER = LoggerFactory.getLogger(AssetCommandCancelAction.class);

	@Override
	public ObjectNode onExecuteCustomAction(JsonNode dataIn) {
		DomainService assetCommandsService = factory.get("assetcommands");

		String assetCommandId = dataIn.get("id").asText();
		JsonNode assetCommand = assetCommandsService.getById(assetCommandId, null);

		// make sure its in the appropriate state
		String assetCommandOverallStatus = assetCommand.path("overallState").asText(null);
		// A missing overallState reads as null and is rejected. "CancelRequested" is accepted, so
		// repeating a cancel sends the request to the engine again.
		if (assetCommandOverallStatus == null || (assetCommandOverallStatus.compareTo("InProgress") != 0
				&& assetCommandOverallStatus.compareTo("CancelRequested") != 0)) {
			LOGGER.debug("Asset Command is not in an appropriate state to be cancelled. {}.", assetCommand);
			throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
					"taf-plugin-monitoring.error.asset.command.cancel.cannot.be.executed");
		}

		JsonNode actionReturn = setupAndPerformAction(assetCommand, "performcancelcommand");
		// The engine reply must carry "status"; any value other than exactly "Success", such as
		// "Failed", is rejected.
		String actionStatus = actionReturn.get("status").asText();
		if (actionStatus.compareTo("Success") != 0) {
			LOGGER.debug("Unable to cancel command successfully assetCommand {}  actionReturn {}", assetCommand,
					actionReturn);
			throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
					"taf-plugin-monitoring.error.asset.command.unable.to.initiate.successfully");
		}

		// update the assetCommand
		long timestamp = System.currentTimeMillis();
		ObjectNode patchAssetCommand = JsonUtil.createObjectNode();
		patchAssetCommand.set("cancelRequestedTimestamp", new LongNode(timestamp));
		patchAssetCommand.set("lastUpdateTimestamp", new LongNode(timestamp));
		patchAssetCommand.set("overallState", new TextNode("CancelRequested"));

		// The patch changes only these three fields and returns the node from patchUpdate.
		return (ObjectNode) assetCommandsService.patchUpdate(assetCommandId, patchAssetCommand);
	}

}
