/*
 * Works out which monitored objects are affected by a change to a resource, and offers each of
 * them to the queue named UpdatedMonitoredObjectQueue. The entry point looks up that queue and
 * then dispatches on the parameter's resourceType. Protocol configurations, product monitoring
 * mappings, monitoring specifications and monitoring definitions select monitored objects through
 * their dependency lists. An asset selects its own monitored objects and queues only those whose
 * agent identification or monitoring configuration differs from the updated asset. Every query
 * excludes objects whose distributionStatus is PendingDelete, and the input is returned unchanged
 * whatever happens, including a missing queue or an unknown type.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCollectionAction;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.flipkart.zjsonpatch.JsonDiff;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Criteria;

public class DetermineImpactHandler implements OnExecuteCollectionAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(DetermineImpactHandler.class);

    @Autowired
    private DomainServiceFactory factory;

    @Override
    public ObjectNode onExecuteCollectionAction(JsonNode dataIn) {

        LOGGER.debug("Determine Impact to Monitored Objects dataIn {}", dataIn);
        // resourceType and resourceId are read with get, so "parameter" and both of these fields
        // must be present. The "resource" node is used by every type except ProtocolConfiguration.
        String resourceType  = dataIn.get("parameter").get("resourceType").asText();
        String resourceId = dataIn.get("parameter").get("resourceId").asText();
        JsonNode resource = dataIn.get("parameter").get("resource");
        DomainService queueService = factory.get("queues");
        Filter filter = new Filter();
        // The queue is found by name with a literal query, and only the first match is used.
        filter.setQuery("{name : 'UpdatedMonitoredObjectQueue'}");
        Page<JsonNode> page = queueService.getPage(new PageRequest(0, 1), filter);
        if (!page.hasContent()) {
            LOGGER.error("Unable to find queue UpdatedMonitoredObjectQueue");
            return (ObjectNode)dataIn;
        }

        JsonNode queue = page.iterator().next();
        // The queue id is read from whichever property the queue service reports as its id, and it
        // is the target of every "offer" action below.
        String queueId = queue.get(queueService.getIdProperty()).asText();

        switch(resourceType) {
            case "ProtocolConfiguration":
                processProtocolConfiguration(queueService, queueId, resourceId);
                break;

            case "Asset":
                processAsset(queueService, queueId, resourceId, resource);
                break;

            case "ProductMonitoringMapping":
                processProductMonitoringMapping(queueService, queueId, resource);
                break;

            case "MonitoringSpecification":
                processMonitoringSpecification(queueService, queueId, resource);
                break;

            case "MonitoringDefinition":
                processMonitoringDefinition(queueService, queueId, resource);
                break;

            // Unknown types are only logged: nothing is queued, and the input still comes back.
            default:
                LOGGER.error("Unsupported resourceType {}", resourceType);
        }

        return (ObjectNode)dataIn;
    }

    /**
     * Pages through all monitored objects matching the filter, 1000 at a time, and offers each one
     * that has a non-null objectId to the queue. An objectId already offered earlier in the same
     * call, from an earlier row or page, is skipped.
     */
    protected void addMonitoredObjectsToQueue(DomainService queueService, String queueId, Filter filter) {
        DomainService monitoredObjectService = factory.get("monitoredobjects");
        HashMap<String,JsonNode> objectIdMap = new HashMap<>();
        int pageCount = 0;
        Page<JsonNode> page;
        do {
            // PageRequest is zero-based, so pageCount 0 reads rows 0 to 999, pageCount 1 reads
            // rows 1000 to 1999, and so on.
            page = monitoredObjectService.getPage(new PageRequest(pageCount, 1000), filter);
            // An empty page ends the walk at once, which also covers a filter with no matches at
            // all.
            if (!page.hasContent())
                return;

            for (JsonNode monitoredObject : page) {
                String objectId = monitoredObject.path("objectId").asText(null);
                if (objectId != null && !objectIdMap.containsKey(objectId)) {
                    queueService.executeAction(queueId, "offer", monitoredObject);
                    objectIdMap.put(objectId, monitoredObject);
                }
            }
            ++pageCount;
        }
        while (page.getNumberOfElements() >= 1000) ;
        objectIdMap.clear();
    }

    protected void processProtocolConfiguration(DomainService queueService, String queueId, String resourceId) {
        Filter filter = new Filter();
        // An equality test on an array field in MongoDB matches any element, so this selects
        // monitored objects whose dependencies.protocolConfigurations list contains the id.
        filter.setQuery(Criteria.where("dependencies.protocolConfigurations").is(resourceId)
                .and("distributionStatus").ne("PendingDelete").getCriteriaObject().toString());
        addMonitoredObjectsToQueue(queueService, queueId, filter);
    }

    /**
     * Pages through results the same way as addMonitoredObjectsToQueue, but selects the monitored
     * objects whose objectId is the asset id. Each one is queued only when assetAddressChange or
     * assetMonitoringConfigurationChange reports a difference from the updated asset.
     */
    protected void processAsset(DomainService queueService, String queueId, String resourceId, JsonNode resource) {
        DomainService monitoredObjectService = factory.get("monitoredobjects");
        HashMap<String,JsonNode> objectIdMap = new HashMap<>();
        Filter filter = new Filter();
        filter.setQuery(Criteria.where("objectId").is(resourceId)
                .and("distributionStatus").ne("PendingDelete").getCriteriaObject().toString());
        int pageCount = 0;
        Page<JsonNode> page;
        do {
            page = monitoredObjectService.getPage(new PageRequest(pageCount, 1000), filter);
            if (!page.hasContent())
                return;

            for (JsonNode monitoredObject : page) {
                String objectId = monitoredObject.path("objectId").asText(null);
                if (objectId != null && !objectIdMap.containsKey(objectId)
                        && (assetAddressChange(resource, monitoredObject) || assetMonitoringConfigurationChange(resource, monitoredObject))) {
                    queueService.executeAction(queueId, "offer", monitoredObject);
                    objectIdMap.put(objectId, monitoredObject);
                }
            }
            ++pageCount;
        }
        while (page.getNumberOfElements() >= 1000) ;
        objectIdMap.clear();
    }

    /**
     * Compares the first entry of the asset's agentIdentifications with the monitored object's
     * agent.identification. An asset with a controllerId gives false. If the monitored object has
     * no address, the result is true only when the asset has identifications. If the asset has
     * none but the object has an address, the result is true. Otherwise the result is true when
     * the address or type text differs.
     */
    protected boolean assetAddressChange(JsonNode asset, JsonNode monitoredObject) {
        boolean assetHasIdentification = true;

        // A controllerId that is present, even as JSON null, counts as controller-managed, because
        // only a missing node passes the check.
        JsonNode assetControllerId = asset.path("monitoringConfiguration").path("controllerId");

        if (!assetControllerId.isMissingNode()) {
            LOGGER.debug("Asset is managed by a controller.  No address change.");
            return false;
        }

        JsonNode agentIdentifications = asset.get("agentIdentifications");

        // A missing, non-array or empty agentIdentifications field all count as no identification.
        if (agentIdentifications == null || !agentIdentifications.isArray() || ((ArrayNode)agentIdentifications).size() <= 0) {
            LOGGER.debug("Identfication Changed. Not found in Asset");
            assetHasIdentification = false;
        }

        JsonNode monitoredObjectAddressNode = monitoredObject.path("agent").path("identification").path("address");
        JsonNode monitoredObjectTypeNode = monitoredObject.path("agent").path("identification").path("type");

        if (monitoredObjectAddressNode.isMissingNode()) {
            return assetHasIdentification;
        }

        if (!assetHasIdentification) {
            LOGGER.debug("Identification Changed Monitored Object did not have identification but update does have identification");
            return true;
        }

        // Only the first identification is compared, and any later entries are ignored.
        JsonNode identification = ((ArrayNode) agentIdentifications).get(0);

        if (identification.path("address").asText().compareTo(monitoredObjectAddressNode.asText()) != 0) {
            LOGGER.debug("Identification Changed Old {}  New {}", monitoredObjectAddressNode, identification);
            return true;
        }

        // The type is compared the same way as the address. A type missing on both sides reads as
        // empty text on each, so the two count as equal.
        if (identification.path("type").asText().compareTo(monitoredObjectTypeNode.asText()) != 0) {
            LOGGER.debug("Identification Changed Old {}  New {}", monitoredObjectAddressNode, identification);
            return true;
        }

        return false;
    }

    /**
     * Reports a change when the asset has no monitoringConfiguration at all, or when a JSON Patch
     * diff between the monitored object's configuration and the asset's configuration contains any
     * operation. The monitored object must carry monitoringConfiguration.monitoringState, since
     * that value is read with get.
     */
    protected boolean assetMonitoringConfigurationChange(JsonNode asset, JsonNode monitoredObject) {

        if (asset.get("monitoringConfiguration") == null) {
            LOGGER.debug("Monitoring Configuration Changed. Not found in Asset");
            return true;
        }

        // the monitoring state is taken from the monitored object so it is left out of the delta
        JsonNode assetMonitoringConfiguration = JsonUtil.deepCopyJsonNode(asset.get("monitoringConfiguration"));
        ((ObjectNode)assetMonitoringConfiguration).set("monitoringState", monitoredObject.get("monitoringConfiguration").get("monitoringState"));
        // The state is overwritten on a deep copy, so the caller's asset node is left unchanged.
        // The diff is an array of patch operations: one changed field gives one operation, so the
        // size is 1 and the result is true.
        JsonNode delta = JsonDiff.asJson(monitoredObject.get("monitoringConfiguration"), assetMonitoringConfiguration);

        if (((ArrayNode)delta).size() > 0) {
            LOGGER.debug("Monitoring Configuration Changed Delta {}", delta);
            return true;
        }

        return false;
    }

    protected void processProductMonitoringMapping(DomainService queueService, String queueId, JsonNode resource)
    {
        // Monitored objects are matched by the mapping's product programmatic name in their
        // dependencies.productMonitoringMappings list. The query is written as literal JSON text
        // rather than through Criteria.
        String productProgrammaticName = resource.get("productProgrammaticName").asText();
        Filter filter = new Filter();
        filter.setQuery("{dependencies.productMonitoringMappings: '" + productProgrammaticName + "', distributionStatus: { $ne: 'PendingDelete'} }");
        addMonitoredObjectsToQueue(queueService, queueId, filter);
    }

    protected void processMonitoringSpecification(DomainService queueService, String queueId, JsonNode resource)
    {
        // Monitored objects are matched by the specification's programmatic name in their
        // dependencies.monitoringSpecifications list.
        String programmaticName = resource.get("programmaticName").asText();
        Filter filter = new Filter();
        filter.setQuery("{dependencies.monitoringSpecifications: '" + programmaticName + "', distributionStatus: { $ne: 'PendingDelete'} }");
        addMonitoredObjectsToQueue(queueService, queueId, filter);
    }

    protected void processMonitoringDefinition(DomainService queueService, String queueId, JsonNode resource)
    {
        // Monitored objects are matched by the definition's programmatic name in their
        // dependencies.monitoringDefinitions list.
        String programmaticName = resource.get("programmaticName").asText();
        Filter filter = new Filter();
        filter.setQuery("{dependencies.monitoringDefinitions: '" + programmaticName + "', distributionStatus: { $ne: 'PendingDelete'} }");
        addMonitoredObjectsToQueue(queueService, queueId, filter);
    }
}
