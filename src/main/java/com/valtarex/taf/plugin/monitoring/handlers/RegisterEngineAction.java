/*
 * Starts engine registration as a job. The engine id comes from the "id" field of the action
 * input. The inherited buildRegisterJob builds the job with the string
 * taf-plugin-monitoring.registerEngine. JobService then runs it either synchronously or
 * fire-and-forget, depending on parameter.syncExecution, and its return is cast to ObjectNode as
 * the action result.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.core.generic.handlers.OnExecuteCustomAction;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.job.JobService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Action to register an Engine
 */
public class RegisterEngineAction extends BaseRegisterEngineAction implements OnExecuteCustomAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegisterEngineAction.class);

    @Autowired
    DomainServiceFactory factory;

    @Autowired
    private JobService jobService;

    @Override
    public ObjectNode onExecuteCustomAction(JsonNode dataIn) {

        final DomainService adaptor = factory.get("engines");
        String engineId = dataIn.get("id").asText();
        adaptor.getById(engineId, null);

        // A missing parameter object or flag gives false, so the job runs asynchronously unless
        // the flag is explicitly true.
        boolean syncExecution = dataIn.path("parameter").path("syncExecution").asBoolean(false);

        //Execute the job with the reference to the engine to register.
        final ObjectNode job = buildRegisterJob(engineId, "taf-plugin-monitoring.registerEngine",
                syncExecution);

        // Only the synchronous path returns the job's own outcome. The other path returns whatever
        // the fire-and-forget call gives back.
        if (syncExecution) {
            return (ObjectNode) jobService.executeJobSynchronously(job);
        } else {
            return (ObjectNode) jobService.executeJobFireAndForget(job);
        }
    }

}
