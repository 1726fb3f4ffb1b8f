/*
 * Carries out an engine registration job. It reads engineId from the job's parameterData and marks
 * the engine Registering through an inherited helper. It then calls the engine service's
 * performregister action, reloads the engine and turns the returned status into a state/status
 * node plus an optional exception. That pair travels as a Map.Entry and is read in finally, which
 * updates the engine, raises an enrollment asset event and builds the job result. The finally
 * block runs whether the try succeeded or a RuntimeException was caught.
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

/**
 * Command to register an Engine by making a request to engine to perform register.
 */
public class RegisterEngineCommand extends BaseRegisterEngineCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegisterEngineCommand.class);

    @Override
    public ObjectNode onExecuteCommand(final JsonNode job) {
        DomainService engineService = null;
        JsonNode engine = null;
        JsonNode actionReturn = null;
        // Starts as an empty pair. Either a successful mapping or the catch block replaces it
        // before finally reads it.
        Map.Entry<ObjectNode, RuntimeException> engineState = Maps.<ObjectNode, RuntimeException>immutableEntry(null, null);
        String engineReasonMessage = null;
        try {
            LOGGER.debug("Register Engine Command {}", job);
            final JsonNode commandParameters = job.get("parameterData");

            String engineId = commandParameters.get("engineId").asText();
            engine = getEngineAndSetState(engineId, "Registering", "taf-plugin-monitoring.error.unable.to.register.engine");
            engineService = getEngineService(engine);

            //Make the register request
            actionReturn = executeAction(engineId, engineService,"performregister");

            // If the reply has no status field, get returns null and the NPE lands in the catch,
            // giving a Failed status.
            String status = actionReturn.get("status").asText();
            // The reason message is kept only for a non-Success reply. If statusMessage is absent
            // it stays null.
            engineReasonMessage = "Success".equals(status) ? null : actionReturn.path("statusMessage").asText(null);

            //Retrieve the updated engine
            engine = engineService.getById(engineId, null);
            // Example: the status "AlreadyRegistered" yields state Registered with no status field
            // plus an exception, so a failure event is still raised.
            engineState = determineOperationalState(engineId, engine, status);
        } catch (RuntimeException ex) {
            final ObjectNode state = JsonUtil.createObjectNode();
            // Any failure before this point ends here, and the status is set to Failed rather than
            // the TimedOut used for engine-reported failures.
            state.set("state", new TextNode(defaultOperationalState(engine)));
            state.set("status", new TextNode("Failed"));
            engineState = Maps.<ObjectNode, RuntimeException>immutableEntry(state, ex);
        } finally {
            updateStateAndStatus(engineService, engine, engineState.getKey(), engineReasonMessage);
            raiseAssetEvent(job, engine, engineState.getValue());
            // The result is built from whatever engine and action reply were obtained before any
            // failure. The "ie" key is null if performregister never returned.
            return buildJobResult(engine, engineState, actionReturn);
        }
    }

    private ObjectNode buildJobResult(JsonNode engine, Map.Entry<ObjectNode, RuntimeException> engineState,
            JsonNode actionReturn) {
        ObjectNode result = JsonUtil.createObjectNode();
        ObjectNode details = JsonUtil.createObjectNode();
        result.set("commandReturnDetails", details);
        details.set("state", engineState.getKey());
        details.set("Engine", engine);
        details.set("ie", actionReturn);
        if( engineState.getValue() != null) {
            details.set("Exception", JsonUtil.toJsonNode(engineState.getValue()));
        }
        return result;
    }

    /**
     * Raise Asset Event for registration independent of success or failure.
     * @param job
     * @param engine
     * @param ex
     */
    private void raiseAssetEvent(JsonNode job, JsonNode engine, RuntimeException ex) {
        // Success is decided only by the absence of an exception, not by the engine state.
        if (ex == null) {
            monitoringEventsService.raiseAssetEvent(engine, "t_evt_app_applianceEnrollSuccess",
                    "Enrollment Successful.");
        } else {
            monitoringEventsService.raiseAssetEvent(engine, "t_evt_app_applianceEnrollFailed", "Enrollment Failed.");
            LOGGER.error("Error processing engine registration [{}] exception [{}]", job, ex);
        }
    }

    /**
     * For a provided engine update the state and status.
     * @param engineService
     * @param engine
     * @param stateAndStatus
     * @param message
     */
    private void updateStateAndStatus(DomainService engineService, JsonNode engine, ObjectNode stateAndStatus, String message) {
        handlerHelper.updateEngineState(engineService, engine,
                stateAndStatus.get("state").asText(),
                message);
        // Status processing is skipped when the pair has no status, as in the AlreadyRegistered
        // case.
        if (stateAndStatus.get("status") != null) {
            // Copying keeps the "state" field in the shared node, which buildJobResult later
            // places in the result details after this method has run.
            JsonNode engineStatus = stateAndStatus.deepCopy();
            ((ObjectNode) engineStatus).remove("state");
            engineMonitorCommand.processUpdateStatus(engineStatus);
        }
    }

    private Map.Entry<ObjectNode, RuntimeException> determineOperationalState(String engineId, JsonNode engine,
            String status) {
        // A failed check throws a NullPointerException, which the caller's RuntimeException catch
        // turns into a Failed result.
        Preconditions.<JsonNode>checkNotNull(engine, "Engine not defined. Cannot update engine state.");
        Preconditions.<String>checkNotNull(status, "Empty status. Cannot update engine state.");
        MtpRuntimeException exception = null;
        ObjectNode engineStatusUpdate = JsonUtil.createObjectNode();
        engineStatusUpdate.set("engineId", new TextNode(engineId));

        switch (status) {
            case ("Success"):
                engineStatusUpdate.set("state", new TextNode("Registered"));
                engineStatusUpdate.set("status", new TextNode("Success"));
                engineStatusUpdate.set("statusMessage",
                        new TextNode("Engine registered.  Adjusting status to responding."));
                break;
            case ("AlreadyRegistered"):
                engineStatusUpdate.set("state", new TextNode("Registered"));
                exception = new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                        "taf-plugin-monitoring.error.engine.already.registered");
                break;
            // Any status other than Success or AlreadyRegistered, including Failed, is recorded as
            // status TimedOut and comes with an exception.
            case ("Failed"):
            case ("TimedOut"):
            default:
                engineStatusUpdate.set("state", new TextNode(defaultOperationalState(engine)));
                exception = new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                        "taf-plugin-monitoring.error.unable.to.register.engine");
                engineStatusUpdate.set("status", new TextNode("TimedOut"));
                engineStatusUpdate.set("statusMessage",
                        new TextNode("Engine not registered.  Adjusting status to not responding."));
                break;

        }

        Map.Entry<ObjectNode, RuntimeException> entry = Maps.<ObjectNode, RuntimeException>immutableEntry(
                engineStatusUpdate, exception);
        return entry;
    }
}
