/*
 * Checks that an engine may be unregistered and, if so, hands the unregistration off as an
 * asynchronous job. onExecuteCustomAction loads the engine named by the request's "id". It rejects
 * the request with a bad-request error unless the engine's operational state is exactly
 * "Registered" and no monitored object still refers to it. It then builds an unregister job
 * through the inherited buildRegisterJob and submits it without waiting for the result.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.commons.api.db.DatabaseUtility;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCustomAction;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.job.JobService;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.http.HttpStatus;

public class UnregisterEngineAction extends BaseRegisterEngineAction implements OnExecuteCustomAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnregisterEngineAction.class);

    @Autowired
    DomainServiceFactory factory;

    @Autowired
    private JobService jobService;

    @Override
    public ObjectNode onExecuteCustomAction(JsonNode dataIn) {
        DomainService adaptor = this.factory.get("engines");
        String engineId = dataIn.get("id").asText();
        JsonNode engine = adaptor.getById(engineId, null);

        // Verify engine is registered
        String engineState = engine.get("operationalState").get("state").asText();
        // compareTo returning 0 means an exact, case-sensitive match, so any other state, such as
        // "Unregistering" or "Unregistered", is rejected here.
        if ("Registered".compareTo(engineState) != 0) {
            LOGGER.debug("Invalid state {} to start unregistration", engineState);
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-monitoring.error.incorrect.state.for.unregistration");
        }

        // Verify there are no devices associated with engine
        Criteria criteria = Criteria.where("engineId").is(engineId);

        Filter filter = new Filter();
        // Filter takes a query string, so the Mongo criteria is serialized to its JSON text form.
        filter.setQuery(criteria.getCriteriaObject().toString());

        // Only the first match is fetched, because one monitored object with this engineId is
        // enough to block unregistration.
        JsonNode monitoredObject = DatabaseUtility.getFirstItemOnServiceByFilter(filter, "monitoredobjects", this.factory);
        if (monitoredObject != null) {
            LOGGER.debug("Devices are associated with engine, unable to unregister engine {}", engine);
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-monitoring.error.unable.to.unregister.engine.has.devices");
        }

        ObjectNode job = buildRegisterJob(engineId, "taf-plugin-monitoring.unregisterEngine", false);
        // The job is fire-and-forget, so the node returned here comes from the job submission and
        // not from the unregistration, which happens later when the job runs.
        return (ObjectNode) this.jobService.executeJobFireAndForget(job);
    }

}
