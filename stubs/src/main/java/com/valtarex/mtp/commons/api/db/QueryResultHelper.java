// Stand-in for the host platform's API: helpers over query results.
package com.valtarex.mtp.commons.api.db;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

public final class QueryResultHelper {

    private QueryResultHelper() {
    }

    public static Optional<JsonNode> findFirst(DomainService service, Filter filter) {
        Page<JsonNode> page = service.getPage(new PageRequest(0, 1), filter);
        return page.hasContent() ? Optional.of(page.getContent().get(0)) : Optional.empty();
    }
}
