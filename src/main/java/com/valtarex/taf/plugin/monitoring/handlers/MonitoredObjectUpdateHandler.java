/*
 * Runs when an entry is added to a queue. It polls one monitored object from
 * "UpdatedMonitoredObjectQueue", rebuilds that object from its current asset and hands it to
 * ChangeMonitoringCommand while a per-asset distributed lock is held. If the object cannot be
 * built or processed, monitoring is disabled on the asset. Every path returns the input, and
 * exceptions are logged rather than rethrown, so one bad entry does not fail the trigger.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnQueueEntryAdded;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.lock.DistributedLockService;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.plugin.monitoring.services.MonitoredObject;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

public class MonitoredObjectUpdateHandler implements OnQueueEntryAdded {

	private static final Logger LOGGER = LoggerFactory.getLogger(MonitoredObjectUpdateHandler.class);

	/**
	 * The asset id fills the placeholder, so asset "a1" locks
	 * "MonitoredObjectUpdateHandler-AssetLock-a1" and different assets do not block each other.
	 */
	private static final String ASSET_LOCK_FORMAT = "MonitoredObjectUpdateHandler-AssetLock-%s";

	@Autowired
	private DomainServiceFactory factory;

	@Autowired
	private MonitoredObject monitoredObjectService;

	@Autowired
	private ChangeMonitoringCommand monitoredObjectCommand;
	
	@Autowired
	private DistributedLockService lockService;


	public JsonNode onEntryAdded(JsonNode dataIn) {
		LOGGER.debug("Updated Monitored Object Entry Added : {}", dataIn);
		DomainService queueService = factory.get("queues");
		Filter filter = new Filter();
		filter.setQuery("{name : 'UpdatedMonitoredObjectQueue'}");
		// The queue is looked up by name on each call, and a missing queue only logs an error.
		Page<JsonNode> page = queueService.getPage(new PageRequest(0, 1), filter);
		if (!page.hasContent()) {
			LOGGER.error("Unable to find queue UpdatedMonitoredObjectQueue");
			return dataIn;
		}

		JsonNode queue = page.iterator().next();

		// poll monitored object from queue

		JsonNode monitoredObject = queueService.executeAction(queue.get(queueService.getIdProperty()).asText(), "poll", null);

		if (monitoredObject == null) {
			LOGGER.debug("No entry in queue to be processed.");
			return dataIn;
		}

		// The polled entry is used only for its objectId, and the asset's current stored state is
		// what gets rebuilt.
		String assetId = monitoredObject.get("objectId").asText();
		JsonNode asset = HandlerHelper.getResourceById("assets", assetId, factory);

		try {

			DomainService assetService = factory.get("assets");

			JsonNode updatedMonitoredObject = null;
			try {
				// An exception leaves updatedMonitoredObject null, so the null branch below also
				// runs and returns early.
				updatedMonitoredObject = monitoredObjectService.createMonitoredObject(asset, "Enable");
			} catch (MtpRuntimeException ex) {
				LOGGER.info("Unable to create monitored object (configuration not valid) for asset {} Exception {}", asset, ex);
				monitoringNotSupported(assetService, assetId);
			}

			if (updatedMonitoredObject == null) {
				LOGGER.error("Unable to create monitored object (configuration not valid) for asset {}", asset);
				monitoringNotSupported(assetService, assetId);
				return dataIn;
			}

			try {
				// Only MtpRuntimeException disables monitoring here, and any other exception
				// reaches the outer catch and is just logged.
				handleMonitoredObjectUpdates(asset, updatedMonitoredObject);
			} catch (MtpRuntimeException ex) {
				LOGGER.error("Unable to process and distributed monitored object {} Exception {}", updatedMonitoredObject, ex);
				engineNotAvailable(assetService, assetId);
			}
		} catch (Exception e) {
			LOGGER.error("Error processing monitored object update  [{}] exception [{}]", monitoredObject, e);
		}

		return dataIn;
	}

	/**
	 * Processes the monitored object while holding a distributed lock on its asset.
	 * 
	 * @param asset           the asset of the monitored object
	 * @param monitoredObject the monitored object to process
	 */
	protected void handleMonitoredObjectUpdates(JsonNode asset, JsonNode monitoredObject) {

		String assetLockKey = String.format(ASSET_LOCK_FORMAT, monitoredObject.get("objectId").asText());
		// The lock is taken before processing, and the finally block releases it even when
		// processing throws.
		lockService.lock(assetLockKey, 90L, TimeUnit.SECONDS);
		try {
			monitoredObjectCommand.processMonitoredObject(asset, monitoredObject);
		} finally {
			lockService.unlock(assetLockKey);
		}

	}

	/**
	 * This and engineNotAvailable both end in the same disable action.
	 */
	public void monitoringNotSupported(DomainService assetService, String assetId) {
		disableAssetMonitoring(assetService, assetId);
	}

	public void engineNotAvailable(DomainService assetService, String assetId) {
		disableAssetMonitoring(assetService, assetId);
	}

	public void disableAssetMonitoring(DomainService assetService, String assetId) {
		// Runs the asset's "disablemonitoring" action with no payload.
		assetService.executeAction(assetId, "disablemonitoring", null);

	}
}
