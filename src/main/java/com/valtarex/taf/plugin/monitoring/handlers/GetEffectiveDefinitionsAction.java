/*
 * Resolves the effective monitoring definitions of one product-monitoring mapping. It loads the
 * mapping by the request's id, passes its productProgrammaticName to the
 * EffectiveProductMonitoringMapping service, and returns the effectiveMonitoringDefinition object
 * of that result.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.core.generic.handlers.OnExecuteCustomAction;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.plugin.monitoring.services.EffectiveProductMonitoringMapping;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class GetEffectiveDefinitionsAction implements OnExecuteCustomAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(GetEffectiveSpecificationAction.class);

    @Autowired
    private DomainServiceFactory factory;
    
    @Autowired
    private EffectiveProductMonitoringMapping effectiveProductMonitoringMappingService;

    @Override
    public ObjectNode onExecuteCustomAction(JsonNode dataIn) {

        LOGGER.debug("Effective Monitoring Definitions dataIn {}", dataIn);

        DomainService productMonitoringMappingsService = factory.get("productmonitoringmappings");

        JsonNode productMonitoringMapping = productMonitoringMappingsService.getById(dataIn.get("id").asText(), null);        

        // asText(null) yields null when the mapping has no productProgrammaticName value.
        String productProgrammaticName = productMonitoringMapping.path("productProgrammaticName").asText(null);

        JsonNode effectiveProductMonitoringMapping = effectiveProductMonitoringMappingService.getEffectiveProductMonitoringMapping(null, productProgrammaticName);  

        // Unlike path, get returns null for an absent field, and that null is what the check below
        // tests.
        JsonNode effectiveMonitoringDefinitions = effectiveProductMonitoringMapping.get("effectiveMonitoringDefinition");

        if (effectiveMonitoringDefinitions == null) {
            // Fails the request with HTTP 400 when the effective mapping has no definitions.
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-monitoring.error.no.monitoring.definitions.for.mapping");
        }

        // The cast requires the definitions to be a JSON object; any other node type raises
        // ClassCastException.
        return (ObjectNode) effectiveMonitoringDefinitions;
    }

}
