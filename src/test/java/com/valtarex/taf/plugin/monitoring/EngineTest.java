/*
 * Checks engine registration through the engines service. It covers the state a new engine is
 * given, the register and unregister actions, and the refusals and failures each can end in. Tests
 * first set the engine's standIn answer, then run the action. Each test then checks the
 * operational state, the enroll and unenroll events, and the enginemonitorstatus record.
 */
package com.valtarex.taf.plugin.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class EngineTest extends HostTestSupport {

    /**
     * Prefix of the programmatic error codes for refused actions; tests append the specific code.
     */
    private static final String REFUSED = "taf-plugin-monitoring.error.";

    private String engineState(String id) {
        return get("engines", id).at("/operationalState/state").asText();
    }

    /**
     * syncExecution is true, so the job returned is expected to be finished, with its state and
     * results readable at once.
     */
    private JsonNode register(String id) {
        return service("engines").executeAction(id, "register", json("{syncExecution: true}"));
    }

    /**
     * Patches the standIn field of the intelligentengines document; these tests set it to choose
     * the answer the next action gets.
     */
    private void answer(String engineId, String standIn) {
        service("intelligentengines").patchUpdate(engineId, json("{standIn: " + standIn + "}"));
    }

    @Test
    void engineIsCreatedUnregisteredAndUpdatesKeepItsState() {
        // The create asks for Registered, but the test expects Unregistered and a NotRegistered
        // status record, so the given state is not kept.
        JsonNode engine = create("intelligentengines", "{_id: 'engine-1', engineTypeProgrammaticName: 'intelligentEngine',"
                + " operationalState: {state: 'Registered'}, status: {communicationStatusActual: 'Normal'}}");

        assertEquals("Unregistered", engine.at("/operationalState/state").asText());
        assertEquals("NotRegistered", query("enginemonitorstatus", "{engineId: 'engine-1'}").get(0).get("status").asText());

        // A patch sets Registered; the put that follows has no operationalState and is expected to
        // keep that state while changing the name.
        service("engines").patchUpdate("engine-1", json("{operationalState: {state: 'Registered'}}"));
        service("engines").putUpdate("engine-1", json("{engineTypeProgrammaticName: 'intelligentEngine', name: 'renamed'}"));

        assertEquals("Registered", engineState("engine-1"));
        assertEquals("renamed", get("engines", "engine-1").get("name").asText());
    }

    @Test
    void registerRegistersTheEngine() {
        create("intelligentengines", "{_id: 'engine-1', engineTypeProgrammaticName: 'intelligentEngine', status: {}}");

        JsonNode job = register("engine-1");

        assertEquals("Completed", job.get("state").asText());
        assertEquals("Registered", engineState("engine-1"));
        assertEquals(1, events("t_evt_app_applianceEnrollSuccess", "engine-1").size());
        assertEquals("Success", query("enginemonitorstatus", "{engineId: 'engine-1'}").get(0).get("status").asText());
    }

    @Test
    void registerFailuresAreReported() {
        create("intelligentengines", "{_id: 'engine-1', engineTypeProgrammaticName: 'intelligentEngine', status: {}}");

        // A Failed answer leaves the engine Unregistered; the job still returns, with an Exception
        // in its return details, and the message lands in reasonMessage.
        answer("engine-1", "{status: 'Failed', statusMessage: 'no answer'}");
        JsonNode job = register("engine-1");
        assertEquals("Unregistered", engineState("engine-1"));
        assertEquals(1, events("t_evt_app_applianceEnrollFailed", "engine-1").size());
        assertFalse(returned(job).at("/commandReturnDetails/Exception").isMissingNode());
        assertEquals("no answer", get("engines", "engine-1").at("/operationalState/reasonMessage").asText());

        // AlreadyRegistered is expected to leave the engine Registered while still raising a
        // second enroll-failed event.
        answer("engine-1", "{status: 'AlreadyRegistered'}");
        register("engine-1");
        assertEquals("Registered", engineState("engine-1"));
        assertEquals(2, events("t_evt_app_applianceEnrollFailed", "engine-1").size());
    }

    @Test
    void unregisterUnregistersTheEngine() {
        registeredEngine("engine-1", "");

        service("engines").executeAction("engine-1", "unregister", null);

        assertEquals("Unregistered", engineState("engine-1"));
        assertEquals(1, events("t_evt_app_applianceUnenrollSuccess", "engine-1").size());
    }

    @Test
    void unregisterIsRefusedOrFails() {
        // engine-2 is never Registered, so unregister is refused for its state before anything
        // runs.
        create("intelligentengines", "{_id: 'engine-2', engineTypeProgrammaticName: 'intelligentEngine', status: {}}");
        assertRefused(REFUSED + "incorrect.state.for.unregistration",
                () -> service("engines").executeAction("engine-2", "unregister", null));

        registeredEngine("engine-1", "");
        // A Distributed monitored object on engine-1 blocks unregistering.
        JsonNode monitoredObject = create("monitoredobjects", "{objectId: 'ups-1', engineId: 'engine-1', distributionStatus: 'Distributed'}");
        assertRefused(REFUSED + "unable.to.unregister.engine.has.devices",
                () -> service("engines").executeAction("engine-1", "unregister", null));

        // With the object gone the action runs, but the Failed answer keeps the engine Registered
        // and raises one unenroll-failed event.
        service("monitoredobjects").delete(monitoredObject.get("_id").asText());
        answer("engine-1", "{status: 'Failed'}");
        service("engines").executeAction("engine-1", "unregister", null);
        assertEquals("Registered", engineState("engine-1"));
        assertEquals(1, events("t_evt_app_applianceUnenrollFailed", "engine-1").size());
    }
}
