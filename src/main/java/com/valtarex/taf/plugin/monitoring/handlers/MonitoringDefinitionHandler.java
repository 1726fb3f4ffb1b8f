/*
 * Enforces rules on monitoring definitions around create, update and delete, and reports each
 * completed change to the monitored objects service. Before create and update, validate ties the
 * programmaticName prefix to the custom flag, requires protocolIdentifier to name an existing
 * protocol type, and requires an override to have a stored base definition with the same name.
 * Before delete, a non-override definition is refused while an override of it exists (system
 * definitions only) or while a monitored object still depends on it. After a change,
 * executeDetermineImpact runs the determineimpact action, but only once the monitoredobjects
 * service is available. Every rejection throws a BAD_REQUEST MtpRuntimeException with a message
 * key.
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
 * Monitoring Definition Domain Data Handler.
 */
public class MonitoringDefinitionHandler implements OnBeforeCreate, OnAfterCreate, OnBeforeUpdate, OnAfterUpdate,
    OnBeforeDelete, OnAfterDelete
{

    private final static Logger LOGGER = LoggerFactory.getLogger(MonitoringDefinitionHandler.class);

    /**
     * Resolves every other domain service by name; each hook and helper here reads through it, so
     * it must be injected before any hook runs.
     */
    @Autowired
    private DomainServiceFactory domainServiceFactory;

    @Override
    public JsonNode onBeforeCreate(JsonNode monitoringDefinition)
    {
        // validate only throws or returns its argument, so a valid definition is stored exactly as
        // submitted.
        return validate(monitoringDefinition);
    }

    @Override
    public JsonNode onAfterCreate(JsonNode monitoringDefinition)
    {
        // Do not evaluate monitored objects if service has not been started yet.
        if (!domainServiceFactory.isAvailable("monitoredobjects")) {
            return monitoringDefinition;
        }

        // A missing override field reads as false, so a newly created base definition triggers no
        // impact evaluation.
        boolean override = monitoringDefinition.path("override").asBoolean(false);

        // If not an override, there is nothing to evaluate against monitored objects.
        if (!override) {
            return monitoringDefinition;
        }

        // Reached only for an override, and only after the availability check above; "Add" is
        // passed through as the changeType.
        executeDetermineImpact(monitoringDefinition, "Add");

        return monitoringDefinition;
    }

    @Override
    public JsonNode onBeforeUpdate(JsonNode monitoringDefinition)
    {
        return validate(monitoringDefinition);
    }

    @Override
    public JsonNode onBeforeDelete(JsonNode monitoringDefinition)
    {
        Filter filter = null;
        Page<JsonNode> page = null;

        // Overrides return here before any lookup, so neither the base-with-override check nor the
        // dependency check applies to them.
        boolean override = monitoringDefinition.path("override").asBoolean(false);

        // Delete override always allowed.
        if (override) {
            return monitoringDefinition;
        }

        // Unlike validate, this reads programmaticName with get, so a definition being deleted
        // must carry that field; it is the key for both lookups below.
        String programmaticName = monitoringDefinition.get("programmaticName").asText();
        boolean custom = monitoringDefinition.path("custom").asBoolean(false);

        // Cannot delete system monitoring definition with override.
        if (!custom) {
            DomainService monitoringDefinitionService =
                    domainServiceFactory.get("monitoringdefinitions");

            // A page of size one is enough, because only whether an override with this name exists
            // matters.
            filter = new Filter();
            filter.setQuery(Criteria.where("programmaticName").is(programmaticName).and("override").is(true)
                    .getCriteriaObject().toString());
            page = monitoringDefinitionService.getPage(new PageRequest(0, 1), filter);

            // Example: deleting system definition cpu while an override also named cpu is stored
            // finds one row and is rejected. Custom definitions skip this check.
            if (page != null && !page.getContent().isEmpty()) {
                LOGGER.debug("Cannot delete base when override exists Monitoring Specification {}.",
                                monitoringDefinition);
                throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                                "taf-plugin-monitoring.error.cannot.delete.system.with.override.monitoring.definition",
                                new Object[0]);
            }
        }

        DomainService monitoredObjectService = domainServiceFactory.get("monitoredobjects");

        filter = new Filter();
        // Matches monitored objects whose dependencies list this definition's programmaticName;
        // objects already in PendingDelete distribution status do not block the delete.
        filter.setQuery(Criteria.where("dependencies.monitoringDefinitions").is(programmaticName)
                .and("distributionStatus").ne("PendingDelete").getCriteriaObject().toString());
        page = monitoredObjectService.getPage(new PageRequest(0, 1), filter);

        // If found, there are monitored objects dependent upon this definition, do not allow delete.
        if (!page.hasContent()) {
            return monitoringDefinition;
        }

        LOGGER.debug("Cannot delete Monitoring Definition {}.  Inuse by one or more monitored objects.",
                        programmaticName);

        throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                "taf-plugin-monitoring.error.cannot.delete.monitoring.definition", new Object[0]);
    }

    @Override
    public JsonNode onAfterDelete(JsonNode monitoringDefinition)
    {
        // Do not evaluate monitored objects if service has not been started yet.
        if (!domainServiceFactory.isAvailable("monitoredobjects")) {
            return monitoringDefinition;
        }

        // Unlike create, delete and update evaluate impact for base definitions and overrides
        // alike.
        executeDetermineImpact(monitoringDefinition, "Delete");

        return monitoringDefinition;
    }

    @Override
    public JsonNode onAfterUpdate(JsonNode monitoringDefinition)
    {
        // Do not evaluate monitored objects if service has not been started yet.
        if (!domainServiceFactory.isAvailable("monitoredobjects")) {
            return monitoringDefinition;
        }

        executeDetermineImpact(monitoringDefinition, "Update");

        return monitoringDefinition;
    }

    /**
     * Checks run in a fixed order and the first failure throws, so later lookups never run.
     * Missing fields default to empty text or false: an absent protocolIdentifier searches
     * protocol types for an empty name, and a definition without custom or programmaticName passes
     * both prefix rules.
     */
    protected JsonNode validate(JsonNode monitoringDefinition)
    {
        String protocolIdentifier = monitoringDefinition.path("protocolIdentifier").asText("");
        boolean custom = monitoringDefinition.path("custom").asBoolean(false);
        boolean override = monitoringDefinition.path("override").asBoolean(false);
        String programmaticName = monitoringDefinition.path("programmaticName").asText("");

        // Together with the next check this ties the custom flag to the prefix. Example: custom
        // false with name customCpu fails here, and custom true with name cpu fails below.
        if (!custom && programmaticName.startsWith("custom")) {
            LOGGER.debug("Invalid programmaticName {} for non-custom definition (must not start with custom) {}.",
                            programmaticName, monitoringDefinition);
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                            "taf-plugin-monitoring.error.invalid.programmatic.name.for.system", new Object[0]);
        }

        if (custom && !programmaticName.startsWith("custom")) {
            LOGGER.debug("Invalid programmaticName {} for custom definition (must start with custom) {}.",
                            programmaticName, monitoringDefinition);
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                            "taf-plugin-monitoring.error.invalid.programmatic.name.for.custom", new Object[0]);
        }

        // Ensure the protocol type is supported.
        DomainService protocolTypeService = domainServiceFactory.get("protocoltypes");
        Filter filter = new Filter();
        // The protocol identifier must equal the programmaticName of some stored protocol type.
        filter.setQuery(Criteria.where("programmaticName").is(protocolIdentifier).getCriteriaObject().toString());
        Page<JsonNode> page = protocolTypeService.getPage(new PageRequest(0, 1), filter);

        if (!page.hasContent()) {
            LOGGER.debug("Cannot update monitoring definition {} since unsupported protocol {} used.",
                    monitoringDefinition, protocolIdentifier);
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                "taf-plugin-monitoring.error.unsupported.protocol", new Object[0]);
        }

        // Ensure the base definition exists if the incoming definition is an override.
        if (override) {
            DomainService monitoringDefinitionService =
                    domainServiceFactory.get("monitoringdefinitions");

            filter = new Filter();
            // The base must be stored with override false under the same programmaticName. This
            // also runs on update, so an override can no longer be saved once its base is gone.
            filter.setQuery(Criteria.where("programmaticName").is(programmaticName).and("override").is(false)
                    .getCriteriaObject().toString());
            page = monitoringDefinitionService.getPage(new PageRequest(0, 1), filter);

            if (!page.hasContent()) {
                LOGGER.debug("Cannot add override when based does not exist Monitoring Definition {}.",
                                monitoringDefinition);
                throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                                "taf-plugin-monitoring.error.cannot.add.override.monitoring.definition",
                                new Object[0]);
            }
        }

        return monitoringDefinition;
    }

    /**
     * Builds the input for the determineimpact action from the definition and the change type. The
     * action's result is only logged, so the calling hooks return the definition whatever the
     * action reports.
     */
    protected void executeDetermineImpact(JsonNode monitoringDefinition, String changeType)
    {
        DomainService monitoredObjectsService = domainServiceFactory.get("monitoredobjects");
        DomainService monitoringDefinitionService =
                domainServiceFactory.get("monitoringdefinitions");

        // Create input Input for Resource Changed Action.
        ObjectNode resourceChangedParameters = JsonUtil.createObjectNode();

        resourceChangedParameters.set("resourceType", new TextNode("MonitoringDefinition"));
        // resourceId is copied from whatever field the monitoringdefinitions service reports as
        // its id property. If that field is absent, get returns null and Jackson stores a JSON
        // null.
        resourceChangedParameters.set("resourceId",
                        monitoringDefinition.get(monitoringDefinitionService.getIdProperty()));
        resourceChangedParameters.set("changeType", new TextNode(changeType));
        // The whole definition is embedded as given, so the action can evaluate the new content
        // and not only the id.
        resourceChangedParameters.set("resource", monitoringDefinition);

        // Invoke Resource Changed Action on Monitored Object.
        JsonNode changeImpactReturn =
                        monitoredObjectsService.executeAction("determineimpact", resourceChangedParameters);

        LOGGER.debug("Determine Impact Action {} return {}", resourceChangedParameters, changeImpactReturn);
    }

}
