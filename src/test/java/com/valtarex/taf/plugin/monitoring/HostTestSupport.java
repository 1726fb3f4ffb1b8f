/*
 * Gives the tests one Host per test and short helpers over its domain services. Test documents are
 * written as relaxed JSON, parsed into nodes and passed to the DomainService that service(name)
 * gets from the Host. Jobs go through host.run, queues and topics are read by polling until null,
 * and events are found by type and resource id.
 */
package com.valtarex.taf.plugin.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.mtp.standin.Host;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.function.Executable;
import org.springframework.data.domain.PageRequest;

/**
 * Starts the host stand-in with the plug-in for each test and reaches the plug-in the way the host joins it.
 */
abstract class HostTestSupport {

    static final String WORK_QUEUE = "IntelligentEngineWorkQueue";

    /**
     * Accepts the relaxed JSON in test strings: unquoted field names and single-quoted strings.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES, JsonReadFeature.ALLOW_SINGLE_QUOTES).build();

    Host host;

    @BeforeEach
    void startHost() {
        host = Host.start();
    }

    @AfterEach
    void stopHost() {
        host.stop();
    }

    static ObjectNode json(String relaxedJson) {
        try {
            // The cast expects an object; a relaxed array or scalar throws ClassCastException.
            return (ObjectNode) MAPPER.readTree(relaxedJson);
        } catch (IOException e) {
            // Malformed test JSON surfaces unchecked, so the helpers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    DomainService service(String name) {
        return host.get(name);
    }

    JsonNode create(String service, String document) {
        return service(service).create(json(document));
    }

    JsonNode get(String service, String id) {
        return service(service).getById(id, null);
    }

    List<JsonNode> query(String service, String query) {
        // One page of at most 1000 documents; matches beyond that are left out.
        return service(service).getPage(new PageRequest(0, 1000), new Filter(query)).getContent();
    }

    /** A Registered intelligent engine. */
    JsonNode registeredEngine(String id, String fields) {
        // fields is spliced in before the closing brace, so it must be empty or start with a
        // comma, as in ", customStatusUpdates: true".
        create("intelligentengines", "{_id: '" + id + "', engineTypeProgrammaticName: 'intelligentEngine',"
                + " status: {communicationStatusActual: 'Normal'}" + fields + "}");
        // Registered is set by a patch after the create, since EngineTest expects a created engine
        // to come back Unregistered whatever it asked for.
        return service("engines").patchUpdate(id, json("{operationalState: {state: 'Registered'}}"));
    }

    /** Seeds the services with the documents of catalog.json, in its order, and registers engine-1. */
    void seedCatalog() {
        try {
            // Reads catalog.json from the classpath root; each top-level field names a service and
            // holds the array of documents created in it.
            JsonNode catalog = MAPPER.readTree(getClass().getResource("/catalog.json"));
            catalog.fields().forEachRemaining(entry -> entry.getValue().forEach(document -> service(entry.getKey()).create(document)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // engine-1 must be among the catalog documents, or this patch has no document to update.
        service("engines").patchUpdate("engine-1", json("{operationalState: {state: 'Registered'}}"));
    }

    JsonNode runJob(String command, String parameterData) {
        // The command name gets the plug-in's prefix, so "engineMonitor" becomes
        // taf-plugin-monitoring.engineMonitor.
        ObjectNode job = json("{commandProgrammaticName: 'taf-plugin-monitoring." + command + "'}");
        job.set("parameterData", json(parameterData));
        // Sends {job: {...}} to the Host; tests treat the result as the finished job.
        return host.run(json("{}").set("job", job));
    }

    static JsonNode returned(JsonNode job) {
        // Reads results[0].outcome.returnedData; a missing path gives a MissingNode, not null.
        return job.at("/results/0/outcome/returnedData");
    }

    /** The datapoint collection rule of the first component for a datapoint. */
    static JsonNode rule(JsonNode withComponents, String datapoint) {
        for (JsonNode rule : withComponents.at("/components/0/datapointCollectionRules")) {
            if (datapoint.equals(rule.get("datapointProgrammaticName").asText())) {
                return rule;
            }
        }
        return null;
    }

    void offer(String queue, String entry) {
        service("queues").executeAction(queue, "offer", json(entry));
    }

    /** Takes every entry off a queue or topic. */
    List<JsonNode> drain(String queueOrTopic) {
        // Names ending in Topic go to the topics service, all others to queues; WORK_QUEUE
        // therefore polls queues.
        String service = queueOrTopic.endsWith("Topic") ? "topics" : "queues";
        List<JsonNode> entries = new ArrayList<>();
        // Polls until a poll returns null; each entry is kept in the order it was taken.
        for (JsonNode entry = service(service).executeAction(queueOrTopic, "poll", null); entry != null;
                entry = service(service).executeAction(queueOrTopic, "poll", null)) {
            entries.add(entry);
        }
        return entries;
    }

    List<JsonNode> events(String type, String resourceId) {
        return query("events", "{type: '" + type + "', resourceId: '" + resourceId + "'}");
    }

    static void assertRefused(String programmaticErrorCode, Executable executable) {
        // Fails unless the call throws MtpRuntimeException, then requires the exact programmatic
        // error code.
        MtpRuntimeException e = assertThrows(MtpRuntimeException.class, executable);
        assertEquals(programmaticErrorCode, e.getProgrammaticErrorCode());
    }
}
