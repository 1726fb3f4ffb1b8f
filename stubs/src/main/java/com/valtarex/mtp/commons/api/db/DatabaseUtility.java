// Stand-in for the host platform's API: database look-ups across services.
package com.valtarex.mtp.commons.api.db;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;

public final class DatabaseUtility {

    private DatabaseUtility() {
    }

    /** The first document of the service that matches the filter, or null. */
    public static JsonNode getFirstItemOnServiceByFilter(Filter filter, String serviceName,
            DomainServiceFactory factory) {
        return QueryResultHelper.findFirst(factory.get(serviceName), filter).orElse(null);
    }
}
