package com.valtarex.taf.plugin.monitoring.services;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.http.HttpStatus;

/**
 * The EngineManager is responsible for distributing monitored objects
 * to an appropriate monitoring engine
 *
 */
public class EngineManager
{
    /**
     * Assigns a monitored object to a registered engine and queues it on that engine type's work
     * queue.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(EngineManager.class);

    @Autowired
    private DomainServiceFactory factory;

    /**
     * Used only when the resource has no engineCriteria at all.
     */
    @Value("${taf-plugin-monitoring.defaultEngineType:intelligentEngine}")
    private String defaultEngineTypeProgrammaticName;

    /**
     * Distributed work monitored object to an appropriate engine
     * @param monitoredObject monitored object being queued for distribution
     */
    public void distribute(JsonNode monitoredObject)
    {
        LOGGER.debug("Requesting distribution of monitored object to engine : {}", monitoredObject);
        // Also persists the chosen engineId onto the monitored object before queuing.
        String engineType = this.determineEngine(monitoredObject);

        // we should now have an engine type programmatic name
        // need to now get the appropriate queue
        // we are going to assume a queue name that represents it
        // ex: IntelligentEngine and IntelligentEngineAdapter both connect to IntelligentEngineWorkQueue
        String engineAdapterWorkQueueName =
                engineType.substring(0, 1).toUpperCase() + engineType.substring(1) + "WorkQueue";

        // The queue name comes from the engine type with its first letter capitalised, e.g.
        // intelligentEngine gives IntelligentEngineWorkQueue; an empty type would throw in
        // substring.
        DomainService queueService = this.factory.get("queues");
        Filter filter = new Filter();
        filter.setQuery(Criteria.where("name").is(engineAdapterWorkQueueName)
                .getCriteriaObject().toString());
        // Only the first matching queue is used.
        Page<JsonNode> page = queueService.getPage(new PageRequest(0, 1), filter);

        if (page.hasContent())
        {
            JsonNode queue = page.iterator().next();

            // send the monitored object to the queue
            queueService.executeAction(
                    queue.get(queueService.getIdProperty()).asText(),
                    "offer", monitoredObject);

            return;
        }

        // we did not find the work queue error
        LOGGER.warn("Unable to find work queue called : {}", engineAdapterWorkQueueName);
        // A missing queue is reported as BAD_REQUEST after the engine assignment has already been
        // saved.
        throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                "taf-plugin-monitoring.enginemanagement.component.not.available",
                new Object[] { engineAdapterWorkQueueName });
    }

    /**
     * There maybe multiple monitoring engines to support different assets/devices and/or different scales.
     * This method will return the engine that should be used by the EngineAdapter (messaging layer) to
     * communicate with a monitoring engine.
     * @param monitoredObject monitored object that needs an engine assignment
     * @return the engine programmatic name recommended
     */
    public String determineEngine(JsonNode monitoredObject)
    {
        LOGGER.debug("Determine engine for : {}", monitoredObject);
        DomainService assetService = this.factory.get("assets");

        // The monitored object must carry objectId; its own fields are the fallback when the asset
        // is gone.
        String assetId = monitoredObject.get("objectId").asText();
        JsonNode resource = assetService.getById(assetId, null);

        if(resource == null) {
            // Asset already deleted, Trying to use data in Monitored Object
            LOGGER.debug("Asset {} already deleted, attempting to use data in Monitored Object {}", assetId, monitoredObject);
            // Falls back to the monitored object's own monitoringConfiguration.
            resource = monitoredObject;
        }

        JsonNode engineCriteria = resource.path("monitoringConfiguration").path("engineCriteria");

        String engineTypeProgrammaticName = this.defaultEngineTypeProgrammaticName;
        String engineId = null;

        if (!engineCriteria.isMissingNode())
        {
            // Once engineCriteria is present, the default type is dropped; if neither field is
            // set, any registered engine qualifies.
            engineId = engineCriteria.path("engineId").asText(null);
            engineTypeProgrammaticName =
                    engineCriteria.path("engineTypeProgrammaticName").asText(null);
        }

        Criteria criteria = Criteria.where("operationalState.state").is("Registered");
        // engineId takes precedence over engine type.
        if (engineId != null)
        {
            criteria = criteria.and("_id").is(engineId);
        }
        else if (engineTypeProgrammaticName != null)
        {
            criteria = criteria.and("engineTypeProgrammaticName").is(engineTypeProgrammaticName);
        }

        Filter filter = new Filter();
        filter.setQuery(criteria.getCriteriaObject().toString());

        DomainService engineService = this.factory.get("engines");
        // Only the first matching registered engine is taken.
        Page<JsonNode> page = engineService.getPage(new PageRequest(0, 1), filter);
        if (page.hasContent())
        {
            JsonNode engine = page.iterator().next();
            ((ObjectNode) monitoredObject).set("engineId",
                    new TextNode(engine.get(engineService.getIdProperty()).asText()));
            // now update the monitored object with engineId
            DomainService monitoredObjectService = this.factory.get("monitoredobjects");
            // The monitored object passed in is modified and saved with the engineId.
            monitoredObjectService.putUpdate(
                    monitoredObject.get(monitoredObjectService.getIdProperty()).asText(),
                    monitoredObject);

            return engine.get("engineTypeProgrammaticName").asText();
        }
        LOGGER.debug("Engine requested not found.  Filter used : {}", filter);
        // No registered engine matched the criteria.
        throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                "taf-plugin-monitoring.engine.not.available", new Object[] {});
    }
}
