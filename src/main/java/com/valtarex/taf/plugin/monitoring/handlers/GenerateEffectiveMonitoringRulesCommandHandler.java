package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCommand;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.taf.plugin.monitoring.services.EngineManager;
import com.valtarex.taf.plugin.monitoring.services.MonitoredObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Criteria;

/**
 * Will generate all effective monitoring rules.
 * 
 *
 */
public class GenerateEffectiveMonitoringRulesCommandHandler implements OnExecuteCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(GenerateEffectiveMonitoringRulesCommandHandler.class);

    @Autowired
    private DomainServiceFactory factory;

    @Autowired
    private EngineManager engineManager;

    @Autowired
    private MonitoredObject monitoredObjectBean;

    /**
     * {@inheritDoc}
     */
    @Override
    public ObjectNode onExecuteCommand(JsonNode job) {

        LOGGER.debug("Started Job with data : {}", job);

        // just get all assets that can be monitored
        DomainService assetService = factory.get("assets");

        Filter filter = new Filter();
        filter.setQuery(Criteria.where("monitoringConfiguration").exists(true).getCriteriaObject().toString());

        Page<JsonNode> page = null;

        int pageCount = 0;
        do {

            // Pages of 1000 assets that have a monitoringConfiguration; pageCount is the zero-based
            // page index.
            page = assetService.getPage(new PageRequest(pageCount, 1000), filter);

            for (JsonNode asset : page) {

                // TODO - do we need to functionality to have rules that won't be applied? probably but we will
                // implement later
                JsonNode monitoredObject = monitoredObjectBean.createMonitoredObject(asset, "Enable");

                // Every asset gets its old monitored objects withdrawn and a fresh one created,
                // even when the rules are unchanged.
                processMonitoredObject(asset, monitoredObject);
            }

            pageCount++;

        } while (page.getNumberOfElements() >= 1000); // this page size since it implies (we hope) there is another
                                                      // page

        return null;

    }

    protected void processMonitoredObject(JsonNode asset, JsonNode monitoredObject) {

        DomainService monitoredObjectService = factory.get("monitoredobjects");

        // first find the related monitored objects for this asset
        String assetId = asset.get("_id").asText();

        Filter filter = new Filter();
        // The id goes straight into the query text, so a quote in it would break the query.
        filter.setQuery("{objectId: '" + assetId + "'}");

        // existing monitored objects are removed from the engines or deleted outright

        Page<JsonNode> page = monitoredObjectService.getPage(new PageRequest(0, 1000), filter);

        for (JsonNode curMonitoredObject : page) {
            String monitoredObjectId = curMonitoredObject.get("_id").asText();

            ObjectNode patchMonitoredObject = JsonNodeFactory.instance.objectNode();

            // Assumes every stored record has distributionStatus; if it is missing, this line
            // throws a NullPointerException.
            String distributionStatus = curMonitoredObject.get("distributionStatus").asText();
            // Distributed objects must be withdrawn from the engines first, so they are marked and
            // redistributed rather than deleted.
            if ("Distributed".compareTo(distributionStatus) == 0) {
                // then we need to mark it as pending delete
                patchMonitoredObject.set("distributionStatus", new TextNode("PendingDelete"));

                monitoredObjectService.patchUpdate(monitoredObjectId, patchMonitoredObject);

                // then we need to get the full record so that we can call engine manager
                JsonNode updatedMonitoredObject = monitoredObjectService.getById(monitoredObjectId, null);

                // Re-read after the patch so the engine manager sees the full record with status
                // PendingDelete.
                engineManager.distribute(updatedMonitoredObject);

            } else if ("PendingDistribution".compareTo(distributionStatus) == 0) {
                // then it can be deleted outright
                monitoredObjectService.delete(monitoredObjectId);
            }

        }

        // A null monitored object still has its old records withdrawn above, with no replacement
        // created.
        if (monitoredObject == null) {
            // then we are done
            return;
        }

        // at this point we know we need to insert this monitored object
        ((ObjectNode) monitoredObject).set("distributionStatus", new TextNode("PendingDistribution"));

        // Created as PendingDistribution so that, if distribution fails, the next run deletes it
        // outright instead of withdrawing it.
        JsonNode createdMonitoredObject = monitoredObjectService.create(monitoredObject);

        String monitoredObjectId = createdMonitoredObject.get("_id").asText();

        // then we need to get the full record so that we can call engine manager
        JsonNode retreivedMonitoredObject = monitoredObjectService.getById(monitoredObjectId, null);

        engineManager.distribute(retreivedMonitoredObject);

    }

}
