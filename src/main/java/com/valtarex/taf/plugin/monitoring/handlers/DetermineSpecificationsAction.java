/*
 * Lists the monitoring specifications that reference each product monitoring mapping fitting a
 * device description. The entry point first picks the most precise mapping filter that matches
 * anything. It starts from the type identifier tag plus management module and version, then drops
 * the version, and finally falls back to the tag alone without testing it. A matching mapping is
 * skipped when an override replaces it, when none of its referenced monitoring definitions exist,
 * or when no specification references its product. Otherwise the mapping is added as a deep copy,
 * together with copies of its specifications that are not themselves overridden. The result is an
 * object holding one array, specificationsByProductMappings.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCollectionAction;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Criteria;

public class DetermineSpecificationsAction implements OnExecuteCollectionAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(DetermineSpecificationsAction.class);

    @Autowired
    private DomainServiceFactory factory;

    /**
     * The order matters: filters take keys from the front of this list, and each less precise
     * filter drops the last remaining key, so the version goes before the module.
     */
    private static final List<String> optionalKeys = new ArrayList<>();
    static {
        optionalKeys.add("managementModule");
        optionalKeys.add("managementModuleVersion");
    }

    @Override
    public ObjectNode onExecuteCollectionAction(JsonNode dataIn) {

        LOGGER.debug("Determine Specifications dataIn {}", dataIn);

        Filter filter = useCorrectFilterForKey(dataIn);

        return determineSpecifications(filter);
    }

    /**
     * Each mapping that the filter matches goes through
     * determineMappingAndSpecificationForMapping, which appends to the shared array. A filter that
     * matches nothing gives an empty array.
     */
    ObjectNode determineSpecifications(Filter productMappingsFilter) {
        DomainService monitoringSpecificationsService = factory.get("monitoringspecifications");

        ObjectNode specifications = JsonNodeFactory.instance.objectNode();

        ArrayNode specificationsByProductMappings = specifications.putArray("specificationsByProductMappings");

        DomainService productMonitoringMappingsService = factory.get("productmonitoringmappings");
        productMonitoringMappingsService.forEach(productMappingsFilter, productMonitoringMapping -> {
                    determineMappingAndSpecificationForMapping(specificationsByProductMappings, productMonitoringMapping, productMonitoringMappingsService, monitoringSpecificationsService);
                }

        );

        return specifications;
    }

    private void determineMappingAndSpecificationForMapping(ArrayNode specificationsByProductMappings,
                                                            JsonNode productMonitoringMapping, DomainService productMonitoringMappingsService, DomainService monitoringSpecificationsService) {
        String productMappingProgrammaticName = productMonitoringMapping.get("productProgrammaticName").asText();

        // A mapping that is neither custom nor an override is left out whenever an override
        // mapping with the same productProgrammaticName exists.
        if (overrideExist(productMonitoringMapping, "productProgrammaticName", productMonitoringMappingsService)) {
            return;
        }

        if (!anyDefinitionsDefinedForMapping(productMonitoringMapping)) {
            LOGGER.debug("No Monitoring Definitions defined for Product Monitoring Mapping {}", productMappingProgrammaticName);
            return;
        }

        Filter filter = new Filter();
        filter.setQuery(Criteria.where("productReferences").is(productMappingProgrammaticName).getCriteriaObject().toString());

        // This single-row read only checks that at least one specification references the product.
        // The forEach below then reads all of them with the same filter.
        Page<JsonNode> page = monitoringSpecificationsService.getPage(new PageRequest(0, 1), filter);
        if (!page.hasContent()) {
            LOGGER.debug("No Monitoring Specifications for Product Monitoring Mapping {}", productMappingProgrammaticName);
            return;
        }

        ObjectNode specificationsByProductMapping = JsonNodeFactory.instance.objectNode();
        ArrayNode specificationsForMapping = specificationsByProductMapping.putArray("specifications");
        specificationsByProductMapping.set("productMonitoringMapping", productMonitoringMapping.deepCopy());
        // The entry is appended before its specifications are collected. It therefore stays in the
        // result, with an empty "specifications" array, even if every specification turns out to
        // be overridden.
        specificationsByProductMappings.add(specificationsByProductMapping);
        monitoringSpecificationsService.forEach(filter, specification -> {
            if (!overrideExist(specification, "programmaticName", monitoringSpecificationsService)) {
                specificationsForMapping.add(specification.deepCopy());
            }
        });
    }

    /**
     * Custom records and override records are never treated as replaced, and both flags must be
     * present because they are read with get. Any other record counts as replaced when the same
     * service holds a record with the same value under programmaticPropertyName and override set
     * to true. For example, a specification with custom false, override false and programmaticName
     * "X" is replaced if a record with programmaticName "X" and override true exists.
     */
    protected boolean overrideExist(JsonNode resource, String programmaticPropertyName, DomainService service) {

        boolean custom = resource.get("custom").asBoolean();
        boolean override = resource.get("override").asBoolean();

        if (custom || override) {
            return false;
        }

        Filter filter = new Filter();
        Criteria filterCriteria = Criteria.where(programmaticPropertyName)
                .is(resource.path(programmaticPropertyName).asText(null));
        filterCriteria = filterCriteria.and("override").is(true);
        filter.setQuery(filterCriteria.getCriteriaObject().toString());
        Page<JsonNode> page = service.getPage(new PageRequest(0, 1), filter);
        if (page.hasContent()) {
            return true;
        }

        return false;
    }

    /**
     * Returns true as soon as one referenced definition name resolves, and this check is also used
     * by DetermineBestMatchingSpecificationAction. An empty array, or one in which no name
     * resolves, gives false. A missing or non-array field logs an error and also gives false.
     */
    protected boolean anyDefinitionsDefinedForMapping(JsonNode productMonitoringMapping) {

        DomainService monitoringDefinitionsService = factory.get("monitoringdefinitions");

        String productMappingProgrammaticName = productMonitoringMapping.get("productProgrammaticName").asText();
        JsonNode monitoringDefinitionReferences = productMonitoringMapping.path("monitoringDefinitionReferences");
        if (!monitoringDefinitionReferences.isArray()) {
            LOGGER.error("Invalid data: monitoringDefinitionReferences array is not defined or empty for Product Monitoring Mapping {}", productMonitoringMapping);
            return false;
        }

        // The loop stops at the first resolvable reference, so later references are not looked up.
        for (JsonNode monitoringDefinition : monitoringDefinitionReferences) {
            Filter filter = new Filter();
            filter.setQuery(Criteria.where("programmaticName").is(monitoringDefinition.asText()).getCriteriaObject().toString());

            Page<JsonNode> page = monitoringDefinitionsService.getPage(new PageRequest(0, 1), filter);
            if (page.hasContent()) {
                return true;
            }

            LOGGER.debug("Monitoring Definition {} not found, referenced by Product Monitoring Mapping {}", monitoringDefinition.asText(), productMappingProgrammaticName);
        }

        return false;
    }

    /**
     * Tries filters from most to least precise and returns the first one that matches at least one
     * mapping. For example, with tag T, module M and version V, it tests {T,M,V}, then {T,M}, and
     * otherwise returns {T} without testing it.
     */
    Filter useCorrectFilterForKey(JsonNode dataIn) {
        DomainService productMonitoringMappingsService = factory.get("productmonitoringmappings");

        for (int i = 0; i < optionalKeys.size(); i++) {
            Filter precisionFilter = generateFilter(dataIn, i);

            Page<JsonNode> testResult = productMonitoringMappingsService.getPage(new PageRequest(0, 1), precisionFilter);
            if (testResult.hasContent())
                return precisionFilter;
        }

        // no match return the least precise filter
        return generateFilter(dataIn, optionalKeys.size());
    }

    /**
     * iterations is the number of optional keys dropped from the end of the list. With two keys, 0
     * keeps both, 1 keeps only the module, and 2 keeps only the tag.
     */
    private Filter generateFilter(JsonNode dataIn, int iterations) {
        Criteria filterCriteria = Criteria.where("typeIdentifierTag").is(dataIn.path("parameter").path("typeIdentifierTag").asText(null));
        for (int i = 0; i < optionalKeys.size() - iterations; i++) {
            String optionalKey = optionalKeys.get(i);
            String value = dataIn.path("parameter").path(optionalKey).asText(null);
            // An empty or missing value stops any further keys from being added, so a blank module
            // also drops the version even when one is given. For example, module "" with version V
            // gives a tag-only filter.
            if (StringUtils.isEmpty(value)) {
                break;
            }
            filterCriteria = filterCriteria.and(optionalKey).is(value);
        }

        Filter filter = new Filter();
        filter.setQuery(filterCriteria.getCriteriaObject().toString());
        return filter;
    }
}
