/*
 * Maps a typeIdentifierTag request parameter to event programmatic names and returns them as
 * {"eventprogrammaticnames": [...]}. Lookups go through a Guava LoadingCache. On a miss, the
 * loader finds the product names mapped to exactly that tag in productmonitoringmappings, then the
 * monitoringspecifications whose productReferences include one of them, and gathers the names from
 * their event collection rules. The cache field is protected so GetEventTypesAction can read the
 * same loaded sets.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import static com.valtarex.mtp.commons.json.ProjectionUtil.includeFields;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCollectionAction;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.util.StringUtils;

/**
 * Returns the event programmatic names for the request's typeIdentifierTag, cached per tag for up
 * to 5 minutes after they are loaded, with at most 1000 tags.
 */
public class GetEventProgrammaticNamesAction implements OnExecuteCollectionAction {

    private static final String EVENT_PROGRAMMATIC_NAMES = "eventprogrammaticnames";

    private static final int MAX_CACHE_TIME_IN_MIN = 5;

    @Autowired
    protected DomainServiceFactory factory;

    /**
     * The cache is built during construction, but the loader reads factory only when a tag is
     * first requested, after injection. A loaded Set is stored as is and handed to every later
     * caller of that tag, so callers must only iterate it; the empty case is an immutable set.
     */
    protected LoadingCache<String, Set<String>> typeIdentifierTagToEventProgrammaticNames = buildtypeIdentifierTagToEventProgrammaticNames();

    @Override
    public JsonNode onExecuteCollectionAction(JsonNode dataIn) {
        String typeIdentifierTag = dataIn.path("parameter").path("typeIdentifierTag").asText();

        ObjectNode result = JsonNodeFactory.instance.objectNode();
        ArrayNode eventProgrammaticNames = result.withArray(EVENT_PROGRAMMATIC_NAMES);

        // getUnchecked loads on a miss and wraps any exception from the loader in Guava's
        // UncheckedExecutionException.
        typeIdentifierTagToEventProgrammaticNames.getUnchecked(typeIdentifierTag).forEach(programmaticName -> {
            eventProgrammaticNames.add(programmaticName);
        });

        return result;
    }

    private LoadingCache<String, Set<String>> buildtypeIdentifierTagToEventProgrammaticNames() {
        // Until an entry expires or is evicted, changes to mappings or specifications are not
        // visible for that tag.
        return CacheBuilder.newBuilder().maximumSize(1000).expireAfterWrite(MAX_CACHE_TIME_IN_MIN, TimeUnit.MINUTES).build(new CacheLoader<String, Set<String>>() {
            @Override
            public Set<String> load(String typeIdentifierTag) throws Exception {
                Set<String> monitoringDefintionProgrammaticNames = getMonitoringDefintionProgrammaticNames(typeIdentifierTag);

                // If the typeIdentifierTag is known, but no Product-Monitoring Mapping was found, no
                // event programmatic names should be returned
                Set<String> eventProgrammaticNames = monitoringDefintionProgrammaticNames.isEmpty() ? Collections.emptySet() : getEventProgrammaticNames(monitoringDefintionProgrammaticNames);
                return eventProgrammaticNames;
            }
        });
    }

    /**
     * Matches specifications whose productReferences contain any of the mapped product names,
     * projecting only the event name path. No flag condition is applied here.
     */
    private Set<String> getEventProgrammaticNames(Collection<String> monitoringDefintionProgrammaticNames) {
        DomainService monitoringdefinitions = factory.get("monitoringspecifications");

        Set<String> eventProgrammaticNames = new HashSet<>();

        Filter filter = new Filter();
        Criteria query = Criteria.where("productReferences").in(monitoringDefintionProgrammaticNames);

        filter.setPropertyNames(includeFields("components.eventCollectionRules.eventProgrammaticName"));
        filter.setQuery(query.getCriteriaObject().toString());
        monitoringdefinitions.forEach(filter, o -> addEventProgrammaticNamesFromMonitoringSpecifications(o, eventProgrammaticNames));

        return eventProgrammaticNames;
    }

    /**
     * Skips any level that is not an array and any rule whose name text is empty; duplicates
     * collapse in the Set.
     */
    private void addEventProgrammaticNamesFromMonitoringSpecifications(JsonNode monitoringSpecification, Set<String> eventProgrammaticNames) {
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
     * Uses exact equality on typeIdentifierTag and keeps only textual productProgrammaticName
     * values. An empty result makes the loader cache an empty set for the tag.
     */
    private Set<String> getMonitoringDefintionProgrammaticNames(String typeIdentifierTag) {
        DomainService productmonitoringmappings = factory.get("productmonitoringmappings");
        Set<String> monitoredDefinitions = new HashSet<>();

        Filter filter = new Filter();
        Criteria query = Criteria.where("typeIdentifierTag").is(typeIdentifierTag);

        filter.setQuery(query.getCriteriaObject().toString());
        filter.setPropertyNames(includeFields("productProgrammaticName"));

        productmonitoringmappings.forEach(filter, data -> {
          if (data.path("productProgrammaticName").isTextual()) {
            monitoredDefinitions.add(data.path("productProgrammaticName").asText());
          }
        });

        return monitoredDefinitions;
    }

}
