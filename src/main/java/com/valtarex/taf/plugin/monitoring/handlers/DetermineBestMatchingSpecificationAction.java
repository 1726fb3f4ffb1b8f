/*
 * Finds the one monitoring specification that best fits a device described in "parameter" by
 * protocol identifier, type identifier tag, management module and version. It first looks for a
 * sharable, mapping-independent specification with a directProductReferences element matching the
 * device. Only if there is none does it fall back to a product monitoring mapping resolved through
 * EffectiveMonitoringSpecification, taking a specification that references that mapping's product.
 * The fallback also uses DetermineSpecificationsAction to confirm that the mapping references at
 * least one existing monitoring definition. Each lookup reads one record from the first page and
 * returns it, or returns null when nothing fits.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCollectionAction;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.taf.plugin.monitoring.services.EffectiveMonitoringSpecification;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Criteria;

public class DetermineBestMatchingSpecificationAction implements OnExecuteCollectionAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(DetermineBestMatchingSpecificationAction.class);

    @Autowired
    private DomainServiceFactory factory;

    @Autowired
    private EffectiveMonitoringSpecification effectiveMonitoringSpecificationService;

    @Autowired
    private DetermineSpecificationsAction determineSpecificationsAction;

    @Override
    public ObjectNode onExecuteCollectionAction(JsonNode dataIn) {

        LOGGER.debug("Determine Best Matching Specification dataIn {}", dataIn);

        JsonNode criteria = dataIn.get("parameter");
        // Direct references are tried first. A null here hands the decision to the mapping route,
        // and a null from both routes is returned as it is.
        ObjectNode matchingSpecification = bestMatchingSpecificationByDirectProductReferences(criteria);

        if (matchingSpecification == null)
            matchingSpecification = bestMatchingSpecificationByProductMappings(criteria);

        LOGGER.debug("Best Matching Specification for criteria {} is {}", criteria, matchingSpecification);

        return matchingSpecification;
    }

    ObjectNode bestMatchingSpecificationByProductMappings(JsonNode criteria) {
        // Missing criteria fields become null rather than empty text, and they are passed to the
        // mapping lookup in that form.
        String protocolIdentifier = criteria.path("protocolIdentifier").asText(null);
        String typeIdentifierTag = criteria.path("typeIdentifierTag").asText(null);
        String managementModule = criteria.path("managementModule").asText(null);
        String managementModuleVersion = criteria.path("managementModuleVersion").asText(null);

        JsonNode productMapping = effectiveMonitoringSpecificationService.determineProductMapping(protocolIdentifier, typeIdentifierTag,
                    managementModule, managementModuleVersion);
        // A null here means no product mapping fits the criteria, so this route yields no
        // specification.
        if (productMapping == null) {
            LOGGER.debug("Unable to determine product mapping using following criteria {}",  criteria);
            return null;
        }

        // A mapping whose referenced definitions all fail to resolve counts as no match, so no
        // specification is returned for it.
        if (!determineSpecificationsAction.anyDefinitionsDefinedForMapping(productMapping)) {
            LOGGER.debug("No Monitoring Definitions defined for Product Monitoring Mapping {}",  productMapping);
            return null;
        }

        String productMappingProgrammaticName = productMapping.path("productProgrammaticName").asText();

        DomainService monitoringSpecificationsService = factory.get("monitoringspecifications");
        Filter filter = new Filter();
        // Matches specifications whose productReferences contain the mapping's product
        // programmatic name.
        filter.setQuery(Criteria.where("productReferences").is(productMappingProgrammaticName).getCriteriaObject().toString());
        // Only one row of the first page is read, so when several specifications reference the
        // same product, whichever one the repository returns first is used.
        Page<JsonNode> page = monitoringSpecificationsService.getPage(new PageRequest(0, 1), filter);
        if (!page.hasContent()) {
            LOGGER.debug("No Monitoring Specifications for Product Monitoring Mapping {}",  productMappingProgrammaticName);
            return null;
        }

        return (ObjectNode)page.getContent().get(0);
    }

    ObjectNode bestMatchingSpecificationByDirectProductReferences(JsonNode criteria) {
        String protocolIdentifier = criteria.path("protocolIdentifier").asText(null);
        String typeIdentifierTag = criteria.path("typeIdentifierTag").asText(null);
        String managementModule = criteria.path("managementModule").asText(null);
        String managementModuleVersion = criteria.path("managementModuleVersion").asText(null);

        DomainService monitoringSpecificationsService = factory.get("monitoringspecifications");
        Filter filter = new Filter();
        // The chain ends at the "directProductReferences" key with no value yet. The elemMatch
        // below supplies it, which requires a single array element to meet all the sub-conditions
        // together rather than spreading them across elements.
        Criteria filterCriteria = Criteria.where("protocolIdentifier").is(protocolIdentifier).and("sharable").is(true).and("productMonitoringMappingIndependent").is(true).and("directProductReferences");

        // The version joins the element match only when it is non-empty. For example, criteria
        // with module "M" and version "" match any element with the same tag and module "M",
        // whatever its version.
        if(managementModuleVersion != null && !managementModuleVersion.isEmpty()) {
            filterCriteria = filterCriteria.elemMatch(
                    Criteria.where("typeIdentifierTag").is(typeIdentifierTag)
                            .and("managementModule").is(managementModule)
                            .and("managementModuleVersion").is(managementModuleVersion));
        } else {
            filterCriteria = filterCriteria.elemMatch(
                    Criteria.where("typeIdentifierTag").is(typeIdentifierTag)
                            .and("managementModule").is(managementModule));
        }
        filter.setQuery(filterCriteria.getCriteriaObject().toString());
        // As in the mapping route, only the first matching specification is returned, and an empty
        // page means null.
        Page<JsonNode> page = monitoringSpecificationsService.getPage(new PageRequest(0, 1), filter);
        if (!page.hasContent()) {
            LOGGER.debug("No Monitoring Specifications for Direct Product References {}",  criteria);
            return null;
        }

        return (ObjectNode)page.getContent().get(0);
    }
}
