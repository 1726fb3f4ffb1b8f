/*
 * Checks how the plug-in tracks engine communication status, both through the engineMonitor job
 * and through entries offered to UpdateEngineStatusQueue. Each test seeds engines and monitored
 * objects through HostTestSupport. It then clears events or the work queue, so only the step under
 * test counts. Last, it acts once and reads back the enginemonitorstatus record, the comm-lost and
 * cleared events, and what was put back on the work queue.
 */
package com.valtarex.taf.plugin.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;

class EngineStatusTest extends HostTestSupport {

    private static final String COMM_LOST = "t_evt_app_deviceCommLost";

    /**
     * The event that clears COMM_LOST; the tests expect it when an engine that was not responding
     * answers again.
     */
    private static final String COMM_RESTORED = "t_evt_app_deviceCommLost_clr";

    /**
     * Reads the status of the first enginemonitorstatus record for the engine; get(0) throws when
     * the engine has no record.
     */
    private String recordedStatus(String engineId) {
        return query("enginemonitorstatus", "{engineId: '" + engineId + "'}").get(0).get("status").asText();
    }

    @Test
    void engineMonitorClearsCommLostAndResubmitsWaitingObjects() {
        // The engine starts as NotResponding, so the run should see communication come back and
        // raise exactly one cleared event.
        registeredEngine("engine-1", ", status: {communicationStatusActual: 'NotResponding'}");
        String waiting = create("monitoredobjects", "{objectId: 'ups-1', engineId: 'engine-1',"
                + " distributionStatus: 'PendingDistribution', waitingForEngine: true}").get("_id").asText();
        create("monitoredobjects", "{objectId: 'ups-2', engineId: 'engine-1', distributionStatus: 'Distributed'}");
        // Empties whatever the creates left on the work queue, so the drain after the run counts
        // only what the job put back.
        drain(WORK_QUEUE);

        runJob("engineMonitor", "{}");

        assertEquals(1, events(COMM_RESTORED, "engine-1").size());
        // Only ups-1, flagged waitingForEngine, is expected back; ups-2 is already Distributed and
        // must stay off the queue.
        List<JsonNode> resubmitted = drain(WORK_QUEUE);
        assertEquals(1, resubmitted.size());
        assertEquals(waiting, resubmitted.get(0).get("_id").asText());
        assertFalse(get("monitoredobjects", waiting).get("waitingForEngine").asBoolean());
    }

    @Test
    void engineMonitorRaisesCommLostAndRegistersUnregisteredEngines() {
        // The standIn answer is Failed with statusChangeNoticed set, and the run is expected to
        // raise one comm-lost event from it.
        registeredEngine("engine-1", ", standIn: {status: 'Failed', statusMessage: 'timeout', statusChangeNoticed: true}");
        // engine-2 is created but never patched to Registered; the run is expected to register it.
        create("intelligentengines", "{_id: 'engine-2', engineTypeProgrammaticName: 'intelligentEngine', status: {}}");
        // Drops the events raised during setup, so the count after the run starts from zero.
        service("events").deleteAll();

        runJob("engineMonitor", "{}");

        assertEquals(1, events(COMM_LOST, "engine-1").size());
        assertEquals("Registered", get("engines", "engine-2").at("/operationalState/state").asText());
    }

    @Test
    void statusUpdatesRaiseEventsOnTransitions() {
        registeredEngine("engine-1", "");
        create("monitoredobjects", "{objectId: 'ups-1', engineId: 'engine-1', distributionStatus: 'PendingDistribution'}");
        // A first Success update sets the baseline; the events and queue entries it produces are
        // cleared on the next two lines.
        offer("UpdateEngineStatusQueue", "{engineId: 'engine-1', status: 'Success'}");
        service("events").deleteAll();
        drain(WORK_QUEUE);

        offer("UpdateEngineStatusQueue", "{engineId: 'engine-1', status: 'NotResponding', statusMessage: 'lost'}");
        assertEquals("NotResponding", recordedStatus("engine-1"));
        assertEquals(1, events(COMM_LOST, "engine-1").size());
        // Losing communication puts nothing on the work queue; only the later Success puts back
        // the one PendingDistribution object.
        assertTrue(drain(WORK_QUEUE).isEmpty());

        offer("UpdateEngineStatusQueue", "{engineId: 'engine-1', status: 'Success'}");
        assertEquals("Success", recordedStatus("engine-1"));
        assertEquals(1, events(COMM_RESTORED, "engine-1").size());
        assertEquals(1, drain(WORK_QUEUE).size());
    }

    @Test
    void engineWithCustomStatusUpdatesKeepsItsRecord() {
        // With customStatusUpdates true, the queued NotResponding update is expected to leave the
        // stored Success and raise no comm-lost event.
        registeredEngine("engine-1", ", customStatusUpdates: true");
        create("enginemonitorstatus", "{engineId: 'engine-1', status: 'Success'}");

        offer("UpdateEngineStatusQueue", "{engineId: 'engine-1', status: 'NotResponding'}");

        assertEquals("Success", recordedStatus("engine-1"));
        assertTrue(events(COMM_LOST, "engine-1").isEmpty());
    }
}
