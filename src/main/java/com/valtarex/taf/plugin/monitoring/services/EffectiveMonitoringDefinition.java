package com.valtarex.taf.plugin.monitoring.services;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.commons.json.ResourceUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Criteria;

/**
 * A set of methods to deep copy and merge monitoring definitions
 *
 */
public class EffectiveMonitoringDefinition
{
    /**
     * Resolves monitoring definitions by programmatic name and merges several of them into one,
     * always working on copies of what the repository returns.
     */
    private static final Logger LOGGER =
            LoggerFactory.getLogger(EffectiveMonitoringDefinition.class);

    @Autowired
    private DomainServiceFactory factory;

    /**
     * Retrieve the effective monitoring definition for a programmatic name
     * @param programmaticName programmatic name for mapping
     * @return the effective monitoring definition for the programmaticName
     */
    public JsonNode getEffectiveMonitoringDefinition(String programmaticName)
    {
        LOGGER.debug("Retrieving effective monitoring definition : {}", programmaticName);
        JsonNode monitoringDefinition = this.getBaseMonitoringDefinition(programmaticName);

        // A missing base definition ends resolution here; callers receive null, not an empty
        // definition.
        if (monitoringDefinition == null) return null;

        JsonNode effectiveMonitoringDefinition =
                this.createEffectiveMonitoringDefinition(monitoringDefinition);

        return effectiveMonitoringDefinition;
    }

    /**
     * Retrieve the appropriate monitoring definition for a programmatic name.
     * If no custom definition all is defined it will return the existing definition,
     * and will override an already existing definition if an override is found.
     * @param programmaticName programmaticName definition of monitoring definition
     * @return the monitoring definition that should be used
     */
    public JsonNode getBaseMonitoringDefinition(String programmaticName)
    {
        LOGGER.debug("Retrieving base monitoring definition : {}", programmaticName);
        // Only the first 1000 matches are read; the selection below expects at most one system,
        // one custom and one override record per name.
        DomainService monitoringDefinitionsService = this.factory.get("monitoringdefinitions");
        Filter filter = new Filter();
        filter.setQuery(Criteria.where("programmaticName").is(programmaticName)
                .getCriteriaObject().toString());
        Page<JsonNode> page = monitoringDefinitionsService.getPage(new PageRequest(0, 1000), filter);
        if (!page.hasContent())
        {
            LOGGER.error("Invalid data: Monitoring definition for {} not found. Page {}",
                    programmaticName, page);
            return null;
        }
        else
        {
            JsonNode customMonitoringDefinition = null;
            JsonNode systemMonitoringDefinition = null;
            JsonNode overrideMonitoringDefinition = null;

            // there should be at most one of each in each page
            for (JsonNode definition : page)
            {
                // A record flagged both custom and override counts as both, and never as the
                // system record.
                boolean custom = definition.path("custom").asBoolean(false);
                boolean override = definition.path("override").asBoolean(false);
                if (custom) customMonitoringDefinition = definition;
                if (override) overrideMonitoringDefinition = definition;
                if (!override && !custom) systemMonitoringDefinition = definition;
            }

            JsonNode baseMonitoringDefinition = null;
            // Precedence: system, replaced by an override if present, with any custom ignored;
            // otherwise custom, with any override ignored; otherwise a lone override, logged as
            // invalid but used.
            if (systemMonitoringDefinition != null)
            {
                baseMonitoringDefinition = systemMonitoringDefinition;
                if (customMonitoringDefinition != null)
                {
                    LOGGER.error(
                            "Invalid data: System defined and custom Monitoring definition with same id {}. Ignoring custom.",
                            programmaticName);
                }
                if (overrideMonitoringDefinition != null)
                {
                    baseMonitoringDefinition = overrideMonitoringDefinition;
                }
            }
            else if (customMonitoringDefinition != null)
            {
                baseMonitoringDefinition = customMonitoringDefinition;
                if (overrideMonitoringDefinition != null)
                {
                    LOGGER.error(
                            "Invalid data: Override defined and custom Monitoring definition with same id {}. Ignoring override.",
                            programmaticName);
                }
            }
            else if (overrideMonitoringDefinition != null)
            {
                // override should always have a system defined one
                baseMonitoringDefinition = overrideMonitoringDefinition;
                LOGGER.error(
                        "Invalid data: Override defined and no system definition defined with the same id {}. Using override.",
                        programmaticName);
            }

            // Null only when no record in the page is system, custom or override, which the flags
            // above make impossible for a non-empty page.
            return baseMonitoringDefinition;
        }
    }

    /**
     * Create effective monitoring definition for passed in definition by
     * retrieving the effective datapoint definition for each datapoint mapping and
     * overriding the default datapoint definition retrieved.
     * @param monitoringDefinition base monitoring definition
     * @return a deep copy of the passed in definition with the effective or
     *         merged datapoint definitions
     */
    public JsonNode createEffectiveMonitoringDefinition(JsonNode monitoringDefinition)
    {
        LOGGER.debug("Create effective monitoring definition for {}", monitoringDefinition);
        // make a deep copy of the monitoring definition before making any changes
        JsonNode effectiveMonitoringDefinition = JsonUtil.deepCopyJsonNode(monitoringDefinition);
        JsonNode components = effectiveMonitoringDefinition.get("components");
        if (components == null)
        {
            // No components
            LOGGER.error("Invalid data: Monitoring Definition does not contain any components {}.",
                    effectiveMonitoringDefinition);
            // Returned as is, without datapoint definitions, rather than null.
            return effectiveMonitoringDefinition;
        }

        DomainService datapointDefinitionService = this.factory.get("datapointdefinitions");

        for (JsonNode component : components)
        {
            JsonNode datapointMappings = component.path("mappings").path("datapointMappings");
            // Components without datapoint mappings are left untouched.
            if (datapointMappings.isMissingNode()) continue;

            for (JsonNode datapointMapping : datapointMappings)
            {
                // Each mapping must carry datapointProgrammaticName; a mapping without it makes
                // get return null and this line throw.
                String datapointProgrammaticName =
                        datapointMapping.get("datapointProgrammaticName").asText();

                Filter filter = new Filter();
                filter.setQuery(Criteria.where("programmaticName").is(datapointProgrammaticName)
                        .getCriteriaObject().toString());
                // Only the first matching datapoint definition is used, with no system, custom or
                // override selection as for monitoring definitions.
                Page<JsonNode> page = datapointDefinitionService.getPage(new PageRequest(0, 1000), filter);

                if (!page.hasContent())
                {
                    LOGGER.error("Invalid data: Datapoint Definition for {} not found. Page {}",
                            datapointProgrammaticName, page);
                    // An unknown datapoint keeps whatever datapointDefinition the mapping already
                    // had, so its override is not merged with a base.
                    continue; // skip this datapoint definition
                }

                // Private fields are dropped from the copy before it is embedded in the mapping.
                JsonNode datapointDefinition =
                        ResourceUtil.copyWithoutPrivateFields(page.getContent().get(0));

                // merge in overrides if they exist
                JsonNode datapointDefinitionOverride = datapointMapping.get("datapointDefinition");

                JsonNode mergedDatapointDefinition = datapointDefinition;

                if (datapointDefinitionOverride != null)
                {
                    // The mapping's own datapointDefinition is applied on top of the stored one,
                    // so it is replaced by the merged result below.
                    mergedDatapointDefinition = JsonUtil.merge(datapointDefinition,
                            datapointDefinitionOverride);
                }

                ((ObjectNode) datapointMapping).set("datapointDefinition",
                        mergedDatapointDefinition);
            }
        }

        return effectiveMonitoringDefinition;
    }

    /**
     * Merge a monitoring definition into an updated monitoring definition.  This is used when multiple
     * monitoring definitions are supporting a single product monitoring mapping.  Every component in
     * every monitoring definition will be the same, and the datapoint mappings will be different including
     * all overrides.
     *
     * @param updated monitoring definition to update and merge into
     * @param updates monitoring definition to be merged in
     */
    public void mergeMonitoringDefinition(JsonNode updated, JsonNode updates)
    {
        // set name and programmatic name to MULTIPLE
        ((ObjectNode) updated).set("name", new TextNode("MULTIPLE_MERGED"));
        ((ObjectNode) updated).set("programmaticName", new TextNode("MULTIPLE_MERGED"));

        // Parameters, then components, are merged; either may be missing on one or both sides.
        JsonNode updatedParameters = updated.get("parameters");
        JsonNode updatesParameters = updates.get("parameters");

        ArrayNode mergedParameters =
                this.mergeParameters((ArrayNode) updatedParameters, (ArrayNode) updatesParameters);

        // A null result means neither side had the array, so the field stays absent.
        if (mergedParameters != null) ((ObjectNode) updated).set("parameters", mergedParameters);

        JsonNode updatedComponents = updated.get("components");
        JsonNode updatesComponents = updates.get("components");

        ArrayNode mergedComponents =
                this.mergeComponents((ArrayNode) updatedComponents, (ArrayNode) updatesComponents);

        if (mergedComponents != null) ((ObjectNode) updated).set("components", mergedComponents);
    }

    /**
     * Components are matched by componentType. Entries from updates come first, matched ones
     * having been merged in place into the updated element, which findMatch takes out of updated;
     * then the unmatched rest of updated is appended. Each component appears once. Example:
     * updated [A, C], updates [A, B] gives [A, B, C].
     */
    public ArrayNode mergeComponents(ArrayNode updatedComponents, ArrayNode updatesComponents)
    {
        if (updatedComponents == null && updatesComponents == null)
        {
            return null;
        }
        else if (updatesComponents == null)
        {
            // If only one side has components, a deep copy of it is returned, so the result never
            // aliases the input.
            return (ArrayNode) JsonUtil.deepCopyJsonNode(updatedComponents);
        }
        else if (updatedComponents == null)
        {
            return (ArrayNode) JsonUtil.deepCopyJsonNode(updatesComponents);
        }

        ArrayNode mergedComponents = JsonNodeFactory.instance.arrayNode();
        Iterator<JsonNode> componentsIterator = updatesComponents.iterator();

        while (componentsIterator.hasNext())
        {
            JsonNode componentNode = componentsIterator.next();
            JsonNode matchFound =
                    JsonUtil.findMatch(updatedComponents, componentNode, "componentType", true);

            if (matchFound == null)
            {
                // Unmatched nodes are added without copying, so the result shares them with
                // updates.
                mergedComponents.add(componentNode);
            }
            else
            {
                this.mergeComponentMapping(matchFound, componentNode);
                mergedComponents.add(matchFound);
            }
        }

        mergedComponents.addAll(updatedComponents);

        return mergedComponents;
    }

    /**
     * Datapoint mappings are keyed by datapointProgrammaticName and event mappings by
     * eventProgrammaticName.
     */
    public void mergeMonitoringMappings(JsonNode updated, JsonNode updates)
    {
        // Both arguments must be non-null object nodes.
        JsonNode updatedDatapointMappings = updated.get("datapointMappings");
        JsonNode updatesDatapointMappings = updates.get("datapointMappings");

        ArrayNode mergedDatapointMappings =
                this.mergeArrayNode((ArrayNode) updatedDatapointMappings,
                        (ArrayNode) updatesDatapointMappings, "datapointProgrammaticName");

        if (mergedDatapointMappings != null)
            ((ObjectNode) updated).set("datapointMappings", mergedDatapointMappings);

        JsonNode updatedEventMappings = updated.get("eventMappings");
        JsonNode updatesEventMappings = updates.get("eventMappings");

        ArrayNode mergedEventMappings = this.mergeArrayNode((ArrayNode) updatedEventMappings,
                (ArrayNode) updatesEventMappings, "eventProgrammaticName");

        if (mergedEventMappings != null)
            ((ObjectNode) updated).set("eventMappings", mergedEventMappings);
    }

    /**
     * Merges two arrays by keyName: each element of updates is merged onto its match in updated,
     * which findMatch takes out of updated, else added as is; then the unmatched rest of updated
     * is appended. Example: updated [x, z], updates [x', y] gives [merge(x, x'), y, z].
     */
    public ArrayNode mergeArrayNode(ArrayNode updated, ArrayNode updates, String keyName)
    {
        if (updated == null && updates == null)
        {
            return null;
        }
        else if (updates == null)
        {
            return (ArrayNode) JsonUtil.deepCopyJsonNode(updated);
        }
        else if (updated == null)
        {
            return (ArrayNode) JsonUtil.deepCopyJsonNode(updates);
        }

        ArrayNode merged = JsonNodeFactory.instance.arrayNode();

        for (JsonNode node : updates)
        {
            JsonNode matchFound = JsonUtil.findMatch(updated, node, keyName, true);

            if (matchFound == null)
            {
                merged.add(node);
            }
            else
            {
                merged.add(JsonUtil.merge(matchFound, node));
            }
        }

        merged.addAll(updated);

        return merged;
    }

    public void mergeComponentMapping(JsonNode updated, JsonNode updates)
    {
        // just update count, no idea if it makes sense to remove the count entirely
        JsonNode countNode = updates.get("count");
        // A count in updates replaces the one in updated; an absent count leaves the existing
        // value.
        if (countNode != null) ((ObjectNode) updated).set("count", countNode);

        JsonNode updatedMappings = updated.get("mappings");
        JsonNode updatesMappings = updates.get("mappings");

        // Where one side has no mappings, the merged component keeps the other side's.
        if (updatedMappings == null)
        {
            if (updatesMappings != null)
                ((ObjectNode) updated).set("mappings", JsonUtil.deepCopyJsonNode(updatesMappings));
        }
        else if (updatesMappings != null)
        {
            this.mergeMonitoringMappings(updatedMappings, updatesMappings);
        }
    }

    /**
     * Same scheme as mergeArrayNode, with parameters matched by their definition field.
     */
    public ArrayNode mergeParameters(ArrayNode updatedParameters, ArrayNode updatesParameters)
    {
        if (updatedParameters == null && updatesParameters == null)
        {
            return null;
        }
        else if (updatesParameters == null)
        {
            return (ArrayNode) JsonUtil.deepCopyJsonNode(updatedParameters);
        }
        else if (updatedParameters == null)
        {
            return (ArrayNode) JsonUtil.deepCopyJsonNode(updatesParameters);
        }

        ArrayNode mergedParameters = JsonNodeFactory.instance.arrayNode();
        Iterator<JsonNode> parametersIterator = updatesParameters.iterator();

        while (parametersIterator.hasNext())
        {
            JsonNode parameterNode = parametersIterator.next();
            JsonNode matchFound =
                    JsonUtil.findMatch(updatedParameters, parameterNode, "definition", true);

            if (matchFound == null)
            {
                mergedParameters.add(parameterNode);
            }
            else
            {
                mergedParameters.add(JsonUtil.merge(matchFound, parameterNode));
            }
        }

        mergedParameters.addAll(updatedParameters);

        return mergedParameters;
    }
}
