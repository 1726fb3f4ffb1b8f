/*
 * Tests the read-only catalog actions that answer monitoring queries: effective specifications and
 * definitions for a type tag, the mappings and specifications that apply to a product, best-match
 * selection, and event and alarm types. Document-level actions take a stored id plus a parameter,
 * collection-level ones only a parameter. Results are mostly reduced to sorted sets of names, so
 * assertions ignore order and duplicates.
 */
package com.valtarex.taf.plugin.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CatalogQueryTest extends HostTestSupport {

    @BeforeEach
    void seed() {
        seedCatalog();
    }

    private String id(String service, String query) {
        return query(service, query).get(0).get("_id").asText();
    }

    private JsonNode effective(String specificationId, String parameter) {
        // Runs geteffective on one stored specification, with the parameter naming the product,
        // typically by typeIdentifierTag.
        return service("monitoringspecifications").executeAction(specificationId, "geteffective", json(parameter));
    }

    private String upsSpecification() {
        return id("monitoringspecifications", "{programmaticName: 'upsSpecification'}");
    }

    private static Set<String> values(JsonNode array, String field) {
        // TreeSet sorts and removes duplicates, so results compare as sets and also print in a
        // stable order.
        Set<String> values = new TreeSet<>();
        // With a null field each element is read as plain text, for arrays of names rather than
        // objects.
        array.forEach(element -> values.add(field == null ? element.asText() : element.path(field).asText()));
        return values;
    }

    private JsonNode collectionAction(String service, String action, String parameter) {
        // Actions on the service itself rather than on one document, so no id is passed.
        return service(service).executeAction(action, json(parameter));
    }

    @Test
    void effectiveSpecificationMergesMappingDefinitionAndRule() {
        JsonNode specification = effective(upsSpecification(), "{typeIdentifierTag: 'ups-1000'}");

        JsonNode load = rule(specification, "upsLoad");
        assertEquals("1.1", load.at("/datapoint/oid").asText());
        // The datapoint definition carries both its own displayName and an overrideDisplayName,
        // each Load here.
        assertEquals(json("{programmaticName: 'upsLoad', displayName: 'Load', classification: 'Load', units: '%',"
                + " overrideDisplayName: 'Load'}"), load.get("datapointDefinition"));
        assertEquals(json("{reportingRate: 300}"), load.get("monitoringProperties"));
        JsonNode temperature = rule(specification, "upsTemperature");
        assertEquals("C", temperature.at("/datapointDefinition/units").asText());
        // Temperature gains a samplingRate of 120 that load lacks, so monitoring properties are
        // resolved per datapoint.
        assertEquals(json("{samplingRate: 120, reportingRate: 300}"), temperature.get("monitoringProperties"));
        assertEquals("2.1", specification.at("/components/0/eventCollectionRules/0/trap/oid").asText());
    }

    @Test
    void effectiveSpecificationDropsInvalidRulesAndFallsBack() {
        // The custom specification has three rules: an unknown datapoint, upsTemperature with an
        // average function mapped only to a source, and upsLoad with an average function mapped to
        // a source and a window of 5.
        String custom = create("monitoringspecifications", "{programmaticName: 'customSpecification', custom: true,"
                + " protocolIdentifier: 'snmp', productReferences: ['upsMapping'], components: [{componentType: 'Base',"
                + " datapointCollectionRules: [{datapointProgrammaticName: 'unknownPoint'},"
                + " {datapointProgrammaticName: 'upsTemperature', functionReference: {functionProgrammaticName: 'average',"
                + " parameterMappings: {source: 'upsLoad'}}}, {datapointProgrammaticName: 'upsLoad', functionReference:"
                + " {functionProgrammaticName: 'average', parameterMappings: {source: 'upsLoad', window: 5}}}]}]}").get("_id").asText();
        JsonNode rules = effective(custom, "{typeIdentifierTag: 'ups-1000'}").at("/components/0/datapointCollectionRules");
        // Only upsLoad survives, so the other two rules are dropped from the effective result
        // instead of failing the action.
        assertEquals(Set.of("upsLoad"), values(rules, "datapointProgrammaticName"));
        // The function reference is resolved to the function document, whose programmaticName is
        // average.
        assertEquals("average", rules.at("/0/functionReference/function/programmaticName").asText());

        JsonNode unmapped = effective(upsSpecification(), "{typeIdentifierTag: 'other-tag'}");
        // A tag with no mapping leaves the rule without datapoint details but still with its
        // datapoint definition.
        assertTrue(rule(unmapped, "upsLoad").path("datapoint").isMissingNode());
        assertEquals("Load", rule(unmapped, "upsLoad").at("/datapointDefinition/classification").asText());
        JsonNode unreferenced = effective(id("monitoringspecifications", "{programmaticName: 'pduSpecification'}"),
                "{typeIdentifierTag: 'ups-1000'}");
        // For a tag its mapping does not reference, a specification's event rules keep only their
        // programmatic names.
        assertEquals(json("{eventProgrammaticName: 'pduOverload'}"), unreferenced.at("/components/0/eventCollectionRules/0"));

        create("monitoringspecifications", "{programmaticName: 'upsSpecification', override: true, protocolIdentifier: 'snmp',"
                + " productReferences: ['upsMapping'], monitoringProperties: {reportingRate: 900}, components: []}");
        // After an override is created, asking for the base id yields the effective override.
        assertTrue(effective(upsSpecification(), "{typeIdentifierTag: 'ups-1000'}").get("override").asBoolean());
    }

    @Test
    void specificationEventTypesAreTheEventTypesOfItsRules() {
        JsonNode eventTypes = service("monitoringspecifications").executeAction(upsSpecification(), "geteventtypes",
                json("{typeIdentifierTag: 'ups-1000'}")).get("eventtypes");

        assertEquals(Set.of("On battery"), values(eventTypes, "name"));
    }

    @Test
    void effectiveDefinitionsMergeEveryDefinitionOfTheMapping() {
        create("monitoringdefinitions", "{programmaticName: 'upsExtraDefinition', protocolIdentifier: 'snmp', components: [{componentType:"
                + " 'Base', mappings: {datapointMappings: [{datapointProgrammaticName: 'upsLoad', datapoint: {oid: '9.9'}},"
                + " {datapointProgrammaticName: 'upsTemperature'}]}}]}");
        create("monitoringdefinitions", "{programmaticName: 'upsCountDefinition', protocolIdentifier: 'snmp', components: [{componentType:"
                + " 'Base', count: 2}]}");
        String mapping = create("productmonitoringmappings", "{productProgrammaticName: 'upsDualMapping', protocolIdentifier: 'snmp',"
                + " typeIdentifierTag: 'ups-2000', monitoringDefinitionReferences: ['upsDefinition', 'upsCountDefinition',"
                + " 'upsExtraDefinition']}").get("_id").asText();

        JsonNode definition = service("productmonitoringmappings").executeAction(mapping, "geteffectivedefinitions", null);

        // Three definitions merge into one Base component.
        assertEquals(1, definition.get("components").size());
        // count comes from upsCountDefinition, the only one that sets it.
        assertEquals(2, definition.at("/components/0/count").asInt());
        JsonNode datapointMappings = definition.at("/components/0/mappings/datapointMappings");
        // upsLoad appears in two definitions but is kept once, leaving two mappings.
        assertEquals(2, datapointMappings.size());
        assertEquals(Set.of("upsLoad", "upsTemperature"), values(datapointMappings, "datapointProgrammaticName"));

        String empty = create("productmonitoringmappings", "{productProgrammaticName: 'emptyMapping', protocolIdentifier: 'snmp',"
                + " monitoringDefinitionReferences: ['missingDefinition']}").get("_id").asText();
        // A mapping whose only reference names no definition yields nothing to merge and is
        // refused.
        assertRefused("taf-plugin-monitoring.error.no.monitoring.definitions.for.mapping",
                () -> service("productmonitoringmappings").executeAction(empty, "geteffectivedefinitions", null));
    }

    private Set<String> determinedMappings(String parameter) {
        JsonNode byMappings = collectionAction("monitoringspecifications", "determinespecifications", parameter)
                .get("specificationsByProductMappings");
        List<String> names = new ArrayList<>();
        // Each mapping becomes its name, plus override if the mapping is one, plus the sorted set
        // of its specifications' override flags, so upsMapping with one override specification
        // prints as upsMapping[true].
        byMappings.forEach(entry -> names.add(entry.at("/productMonitoringMapping/productProgrammaticName").asText()
                + (entry.at("/productMonitoringMapping/override").asBoolean() ? " override" : "")
                + values(entry.get("specifications"), "override")));
        return new TreeSet<>(names);
    }

    private void nmcMappingWithSpecification(String version) {
        // Each call adds a mapping nmcN for ups-1000 on module nmc2 at version N, and a
        // specification that references only that mapping.
        create("productmonitoringmappings", "{productProgrammaticName: 'nmc" + version + "', protocolIdentifier: 'snmp', custom: false,"
                + " override: false, typeIdentifierTag: 'ups-1000', managementModule: 'nmc2', managementModuleVersion: '" + version
                + "', monitoringDefinitionReferences: ['upsDefinition']}");
        create("monitoringspecifications", "{programmaticName: 'nmc" + version + "Specification', protocolIdentifier: 'snmp',"
                + " custom: false, override: false, productReferences: ['nmc" + version + "'], components: []}");
    }

    @Test
    void determineSpecificationsUsesTheMostPreciseMatchingFilter() {
        nmcMappingWithSpecification("6");
        nmcMappingWithSpecification("7");

        // Version 6 matches nmc6 exactly, so the tag-only upsMapping and nmc7 are left out.
        assertEquals(Set.of("nmc6[false]"),
                determinedMappings("{typeIdentifierTag: 'ups-1000', managementModule: 'nmc2', managementModuleVersion: '6'}"));
        // No mapping has version 8, so both nmc2 mappings match at module level.
        assertEquals(Set.of("nmc6[false]", "nmc7[false]"),
                determinedMappings("{typeIdentifierTag: 'ups-1000', managementModule: 'nmc2', managementModuleVersion: '8'}"));
        // Module nmc3 matches no mapping's module, so every mapping of the tag is returned.
        assertEquals(Set.of("nmc6[false]", "nmc7[false]", "upsMapping[false]"),
                determinedMappings("{typeIdentifierTag: 'ups-1000', managementModule: 'nmc3'}"));

        create("monitoringspecifications", "{programmaticName: 'upsSpecification', custom: false, override: true,"
                + " protocolIdentifier: 'snmp', productReferences: ['upsMapping'], components: []}");
        create("productmonitoringmappings", "{productProgrammaticName: 'nmc7', protocolIdentifier: 'snmp', custom: false,"
                + " override: true, typeIdentifierTag: 'ups-1000', monitoringDefinitionReferences: ['upsDefinition']}");
        // A tag-only query now shows nmc7 as its override and upsMapping with its override
        // specification.
        assertEquals(Set.of("nmc6[false]", "nmc7 override[false]", "upsMapping[true]"),
                determinedMappings("{typeIdentifierTag: 'ups-1000'}"));
    }

    @Test
    void bestMatchPrefersDirectReferencesThenProductMappings() {
        String best = "determinebestmatch";
        // A specification referencing the product directly wins, here pduSpecification for the
        // pdu-1 tag.
        assertEquals("pduSpecification", collectionAction("monitoringspecifications", best,
                "{protocolIdentifier: 'snmp', typeIdentifierTag: 'pdu-1', managementModule: 'nmc2'}").get("programmaticName").asText());
        assertEquals("upsSpecification", collectionAction("monitoringspecifications", best,
                "{protocolIdentifier: 'snmp', typeIdentifierTag: 'ups-1000'}").get("programmaticName").asText());
        // A tag no mapping covers yields null rather than an empty document.
        assertNull(collectionAction("monitoringspecifications", best, "{protocolIdentifier: 'snmp', typeIdentifierTag: 'other-tag'}"));
    }

    @Test
    void eventNamesAndTypesOfATag() {
        assertEquals(Set.of("upsOnBattery"), values(collectionAction("eventtypes", "geteventprogrammaticnames",
                "{typeIdentifierTag: 'ups-1000'}").get("eventprogrammaticnames"), null));
        assertEquals(Set.of("On battery"), values(collectionAction("eventtypes", "geteventtypes",
                "{typeIdentifierTag: 'ups-1000'}").get("eventtypes"), "name"));
        // An unknown tag still returns the arrays, just empty.
        assertEquals(0, collectionAction("eventtypes", "geteventprogrammaticnames", "{typeIdentifierTag: 'other-tag'}")
                .get("eventprogrammaticnames").size());
        assertEquals(0, collectionAction("eventtypes", "geteventtypes", "{typeIdentifierTag: 'other-tag'}").get("eventtypes").size());
    }

    @Test
    void alarmTypesOfTheEventsOfTheProductTemplates() {
        assertEquals(Set.of("pduOverloadAlarm", "upsOnBatteryAlarm"),
                values(collectionAction("alarmtypes", "getalarmtypes", "{}").get("alarmtypes"), "programmaticName"));
        // The severity filter keeps only alarm types whose effective severity is Critical.
        assertEquals(Set.of("upsOnBatteryAlarm"), values(collectionAction("alarmtypes", "getalarmtypes",
                "{effectiveSeverityProgrammaticName: ['Critical']}").get("alarmtypes"), "programmaticName"));
        assertEquals(Set.of("upsOnBatteryAlarm"),
                values(collectionAction("alarmtypes", "getupsalarmtypes", "{}").get("alarmtypes"), "programmaticName"));
    }
}
