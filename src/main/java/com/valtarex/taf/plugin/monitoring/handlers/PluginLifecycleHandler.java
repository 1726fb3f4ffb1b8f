package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnPluginStop;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.taf.commons.monitoring.AbstractEngineWorkHandler;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Criteria;

/*
 * Monitoring plugin lifecycle handler.  Currently, used to clean the monitoring queues and operational state.
 */
public class PluginLifecycleHandler implements OnPluginStop
{
    /**
     * When the plugin stops, this clears each registered engine type's work queue once, then
     * deletes all engine monitor status records.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(PluginLifecycleHandler.class);

    @Autowired
    private DomainServiceFactory domainServiceFactory;

    @Override
    public JsonNode onPluginStop(JsonNode pluginDefinition)
    {
        LOGGER.debug("PluginLifecycleHandler.onPluginStop called: {} ", pluginDefinition);

        DomainService engineService = domainServiceFactory.get("engines");
        DomainService queueService = domainServiceFactory.get("queues");

        // engineTypeMap tracks engine types already cleaned, so engines sharing a type clear their
        // queue only once. Only its keys are ever read.
        int pageCount = 0;
        Page<JsonNode> page;
        HashMap<String, JsonNode> engineTypeMap = new HashMap<String, JsonNode>();

        // Get all engines that have registered.  It is likely that only one page of engines.
        Criteria criteria = Criteria.where("operationalState.state").is("Registered");
        Filter filter = new Filter();
        filter.setQuery(criteria.getCriteriaObject().toString());

        do {
            // Pages hold 1000 engines. A full page of exactly 1000 triggers one more fetch; for
            // example, 2000 engines take pages 0, 1 and an empty page 2.
            page = engineService.getPage(new PageRequest(pageCount, 1000), filter);

            // An empty page ends the loop, with no registered engines or when a full last page is
            // followed by an empty one; the enginemonitorstatus cleanup below still runs.
            if (!page.hasContent()) {
                // No more registered engines, work queue clean not needed.
                break;
            }

            // Cleanup all adapter work queues.
            for (JsonNode engine : page) {
                // Engines with no engineTypeProgrammaticName are skipped.
                String engineType = engine.path("engineTypeProgrammaticName").asText(null);

                if (engineType != null && !engineTypeMap.containsKey(engineType)) {
                    cleanAdapterWorkQueue(queueService, engineType);
                    engineTypeMap.put(engineType, engine);
                }
            }

            pageCount++;
        } while (page.getNumberOfElements() >= 1000);
        engineTypeMap.clear();

        // Cleanup tenant database collection of engines operational state.
        DomainService engineMonitorStatusService = domainServiceFactory.get("enginemonitorstatus");
        // Every engine monitor status record is removed, not only those of the cleaned engine
        // types.
        engineMonitorStatusService.deleteAll();

        return pluginDefinition;
    }

    protected void cleanAdapterWorkQueue(DomainService queueService, String engineType)
    {
        LOGGER.debug("Cleaning up Adapter Work Queue: {} ", engineType);

        // Clear existing adapter messages from the work queue.
        try {
            // A failure while looking up or clearing one queue is logged and swallowed, so the
            // remaining engine types are still processed.
            String queueId = AbstractEngineWorkHandler.determineWorkQueueId(queueService, engineType);
            queueService.executeAction(queueId, "clear", null);
        }
        catch (Exception e) {
            LOGGER.error("Problem cleaning work queue for {}.  Exception {}", engineType, e);
        }
    }

}
