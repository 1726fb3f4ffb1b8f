/*
 * Checks the hooks that guard catalog documents (monitoring specifications, monitoring
 * definitions, product monitoring mappings and protocol configurations) on create, update and
 * delete. Creates with invalid content are refused with a specific error code, and deletes are
 * refused while monitoring uses a document or while an override of it exists. Updates are checked
 * by replacing a stored document with itself and seeing whether the live ups-1 monitored object
 * gets a new id. Protocol configurations are also checked for what they publish to their topic.
 */
package com.valtarex.taf.plugin.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CatalogHookTest extends HostTestSupport {

    /**
     * Most refusal codes start with this prefix; the protocol relationship refusal uses a
     * different one and is written out in full.
     */
    private static final String REFUSED = "taf-plugin-monitoring.error.";

    /**
     * Same live-object filter as the monitoring tests: ups-1 objects not marked PendingDelete.
     */
    private static final String LIVE = "{objectId: 'ups-1', distributionStatus: {$ne: 'PendingDelete'}}";

    @BeforeEach
    void seed() {
        seedCatalog();
    }

    private String liveObject() {
        // Returns the first live id; callers must have enabled monitoring, otherwise get(0)
        // throws.
        return query("monitoredobjects", LIVE).get(0).get("_id").asText();
    }

    private void enableMonitoring() {
        runJob("changeMonitoring", "{deviceId: 'ups-1', state: 'Enable'}");
    }

    private JsonNode stored(String service, String field, String value) {
        // Excludes overrides so the base document is found even after an override with the same
        // name is created.
        return query(service, "{" + field + ": '" + value + "', override: {$ne: true}}").get(0);
    }

    /** Updates a stored document unchanged and returns whether the live monitored object was rebuilt. */
    private boolean updateRebuildsDependents(String service, JsonNode document) {
        // A rebuild withdraws the old object and creates a new one, so a changed live id is the
        // evidence of a rebuild.
        String before = liveObject();
        // putUpdate with the unchanged document still runs the update hook, so the test does not
        // depend on any particular field change.
        service(service).putUpdate(document.get("_id").asText(), document);
        return !before.equals(liveObject());
    }

    private void refusedOnCreate(String service, String code, String document) {
        assertRefused(code, () -> create(service, document));
    }

    @Test
    void specificationUpdateRebuildsItsDependents() {
        // A custom specification referencing upsMapping is added before monitoring starts, beside
        // the system one that is then updated.
        create("monitoringspecifications", "{programmaticName: 'customSpecification', custom: true,"
                + " protocolIdentifier: 'snmp', productReferences: ['upsMapping'], components: []}");
        enableMonitoring();

        assertTrue(updateRebuildsDependents("monitoringspecifications",
                stored("monitoringspecifications", "programmaticName", "upsSpecification")));
    }

    @Test
    void specificationCreateIsRefusedWhenInvalid() {
        String spec = "monitoringspecifications";
        // A system specification named customA is refused, while a custom one named a is refused
        // below, so names must agree with the custom flag.
        refusedOnCreate(spec, REFUSED + "invalid.programmatic.name.for.system",
                "{programmaticName: 'customA', protocolIdentifier: 'snmp', productReferences: []}");
        refusedOnCreate(spec, REFUSED + "invalid.programmatic.name.for.custom",
                "{programmaticName: 'a', custom: true, protocolIdentifier: 'snmp', productReferences: []}");
        // Each document below breaks exactly one rule, so the expected code identifies the rule:
        // no direct references while mapping-independent, no references at all, both kinds at
        // once, an unsupported protocol, or an override on create.
        refusedOnCreate(spec, REFUSED + "missing.direct.product.references",
                "{programmaticName: 'a', productMonitoringMappingIndependent: true, protocolIdentifier: 'snmp'}");
        refusedOnCreate(spec, REFUSED + "missing.product.references", "{programmaticName: 'a', protocolIdentifier: 'snmp'}");
        refusedOnCreate(spec, REFUSED + "invalid.product.references",
                "{programmaticName: 'a', protocolIdentifier: 'snmp', productReferences: [], directProductReferences: []}");
        refusedOnCreate(spec, REFUSED + "unsupported.protocol", "{programmaticName: 'a', protocolIdentifier: 'ipmi', productReferences: []}");
        refusedOnCreate(spec, REFUSED + "cannot.add.override.monitoring.specification",
                "{programmaticName: 'a', override: true, protocolIdentifier: 'snmp', productReferences: []}");
    }

    @Test
    void specificationDeleteRules() {
        enableMonitoring();
        String base = stored("monitoringspecifications", "programmaticName", "upsSpecification").get("_id").asText();
        // The base specification is in use by ups-1's monitored object, so deleting it is refused.
        assertRefused(REFUSED + "cannot.delete.monitoring.specification", () -> service("monitoringspecifications").delete(base));

        String override = create("monitoringspecifications", "{programmaticName: 'upsSpecification', override: true,"
                + " custom: false, protocolIdentifier: 'snmp', productReferences: ['upsMapping'], components: []}").get("_id").asText();
        // Once an override exists the refusal for the base changes to the override-specific code,
        // so that check is made first.
        assertRefused(REFUSED + "cannot.delete.system.with.override.monitoring.specification",
                () -> service("monitoringspecifications").delete(base));

        service("monitoringspecifications").delete(override);
        // The override itself carries no such protection and is removed.
        assertNull(get("monitoringspecifications", override));
    }

    @Test
    void definitionRules() {
        String definitions = "monitoringdefinitions";
        // Definitions share the naming, protocol and no-override-on-create rules of
        // specifications.
        refusedOnCreate(definitions, REFUSED + "invalid.programmatic.name.for.custom", "{programmaticName: 'a', custom: true, protocolIdentifier: 'snmp'}");
        refusedOnCreate(definitions, REFUSED + "unsupported.protocol", "{programmaticName: 'a', protocolIdentifier: 'ipmi'}");
        refusedOnCreate(definitions, REFUSED + "cannot.add.override.monitoring.definition",
                "{programmaticName: 'a', override: true, protocolIdentifier: 'snmp'}");

        enableMonitoring();
        JsonNode base = stored(definitions, "programmaticName", "upsDefinition");
        assertTrue(updateRebuildsDependents(definitions, base));
        assertRefused(REFUSED + "cannot.delete.monitoring.definition", () -> service(definitions).delete(base.get("_id").asText()));
        // An override with the same programmatic name turns the base delete refusal into the
        // override-specific code.
        create(definitions, "{programmaticName: 'upsDefinition', override: true, protocolIdentifier: 'snmp', components: []}");
        assertRefused(REFUSED + "cannot.delete.system.with.override.monitoring.definition",
                () -> service(definitions).delete(base.get("_id").asText()));
    }

    @Test
    void productMappingRules() {
        String mappings = "productmonitoringmappings";
        // The system naming rule also applies to mappings, through productProgrammaticName.
        refusedOnCreate(mappings, REFUSED + "invalid.programmatic.name.for.system", "{productProgrammaticName: 'customA', protocolIdentifier: 'snmp'}");
        refusedOnCreate(mappings, REFUSED + "unsupported.protocol", "{productProgrammaticName: 'a', protocolIdentifier: 'ipmi'}");
        refusedOnCreate(mappings, REFUSED + "cannot.add.override.product.monitoring.mapping",
                "{productProgrammaticName: 'a', override: true, protocolIdentifier: 'snmp'}");

        enableMonitoring();
        JsonNode base = stored(mappings, "productProgrammaticName", "upsMapping");
        assertTrue(updateRebuildsDependents(mappings, base));
        assertRefused(REFUSED + "cannot.delete.product.monitoring.mapping", () -> service(mappings).delete(base.get("_id").asText()));
        // The override copies the type tag and definition references of the base mapping.
        create(mappings, "{productProgrammaticName: 'upsMapping', override: true, protocolIdentifier: 'snmp',"
                + " typeIdentifierTag: 'ups-1000', monitoringDefinitionReferences: ['upsDefinition']}");
        assertRefused(REFUSED + "cannot.delete.system.with.override.product.monitoring.mapping",
                () -> service(mappings).delete(base.get("_id").asText()));
    }

    @Test
    void protocolConfigurationIsPublishedAndRebuildsItsDependents() {
        // Drains messages left from seeding so the count below covers only this create.
        drain("ProtocolConfigurationTopic");
        create("protocolconfigurations", "{_id: 'snmp-private', protocolProgrammaticName: 'snmp', snmp: {community: 'private'},"
                + " communicationProperties: {timeout: 5}}");
        // A create publishes the new configuration once, with its protocol block intact.
        List<JsonNode> published = drain("ProtocolConfigurationTopic");
        assertEquals(1, published.size());
        assertEquals("private", published.get(0).at("/snmp/community").asText());

        enableMonitoring();
        assertTrue(updateRebuildsDependents("protocolconfigurations", get("protocolconfigurations", "snmp-public")));
        // The unchanged update also publishes exactly once.
        assertEquals(1, drain("ProtocolConfigurationTopic").size());
    }

    @Test
    void protocolConfigurationRules() {
        String configurations = "protocolconfigurations";
        // Both an snmp and an ipmi block make the protocol type ambiguous, and an ipmi block alone
        // gives no snmp settings for the snmp protocol.
        refusedOnCreate(configurations, REFUSED + "invalid-protocol-type",
                "{protocolProgrammaticName: 'snmp', snmp: {}, ipmi: {}}");
        refusedOnCreate(configurations, REFUSED + "protocol-specific-configuration.not-found",
                "{protocolProgrammaticName: 'snmp', ipmi: {}}");

        // snmp-public is still referenced by an asset protocol relationship, so the delete is
        // refused and the document stays.
        assertRefused("taf-plugin-monitoring.protocol-configuration.existing-relationship-found",
                () -> service(configurations).delete("snmp-public"));
        assertNotNull(get(configurations, "snmp-public"));
        // Deleting every relationship removes the only blocker, after which the delete goes
        // through.
        service("assetprotocolrelationships").deleteAll();
        service(configurations).delete("snmp-public");
        assertNull(get(configurations, "snmp-public"));
    }
}
