/*
 * Cleans up one device for a job: reads the device id from the job's parameter data, loads the
 * matching asset, disables its monitoring through the asset service if it is currently enabled,
 * and then deletes the asset-protocol relationship records whose sourceId is that device. The
 * result names the cleaned device.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCommand;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;

public class CleanupDeviceCommand implements OnExecuteCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(CleanupDeviceCommand.class);
    @Autowired
    private DomainServiceFactory factory;

    @Override
    public ObjectNode onExecuteCommand(JsonNode job) {
        LOGGER.debug("Started Job with data : {}", job);
        // The job must carry a "parameterData" object with a "deviceId", because both are read
        // with get and dereferenced straight away.
        ObjectNode jobData = (ObjectNode) job.get("parameterData");
        String deviceId = jobData.get("deviceId").asText();
        JsonNode asset = HandlerHelper.getResourceById("assets", deviceId, factory);
        // Failures during cleanup are logged and passed on, so the job fails when cleanup did not
        // happen.
        try {
            runCommand(factory.get("assets"), asset, deviceId);
        } catch (Exception e) {
            LOGGER.error("Error processing device to be cleaned up  [{}] exception [{}]", asset, e);
            throw e;
        }
        ObjectNode commandReturn = JsonUtil.createObjectNode();
        commandReturn.put("deviceId",deviceId);
        return commandReturn;
    }

    public void runCommand(DomainService assetService, JsonNode asset, String deviceId) {

        // A missing monitoring state reads as "Disabled", so only an explicit "Enabled" triggers
        // the disable action; for example, an asset with no monitoringConfiguration goes straight
        // to the delete.
        if (asset.path("monitoringConfiguration").path("monitoringState").asText("Disabled").contentEquals("Enabled")) {
            assetService.executeAction(deviceId, "disablemonitoring", null);
        }

        // The relationship records are deleted whether or not monitoring had to be disabled.
        deleteAssetProtocolRecord(deviceId);
    }

    private void deleteAssetProtocolRecord (String deviceId){
        DomainService service = factory.get("assetprotocolrelationships");

        Filter filter = new Filter();
        // Matches every relationship whose sourceId equals the device id. The criteria object is
        // rendered to JSON text because Filter takes its query as a string.
        Criteria query = Criteria.where("sourceId").is(deviceId);
        filter.setQuery(query.getCriteriaObject().toString());

        service.delete(filter);
    }

}
