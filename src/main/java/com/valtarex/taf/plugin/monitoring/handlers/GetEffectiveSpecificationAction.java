/*
 * Resolves the effective form of one monitoring specification. It loads the specification by the
 * request's id and passes its programmaticName, plus the optional typeIdentifierTag,
 * managementModule and managementModuleVersion request parameters, to the
 * EffectiveMonitoringSpecification service, then returns the result. An empty result fails with
 * HTTP 400. GetSpecificationEventTypesAction calls this handler directly.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.core.generic.handlers.OnExecuteCustomAction;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.plugin.monitoring.services.EffectiveMonitoringSpecification;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class GetEffectiveSpecificationAction implements OnExecuteCustomAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(GetEffectiveSpecificationAction.class);

    @Autowired
    private DomainServiceFactory factory;

    @Autowired
    private EffectiveMonitoringSpecification effectiveMonitoringSpecificationService;

    @Override
    public ObjectNode onExecuteCustomAction(JsonNode dataIn) {
        LOGGER.debug("Effective Monitoring Specification dataIn {}", dataIn);

        DomainService monitoringSpecificationService = factory.get("monitoringspecifications");

        JsonNode monitoringSpecification = monitoringSpecificationService.getById(dataIn.get("id").asText(), null);

        String programmaticName = monitoringSpecification.path("programmaticName").asText(null);

        // Each parameter read with asText(null) is null when absent, so the service receives null
        // for any value the caller leaves out.
        String typeIdentifierTag = dataIn.path("parameter").path("typeIdentifierTag").asText(null);

        String managementModule = dataIn.path("parameter").path("managementModule").asText(null);

        String managementModuleVersion = dataIn.path("parameter").path("managementModuleVersion").asText(null);

        JsonNode effectiveMonitoringSpecification = effectiveMonitoringSpecificationService.getEffectiveMonitoringSpecification(null, programmaticName, typeIdentifierTag, managementModule, managementModuleVersion);

        // Turns a missing effective specification into an HTTP 400 error rather than an empty
        // response.
        if (effectiveMonitoringSpecification == null) {
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-monitoring.error.no.monitoring.definitions.for.specification");
        }

        // The cast requires an object node; any other node type raises ClassCastException.
        return (ObjectNode) effectiveMonitoringSpecification;
    }

}
