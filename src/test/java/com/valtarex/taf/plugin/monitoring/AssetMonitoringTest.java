/*
 * Drives the monitoring lifecycle of catalog-described assets end to end: enabling or disabling
 * via the changeMonitoring job, rebuilding through queue messages and the determineimpact action,
 * validation through ischangeallowed, device cleanup and bulk rule generation. A monitored object
 * moves from PendingDistribution to Distributed, which the tests set by hand as the engine would,
 * and is withdrawn by being marked PendingDelete while a replacement is created. Tests check the
 * stored monitoredobjects, the ids pushed to the work queue, and the monitoredState of the
 * discovered object. Every test starts from the catalog seeded before it, with ups-1 on engine-1
 * and its snmp, mapping, specification and definition documents.
 */
package com.valtarex.taf.plugin.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AssetMonitoringTest extends HostTestSupport {

    /**
     * Filter for ups-1 objects that have not been withdrawn; withdrawn ones keep their documents
     * but carry PendingDelete, so this is how tests find the current object.
     */
    private static final String LIVE = "{objectId: 'ups-1', distributionStatus: {$ne: 'PendingDelete'}}";

    @BeforeEach
    void seed() {
        seedCatalog();
    }

    private JsonNode changeMonitoring(String assetId, String state) {
        // The job result is unwrapped by returned, and the tests read its outcome at /data/status
        // and /data/statusMessage.
        return returned(runJob("changeMonitoring", "{deviceId: '" + assetId + "', state: '" + state + "'}"));
    }

    private String distributionStatus(String monitoredObjectId) {
        return get("monitoredobjects", monitoredObjectId).get("distributionStatus").asText();
    }

    /** Marks the live monitored object of ups-1 Distributed, as its engine does, and returns its id. */
    private String distributeLive() {
        // Takes the first live match, so the caller must have enabled monitoring first; with no
        // live object get(0) throws.
        String id = query("monitoredobjects", LIVE).get(0).get("_id").asText();
        service("monitoredobjects").patchUpdate(id, json("{distributionStatus: 'Distributed'}"));
        return id;
    }

    private static List<String> ids(List<JsonNode> documents) {
        // Keeps the input order, so comparing two id lists also checks the order in which objects
        // were queued.
        return documents.stream().map(document -> document.get("_id").asText()).collect(Collectors.toList());
    }

    private void impact(String resourceType, String resourceId, JsonNode resource) {
        // determineimpact receives the same shape for every resource kind: type, id, change type
        // Update, and the changed document under resource.
        ObjectNode parameter = json("{resourceType: '" + resourceType + "', resourceId: '" + resourceId + "', changeType: 'Update'}");
        parameter.set("resource", resource);
        // The result is discarded; tests judge the impact only by what happens to stored monitored
        // objects afterwards.
        service("monitoredobjects").executeAction("determineimpact", parameter);
    }

    private JsonNode isChangeAllowed(JsonNode asset) {
        ObjectNode parameter = json("{resourceType: 'Asset', resourceId: '" + asset.get("_id").asText() + "', changeType: 'Update'}");
        parameter.set("resource", asset);
        // Unlike impact, the response is returned because tests inspect the resource echoed back
        // under /parameter/resource.
        return service("monitoredobjects").executeAction("ischangeallowed", parameter);
    }

    @Test
    void enablingMonitoringBuildsAndDistributesTheMonitoredObject() {
        // Enabling reports Success and creates exactly one object, which stays PendingDistribution
        // until the engine marks it Distributed.
        assertEquals("Success", changeMonitoring("ups-1", "Enable").at("/data/status").asText());

        List<JsonNode> objects = query("monitoredobjects", "{objectId: 'ups-1'}");
        assertEquals(1, objects.size());
        JsonNode monitoredObject = objects.get(0);
        assertEquals("engine-1", monitoredObject.get("engineId").asText());
        assertEquals("PendingDistribution", monitoredObject.get("distributionStatus").asText());
        assertEquals("ups-1.example", monitoredObject.at("/agent/identification/address").asText());
        assertEquals(json("{protocolProgrammaticName: 'snmp', snmp: {community: 'public'}}"),
                monitoredObject.at("/agent/protocolConfiguration"));
        // Dependencies list, per catalog kind, the names this object was built from;
        // determineimpact relies on such references to find which objects a catalog change
        // touches.
        assertEquals(json("{productMonitoringMappings: ['upsMapping'], protocolConfigurations: ['snmp-public'],"
                + " monitoringSpecifications: ['upsSpecification'], monitoringDefinitions: ['upsDefinition']}"),
                monitoredObject.get("dependencies"));
        JsonNode load = rule(monitoredObject, "upsLoad");
        // Correlation ids join object id, component type and datapoint name with ::, so ups-1,
        // Base and upsLoad give ups-1::Base::upsLoad.
        assertEquals("ups-1::Base::upsLoad", load.get("datapointCorrelationId").asText());
        assertEquals("1.1", load.at("/datapoint/oid").asText());
        assertEquals(json("{reportingRate: 300, samplingRate: 60}"), load.get("monitoringProperties"));
        JsonNode eventRule = monitoredObject.at("/components/0/eventCollectionRules/0");
        assertEquals("2.1", eventRule.at("/trap/oid").asText());
        assertEquals("Critical", eventRule.get("severity").asText());

        // The work queue receives exactly the id of the new object, so building and distributing
        // happen in one job run.
        assertEquals(ids(objects), ids(drain(WORK_QUEUE)));
        assertEquals("Monitored", query("discoveredobjects", "{}").get(0).get("monitoredState").asText());
    }

    @Test
    void specificationsOfOneComponentMergeTheirRules() {
        create("monitoringspecifications", "{programmaticName: 'upsLoadSpecification', protocolIdentifier: 'snmp', custom: false,"
                + " override: false, productReferences: ['upsMapping'], components: [{componentType: 'Base',"
                + " datapointCollectionRules: [{datapointProgrammaticName: 'upsLoad'}]}]}");
        // Lists a second specification with the same Base component beside upsSpecification, so
        // both feed one object.
        service("assets").patchUpdate("ups-1", json("{monitoringConfiguration: {monitoredSpecifications: [{monitoringSpecificationProgrammaticName:"
                + " 'upsSpecification'}, {monitoringSpecificationProgrammaticName: 'upsLoadSpecification'}]}}"));

        assertEquals("Success", changeMonitoring("ups-1", "Enable").at("/data/status").asText());

        JsonNode component = query("monitoredobjects", "{objectId: 'ups-1'}").get(0).get("components");
        // Rules of specifications sharing a component type are merged into a single component
        // instead of producing two Base entries.
        assertEquals(1, component.size());
        assertEquals("ups-1::Base::upsOnBattery", component.at("/0/eventCollectionRules/0/eventCorrelationId").asText());
    }

    @Test
    void changingMonitoringWithdrawsTheDistributedObject() {
        changeMonitoring("ups-1", "Enable");
        String first = distributeLive();
        drain(WORK_QUEUE);

        // Enabling again does not update the distributed object in place: the old one is withdrawn
        // and a new one is built.
        changeMonitoring("ups-1", "Enable");
        assertEquals("PendingDelete", distributionStatus(first));
        String second = query("monitoredobjects", LIVE).get(0).get("_id").asText();
        // The queue carries the withdrawn id first and then the new one, which is the order the
        // engine sees removal and replacement.
        assertEquals(List.of(first, second), ids(drain(WORK_QUEUE)));

        // Removing the withdrawn object leaves the second one as the only ups-1 object before
        // monitoring is disabled.
        service("monitoredobjects").delete(first);
        distributeLive();
        changeMonitoring("ups-1", "Disable");
        assertEquals("PendingDelete", distributionStatus(second));
        assertTrue(query("monitoredobjects", LIVE).isEmpty());
        // Disabling leaves no live object and returns the discovered object to Ready To Monitor.
        assertEquals("Ready To Monitor", query("discoveredobjects", "{}").get(0).get("monitoredState").asText());
    }

    @Test
    void changeMonitoringFailsWithoutEngineOrConfiguration() {
        // An Unregistered engine is treated as unavailable, so enabling must fail before any
        // object is built.
        service("engines").patchUpdate("engine-1", json("{operationalState: {state: 'Unregistered'}}"));
        JsonNode returned = changeMonitoring("ups-1", "Enable");
        assertEquals("Failed", returned.at("/data/status").asText());
        assertEquals("taf-plugin-monitoring.engine.not.available", returned.at("/data/statusMessage").asText());
        // The failure also raises one communication-lost event for the device.
        assertEquals(1, events("t_evt_app_deviceCommLost", "ups-1").size());
        assertTrue(query("monitoredobjects", "{}").isEmpty());

        // ups-2 has no monitoringConfiguration at all, which yields the not.configured refusal
        // rather than the engine error.
        create("assets", "{_id: 'ups-2', name: 'UPS 2'}");
        assertEquals("taf-plugin-monitoring.error.asset.not.configured.for.monitoring",
                changeMonitoring("ups-2", "Enable").at("/data/statusMessage").asText());
    }

    @Test
    void updatedMonitoredObjectIsRebuiltFromTheStoredAsset() {
        // The message's objectName stale is ignored; the object is rebuilt from the stored asset,
        // so the queued copy shows UPS 1.
        offer("UpdatedMonitoredObjectQueue", "{objectId: 'ups-1', objectName: 'stale'}");

        List<JsonNode> distributed = drain(WORK_QUEUE);
        assertEquals(1, distributed.size());
        assertEquals("UPS 1", distributed.get(0).get("objectName").asText());
        assertEquals(ids(distributed), ids(query("monitoredobjects", "{}")));

        // With an empty specification list nothing can be built, and the next update message turns
        // monitoring off on the asset instead.
        service("assets").patchUpdate("ups-1", json("{monitoringConfiguration: {monitoredSpecifications: []}}"));
        offer("UpdatedMonitoredObjectQueue", "{objectId: 'ups-1'}");
        assertEquals("Disabled", get("assets", "ups-1").at("/monitoringConfiguration/monitoringState").asText());
    }

    @Test
    void determineImpactRebuildsTheObjectOfAChangedAsset() {
        changeMonitoring("ups-1", "Enable");
        String before = distributeLive();

        // An Asset impact carrying the unchanged stored document leaves the distributed object
        // alone, so only real changes trigger a rebuild.
        impact("Asset", "ups-1", get("assets", "ups-1"));
        assertEquals("Distributed", distributionStatus(before));

        JsonNode moved = service("assets").patchUpdate("ups-1", json("{agentIdentifications: [{address: 'ups-1b.example', type: 'HostName'}]}"));
        // Changing the agent address is a real change: the old object is withdrawn and the new
        // live one uses ups-1b.example.
        impact("Asset", "ups-1", moved);
        assertEquals("PendingDelete", distributionStatus(before));
        assertEquals("ups-1b.example", query("monitoredobjects", LIVE).get(0).at("/agent/identification/address").asText());
    }

    @Test
    void determineImpactRebuildsTheDependentsOfChangedCatalogItems() {
        // pdu-1 is built from pduSpecification, which is not among the catalog items changed
        // below, so its object serves as a control.
        create("assets", "{_id: 'pdu-1', name: 'PDU 1', product: {typeIdentifierTag: 'pdu-1', managementModule: 'nmc2'},"
                + " monitoringConfiguration: {monitoringState: 'Enabled', engineCriteria: {engineId: 'engine-1'},"
                + " monitoredSpecifications: [{monitoringSpecificationProgrammaticName: 'pduSpecification'}]}}");
        changeMonitoring("pdu-1", "Enable");
        JsonNode other = query("monitoredobjects", "{objectId: 'pdu-1'}").get(0);
        changeMonitoring("ups-1", "Enable");
        // Each row is resource type, resource id and resource body; the catalog rows rely on the
        // programmatic name in the body to name the changed item, while the protocol configuration
        // row relies on its id snmp-public.
        String[][] changes = {{"ProtocolConfiguration", "snmp-public", "{}"},
            {"MonitoringSpecification", "s", "{programmaticName: 'upsSpecification'}"},
            {"MonitoringDefinition", "d", "{programmaticName: 'upsDefinition'}"},
            {"ProductMonitoringMapping", "m", "{productProgrammaticName: 'upsMapping'}"}};
        for (String[] change : changes) {
            // Clears objects withdrawn in the previous round so each round starts from a single
            // ups-1 object that distributeLive can mark Distributed.
            service("monitoredobjects").delete(new Filter("{distributionStatus: 'PendingDelete'}"));
            String before = distributeLive();

            impact(change[0], change[1], json(change[2]));

            assertEquals("PendingDelete", distributionStatus(before), change[0]);
            assertNotEquals(before, query("monitoredobjects", LIVE).get(0).get("_id").asText(), change[0]);
            // The pdu-1 object must be the same document, same id included, so a catalog change
            // rebuilds only objects that depend on it.
            assertEquals(List.of(other), query("monitoredobjects", "{objectId: 'pdu-1'}"), change[0]);
        }

        String last = distributeLive();
        // Marking the last object withdrawn by hand checks that a withdrawn object is not rebuilt
        // when its specification changes.
        service("monitoredobjects").patchUpdate(last, json("{distributionStatus: 'PendingDelete'}"));
        impact("MonitoringSpecification", "s", json("{programmaticName: 'upsSpecification'}"));
        assertTrue(query("monitoredobjects", LIVE).isEmpty());
    }

    @Test
    void changeOfAMonitoredAssetIsAllowedWhileItsConfigurationBuilds() {
        changeMonitoring("ups-1", "Enable");
        List<JsonNode> monitoredObjects = query("monitoredobjects", "{}");
        ObjectNode asset = (ObjectNode) get("assets", "ups-1");
        // An allowed change comes back with the asset as sent under /parameter/resource.
        assertEquals(asset, isChangeAllowed(asset).at("/parameter/resource"));

        ((ObjectNode) asset.get("monitoringConfiguration")).putObject("monitoringProperties").put("reportingRate", 600);
        // The asset now carries a reportingRate of 600 in monitoringProperties, and the check
        // still echoes it unchanged.
        assertEquals(asset, isChangeAllowed(asset).at("/parameter/resource"));
        // An asset id with no monitored object is expected to pass without a refusal.
        isChangeAllowed(json("{_id: 'ups-2'}"));
        // The check only validates: the stored monitored objects are identical before and after
        // all three calls.
        assertEquals(monitoredObjects, query("monitoredobjects", "{}"));
    }

    @Test
    void changeOfAMonitoredAssetIsRefusedForABrokenConfiguration() {
        changeMonitoring("ups-1", "Enable");
        ObjectNode asset = (ObjectNode) get("assets", "ups-1");

        asset.set("monitoringConfiguration", json("{monitoringState: 'Enabled', monitoredSpecifications:"
                + " [{monitoringSpecificationProgrammaticName: 'unknownSpecification'}]}"));
        // The configuration names a specification that does not exist, which counts as an invalid
        // configuration for an asset that is already monitored.
        assertRefused("taf-plugin-monitoring.error.invalid.configuration.for.monitored.asset", () -> isChangeAllowed(asset));

        asset.remove("monitoringConfiguration");
        // With the configuration removed entirely the refusal code changes to missing rather than
        // invalid.
        assertRefused("taf-plugin-monitoring.error.missing.configuration.for.monitored.asset", () -> isChangeAllowed(asset));
    }

    @Test
    void cleanupDeviceStopsMonitoringAndRemovesProtocolRelationships() {
        changeMonitoring("ups-1", "Enable");
        String monitoredObject = distributeLive();
        // A relationship from ups-2 to the same protocol configuration must survive cleanup, which
        // shows only relationships of the cleaned device are removed.
        create("assetprotocolrelationships", "{sourceId: 'ups-2', targetId: 'snmp-public'}");

        runJob("cleanupDevice", "{deviceId: 'ups-1'}");

        assertEquals("Disabled", get("assets", "ups-1").at("/monitoringConfiguration/monitoringState").asText());
        assertEquals("PendingDelete", distributionStatus(monitoredObject));
        assertTrue(query("assetprotocolrelationships", "{sourceId: 'ups-1'}").isEmpty());
        assertEquals(1, query("assetprotocolrelationships", "{sourceId: 'ups-2'}").size());
    }

    @Test
    void generatedRulesReplaceTheMonitoredObjectOfEveryMonitoredAsset() {
        ObjectNode second = (ObjectNode) get("assets", "ups-1");
        // The json wrapper is only a way to build an array node; ups-2 gets a copy of ups-1 with
        // its own address.
        second.put("_id", "ups-2").set("agentIdentifications", json("{a: [{address: 'ups-2.example'}]}").get("a"));
        service("assets").create(second);
        changeMonitoring("ups-1", "Enable");
        String old = distributeLive();
        drain(WORK_QUEUE);

        // Only ups-1 was enabled through the job, yet rule generation rebuilds both assets from
        // the catalog in one run.
        JsonNode job = runJob("generateEffectiveMonitoringRules", "{}");

        assertEquals("Completed", job.get("state").asText());
        assertEquals("PendingDelete", distributionStatus(old));
        List<String> live = ids(query("monitoredobjects", "{distributionStatus: 'PendingDistribution'}"));
        assertEquals(2, live.size());
        // containsAll tolerates any queue order or extra entries, such as the withdrawn id.
        assertTrue(ids(drain(WORK_QUEUE)).containsAll(live));
    }

    @Test
    void queriedMonitoredObjectsShowTheDisplayNamesOfTheirDatapoints() {
        changeMonitoring("ups-1", "Enable");
        String definition = query("datapointdefinitions", "{programmaticName: 'upsLoad'}").get(0).get("_id").asText();
        // The definition is renamed after the object was built, so a changed name in the results
        // shows display names are read when objects are queried, not copied at build time.
        service("datapointdefinitions").patchUpdate(definition, json("{displayName: 'Output Load'}"));

        JsonNode monitoredObject = query("monitoredobjects", "{objectId: 'ups-1'}").get(0);

        assertEquals("Output Load", rule(monitoredObject, "upsLoad").at("/datapointDefinition/displayName").asText());
        assertEquals("Temperature", rule(monitoredObject, "upsTemperature").at("/datapointDefinition/displayName").asText());
        // Reading one object by id resolves display names the same way as a query does.
        assertEquals("Output Load", rule(get("monitoredobjects", monitoredObject.get("_id").asText()), "upsLoad")
                .at("/datapointDefinition/displayName").asText());
    }
}
