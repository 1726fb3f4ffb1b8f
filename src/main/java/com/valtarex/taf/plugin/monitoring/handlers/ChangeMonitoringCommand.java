package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.commons.api.db.QueryResultHelper;
import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCommand;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpJsonSchemaValidationRuntimeException;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.commons.monitoring.AbstractEngineWorkHandler;
import com.valtarex.taf.plugin.monitoring.services.EngineManager;
import com.valtarex.taf.plugin.monitoring.services.MonitoredObject;
import com.valtarex.taf.plugin.monitoring.services.MonitoringEvents;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.mongodb.core.query.Criteria;

public class ChangeMonitoringCommand implements OnExecuteCommand {
	private static final Logger LOGGER = LoggerFactory.getLogger(ChangeMonitoringCommand.class);

	@Autowired
	private DomainServiceFactory factory;

	@Autowired
	private MonitoredObject monitoredObjectBean;

	@Autowired
	private EngineManager engineManager;

	@Autowired
	private MonitoringEvents monitoringEventsService;

	@Override
	public ObjectNode onExecuteCommand(JsonNode job) {
		LOGGER.debug("Started Job with data : {}", job);
		ObjectNode jobData = (ObjectNode) job.get("parameterData");

		String deviceId = jobData.get("deviceId").asText();
		String state = jobData.get("state").asText();

		ObjectNode commandReturn = JsonUtil.createObjectNode();
		commandReturn.set("deviceId", new TextNode(deviceId));
		ObjectNode dataNode = commandReturn.putObject("data");

		JsonNode asset = HandlerHelper.getResourceById("assets", deviceId, factory);
		try {
			runCommand(job, asset, state, dataNode);
		} catch (Exception e) {
			LOGGER.error("Error processing device for change monitoring  [{}] exception [{}]", asset, e);
			dataNode.set("status", new TextNode("Failed"));
			dataNode.set("statusMessage", new TextNode(e.toString()));
		}

		return commandReturn;
	}

	public void runCommand(JsonNode job, JsonNode asset, String state, ObjectNode dataNode) {
		try {
			JsonNode monitoredObject = monitoredObjectBean.createMonitoredObject(asset, state);
			processMonitoredObject(asset, monitoredObject);
			dataNode.set("status", new TextNode("Success"));
			dataNode.set("statusMessage", new TextNode("Change Monitoring Command successfully executed"));
			// Disabling returns the discovered object to "Ready To Monitor"; any other state marks
			// it "Monitored".
			HandlerHelper.updateDiscoveredObjectMonitoredState(factory, asset,
					"Disable".equals(state) ? "Ready To Monitor" : "Monitored");
		} catch (MtpJsonSchemaValidationRuntimeException ex) {
			LOGGER.error("Exception Data - Schema Errors {}", ex.getNodeSchemaErrors());
			handleException(job, asset, dataNode, ex);
		} catch (MtpRuntimeException ex) {
			handleException(job, asset, dataNode, ex);
		}
	}

	private void handleException(JsonNode job, JsonNode asset, ObjectNode dataNode, MtpRuntimeException ex) {
		LOGGER.error("Exception when creating monitored object", ex);
		// Only the engine-unavailable error also raises a critical event, removes the monitored
		// object and resets the discovered state; every error sets status "Failed".
		if ("taf-plugin-monitoring.engine.not.available".compareTo(ex.getProgrammaticErrorCode()) == 0) {
			LOGGER.debug("Unable to perform change monitoring - Engine not available");
			monitoringEventsService.raiseAssetEvent(asset, "t_evt_app_deviceCommLost",
					"Engine not avaliable.", "Critical",
					"Audit");
			deleteMonitoredObject(asset);
			HandlerHelper.updateDiscoveredObjectMonitoredState(factory, asset, "Ready To Monitor");
		}

		LOGGER.error("Exception when creating monitored object data : {}, setting status failed", job);
		dataNode.set("status", new TextNode("Failed"));
		dataNode.set("statusMessage", new TextNode(ex.getProgrammaticErrorCode()));
	}

	/**
	 * Order matters: stale PendingDistribution entries are removed first, then the PendingDelete
	 * count decides whether Distributed entries are deleted outright or marked for deletion, and
	 * only then is the new object created.
	 */
	protected void processMonitoredObject(JsonNode asset, JsonNode monitoredObject) {
		DomainService monitoredObjectService = factory.get("monitoredobjects");

		// check for any entries matching this asset
		Page<JsonNode> page = HandlerHelper.getMonitoredObject(monitoredObjectService, asset);

		// remove 'PendingDistribution' entries (shouldn't be any, leftover from a
		// failure)
		processPendingDistributionEntries(monitoredObjectService, page);

		// delete 'PendingDelete' entries (shouldn't be more than 1, leftover from a
		// failure)
		boolean pendingDeleteEntryExist = processPendingDeleteEntries(monitoredObjectService, page);

		// look through any entries with Distribution Status of Distributed
		processDistributedEntries(monitoredObjectService, page, pendingDeleteEntryExist);

		// if no valid monitoring otherwise process monitoredObject
		if (monitoredObject == null) {
			// A null monitored object still clears the old entries, so this path only stops
			// monitoring.
			return;
		}

		// create a distributionStatus of 'PendingDistribution' in DB
		((ObjectNode) monitoredObject).set("distributionStatus", new TextNode("PendingDistribution"));
		// The new object is stored as PendingDistribution before distribution, so a failure in
		// between leaves an entry the next run removes.
		JsonNode createdMonitoredObject = monitoredObjectService.create(monitoredObject);
		// and then push out to the engine
		String monitoredObjectId = createdMonitoredObject.get("_id").asText();
		// The object is read back by id so the distributed copy is the stored one.
		createdMonitoredObject = monitoredObjectService.getById(monitoredObjectId, null);
		engineManager.distribute(createdMonitoredObject);
	}

	/**
	 * Looks through the current filtered monitored object entries looking for any
	 * 'PendingDistribution' entries. Delete them if found.
	 * 
	 * @param monitoredObjectService service
	 * @param page                   the page of entire object
	 */
	protected void processPendingDistributionEntries(DomainService monitoredObjectService, Page<JsonNode> page) {
		// Each method walks the same page; entries not on this page are not examined.
		for (JsonNode curMonitoredObject : page) {
			String monitoredObjectId = curMonitoredObject.get("_id").asText();
			String distributionStatus = curMonitoredObject.get("distributionStatus").asText();

			if ("PendingDistribution".compareTo(distributionStatus) == 0) {
				// delete them since this shouldn't be here.
				AbstractEngineWorkHandler.deleteMonitoredObject(monitoredObjectService, monitoredObjectId);
			}
		}
	}

	/**
	 * Looks through the given entries for those with a 'PendingDelete'. If 1 exists
	 * return true. If the second is found, delete it
	 * 
	 * @param monitoredObjectService service
	 * @param page                   the page of entire object
	 * @return true if an entry found, false otherwise
	 */
	protected boolean processPendingDeleteEntries(DomainService monitoredObjectService, Page<JsonNode> page) {
		boolean pendingDeleteEntryExist = false;
		for (JsonNode curMonitoredObject : page) {
			String monitoredObjectId = curMonitoredObject.get("_id").asText();
			String distributionStatus = curMonitoredObject.get("distributionStatus").asText();

			// The first PendingDelete entry is kept and every later one is deleted, for example
			// three entries leave one.
			if ("PendingDelete".compareTo(distributionStatus) == 0) {
				// found one
				if (pendingDeleteEntryExist) {
					// found 2, delete
					AbstractEngineWorkHandler.deleteMonitoredObject(monitoredObjectService, monitoredObjectId);
					LOGGER.error("Multiple Pending Delete entries found (deleted): {}", curMonitoredObject);
				}
				pendingDeleteEntryExist = true;
			}
		}
		return pendingDeleteEntryExist;
	}

	/**
	 * Look through entries for those with DistributionStatus of Distributed. Update
	 * status to PendingDelete and send to engine
	 *
	 * @param monitoredObjectService  service
	 * @param page                    the page of entire object
	 * @param pendingDeleteEntryExist boolean if pending exist
	 */
	protected void processDistributedEntries(DomainService monitoredObjectService, Page<JsonNode> page,
			boolean pendingDeleteEntryExist) {
		for (JsonNode curMonitoredObject : page) {
			String monitoredObjectId = curMonitoredObject.get("_id").asText();
			String distributionStatus = curMonitoredObject.get("distributionStatus").asText();

			// At most one entry is sent to the engine as PendingDelete; once one exists, the rest
			// are deleted directly.
			if ("Distributed".compareTo(distributionStatus) == 0) {
				// set to pending delete if we haven't already seen a pending delete otherwise we
				// are deleting
				if (pendingDeleteEntryExist) {
					AbstractEngineWorkHandler.deleteMonitoredObject(monitoredObjectService, monitoredObjectId);
				} else {
					// set to PendingDelete Distribution status so change will be pushed to Engine
					ObjectNode patchMonitoredObject = JsonNodeFactory.instance.objectNode();
					patchMonitoredObject.set("distributionStatus", new TextNode("PendingDelete"));

					monitoredObjectService.patchUpdate(monitoredObjectId, patchMonitoredObject);
					// and then push out to the engine
					JsonNode updatedMonitoredObject = monitoredObjectService.getById(monitoredObjectId, null);
					engineManager.distribute(updatedMonitoredObject);

					// mark that there is now a pending delete
					pendingDeleteEntryExist = true;
				}
			}
		}
	}

	/**
	 * Delete the monitored object found for the specified asset
	 *
	 * @param asset the asset whose monitored object is deleted
	 */
	protected void deleteMonitoredObject(JsonNode asset) {
		// Only the first monitored object whose objectId matches the asset is deleted; any others
		// stay.
		DomainService monitoredObjectService = factory.get("monitoredobjects");

		// check for any entries matching this asset
		String assetId = asset.get("_id").asText();
		Criteria criteria = Criteria.where("objectId").is(assetId);
		Filter filter = new Filter();
		filter.setQuery(criteria.getCriteriaObject().toString());

		Optional<JsonNode> optionalParent = QueryResultHelper.findFirst(monitoredObjectService, filter);
		if (optionalParent.isPresent()) {
			String monitoredObjectId = optionalParent.get().get("_id").asText();
			AbstractEngineWorkHandler.deleteMonitoredObject(monitoredObjectService, monitoredObjectId);
		}
	}
}
