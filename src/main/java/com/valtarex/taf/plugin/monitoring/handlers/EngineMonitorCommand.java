/*
 * Scheduled monitoring pass over engines. onExecuteCommand first runs the engine-specific
 * enginemonitor action for each Registered engine, each under a per-engine distributed lock. It
 * turns reported status changes into raised or cleared communication-lost events and into
 * resubmission of pending requests. It then runs the register action on each Unregistered engine.
 * Exceptions from a single engine are caught and logged so the loop moves on, and
 * processUpdateStatus is also called from EngineHandler to offer a status record to
 * UpdateEngineStatusQueue.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCommand;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.lock.DistributedLockService;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.plugin.monitoring.services.MonitoringEvents;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.http.HttpStatus;

/**
 * Will perform monitor process across all registered engines.
 *
 */
public class EngineMonitorCommand implements OnExecuteCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(EngineMonitorCommand.class);

    @Autowired
    private DomainServiceFactory factory;

    @Autowired
    private DistributedLockService lockService;

    @Autowired
    private MonitoringEvents monitoringEventsService;

    @Autowired
    private UpdateStatusHandler updateStatusHandler;

    /**
     * Read only by updatedRecently, which compares it against the age of lastFullStatusUpdate.
     */
    @Value("${taf-plugin-monitoring.engine-status-max-time-between-full-updates:900}")
    private long maxTimeBetweenFullUpdates;

    /**
     * {@inheritDoc}
     */
    @Override
    public ObjectNode onExecuteCommand(JsonNode job) {

        LOGGER.debug("Started Job with data : {}", job);

        DomainService engineService = factory.get("engines");
        // Monitoring runs to completion before registration starts, so the effects of this pass's
        // register actions are seen only by later runs.
        Criteria criteria = Criteria.where("operationalState.state")
                .is("Registered");
        Filter filter = new Filter();
        filter.setQuery(criteria.getCriteriaObject().toString());
        // Each engine goes through the wrapper, which catches exceptions so one failing engine
        // does not end the forEach.
        engineService.forEach(filter, engine -> performEngineMonitorUnderRightTenant(engine));
        processingNotRegisteredEngines(engineService);
        // The incoming job is returned as is; a job that is not a JSON object would fail this
        // cast.
        return (ObjectNode) job;
    }

    protected void processingNotRegisteredEngines(DomainService engineService) {
        Criteria criteria = Criteria.where("operationalState.state")
                .is("Unregistered");
        Filter filter = new Filter();
        filter.setQuery(criteria.getCriteriaObject().toString());
        engineService.forEach(filter, engine -> performEngineRegistration(engineService, engine));
    }

    /**
     * Catches what performEngineMonitor lets through, that is anything other than
     * MtpRuntimeException, such as a NullPointerException when the engine lacks _id, _type or
     * status.
     */
    protected void performEngineMonitorUnderRightTenant(JsonNode engine) {
        try {
            performEngineMonitor(engine);
        } catch (Exception e) {
            LOGGER.error("Error processing update status entry [{}] exception [{}]", engine, e);
        }
    }

    protected void performEngineMonitor(JsonNode engine) {
        LOGGER.debug("Performing Engine Monitor {}", engine);

        String engineId = engine.get("_id").asText();

        // get a lock on the specific record (don't want multiple threads doing
        // the same stuff)
        String engineMonitorLock = "engine-monitor-key-" + engineId;
        // A failed tryLock means another node holds this engine's lock, so the engine is skipped
        // for this run rather than waited for. The return sits before the try, so finally never
        // unlocks a lock this call does not hold.
        if (!lockService.tryLock(engineMonitorLock, 120, TimeUnit.SECONDS)) {
            LOGGER.debug("Attempt to acquire lock {} failed for engine {}.  Another node must be processing this engine.",
                    engineMonitorLock, engine);
            return;

        }
        try {

            JsonNode latestEngineStatus = determineEngineStatus(engine);

            boolean statusChangeNoticed = latestEngineStatus.path("statusChangeNoticed").asBoolean(false);

            String status = latestEngineStatus.path("status").asText(null);
            String statusMessage = latestEngineStatus.path("statusMessage").asText("");

            // A flagged change to Success clears the communication-lost event and resubmits
            // requests. A flagged change to any other status raises the event. An unflagged
            // Success only resubmits. An unflagged non-Success, including the synthesized Failed
            // status, does nothing.
            if (statusChangeNoticed && status != null) {
                if (status.compareTo("Success") == 0) {
                    // its to success from anything else
                    LOGGER.debug("Transitioned from Not Responding to Responding {}", latestEngineStatus);

                    monitoringEventsService.raiseAssetEvent(engine, "t_evt_app_deviceCommLost_clr", statusMessage, "Critical", "Device");

                    updateStatusHandler.resubmitRequests(engine);

                } else {
                    LOGGER.debug("Transitioned from Responding to Not Responding", latestEngineStatus);

                    monitoringEventsService.raiseAssetEvent(engine, "t_evt_app_deviceCommLost", statusMessage, "Critical", "Device");

                }

            } else if (status != null && status.compareTo("Success") == 0) {

                updateStatusHandler.resubmitRequests(engine);

            }

        } catch (MtpRuntimeException e) {
            // Only this code is downgraded to debug; other MtpRuntimeExceptions log as errors.
            // Exceptions of other types leave after the finally releases the lock, and
            // performEngineMonitorUnderRightTenant logs them.
            if (StringUtils.equalsIgnoreCase("mtp.core.error.service.action.not.found", e.getProgrammaticErrorCode())) {
                // meaning this engine's adapter does not support enginemonitor...that's ok
                LOGGER.debug("Adapter for engine {} does not support enginemonitor action {}", engine, e);
            } else {
                LOGGER.error("Attempt to monitor engine status but encountered an problem.", e);
            }

        } finally {
            lockService.unlock(engineMonitorLock);
        }

    }

    /**
     * Returns true only when lastFullStatusUpdate is present and no older than
     * maxTimeBetweenFullUpdates. For example, with 900 seconds a timestamp 600000 ms old gives
     * true and one 1200000 ms old gives false. A value that is not an ISO date-time makes
     * parseDateTime throw instead of returning false.
     */
    protected boolean updatedRecently(JsonNode engineMonitorStatus) {
        if (engineMonitorStatus == null) {
            return false;
        }
        DateTimeFormatter fmt = ISODateTimeFormat.dateTime().withZoneUTC();
        String lastFullStatusUpdate = engineMonitorStatus.path("lastFullStatusUpdate").asText(null);
        // maxTimeBetweenFullUpdates is in seconds (default 900, 15 minutes). A missing timestamp
        // counts as stale.
        if (lastFullStatusUpdate == null || System.currentTimeMillis()
                - fmt.parseDateTime(lastFullStatusUpdate).getMillis() > TimeUnit.SECONDS.toMillis(maxTimeBetweenFullUpdates)) {
            // it was not updated recently
            return false;
        }
        return true;
    }

    protected JsonNode determineEngineStatus(JsonNode engine) {

        String engineId = engine.get("_id").asText();

        // The service name is the lowercased _type plus s, so _type Xyz maps to service xyzs;
        // toLowerCase uses the default locale.
        String instanceType = engine.get("_type").asText().toLowerCase();
        String specificServiceName = instanceType + "s";

        DomainService specificEnginesService = factory.get(specificServiceName);

        // A missing service yields a Failed status with no statusChangeNoticed flag, which
        // performEngineMonitor ignores, so no events are raised for such engines.
        if (specificEnginesService == null) {

            String message = String.format("Unable to locate specific engine service %s. Development error, naming conventions not followed.",
                    specificServiceName);

            LOGGER.error(message);

            ObjectNode engineMonitorStatus = JsonUtil.createObjectNode();

            engineMonitorStatus.set("engineId", new TextNode(engineId));
            engineMonitorStatus.set("status", new TextNode("Failed"));
            engineMonitorStatus.set("statusMessage", new TextNode(message));

            return engineMonitorStatus;

        }

        // Called with a null body; the fields read from the result later are status, statusMessage
        // and statusChangeNoticed.
        JsonNode actionReturn = specificEnginesService.executeAction(engineId, "enginemonitor", null);

        if (actionReturn.get("statusChangeNoticed") == null) {
            // only a transition to success is flagged here
            String status = actionReturn.path("status").asText(null);
            if ("Success".equals(status)) {
                // A Success while the stored communicationStatusActual is any value other than
                // Normal counts as a change. The engine needs a status object here, and the action
                // result must be an object for the cast below.
                if (!"Normal".equals(engine.get("status").get("communicationStatusActual").asText())) {
                    ((ObjectNode) actionReturn).set("statusChangeNoticed", BooleanNode.TRUE);
                }
            }

        }

        LOGGER.debug("Engine Monitor return {}", actionReturn);

        return actionReturn;
    }

    protected void processUpdateStatus(JsonNode engineStatus) {

        LOGGER.debug("Requesting Update status from engine : {}", engineStatus);

        // The queue is looked up by name on every call, fetching only the first match.
        DomainService queueService = factory.get("queues");
        Filter filter = new Filter();
        filter.setQuery("{name : 'UpdateEngineStatusQueue'}");
        Page<JsonNode> page = queueService.getPage(new PageRequest(0, 1), filter);

        // Without the queue the status cannot be delivered, so the caller gets a BAD_REQUEST
        // error.
        if (!page.hasContent()) {
            LOGGER.debug("Unable to find queue called : {}", "UpdateEngineStatusQueue");
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-monitoring.enginemanagement.component.not.available",
                    "UpdateEngineStatusQueue");
        }

        JsonNode queue = page.iterator().next();

        ((ObjectNode) engineStatus).set("fullStatus", BooleanNode.TRUE);

        String currentStatus = engineStatus.path("status").asText(null);
        if (currentStatus != null && currentStatus.compareTo("TimedOut") == 0) {
            ((ObjectNode) engineStatus).set("status", new TextNode("NotResponding"));
        }

        // Addressed by the queue's configured id property; the offer action receives the modified
        // status node as its body.
        queueService.executeAction(queue.get(queueService.getIdProperty()).asText(), "offer", engineStatus);
    }

    protected void performEngineRegistration(DomainService engineService, JsonNode engine) {
        LOGGER.debug("Performing Engine Registration for {}", engine);

        // The register action receives an empty body, so registration depends only on the stored
        // engine. A failure is logged so that the remaining engines are still registered.
        try {
            engineService.executeAction(engine.get(engineService.getIdProperty()).asText(), "register", JsonUtil.createObjectNode());
        } catch (Exception e) {
            LOGGER.error("Error registering engine [{}]", engine, e);
        }

    }

}
