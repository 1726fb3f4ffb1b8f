/*
 * Finds the alarm types whose transition rules react to event types that the monitored products
 * can raise, and returns them as {"alarmtypes": [...]}. The lookup is a chain: product template
 * tags lead to product-monitoring mapping product names, those lead to monitoring specification
 * event names, and those lead to alarm type names. Each step's Set feeds the next step's "in"
 * query. If no tags or no mapped products are found, every monitoring specification is used
 * instead. Each resulting name is then resolved to its first matching alarm type document.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import static com.valtarex.mtp.commons.json.ProjectionUtil.includeFields;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCollectionAction;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.util.StringUtils;

public class GetAlarmTypesAction implements OnExecuteCollectionAction {

    /**
     * Serves as both the response key and the domain service name given to the factory.
     */
    private static final String ALARM_TYPES = "alarmtypes";

    @Autowired
    protected DomainServiceFactory factory;

    @Override
    public JsonNode onExecuteCollectionAction(JsonNode input) {
        ObjectNode result = JsonNodeFactory.instance.objectNode();
        // withArray creates the empty array first, so the response has the key even when nothing
        // matches.
        ArrayNode alarmTypesResult = result.withArray(ALARM_TYPES);

        DomainService alarmtypes = factory.get(ALARM_TYPES);

        // The names come from a HashSet, so the order of the response array is not defined.
        Set<String> alarmTypeProgrammaticNames = getAlarmTypeProgrammaticNames(input);

        alarmTypeProgrammaticNames.forEach(programmaticName -> {
            // Makes one query per name; a name with no alarm type is skipped rather than added as
            // null.
            JsonNode type = getAlarmTypeByProgrammaticName(input, alarmtypes, programmaticName);
            if (type != null) {
                alarmTypesResult.add(type);
            }
        });

        return result;
    }

    /**
     * Serialises an equality query on programmaticName into the Filter and reads page 0 of size
     * one. When several documents share the name, only the first one the service returns is used;
     * when none match, the result is null.
     */
    protected JsonNode getAlarmTypeByProgrammaticName(JsonNode input, DomainService alarmtypes, String programmaticName) {
        Criteria criteria = Criteria.where("programmaticName").is(programmaticName);
        Filter filter = new Filter();
        filter.setQuery(criteria.getCriteriaObject().toString());

        Page<JsonNode> nodes = alarmtypes.getPage(new PageRequest(0, 1), filter);

        if (nodes.hasContent()) {
            return nodes.iterator().next();
        }
        return null;
    }

    /**
     * Selects alarm types whose transitionRules name any of the collected event names, and
     * projects only programmaticName. Because the condition uses "in", an empty event-name set
     * matches nothing and yields an empty result.
     */
    protected Set<String> getAlarmTypeProgrammaticNames(JsonNode input) {
        Set<String> alarmTypeProgrammaticNames = new HashSet<>();

        Set<String> eventTypeProgrammaticNames = getEventTypeProgrammaticNames(input);

        DomainService alarmtypes = factory.get(ALARM_TYPES);

        Criteria criteria = Criteria.where("transitionRules.eventTypeProgrammaticName").in(eventTypeProgrammaticNames);

        // The severity filter applies only when parameter.effectiveSeverityProgrammaticName is a
        // JSON array; a plain string or a missing field leaves it off. For example,
        // ["MAJOR","CRITICAL"] adds effectiveSeverityProgrammaticName in {MAJOR, CRITICAL}, ANDed
        // with the event condition, while an empty array matches nothing.
        if (input != null && input.path("parameter").path("effectiveSeverityProgrammaticName").isArray()) {
            ArrayNode severitiesNode = (ArrayNode) input.path("parameter").path("effectiveSeverityProgrammaticName");
            Set<String> severities = new HashSet<>();
            for (JsonNode severityNode : severitiesNode) {
                severities.add(severityNode.asText());
            }
            criteria = criteria.and("effectiveSeverityProgrammaticName").in(severities);
        }

        Filter filter = new Filter();
        filter.setPropertyNames(includeFields("programmaticName"));
        filter.setQuery(criteria.getCriteriaObject().toString());

        alarmtypes.forEach(filter, json -> alarmTypeProgrammaticNames.add(json.path("programmaticName").asText()));

        return alarmTypeProgrammaticNames;
    }

    /**
     * Uses the product-scoped query only when both tags and mapped product names exist. In every
     * other case it falls back to scanning all monitoring specifications.
     */
    protected Set<String> getEventTypeProgrammaticNames(JsonNode input) {
        Set<String> typeIdentifierTag = getTypeIdentifierTags(input);

        if (!typeIdentifierTag.isEmpty()) {
            Set<String> productProgrammaticNames = getProductProgrammaticName(input, typeIdentifierTag);

            if (!productProgrammaticNames.isEmpty()) {
                return getEventProgrammaticNames(input, productProgrammaticNames, typeIdentifierTag);
            } else {
                return getEventProgrammaticNames(input);
            }

        }
        return getEventProgrammaticNames(input);
    }


    /**
     * Matches a specification in one of two ways: productReferences holds one of the product names
     * and productMonitoringMappingIndependent is false or absent, or
     * directProductReferences.typeIdentifierTag holds one of the tags and that flag is true. The
     * flag therefore decides which branch can match.
     */
    protected Set<String> getEventProgrammaticNames(JsonNode input, Collection<String> productProgrammaticNames, Set<String> typeIdentifierTags) {
      DomainService monitoringspecifications = factory.get("monitoringspecifications");

      Set<String> eventProgrammaticNames = new HashSet<>();

      Filter filter = new Filter();
      Criteria query = new Criteria().orOperator(new Criteria().andOperator(Criteria.where("productReferences").in(productProgrammaticNames), new Criteria().orOperator(Criteria.where("productMonitoringMappingIndependent").is(FALSE),
          Criteria.where("productMonitoringMappingIndependent").exists(FALSE))), Criteria.where("directProductReferences.typeIdentifierTag").in(typeIdentifierTags).and("productMonitoringMappingIndependent").is(TRUE));

      filter.setPropertyNames(includeFields("components.eventCollectionRules.eventProgrammaticName"));
      filter.setQuery(query.getCriteriaObject().toString());
      monitoringspecifications.forEach(filter, o -> addEventProgrammaticNamesFromMonitoringSpecifications(input, o, eventProgrammaticNames));

      return eventProgrammaticNames;
    }
    
    /**
     * No query is set on the filter, so every monitoring specification is read.
     */
    protected Set<String> getEventProgrammaticNames(JsonNode input) {
      DomainService monitoringspecifications = factory.get("monitoringspecifications");

      Set<String> eventProgrammaticNames = new HashSet<>();

      Filter filter = new Filter();
      filter.setPropertyNames(includeFields("components.eventCollectionRules.eventProgrammaticName"));
      monitoringspecifications.forEach(filter, o -> addEventProgrammaticNamesFromMonitoringSpecifications(input, o, eventProgrammaticNames));

      return eventProgrammaticNames;
    }
    

    /**
     * Walks components[].eventCollectionRules[].eventProgrammaticName, skipping any level that is
     * not an array and any rule whose name text is empty. Duplicates collapse in the shared Set.
     */
    protected void addEventProgrammaticNamesFromMonitoringSpecifications(JsonNode input, JsonNode monitoringSpecification, Set<String> eventProgrammaticNames) {
      JsonNode components = monitoringSpecification.path("components");
      if (components.isArray()) {
        for (JsonNode componentElement : components) {
          JsonNode eventCollectionRules = componentElement.path("eventCollectionRules");
          if (eventCollectionRules.isArray()) {
            eventCollectionRules.forEach(e -> {
              String eventProgrammaticName = e.path("eventProgrammaticName").asText();
              if (!StringUtils.isEmpty(eventProgrammaticName)) {
                eventProgrammaticNames.add(eventProgrammaticName);
              }
            });
          }
        }
      }
    }

    /**
     * Collects the textual productProgrammaticName of each mapping whose typeIdentifierTag is
     * among the given tags. Without a productmonitoringmappings service the result is empty, which
     * sends the caller to the unscoped fallback.
     */
    protected Set<String> getProductProgrammaticName(JsonNode input, Set<String> typeIdentifierTag) {
        Set<String> productProgrammaticNames = new HashSet<>();

        DomainService productMonitoringMappings = factory.get("productmonitoringmappings");
        if (productMonitoringMappings != null) {
            Criteria criteria = Criteria.where("typeIdentifierTag").in(typeIdentifierTag);
            Filter filter = new Filter();
            filter.setPropertyNames(includeFields("productProgrammaticName"));
            filter.setQuery(criteria.getCriteriaObject().toString());

            productMonitoringMappings.forEach(filter, data -> {
              if (data.path("productProgrammaticName").isTextual()) {
                productProgrammaticNames.add(data.path("productProgrammaticName").asText());
              }
            });
        }

        return productProgrammaticNames;
    }

    /**
     * Reads every product template, projecting only product, and collects
     * product.typeIdentifierTag. Without a producttemplates service the set stays empty.
     */
    protected Set<String> getTypeIdentifierTags(JsonNode input) {
        Set<String> typeIdentifierTag = new HashSet<>();

        DomainService producttemplates = factory.get("producttemplates");
        if (producttemplates != null) {
            Filter filter = new Filter();
            filter.setPropertyNames(includeFields("product"));

            producttemplates.forEach(filter, data -> {
                typeIdentifierTag.add(data.path("product").path("typeIdentifierTag").asText());
            });
        }
        return typeIdentifierTag;
    }

}
