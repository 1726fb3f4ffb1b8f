/*
 * Returns the full event type documents for a typeIdentifierTag, rather than just their names, as
 * {"eventtypes": [...]}. It takes the name set from the inherited cache and resolves each name
 * against the eventtypes service with a one-element page query. Only the names are cached; the
 * type documents are fetched again on every call.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Criteria;

public class GetEventTypesAction extends GetEventProgrammaticNamesAction {

    private static final String EVENT_TYPES = "eventtypes";

    @Override
    public JsonNode onExecuteCollectionAction(JsonNode dataIn) {
        String typeIdentifierTag = dataIn.path("parameter").path("typeIdentifierTag").asText();

        ObjectNode result = JsonNodeFactory.instance.objectNode();
        ArrayNode eventTypesResult = result.withArray(EVENT_TYPES);

        // Uses the inherited cache and loader; an empty set leaves the eventtypes array empty.
        Set<String> eventTypeProgrammaticNames = typeIdentifierTagToEventProgrammaticNames.getUnchecked(typeIdentifierTag);

        DomainService eventtypesService = factory.get("eventtypes");

        // Makes one query per cached name; names without a matching event type are left out.
        eventTypeProgrammaticNames.forEach(programmaticName -> {
            JsonNode type = getEventTypeByProgrammaticName(eventtypesService, programmaticName);
            if (type != null) {
                eventTypesResult.add(type);
            }
        });

        return result;
    }

    /**
     * Returns the first document whose programmaticName matches, or null when the page is empty.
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
