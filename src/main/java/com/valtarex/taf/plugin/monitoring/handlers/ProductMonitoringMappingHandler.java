package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnAfterCreate;
import com.valtarex.mtp.core.generic.handlers.OnAfterDelete;
import com.valtarex.mtp.core.generic.handlers.OnAfterUpdate;
import com.valtarex.mtp.core.generic.handlers.OnBeforeCreate;
import com.valtarex.mtp.core.generic.handlers.OnBeforeDelete;
import com.valtarex.mtp.core.generic.handlers.OnBeforeUpdate;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.http.HttpStatus;

/**
 * Handler for ProductMonitoringMappings, it validates the entity and determines impact of creation, updates and deletion of the entity.
 */
public class ProductMonitoringMappingHandler implements OnBeforeCreate, OnAfterCreate, OnBeforeUpdate, OnAfterUpdate, OnBeforeDelete, OnAfterDelete {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProductMonitoringMappingHandler.class);

    @Autowired
    private DomainServiceFactory domainServiceFactory;

    @Override
    public JsonNode onBeforeCreate(JsonNode productMonitoringMapping) {
        return validate(productMonitoringMapping);
    }

    @Override
    public JsonNode onAfterCreate(JsonNode productMonitoringMapping) {

        // Impact analysis runs only when the monitored-objects service is present; without it the
        // hooks after create, update and delete do nothing more.
        if (!domainServiceFactory.isAvailable("monitoredobjects")) {
            return productMonitoringMapping;
        }

        // A created mapping that is not an override triggers no impact analysis, because an impact
        // run here is only made for overrides; a missing "override" field counts as false.
        boolean override = productMonitoringMapping.path("override").asBoolean(false);
        if (!override) {
            return productMonitoringMapping;
        }

        executeDetermineImpact(productMonitoringMapping, "Add");

        return productMonitoringMapping;
    }

    @Override
    public JsonNode onBeforeUpdate(JsonNode productMonitoringMapping) {
        return validate(productMonitoringMapping);
    }

    /**
     * Prevents the ability to delete system with an override that exists.  Prevents the ability to delete a mapping in
     * use.  Passes back up the original productMonitoringMapping if it is acceptable to delete.  Throws exception to not
     * allow delete.
     * @param productMonitoringMapping
     * @return productMonitoringMapping
     */
    @Override
    public JsonNode onBeforeDelete(JsonNode productMonitoringMapping) {

        // These locals are reused by both delete checks below; each query replaces the filter and
        // page before they are read.
        Filter filter = null;
        Page<JsonNode> page = null;

        // An override mapping can always be deleted
        boolean override = productMonitoringMapping.path("override").asBoolean(false);
        // An override is removed before the system mapping it shadows, so neither the override
        // check nor the in-use check applies to it.
        if (override) {
            return productMonitoringMapping;
        }

        //Verify that if we have a system mapping we do not have an override in the
        //product monitoring mappings
        String productProgrammaticName = productMonitoringMapping.get("productProgrammaticName").asText();
        boolean custom = productMonitoringMapping.path("custom").asBoolean(false);
        // Only a system (non-custom) mapping can have an override; a custom mapping skips straight
        // to the in-use check.
        if (!custom) {
            DomainService productMonitoringMappingService = domainServiceFactory.get("productmonitoringmappings");
            filter = new Filter();
            filter.setQuery(Criteria.where("productProgrammaticName").is(productProgrammaticName)
                    .and("override").is(true).getCriteriaObject().toString());
            // One row is enough to tell if any override exists, so the page size is 1.
            Pageable pageRequest = new PageRequest(0, 1);

            page = productMonitoringMappingService.getPage(pageRequest, filter);
            // The null check on page is only made here; the later getPage results are assumed
            // non-null.
            if (page != null && page.getContent().size() >= 1) {
                LOGGER.debug("Cannot delete base when override exists Product Monitoring Mapping {}.", productMonitoringMapping);
                throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-monitoring.error.cannot.delete.system.with.override.product.monitoring.mapping");
            }
        }

        //Verify there are no monitored objects using this mapping
        DomainService monitoredObjectService = domainServiceFactory.get("monitoredobjects");
        filter = new Filter();
        // Monitored objects already marked PendingDelete do not block deletion, since they are on
        // their way out.
        filter.setQuery(Criteria.where("dependencies.productMonitoringMappings").is(productProgrammaticName)
                .and("distributionStatus").ne("PendingDelete").getCriteriaObject().toString());

        Pageable pageRequest = new PageRequest(0, 1);

        page = monitoredObjectService.getPage(pageRequest, filter);
        // Delete is allowed only when no live monitored object references this
        // productProgrammaticName.
        if (!page.hasContent()) {
            return productMonitoringMapping;
        }

        LOGGER.debug("Cannot delete Product Monitoring Mappings {}.  Inuse by one or more monitored objects.", productProgrammaticName);
        throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-monitoring.error.cannot.delete.product.monitoring.mapping");
    }

    @Override
    public JsonNode onAfterDelete(JsonNode productMonitoringMapping) {
        if (!domainServiceFactory.isAvailable("monitoredobjects")) {
            return productMonitoringMapping;
        }

        executeDetermineImpact(productMonitoringMapping, "Delete");

        return productMonitoringMapping;
    }


    @Override
    public JsonNode onAfterUpdate(JsonNode productMonitoringMapping) {

        if (!domainServiceFactory.isAvailable("monitoredobjects")) {
            return productMonitoringMapping;
        }

        // Updates always run impact analysis, unlike create, which does so only for overrides.
        executeDetermineImpact(productMonitoringMapping, "Update");

        return productMonitoringMapping;
    }

    /**
     * Ensures the following:
     * 1) protocolIdentifier points to a protocol type that exists.
     * 2) system mapping must be programmaticName without the prefix of custom
     * 3) custom mapping must be programmaticName with the prefix of custom
     * 4) an override mapping has an existing system mapping
     * Throws exceptions when invalid.  Passes the input argument back when valid; used for create and update.
     * @param productMonitoringMapping
     * @return productMonitoringMapping
     */
    protected JsonNode validate(JsonNode productMonitoringMapping) {

        Filter filter = null;
        Page<JsonNode> page = null;

        // Missing fields default to "" and false, so an absent protocolIdentifier fails the
        // protocol lookup below rather than throwing a NullPointerException.
        String protocolIdentifier = productMonitoringMapping.path("protocolIdentifier").asText("");
        boolean custom = productMonitoringMapping.path("custom").asBoolean(false);
        boolean override = productMonitoringMapping.path("override").asBoolean(false);
        String productProgrammaticName = productMonitoringMapping.path("productProgrammaticName").asText("");

        // The name prefix must match the custom flag, e.g. "customFoo" needs custom=true and "foo"
        // needs custom=false, so custom and system names cannot clash.
        if (!custom && productProgrammaticName.startsWith("custom")) {
            LOGGER.debug("Invalid productProgrammaticName {} for non-custom product mapping (must not start with custom) {}.", productProgrammaticName, productMonitoringMapping);
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-monitoring.error.invalid.programmatic.name.for.system");

        }

        if (custom && !productProgrammaticName.startsWith("custom")) {
            LOGGER.debug("Invalid productProgrammaticName {} for custom product mapping (must start with custom) {}.", productProgrammaticName, productMonitoringMapping);
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-monitoring.error.invalid.programmatic.name.for.custom");
        }

        //Verify that PMM is using a valid protocolIdentifier existing in ProtocolTypes
        DomainService protocolTypeService = domainServiceFactory.get("protocoltypes");
        filter = new Filter();
        filter.setQuery(Criteria.where("programmaticName").is(protocolIdentifier).getCriteriaObject().toString());
        // This one-row page request is reused for the override lookup further down.
        Pageable pageRequest = new PageRequest(0, 1);
        page = protocolTypeService.getPage(pageRequest, filter);
        if (!page.hasContent()) {
            LOGGER.debug("Cannot update product mapping {} since unsupported protocol {} used.", productMonitoringMapping, protocolIdentifier);
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-monitoring.error.unsupported.protocol");
        }

        //Verify that if we have a product override mapping we have a system mapping in the
        //product monitoring mappings
        if (override) {
            //get the system mapping (not an override) for the specified PMM productProgrammaticName
            DomainService productMonitoringMappingService = domainServiceFactory.get("productmonitoringmappings");
            filter = new Filter();
            filter.setQuery(Criteria.where("productProgrammaticName").is(productProgrammaticName)
                    .and("override").is(false).getCriteriaObject().toString());
            page = productMonitoringMappingService.getPage(pageRequest, filter);
            if (!page.hasContent()) {
                LOGGER.debug("Cannot add override when based does not exist Product Monitoring Mapping {}.", productMonitoringMapping);
                throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-monitoring.error.cannot.add.override.product.monitoring.mapping");
            }
        }
        return productMonitoringMapping;
    }

    /**
     * Common code to execute the determineImpact.  Builds up the data needed to call determineImpact from
     * the MonitoredObject domain service.
     *
     * @param productMonitoringMapping
     * @param changeType
     */
    protected void executeDetermineImpact(JsonNode productMonitoringMapping, String changeType) {

        // The resourceId is read with the mapping service's configured id property, not a fixed
        // "_id".
        DomainService monitoredObjectsService = domainServiceFactory.get("monitoredobjects");
        DomainService productMonitoringMappingService = domainServiceFactory.get("productmonitoringmappings");

        ObjectNode resourceChangedParameters = JsonUtil.createObjectNode();
        resourceChangedParameters.set("resourceType", new TextNode("ProductMonitoringMapping"));
        resourceChangedParameters.set("resourceId", productMonitoringMapping.get(productMonitoringMappingService.getIdProperty()));
        resourceChangedParameters.set("changeType", new TextNode(changeType));
        resourceChangedParameters.set("resource", productMonitoringMapping);
        // The action result is only logged; a failing action propagates out of the after-hook.
        JsonNode changeImpactReturn = monitoredObjectsService.executeAction("determineimpact", resourceChangedParameters);

        LOGGER.debug("Determine Impact Action {} return {}", resourceChangedParameters, changeImpactReturn);
    }
}
