/*
 * Checks the plug-in's start and stop hooks as the Host runs them. On start there must be exactly
 * one engineMonitor scheduled job, replaced on each initialization. Its cron expression comes from
 * a system property when that is valid, and is otherwise "0 0/2 * * * ?". Stop must empty the work
 * queue and the enginemonitorstatus records.
 */
package com.valtarex.taf.plugin.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarex.mtp.standin.Host;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;

class PluginLifecycleTest extends HostTestSupport {

    private static final String CRON_PROPERTY = "taf-plugin-monitoring.engine-monitoring-frequency-cron-expression";

    private List<JsonNode> engineMonitorJobs() {
        return query("scheduledjobs", "{commandProgrammaticName: 'taf-plugin-monitoring.engineMonitor'}");
    }

    @Test
    void startReplacesTheEngineMonitorScheduledJob() {
        // Host.start has already initialized the plug-in once, so one job exists before the test
        // acts.
        assertEquals(1, engineMonitorJobs().size());
        assertEquals("0 0/2 * * * ?", engineMonitorJobs().get(0).at("/schedule/cronExpression").asText());
        String first = engineMonitorJobs().get(0).get("_id").asText();

        // A second initialization must still leave one job, under a new id.
        host.initializePlugin();

        assertEquals(1, engineMonitorJobs().size());
        assertNotEquals(first, engineMonitorJobs().get(0).get("_id").asText());
    }

    @Test
    void startAppliesOnlyAValidConfiguredCronExpression() {
        // The property is read at start, so the Host from startHost is stopped and a new one
        // started after each setting.
        host.stop();
        try {
            System.setProperty(CRON_PROPERTY, "0 0/5 * * * ?");
            host = Host.start();
            assertEquals("0 0/5 * * * ?", engineMonitorJobs().get(0).at("/schedule/cronExpression").asText());
            host.stop();

            // A value that is not a cron expression falls back to the default.
            System.setProperty(CRON_PROPERTY, "every five minutes");
            host = Host.start();
            assertEquals("0 0/2 * * * ?", engineMonitorJobs().get(0).at("/schedule/cronExpression").asText());
        } finally {
            // Clears the property so later tests get the default; stopHost stops the last Host
            // started here.
            System.clearProperty(CRON_PROPERTY);
        }
    }

    @Test
    void stopClearsTheWorkQueuesAndEngineStatuses() {
        // A lone status record, with no engine behind it, is removed by stopPlugin.
        create("enginemonitorstatus", "{engineId: 'engine-0', status: 'Success'}");
        host.stopPlugin();
        assertTrue(query("enginemonitorstatus", "{}").isEmpty());

        registeredEngine("engine-1", "");
        // Puts an entry straight on the work queue, so the second stop has both a queue entry and
        // a status record to clear.
        offer(WORK_QUEUE, "{objectId: 'ups-1'}");
        assertFalse(query("enginemonitorstatus", "{}").isEmpty());

        host.stopPlugin();

        assertTrue(drain(WORK_QUEUE).isEmpty());
        assertTrue(query("enginemonitorstatus", "{}").isEmpty());
    }
}
