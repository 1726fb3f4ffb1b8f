package com.valtarex.taf.plugin.monitoring.services;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Criteria;

/**
 * A set of methods to retrieve a deep copy of the effective product monitoring mapping
 *
 */
public class EffectiveProductMonitoringMapping
{
    /**
     * Resolves a product monitoring mapping and replaces its monitoringDefinitionReferences with
     * one merged effectiveMonitoringDefinition.
     */
    private static final Logger LOGGER =
            LoggerFactory.getLogger(EffectiveProductMonitoringMapping.class);

    @Autowired
    private DomainServiceFactory factory;

    @Autowired
    private EffectiveMonitoringDefinition effectiveMonitoringDefinitionService;

    /**
     * Retrieve the effective product monitoring mapping for a programmatic name
     * The effective monitoring mapping maybe have multiple monitoring definitions
     * linked to it and each monitoring definition could have multiple datapoint
     * definitions linked to it.  These multiple definitions are merged together into
     * a single effective monitoring definition which is stored in the
     * effectiveMonitoringDefinition.
     *
     * @param dependencies list of items needed by this product monitoring mapping
     * @param programmaticName programmatic name for mapping
     * @return effective product monitoring mapping for programmatic name
     */
    public JsonNode getEffectiveProductMonitoringMapping(JsonNode dependencies, String programmaticName)
    {
        LOGGER.debug("Retrieving effective product monitoring mapping : {}", programmaticName);
        // A null base mapping is passed on and makes the result null.
        JsonNode productMonitoringMapping = this.getBaseProductMonitoringMapping(programmaticName);

        return this.createEffectiveProductMonitoringMapping(dependencies, productMonitoringMapping);
    }

    /**
     * Retrieve the appropriate product monitoring mapping for a programmatic name.
     * If no custom mapping all is defined it will return the existing mapping,
     * and will override an already existing mapping if an override is found.
     * @param programmaticName programmaticName mapping
     * @return the product monitoring mapping that should be used
     */
    public JsonNode getBaseProductMonitoringMapping(String programmaticName)
    {
        // Selection follows the same system, custom and override precedence as for monitoring
        // definitions.
        LOGGER.debug("Retrieving base product monitoring mapping : {}", programmaticName);
        DomainService productMonitoringMappingsService =
                this.factory.get("productmonitoringmappings");
        Filter filter = new Filter();
        filter.setQuery(Criteria.where("productProgrammaticName").is(programmaticName)
                .getCriteriaObject().toString());
        Page<JsonNode> page = productMonitoringMappingsService.getPage(new PageRequest(0, 1000), filter);

        if (!page.hasContent())
        {
            LOGGER.error("Invalid data: Product Monitoring Mapping for {} not found. Page {}",
                    programmaticName, page);
            return null;
        }

        JsonNode customProductMonitoringMapping = null;
        JsonNode systemProductMonitoringMapping = null;
        JsonNode overrideProductMonitoringMapping = null;

        // there should be at most one of each in each page
        for (JsonNode mapping : page)
        {
            // A record flagged both custom and override counts as both, and never as the system
            // record.
            boolean custom = mapping.path("custom").asBoolean(false);
            boolean override = mapping.path("override").asBoolean(false);
            if (custom) customProductMonitoringMapping = mapping;
            if (override) overrideProductMonitoringMapping = mapping;
            if (!override && !custom) systemProductMonitoringMapping = mapping;
        }

        JsonNode baseProductMonitoringMapping = null;

        // System, replaced by an override if present; otherwise custom, ignoring any override;
        // otherwise a lone override, used despite the error logged.
        if (systemProductMonitoringMapping != null)
        {
            baseProductMonitoringMapping = systemProductMonitoringMapping;
            if (customProductMonitoringMapping != null)
            {
                LOGGER.error(
                        "Invalid data: System defined and custom Product Monitoring Mapping with same id {}. Ignoring custom.",
                        programmaticName);
            }
            if (overrideProductMonitoringMapping != null)
            {
                baseProductMonitoringMapping = overrideProductMonitoringMapping;
            }
        }
        else if (customProductMonitoringMapping != null)
        {
            baseProductMonitoringMapping = customProductMonitoringMapping;
            if (overrideProductMonitoringMapping != null)
            {
                LOGGER.error(
                        "Invalid data: Override defined and custom Product Monitoring Mapping with same id {}. Ignoring override.",
                        programmaticName);
            }
        }
        else if (overrideProductMonitoringMapping != null)
        {
            // override should always have a system defined one
            baseProductMonitoringMapping = overrideProductMonitoringMapping;
            LOGGER.error(
                    "Invalid data: Override defined and no system mapping defined with the same id {}. Using override.",
                    programmaticName);
        }

        return baseProductMonitoringMapping;
    }

    /**
     * For multiple monitoring definitions refrenced by the passed in
     * product monitoring mapping it will produce an effective mapping and monitoring
     * definition to be used for monitoring
     * @param productMonitoringMapping the key data needed to retrieve and merge monitoring definition(s)
     * @return a deep copy of the passed in product monitoring mapping with the effective or merged monitoring definitions
     */
    public JsonNode createEffectiveProductMonitoringMapping(JsonNode dependencies,
            JsonNode productMonitoringMapping)
    {
        LOGGER.debug("Create effective product monitoring mapping for {}", productMonitoringMapping);

        if (productMonitoringMapping == null)
        {
            LOGGER.error(
                    "Invalid data: Unable to create effective product monitoring mapping for a non-existant product monitoring mapping (null passed).");
            return null;
        }

        // there has to be at least one monitoring definition
        JsonNode monitoringDefinitionReferences =
                productMonitoringMapping.get("monitoringDefinitionReferences");

        // An empty array is accepted here; it just yields no effectiveMonitoringDefinition.
        if (monitoringDefinitionReferences == null
                || !monitoringDefinitionReferences.isArray())
        {
            LOGGER.error(
                    "Invalid data: monitoringDefinitionReferences array is not defined or empty for Product Monitoring Mapping {}",
                    productMonitoringMapping);
            return null;
        }

        // build the effective mapping
        JsonNode overallEffectiveMonitoringDefinition = null;

        // loop over the array in reverse since last defined will be first in array
        for (int i = monitoringDefinitionReferences.size() - 1; i >= 0; i--)
        {
            // The first definition resolved is the last one in the array, and every later one is
            // merged into it, so earlier references end up ahead of it in merged arrays.
            String monitoringDefinitionProgrammaticName =
                    monitoringDefinitionReferences.get(i).asText();

            // create a link between the product monitoring mapping and monitoring definitions
            if(dependencies != null) {
                ((ArrayNode) dependencies.get("monitoringDefinitions")).add(new TextNode(monitoringDefinitionProgrammaticName));
            }

            JsonNode effectiveMonitoringDefinition =
                    this.effectiveMonitoringDefinitionService.getEffectiveMonitoringDefinition(monitoringDefinitionProgrammaticName);

            // Unresolvable references are skipped silently, but they are still recorded in
            // dependencies.
            if (effectiveMonitoringDefinition != null)
            {
                if (overallEffectiveMonitoringDefinition == null)
                {
                    overallEffectiveMonitoringDefinition = effectiveMonitoringDefinition;
                }
                else
                {
                    // merge new monitoring definition into effective monitoring definition
                    this.effectiveMonitoringDefinitionService.mergeMonitoringDefinition(
                            overallEffectiveMonitoringDefinition, effectiveMonitoringDefinition);
                }
            }
        }

        // make a deep copy to not modify the resource returned from the db
        JsonNode effectiveProductMonitoringMapping =
                JsonUtil.deepCopyJsonNode(productMonitoringMapping);

        // the references are replaced by the effective monitoring definition
        ((ObjectNode) effectiveProductMonitoringMapping).remove("monitoringDefinitionReferences");

        /**
        if monitoringDefinitionReferences is empty we will not have an
        effectiveMonitoringDefinition
         */
        if (overallEffectiveMonitoringDefinition != null)
        {
            // note that this will replace any existing effectiveMonitoringDefinition
            ((ObjectNode) effectiveProductMonitoringMapping).set("effectiveMonitoringDefinition",
                    JsonUtil.deepCopyJsonNode(overallEffectiveMonitoringDefinition));
        }

        // Returns a copy, so callers may change it without touching the stored mapping.
        return effectiveProductMonitoringMapping;
    }
}
