/*
 * Lifecycle hooks for engine records. Before create, any client-sent operationalState is replaced
 * with the state Unregistered, which is the state EngineMonitorCommand later queries when it runs
 * registration. After create, an initial NotRegistered status record is queued through
 * EngineMonitorCommand.processUpdateStatus. Before update, a body that omits operationalState gets
 * the persisted value copied in.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.handlers.OnAfterCreate;
import com.valtarex.mtp.core.generic.handlers.OnBeforeCreate;
import com.valtarex.mtp.core.generic.handlers.OnBeforeUpdate;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class EngineHandler implements OnBeforeCreate, OnAfterCreate, OnBeforeUpdate {

    private static final Logger LOGGER = LoggerFactory.getLogger(EngineHandler.class);

    @Autowired
    private DomainServiceFactory factory;

    @Autowired
    private EngineMonitorCommand engineMonitorCommand;

    /**
     * {@inheritDoc}
     */
    @Override
    public JsonNode onBeforeCreate(JsonNode dataIn) {
        // force operational state
        ObjectNode operationalState = JsonNodeFactory.instance.objectNode();
        // The whole operationalState object is replaced, so new engines start Unregistered
        // whatever the input carried.
        operationalState.set("state", new TextNode("Unregistered"));
        ((ObjectNode) dataIn).set("operationalState", operationalState);
        return dataIn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JsonNode onAfterCreate(JsonNode dataIn) {
        // queue an initial status record for the new engine
        ObjectNode engineStatusUpdate = JsonUtil.createObjectNode();
        // The _id comes from the record returned by the create; processUpdateStatus also adds
        // fullStatus true to this node before offering it.
        engineStatusUpdate.set("engineId", new TextNode(dataIn.get("_id").asText()));
        engineStatusUpdate.set("status", new TextNode("NotRegistered"));
        engineStatusUpdate.set("statusMessage",
                new TextNode("Engine is not registered."));
        // If UpdateEngineStatusQueue does not exist, processUpdateStatus throws a BAD_REQUEST
        // MtpRuntimeException that propagates out of this hook.
        engineMonitorCommand.processUpdateStatus(engineStatusUpdate);
        return dataIn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JsonNode onBeforeUpdate(JsonNode dataIn) {
        // Only an absent field triggers the lookup; an explicit JSON null arrives as a NullNode
        // rather than Java null, so it is kept as sent.
        if (dataIn.get("operationalState") == null) {
            // if the operationalState node is absent from the body of the
            // update, take operationalState from the persistence layer
            DomainService engines = factory.get("engines");
            // The id is read through the engines service's configured id property, not a fixed _id
            // key.
            JsonNode engine = engines.getById(dataIn.get(engines.getIdProperty()).asText(), null);
            if (engine == null) {
                LOGGER.debug("Engine {} deleted prior to update completing", dataIn);
                // The engine was deleted concurrently and we can't perform the update as expected.
                throw new MtpRuntimeException(null, HttpStatus.NOT_FOUND, "mtp.core.error.http.status.404");
            }
            ((ObjectNode) dataIn).set("operationalState", engine.get("operationalState"));
        }
        return dataIn;
    }
}
