/*
 * Enforces rules on monitoring specifications around create, update and delete, and reports each
 * completed change to the monitored objects service. Before create and update, validate ties the
 * programmaticName prefix to the custom flag and enforces that exactly one of productReferences or
 * directProductReferences is present, chosen by productMonitoringMappingIndependent. It then
 * requires a known protocol type, and for an override, a stored base specification. Before delete,
 * a non-override specification is refused while an override of it exists (system specifications
 * only) or a monitored object depends on it. After a change, executeDetermineImpact runs the
 * determineimpact action once the monitoredobjects service is available.
 */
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
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.http.HttpStatus;

/**
 * Monitoring Specification Domain Data Handler.
 */
public class MonitoringSpecificationHandler implements OnBeforeCreate, OnAfterCreate, OnBeforeUpdate, OnAfterUpdate,
    OnBeforeDelete, OnAfterDelete
{

    private final static Logger LOGGER = LoggerFactory.getLogger(MonitoringSpecificationHandler.class);

    /**
     * Source of the monitoredobjects, monitoringspecifications and protocoltypes services used by
     * every hook and helper here, so it must be injected before any hook runs.
     */
    @Autowired
    private DomainServiceFactory domainServiceFactory;

    public JsonNode onBeforeCreate(JsonNode monitoringSpecification)
    {
        // Returns its argument unchanged when valid; any rule violation surfaces as a BAD_REQUEST
        // exception, so the create never proceeds.
        return validate(monitoringSpecification);
    }

    public JsonNode onAfterCreate(JsonNode monitoringSpecification)
    {
        // Do not evaluate monitored objects if service has not been started yet.
        if (!domainServiceFactory.isAvailable("monitoredobjects")) {
            return monitoringSpecification;
        }

        // Absent or false means a base specification, which triggers no impact evaluation on
        // create.
        boolean override = monitoringSpecification.path("override").asBoolean(false);

        // If not an override, there is nothing to evaluate against monitored objects.
        if (!override) {
            return monitoringSpecification;
        }

        // Only an override gets here, after the availability check; "Add" becomes the changeType
        // of the action input.
        executeDetermineImpact(monitoringSpecification, "Add");

        return monitoringSpecification;
    }

    public JsonNode onBeforeUpdate(JsonNode monitoringSpecification)
    {

        return validate(monitoringSpecification);
    }

    public JsonNode onBeforeDelete(JsonNode monitoringSpecification)
    {
        Filter filter = null;
        Page<JsonNode> page = null;

        // An override is returned before any lookup, so deleting one is never blocked by the
        // checks below.
        boolean override = monitoringSpecification.path("override").asBoolean(false);

        // Delete override always allowed.
        if (override) {
            return monitoringSpecification;
        }

        // This uses get rather than path, so the stored specification is expected to carry
        // programmaticName; both lookups below search on it.
        String programmaticName = monitoringSpecification.get("programmaticName").asText();
        boolean custom = monitoringSpecification.path("custom").asBoolean(false);

        // Cannot delete system monitoring specification with override.
        if (!custom) {
            DomainService monitoringSpecificationService =
                    domainServiceFactory.get("monitoringspecifications");

            filter = new Filter();
            // Searches for an override sharing this name; a single-row page is enough because only
            // existence is tested.
            filter.setQuery(Criteria.where("programmaticName").is(programmaticName).and("override").is(true)
                    .getCriteriaObject().toString());
            page = monitoringSpecificationService.getPage(new PageRequest(0, 1), filter);

            // A null page from the service is treated the same as finding no override.
            if (page != null && !page.getContent().isEmpty()) {
                LOGGER.debug("Cannot delete base when override exists Monitoring Specification {}.",
                                monitoringSpecification);
                throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                                "taf-plugin-monitoring.error.cannot.delete.system.with.override.monitoring.specification",
                                new Object[0]);
            }
        }

        DomainService monitoredObjectService = domainServiceFactory.get("monitoredobjects");

        filter = new Filter();
        // Matches monitored objects listing this programmaticName under
        // dependencies.monitoringSpecifications; objects already marked PendingDelete are ignored,
        // so they do not hold the specification in place.
        filter.setQuery(Criteria.where("dependencies.monitoringSpecifications").is(programmaticName)
                .and("distributionStatus").ne("PendingDelete").getCriteriaObject().toString());
        page = monitoredObjectService.getPage(new PageRequest(0, 1), filter);

        // If found, there are monitored objects dependent upon this specification, do not allow delete.
        if (!page.hasContent()) {
            return monitoringSpecification;
        }

        LOGGER.debug("Cannot delete Monitoring Specification {}.  Inuse by one or more monitored objects.",
                        monitoringSpecification);

        throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                "taf-plugin-monitoring.error.cannot.delete.monitoring.specification", new Object[0]);
    }

    public JsonNode onAfterDelete(JsonNode monitoringSpecification)
    {
        // Do not evaluate monitored objects if service has not been started yet.
        if (!domainServiceFactory.isAvailable("monitoredobjects")) {
            return monitoringSpecification;
        }

        // Delete and update evaluate impact for base and override specifications alike; only
        // create limits this to overrides.
        executeDetermineImpact(monitoringSpecification, "Delete");

        return monitoringSpecification;
    }

    public JsonNode onAfterUpdate(JsonNode monitoringSpecification)
    {
        // Do not evaluate monitored objects if service has not been started yet.
        if (!domainServiceFactory.isAvailable("monitoredobjects")) {
            return monitoringSpecification;
        }

        executeDetermineImpact(monitoringSpecification, "Update");

        return monitoringSpecification;
    }

    /**
     * Checks run in this order and the first failure throws: the two prefix rules, the three
     * product reference rules, the protocol type lookup, then the base lookup for overrides. The
     * local field rules fail before any service is queried.
     */
    protected JsonNode validate(JsonNode monitoringSpecification)
    {
        String protocolIdentifier = monitoringSpecification.path("protocolIdentifier").asText("");
        boolean custom = monitoringSpecification.path("custom").asBoolean(false);
        boolean override = monitoringSpecification.path("override").asBoolean(false);
        String programmaticName = monitoringSpecification.path("programmaticName").asText("");

        // Example: custom false with name customDisk fails here; custom true with name disk fails
        // at the next check. A missing programmaticName reads as empty text and passes only when
        // custom is false.
        if (!custom && programmaticName.startsWith("custom")) {
            LOGGER.debug(
                    "Invalid programmaticName {} for non-custom specification (must not start with custom) {}.",
                    programmaticName, monitoringSpecification);
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                            "taf-plugin-monitoring.error.invalid.programmatic.name.for.system", new Object[0]);
        }

        if (custom && !programmaticName.startsWith("custom")) {
            LOGGER.debug(
                    "Invalid programmaticName {} for custom specification (must start with custom) {}.",
                    programmaticName, monitoringSpecification);
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                            "taf-plugin-monitoring.error.invalid.programmatic.name.for.custom", new Object[0]);
        }

        // The flag chooses which reference field is required. When true, directProductReferences
        // must be present; when false, productReferences must be present. In either case the third
        // check rejects the other field.
        boolean productMonitoringMappingIndependent = monitoringSpecification
                .path("productMonitoringMappingIndependent").asBoolean(false);
        // get returns null only when the field is missing; an explicit JSON null comes back as a
        // NullNode and counts as present for all three checks.
        JsonNode productReferences = monitoringSpecification.get("productReferences");
        JsonNode directProductReferences = monitoringSpecification.get("directProductReferences");

        if (productMonitoringMappingIndependent && directProductReferences == null) {
            LOGGER.debug(
                    "Invalid productMonitoringMappingIndependent configuration.  Missing directProductReferences "
                            + "for specification {}.",
                    monitoringSpecification);
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                            "taf-plugin-monitoring.error.missing.direct.product.references", new Object[0]);
        }

        if (!productMonitoringMappingIndependent && productReferences == null) {
            LOGGER.debug(
                    "Invalid productMonitoringMappingIndependent configuration.  Missing productReferences for specification {}.",
                    monitoringSpecification);
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                            "taf-plugin-monitoring.error.missing.product.references", new Object[0]);
        }

        // Example: flag false with both fields supplied passes the first two checks, because
        // productReferences is present, but fails here.
        if (directProductReferences != null && productReferences != null) {
            LOGGER.debug(
                    "Invalid product references.  Both directProductReferences {} and productReferences {} are specified for specification {}.",
                    directProductReferences, productReferences, monitoringSpecification);
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                    "taf-plugin-monitoring.error.invalid.product.references", new Object[0]);
        }

        // Ensure the protocol type is supported.
        DomainService protocolTypeService = domainServiceFactory.get("protocoltypes");
        Filter filter = new Filter();
        // protocolIdentifier must equal the programmaticName of a stored protocol type; an absent
        // identifier searches for an empty name.
        filter.setQuery(Criteria.where("programmaticName").is(protocolIdentifier).getCriteriaObject().toString());
        Page<JsonNode> page = protocolTypeService.getPage(new PageRequest(0, 1), filter);

        if (!page.hasContent()) {
            LOGGER.debug("Cannot update monitoring specification {} since unsupported protocol {} used.",
                    monitoringSpecification, protocolIdentifier);
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                    "taf-plugin-monitoring.error.unsupported.protocol", new Object[0]);
        }

        // Ensure the based specification exists if the incoming specification is an override.
        if (override) {
            DomainService monitoringSpecificationService =
                    domainServiceFactory.get("monitoringspecifications");

            filter = new Filter();
            // The base must be stored as a non-override under the same programmaticName. Because
            // this also runs on update, an existing override cannot be re-saved after its base has
            // been removed.
            filter.setQuery(Criteria.where("programmaticName").is(programmaticName).and("override").is(false)
                    .getCriteriaObject().toString());
            page = monitoringSpecificationService.getPage(new PageRequest(0, 1), filter);

            if (!page.hasContent()) {
                LOGGER.debug(
                                "Cannot add override when based does not exist Monitoring Specification {}.",
                                monitoringSpecification);
                throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                                "taf-plugin-monitoring.error.cannot.add.override.monitoring.specification",
                                new Object[0]);
            }
        }

        return monitoringSpecification;
    }

    /**
     * Packs the specification and change type into the parameter object for the monitored objects'
     * determineimpact action. The action's return value is logged and then discarded.
     */
    protected void executeDetermineImpact(JsonNode monitoringSpecification, String changeType)
    {
        DomainService monitoredObjectsService = domainServiceFactory.get("monitoredobjects");
        DomainService monitoringSpecificationService =
                domainServiceFactory.get("monitoringspecifications");

        // Create input Input for Resource Changed Action.
        ObjectNode resourceChangedParameters = JsonUtil.createObjectNode();

        resourceChangedParameters.set("resourceType", new TextNode("MonitoringSpecification"));
        // The id field is named by the monitoringspecifications service; if the specification
        // lacks that field, resourceId is stored as a JSON null.
        resourceChangedParameters.set("resourceId",
                        monitoringSpecification.get(monitoringSpecificationService.getIdProperty()));
        resourceChangedParameters.set("changeType", new TextNode(changeType));
        // The full specification is embedded, so the action works from the changed content itself
        // rather than reloading it by id.
        resourceChangedParameters.set("resource", monitoringSpecification);

        // Invoke Resource Changed Action on Monitored Object.
        JsonNode changeImpactReturn =
                monitoredObjectsService.executeAction("determineimpact", resourceChangedParameters);

        // The result is only logged; the calling hooks return the specification regardless of what
        // the action reports.
        LOGGER.debug("Determine Impact Action {} return {}", resourceChangedParameters, changeImpactReturn);
    }

}
