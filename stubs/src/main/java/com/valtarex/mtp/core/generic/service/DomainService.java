// Stand-in for the host platform's API: a named service of JSON documents.
package com.valtarex.mtp.core.generic.service;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.function.Consumer;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface DomainService {

    String getIdProperty();

    JsonNode create(JsonNode resource);

    /** Null when no document has this id. */
    JsonNode getById(String id, List<String> propertyNames);

    /** A null filter matches every document. */
    Page<JsonNode> getPage(Pageable pageable, Filter filter);

    void forEach(Filter filter, Consumer<JsonNode> consumer);

    JsonNode putUpdate(String id, JsonNode resource);

    JsonNode patchUpdate(String id, JsonNode patch);

    void delete(String id);

    void delete(Filter filter);

    void deleteAll();

    /** An action on one document. */
    JsonNode executeAction(String id, String action, JsonNode parameter);

    /** An action on the collection. */
    JsonNode executeAction(String action, JsonNode parameter);
}
