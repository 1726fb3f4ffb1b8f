/*
 * Carries out a queued engine unregistration. It marks the engine "Unregistering", invokes the
 * engine service's "performunregister" action, and then records the resulting operational state
 * and raises a success or failure asset event. onExecuteCommand wraps runCommand and logs any
 * exception instead of propagating it, so the job result is always an empty object.
 * determineOperationalState maps the action's status to a state and an optional error. Every
 * failure path leaves the engine "Registered".
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

public class UnregisterEngineCommand extends BaseRegisterEngineCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnregisterEngineCommand.class);

    @Override
    public ObjectNode onExecuteCommand(JsonNode job) {

        try {
            runCommand(job);
        } catch (Exception e) {
            LOGGER.error("Error processing engine unregistration [{}] exception [{}]", job, e);
        }
        return JsonUtil.createObjectNode();
    }

    void runCommand(JsonNode job) {
        DomainService engineService = null;
        JsonNode engine = null;
        // The default outcome is "Registered" with no error. It is replaced by the computed state
        // on normal completion, or by "Registered" plus the exception on failure.
        Map.Entry<String, RuntimeException> engineState = Maps.immutableEntry("Registered", null);
        String engineReasonMessage = null;
        try {
            LOGGER.debug("Unregister Engine Command {}", job);
            JsonNode commandParameters = job.get("parameterData");
            String engineId = commandParameters.get("engineId").asText();
            // If this or any later step throws, engine and engineService keep whatever values they
            // had, possibly null, when the finally block uses them.
            engine = getEngineAndSetState(engineId, "Unregistering", "taf-plugin-monitoring.error.unable.to.unregister.engine");
            engineService = getEngineService(engine);
            JsonNode actionReturn = executeAction(engineId, engineService, "performunregister");

            String status = actionReturn.get("status").asText();
            // A reason message is kept only for non-success statuses; path().asText(null) gives
            // null when statusMessage is absent.
            engineReasonMessage = "Success".equals(status)
                    ? null
                    : actionReturn.path("statusMessage").asText(null);

            // The engine is read again after the remote action, so the finally block writes the
            // state onto its current copy rather than the one loaded before.
            engine = engineService.getById(engineId, null);
            engineState = determineOperationalState(engineId, engine, status);
        } catch (RuntimeException ex) {
          // Any runtime failure, including missing JSON fields or the null checks in
          // determineOperationalState, rolls the state back to "Registered" and keeps the
          // exception so it can be rethrown.
          engineState = Maps.immutableEntry("Registered", ex);
        } finally {
            // This runs in finally, so the state is written even on failure and the engine does
            // not remain in "Unregistering".
            handlerHelper.updateEngineState(engineService, engine, engineState.getKey(), engineReasonMessage);
            if (engineState.getValue() == null) {
                this.monitoringEventsService.raiseAssetEvent(engine, "t_evt_app_applianceUnenrollSuccess", "Unerollment Successful.");
            } else {
                this.monitoringEventsService.raiseAssetEvent(engine, "t_evt_app_applianceUnenrollFailed", "Unenrollment Failed.");
                // The rethrown error is caught and logged by onExecuteCommand.
                throw engineState.getValue();
            }
        }
    }

    /**
     * Returns the new state paired with an error, or with null on success. For example, "Success"
     * gives ("Unregistered", null), while "Failed" gives ("Registered", error) and pushes a
     * "TimedOut" status. "AlreadyRegistered" gives ("Registered", error) without any status
     * update.
     */
    private Map.Entry<String, RuntimeException> determineOperationalState(String engineId, JsonNode engine, String status) {
        Preconditions.checkNotNull(engine, "Engine not defined. Cannot update engine state.");
        Preconditions.checkNotNull(status, "Empty status. Cannot update engine state.");

        MtpRuntimeException exception = null;
        String engineState;

        ObjectNode engineStatusUpdate = JsonUtil.createObjectNode();
        engineStatusUpdate.set("engineId", new TextNode(engineId));

        // Any unknown status falls through to the failure branch along with "Failed" and
        // "TimedOut".
        switch (status) {
            case "Success":
                engineState = "Unregistered";
                engineStatusUpdate.set("status", new TextNode("TimedOut"));
                engineStatusUpdate.set("statusMessage", new TextNode("Engine unregister.  Adjusting status to not communicating."));
                this.engineMonitorCommand.processUpdateStatus(engineStatusUpdate);
                break;
            case "AlreadyRegistered":
                engineState = "Registered";
                exception = new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-monitoring.error.unable.to.unregister.engine");
                break;
            case "Failed":
            case "TimedOut":
            default:
                engineState = "Registered";
                exception = new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-monitoring.error.unable.to.unregister.engine");
                engineStatusUpdate.set("status", new TextNode("TimedOut"));
                engineStatusUpdate.set("statusMessage", new TextNode("Unable to unregister.  Adjusting status to not communicating."));
                this.engineMonitorCommand.processUpdateStatus(engineStatusUpdate);
                break;
        }

        return Maps.immutableEntry(engineState, exception);
    }

}
