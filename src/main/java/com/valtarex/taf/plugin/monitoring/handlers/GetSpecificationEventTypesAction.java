/*
 * Lists the event types referenced by the effective form of one monitoring specification, as
 * {"eventtypes": [...]}. The request goes unchanged to GetEffectiveSpecificationAction. The event
 * programmatic names are then gathered from that result's components and event collection rules,
 * and each distinct name is resolved against the eventtypes service with a one-element page query.
 * Names without a matching event type are left out.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCustomAction;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.util.StringUtils;

public class GetSpecificationEventTypesAction implements OnExecuteCustomAction {

    private static final String EVENT_TYPES = "eventtypes";

    private static final Logger LOGGER = LoggerFactory.getLogger(GetSpecificationEventTypesAction.class);

    @Autowired
    protected DomainServiceFactory factory;

    @Autowired
    private GetEffectiveSpecificationAction getEffectiveSpecificationAction;

    @Override
    public ObjectNode onExecuteCustomAction(JsonNode dataIn) {

        // The same dataIn is passed through, so it must carry the id and optional parameters that
        // action reads, and any exception it raises propagates from here.
        JsonNode effectiveSpecification = getEffectiveSpecificationAction.onExecuteCustomAction(dataIn);

        ObjectNode result = JsonNodeFactory.instance.objectNode();
        ArrayNode eventTypesResult = result.withArray(EVENT_TYPES);

        // A null result is logged and answered with the empty eventtypes array instead of an
        // error.
        if (effectiveSpecification == null) {
            LOGGER.error("Unable to find effective specification requested {}.", dataIn);
            return result;
        }

        // Search for EventProgrammaticNames in the spec and translate to EventTypes
        JsonNode components = effectiveSpecification.path("components");
        // The HashSet keeps each name once, so each event type is queried at most once even when
        // several rules share a name.
        Set<String> eventTypeProgrammaticNames = new HashSet<>();
        if (components.isArray()) {
            for (JsonNode componentElement : components) {
                JsonNode eventRules = componentElement.path("eventCollectionRules");
                if(eventRules.isArray()) {
                    eventRules.forEach(e -> {
                        String eventProgrammaticName = e.path("eventProgrammaticName").asText();
                        // Rules with an empty or absent eventProgrammaticName contribute nothing.
                        if (!StringUtils.isEmpty(eventProgrammaticName)) {
                            eventTypeProgrammaticNames.add(eventProgrammaticName);
                        }
                    });
                }
            }
        }

        DomainService eventtypesService = factory.get("eventtypes");

        eventTypeProgrammaticNames.forEach(programmaticName -> {
            JsonNode type = getEventTypeByProgrammaticName(eventtypesService, programmaticName);
            if (type != null) {
                eventTypesResult.add(type);
            }
        });

        return result;
    }

    /**
     * Reads page 0 of size one, so when several documents share the name only the first one
     * returned is used; returns null when none match.
     */
    private JsonNode getEventTypeByProgrammaticName(DomainService eventtypes, String eventTypeProgrammaticName) {
        Criteria criteria = Criteria.where("programmaticName").is(eventTypeProgrammaticName);
        Filter filter = new Filter();
        filter.setQuery(criteria.getCriteriaObject().toString());

        Page<JsonNode> nodes = eventtypes.getPage(new PageRequest(0, 1), filter);

        if (nodes.hasContent()) {
            return nodes.iterator().next();
        }
        return null;

    }

}
