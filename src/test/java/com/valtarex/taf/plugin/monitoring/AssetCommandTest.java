/*
 * Exercises the execute and cancel actions of the assetcommands service against one registered
 * engine and two assets bound to it, one with monitoring Enabled and one Disabled. Each test
 * creates a reboot command for a single asset id, runs its actions, and checks either the returned
 * command document or the refusal code. The setup runs before every test, so every command targets
 * the same seeded engine and assets.
 */
package com.valtarex.taf.plugin.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AssetCommandTest extends HostTestSupport {

    /**
     * Prefix shared by every refusal code checked here; each test appends the specific reason.
     */
    private static final String REFUSED = "taf-plugin-monitoring.error.asset.command.";

    @BeforeEach
    void seedMonitoredAsset() {
        registeredEngine("engine-1", "");
        // pdu-1 is the monitored asset; pdu-2 below sits on the same engine but is Disabled, which
        // is what makes the not.monitored refusal reachable.
        create("assets", "{_id: 'pdu-1', monitoringConfiguration: {monitoringState: 'Enabled', engineCriteria: {engineId: 'engine-1'}}}");
        create("assets", "{_id: 'pdu-2', monitoringConfiguration: {monitoringState: 'Disabled', engineCriteria: {engineId: 'engine-1'}}}");
    }

    private String command(String assetId) {
        // Only the generated _id is returned, so a test can execute the same command twice or look
        // it up again.
        return create("assetcommands", "{command: 'reboot', assets: [{assetId: '" + assetId + "'}]}").get("_id").asText();
    }

    private JsonNode execute(String commandId) {
        return service("assetcommands").executeAction(commandId, "execute", null);
    }

    @Test
    void executeStartsTheCommandOnTheEngineOfTheAsset() {
        String commandId = command("pdu-1");

        JsonNode started = execute(commandId);

        assertEquals("InProgress", started.get("overallState").asText());
        assertTrue(started.has("startTimestamp"));
        assertEquals("reboot", started.get("command").asText());
        // A command whose asset id is the engine id itself is also expected to start.
        assertEquals("InProgress", execute(command("engine-1")).get("overallState").asText());
    }

    @Test
    void executeIsRefused() {
        String commandId = command("pdu-1");
        execute(commandId);
        // The second execute of an already started command is refused, so execute works only once
        // per command.
        assertRefused(REFUSED + "already.executed", () -> execute(commandId));
        assertRefused(REFUSED + "cannot.be.executed.not.monitored", () -> execute(command("pdu-2")));
        assertRefused(REFUSED + "asset.does.not.exist", () -> execute(command("pdu-9")));

        // Patching the engine so it reports a Failed status with the message busy makes the next
        // start fail at the engine rather than at validation.
        service("engines").patchUpdate("engine-1", json("{standIn: {status: 'Failed', statusMessage: 'busy'}}"));
        String failing = command("pdu-1");
        assertRefused(REFUSED + "unable.to.initiate.successfully", () -> execute(failing));
        // After the refused execute the command is still stored, now UnableToExecute and carrying
        // the engine's message as its failure details.
        JsonNode stored = get("assetcommands", failing);
        assertEquals("UnableToExecute", stored.get("overallState").asText());
        assertEquals("busy", stored.get("executeFailureDetails").asText());
    }

    @Test
    void cancelRequestsCancellationOfAStartedCommand() {
        String commandId = command("pdu-1");
        execute(commandId);

        JsonNode cancelled = service("assetcommands").executeAction(commandId, "cancel", null);

        assertEquals("CancelRequested", cancelled.get("overallState").asText());
        assertTrue(cancelled.has("cancelRequestedTimestamp"));
        // A freshly created command that was never executed cannot be cancelled.
        assertRefused(REFUSED + "cancel.cannot.be.executed",
                () -> service("assetcommands").executeAction(command("pdu-1"), "cancel", null));
    }
}
