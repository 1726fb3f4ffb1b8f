// Stand-in for the host platform's API: a query on a domain service.
package com.valtarex.mtp.core.generic.data.repository;

import java.util.List;

public class Filter {

    private String query;

    private String jsonPathQuery;

    private List<String> propertyNames;

    public Filter() {
    }

    public Filter(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getJsonPathQuery() {
        return jsonPathQuery;
    }

    public void setJsonPathQuery(String jsonPathQuery) {
        this.jsonPathQuery = jsonPathQuery;
    }

    public List<String> getPropertyNames() {
        return propertyNames;
    }

    public void setPropertyNames(List<String> propertyNames) {
        this.propertyNames = propertyNames;
    }
}
