/*
 * Drains a named queue of engine status updates and applies each one to the engine's
 * "enginemonitorstatus" record, raising communication-lost or communication-restored events when
 * success flips. onEntryAdded triggers processQueueData, which takes a cluster-wide lock so only
 * one holder drains at a time. It polls entries until the queue is empty or 80% of the lock time
 * has passed. performUpdateStatus loads or creates the status record and overwrites its status. On
 * recovery, or on a successful full status, resubmitRequests re-offers the engine's undistributed
 * monitored objects to its engine-type work queue under that queue's lock.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnQueueEntryAdded;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.lock.DistributedLockService;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.commons.monitoring.AbstractEngineWorkHandler;
import com.valtarex.taf.plugin.monitoring.services.MonitoringEvents;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.http.HttpStatus;

public class UpdateStatusHandler implements OnQueueEntryAdded {

    /**
     * This is the engine property that, when true, makes this handler ignore status updates for
     * that engine.
     */
    public static final String CUSTOM_STATUS_UPDATES = "customStatusUpdates";
    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateStatusHandler.class);
    private static final String UPDATE_ENGINE_STATUS_LOCK =  "update-engine-status-lock";
    /**
     * This query text selects the status-update queue by name.
     */
    private static final String ENGINE_ADAPTER_QUEUE_FILTER = "{\"name\":\"UpdateEngineStatusQueue\"}";

    @Autowired
    private DomainServiceFactory factory;

    @Autowired
    private DistributedLockService lockService;

    @Autowired
    private MonitoringEvents monitoringEventsService;

    /**
     * The lock lease is in milliseconds, 90000 by default, and also sets the processing deadline.
     */
    @Value("${taf-plugin-monitoring.update-engine-status-lock-time:90000}")
    private long updateEngineStatusLockTime;

    @Value("${taf-plugin-monitoring.update-engine-status-lock-wait-time:1000}")
    private long updateEngineStatusLockWaitTime;

    @Override
    public JsonNode onEntryAdded(JsonNode dataIn) {
        LOGGER.info("Work Queue Entry Added : {}", dataIn);
        // The whole queue is drained, not just dataIn, and the input is returned unchanged.
        processQueueData();
        return dataIn;
    }

    protected void processQueueData() {
        // tryLock does not block. If another holder has the lock, this call does nothing and
        // leaves the entries to that holder.
        if (this.lockService.tryLock(UPDATE_ENGINE_STATUS_LOCK, this.updateEngineStatusLockTime, TimeUnit.MILLISECONDS)) {
            try {
                // New entries stop being started at 80% of the lease. With the default 90000 ms
                // that is 72000 ms, leaving a margin before the lease expires, although an entry
                // already in progress still runs to its end.
                long stopProcessingTime = System.currentTimeMillis() + (long) (this.updateEngineStatusLockTime * 0.8);
                DomainService queueService = this.factory.get("queues");
                Filter filter = new Filter();
                filter.setQuery(ENGINE_ADAPTER_QUEUE_FILTER);
                // Only the first queue matching the name is used.
                Page<JsonNode> page = queueService.getPage(new PageRequest(0, 1), filter);

                if (page.hasContent()) {
                    JsonNode queue = page.iterator().next();
                    String queueId = queue.get(queueService.getIdProperty()).asText();
                    JsonNode updateStatus = null;
                    DomainService engineService = this.factory.get("engines");
                    long timeRemaining = 0;
                    do {
                         // A null result from "poll" means the queue is empty and ends the loop.
                         updateStatus = queueService.executeAction(queueId, "poll", null);

                            if (updateStatus != null) {
                                 try {
                                      performUpdateStatus(updateStatus);
                                 } catch (Exception e) {
                                      LOGGER.error("Error processing update status entry [{}] exception [{}]", updateStatus, e);
                                 }
                            } else {
                                 break;
                            }

                                // See if there is time to process more updates
                         timeRemaining = stopProcessingTime - System.currentTimeMillis();
                     } while (timeRemaining > 0);
                } else {
                    // A missing queue becomes an MtpRuntimeException, which the catch below logs;
                    // other exception types propagate once the lock is released.
                    throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-ieadapter.error.unable.to.find.ie.queue");
                }
            } catch (MtpRuntimeException e) {
                LOGGER.error("Attempt to process engine status update failed.", e);
            } finally {
                try {
                    // The lock is released only if it is still reported as held. Errors from
                    // unlocking are logged and swallowed so they never escape this method.
                    if (this.lockService.isLocked(UPDATE_ENGINE_STATUS_LOCK)) {
                        this.lockService.unlock(UPDATE_ENGINE_STATUS_LOCK);
                    } else {
                        LOGGER.debug("Lock is already unlocked {}", UPDATE_ENGINE_STATUS_LOCK);
                    }
                } catch (Throwable t) {
                    LOGGER.debug("Encountered problems unlocking [{}].  Allowing processing to continue. {}", UPDATE_ENGINE_STATUS_LOCK, t);
                }
            }
        } else {
            LOGGER.debug("Attempt to acquire lock on {} failed.  Another node already processing this data in the queue. waitTime[{}] lockTime[{}]",
                    UPDATE_ENGINE_STATUS_LOCK, this.updateEngineStatusLockWaitTime, this.updateEngineStatusLockTime);
        }
    }

    /**
     * Returns the updated status record, or an empty object when the engine is gone, handles its
     * own status updates, or has no obtainable status record.
     */
    protected ObjectNode performUpdateStatus(JsonNode updateStatus) {
        DomainService engineMonitorStatusService = this.factory.get("enginemonitorstatus");
        String engineId = updateStatus.get("engineId").asText();

        // fullStatus is false by default
        boolean fullStatus = updateStatus.path("fullStatus").asBoolean(false);

        DomainService engineService = this.factory.get("engines");
        JsonNode engine = engineService.getById(engineId, null);

        // An update of an engine that no longer exists is dropped.
        if (engine == null) {
            return JsonUtil.createObjectNode();
        }

        boolean customStatusUpdates = engine.path(CUSTOM_STATUS_UPDATES).asBoolean(false);

        // Engines flagged with customStatusUpdates are skipped entirely.
        if (customStatusUpdates) {
            return JsonUtil.createObjectNode();
        }

        JsonNode currentEngineStatus = getCreateCurrentEngineStatus(engineId);

        if (currentEngineStatus == null) {
            return JsonUtil.createObjectNode();
        }

        String currentStatus = currentEngineStatus.path("status").asText(null);

        // A missing status defaults to "Success", and a missing message defaults to an empty
        // string.
        String newStatus = updateStatus.path("status").asText("Success");
        String statusMessage = updateStatus.path("statusMessage").asText("");

        // A full status stamps the record with the current UTC time in ISO format. It also
        // replaces the previous status with one derived from the engine's actual communication
        // status: "Normal" becomes Success, any other value becomes NotResponding, and an absent
        // value becomes null.
        if (fullStatus) {
            DateTimeFormatter fmt = ISODateTimeFormat.dateTime().withZoneUTC();
            ((ObjectNode) currentEngineStatus).set("lastFullStatusUpdate", new TextNode(fmt.print(new DateTime())));

            // On a full status update the previous status is taken from the engine's actual communication status
            String communicationStatus = engine.path("status").path("communicationStatusActual").asText(null);
            if (communicationStatus == null) {
                currentStatus = null;
            } else {
                if ("Normal".compareTo(communicationStatus) == 0) {
                    currentStatus = "Success";
                } else {
                    currentStatus = "NotResponding";
                }
            }
        }
        ((ObjectNode) currentEngineStatus).set("status", new TextNode(newStatus));
        ((ObjectNode) currentEngineStatus).set("statusMessage", new TextNode(statusMessage));
        // The record is saved before the comparison, so the previous status survives only in the
        // currentStatus variable.
        engineMonitorStatusService.putUpdate(currentEngineStatus.get(engineMonitorStatusService.getIdProperty()).asText(), currentEngineStatus);

        boolean currentSuccess = false;
        boolean newSuccess = isSuccess(newStatus);

        // With no known current status, treat the update as a change in status so the matching event is raised
        //  and, on success, pending requests are resubmitted.
        if (currentStatus == null) {
            // For example, with no previous status, a new "Success" sets currentSuccess to false,
            // which is handled as a recovery that clears the event and resubmits requests. A new
            // "Failed" sets it to true, which raises the comm-lost event.
            currentSuccess = !newSuccess;
        } else {
            currentSuccess = isSuccess(currentStatus);
        }
        if (currentSuccess != newSuccess) {
            if (currentSuccess) {
                LOGGER.debug("Transitioned from Responding {} to Not Responding {}", currentStatus, newStatus);
                this.monitoringEventsService.raiseAssetEvent(engine, "t_evt_app_deviceCommLost", statusMessage, "Critical", "Device");
            } else {
                LOGGER.debug("Transitioned from Not Responding {} to Responding {}", currentStatus, newStatus);
                this.monitoringEventsService.raiseAssetEvent(engine, "t_evt_app_deviceCommLost_clr", statusMessage, "Critical", "Device");
                resubmitRequests(engine);
            }
        } else if (newSuccess && fullStatus) {
            resubmitRequests(engine);
        }
        return (ObjectNode) currentEngineStatus;
    }

    protected boolean isSuccess(String status) {
        // This is an exact, case-sensitive match, and callers pass only non-null statuses.
        return "Success".compareTo(status) == 0;
    }

    /**
     * Looks up the engine's status record by engineId and uses the first match. It creates the
     * record when none exists, and returns null if the engine no longer exists.
     */
    protected JsonNode getCreateCurrentEngineStatus(String engineId) {
        DomainService engineMonitorStatusService = this.factory.get("enginemonitorstatus");

        Filter filter = new Filter();
        filter.setJsonPathQuery(String.format("$.[?(@.engineId == '%s')]", engineId));
        Page<JsonNode> page = engineMonitorStatusService.getPage(new PageRequest(0, 1), filter);
        JsonNode engineMonitorStatus = null;
        if (page.hasContent()) {
            engineMonitorStatus = page.iterator().next();
        } else {
            engineMonitorStatus = createEngineStatus(engineId);
        }
        return engineMonitorStatus;
    }

    /**
     * Builds a new status record from the engine's actual communication status, treating an absent
     * value as "Normal" and therefore "Success".
     */
    protected JsonNode createEngineStatus(String engineId) {

        DomainService engineService = this.factory.get("engines");
        JsonNode engine = engineService.getById(engineId, null);

        if (engine == null) {
            LOGGER.info("Engine Status update of engine that no longer exists {}", engineId);
            return null;
        }

        ObjectNode engineMonitorStatus = JsonUtil.createObjectNode();
        engineMonitorStatus.set("engineId", new TextNode(engineId));

        // Initial status follows the engine's actual communication status
        String communicationStatus = engine.path("status").path("communicationStatusActual").asText("Normal");
        if ("Normal".compareTo(communicationStatus) == 0) {
            engineMonitorStatus.set("status", new TextNode("Success"));
        } else {
            engineMonitorStatus.set("status", new TextNode("NotResponding"));
        }

        DomainService engineMonitorStatusService = this.factory.get("enginemonitorstatus");
        engineMonitorStatusService.create(engineMonitorStatus);

        Filter filter = new Filter();
        filter.setJsonPathQuery(String.format("$.[?(@.engineId == '%s')]", engineId));
        // The stored record is read back after creation so the caller gets the persisted copy,
        // including the id property that putUpdate in performUpdateStatus needs.
        Page<JsonNode> page = engineMonitorStatusService.getPage(new PageRequest(0, 1), filter);
        engineMonitorStatus = null;
        if (page.hasContent()) {
            engineMonitorStatus = (ObjectNode) page.iterator().next();
        }

        return engineMonitorStatus;
    }

    /**
     * Re-offers this engine's not-yet-distributed monitored objects to the work queue for its
     * engine type.
     */
    protected void resubmitRequests(JsonNode engine) {

        String engineTypeProgrammaticName = engine.get("engineTypeProgrammaticName").asText();
        String engineId = engine.get("_id").asText();

        // Attempt to acquire a lock on this work queue
        String workQueueLockKey = AbstractEngineWorkHandler.createWorkQueueLockKey(engineTypeProgrammaticName);
        // This blocking lock uses a 90-second lease and the key built by AbstractEngineWorkHandler
        // for the engine type, so it coordinates with other users of that key.
        this.lockService.lock(workQueueLockKey, 90, TimeUnit.SECONDS);
        try {
            DomainService monitoredObjectService = this.factory.get("monitoredobjects");
            DomainService queueService = this.factory.get("queues");

            String workQueueId = AbstractEngineWorkHandler.determineWorkQueueId(queueService, engineTypeProgrammaticName);

            Filter filter = new Filter();
            // Selects monitored objects that belong to this engine and whose distributionStatus is
            // anything other than "Distributed".
            String query = Criteria.where("engineId").is(engineId)
                    .and("distributionStatus").ne("Distributed")
                    .getCriteriaObject().toString();

            filter.setQuery(query);
            int pageCount = 0;
            Page<JsonNode> page;
            do {

                // Objects are fetched in pages of 1000, oldest requestTime first, until a page
                // comes back empty. For example, 2500 matches give pages 0, 1 and 2 with 1000,
                // 1000 and 500 objects, and page 3 ends the loop.
                PageRequest pageRequest = new PageRequest(pageCount, 1000, new Sort(Sort.Direction.ASC, "requestTime"));
                page = monitoredObjectService.getPage(pageRequest, filter);

                for (JsonNode monitoredObject : page) {
                    LOGGER.debug("Submitting monitored object to adapter for processing since associated engine.  Communication verified/restored. {}", monitoredObject);

                    ObjectNode patchMonitoredObject = JsonNodeFactory.instance.objectNode();
                    patchMonitoredObject.set("waitingForEngine", BooleanNode.FALSE);
                    // waitingForEngine is cleared on each object before it is offered to the work
                    // queue.
                    monitoredObjectService.patchUpdate(monitoredObject.get(monitoredObjectService.getIdProperty()).asText(), patchMonitoredObject);
                    queueService.executeAction(workQueueId, "offer", monitoredObject);
                }
                pageCount++;

            } while (page.hasContent());
        } finally {
            // Release the lock
            this.lockService.unlock(workQueueLockKey);
        }
    }

    /**
     * Deletes only the first status record matching engineId, and does nothing when there is none.
     */
    protected void deleteEngineStatus(String engineId) {
        DomainService engineMonitorStatusService = this.factory.get("enginemonitorstatus");

        Filter filter = new Filter();
        filter.setJsonPathQuery(String.format("$.[?(@.engineId == '%s')]", engineId));
        Page<JsonNode> page = engineMonitorStatusService.getPage(new PageRequest(0, 1), filter);
        JsonNode engineMonitorStatus = null;
        if (page.hasContent()) {
            engineMonitorStatus = page.iterator().next();
            engineMonitorStatusService.delete(engineMonitorStatus.get(engineMonitorStatusService.getIdProperty()).asText());
        }
    }

}
