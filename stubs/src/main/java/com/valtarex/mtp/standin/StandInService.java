// Stand-in for the host platform: one domain service, kept in a collection of the in-process MongoDB server,
// that runs the hooks and actions the plug-in descriptor binds to it.
package com.valtarex.mtp.standin;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnAfterCreate;
import com.valtarex.mtp.core.generic.handlers.OnAfterDelete;
import com.valtarex.mtp.core.generic.handlers.OnAfterQuery;
import com.valtarex.mtp.core.generic.handlers.OnAfterUpdate;
import com.valtarex.mtp.core.generic.handlers.OnBeforeCreate;
import com.valtarex.mtp.core.generic.handlers.OnBeforeDelete;
import com.valtarex.mtp.core.generic.handlers.OnBeforeUpdate;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCollectionAction;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCustomAction;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.spi.json.JacksonJsonNodeJsonProvider;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;
import com.mongodb.BasicDBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Projections;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.json.JsonMode;
import org.bson.json.JsonParseException;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;

/**
 * Creates, updates, deletes, reads by id and pages pass through the hook beans in root-first
 * order, and each matching hook's non-null result replaces the data. A typed service stamps new
 * documents with its last type and its whole type list, and it limits reads, queries and deletes
 * to documents whose list holds its own type, so a parent service also sees its children's
 * documents. A put keeps the stored type fields when the new body lacks them, and a patch merges
 * into the stored document before it puts. Actions go to the host's functions first, else to the
 * bean bound to the action, with a 404 where the document or the binding is missing. Queries parse
 * the filter as JSON, falling back to the legacy relaxed parser, sort and project in the database,
 * apply any JSONPath query to the whole result and then page in memory.
 */
public class StandInService implements DomainService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final Configuration JSON_PATH = Configuration.builder()
            .jsonProvider(new JacksonJsonNodeJsonProvider()).mappingProvider(new JacksonMappingProvider()).build();

    private static final JsonWriterSettings RELAXED = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

    private final Host host;

    private final MongoCollection<Document> collection;

    /** Types from the root service's down to this one's; empty for an untyped service. */
    private final List<String> hierarchy;

    /** Hook bean names, the root service's first. */
    private final List<String> hooks;

    /** Action name to bean name, a service's own binding over its ancestors'. */
    private final Map<String, String> actions;

    /** The host's own actions: (document id, parameter) to answer. */
    private final Map<String, BiFunction<String, JsonNode, JsonNode>> hostActions;

    StandInService(Host host, MongoCollection<Document> collection, List<String> hierarchy, List<String> hooks,
            Map<String, String> actions, Map<String, BiFunction<String, JsonNode, JsonNode>> hostActions) {
        this.host = host;
        this.collection = collection;
        this.hierarchy = hierarchy;
        this.hooks = hooks;
        this.actions = actions;
        this.hostActions = hostActions;
    }

    @Override
    public String getIdProperty() {
        return "_id";
    }

    @Override
    public JsonNode create(JsonNode resource) {
        ObjectNode document = resource.deepCopy();
        if (!hierarchy.isEmpty()) {
            document.put("_type", hierarchy.get(hierarchy.size() - 1));
            document.set("_hierarchy", MAPPER.valueToTree(hierarchy));
        }
        document = (ObjectNode) runHooks(OnBeforeCreate.class, document, OnBeforeCreate::onBeforeCreate);
        if (!document.hasNonNull("_id")) {
            document.put("_id", new ObjectId().toHexString());
        }
        collection.insertOne(Document.parse(document.toString()));
        return runHooks(OnAfterCreate.class, read(document.get("_id").asText()), OnAfterCreate::onAfterCreate);
    }

    @Override
    public JsonNode getById(String id, List<String> propertyNames) {
        JsonNode document = read(id);
        return document == null ? null : runHooks(OnAfterQuery.class, document, OnAfterQuery::onAfterQuery);
    }

    @Override
    public Page<JsonNode> getPage(Pageable pageable, Filter filter) {
        List<JsonNode> all = find(filter, pageable.getSort());
        int from = Math.min(pageable.getOffset(), all.size());
        ArrayNode content = JsonNodeFactory.instance.arrayNode()
                .addAll(all.subList(from, Math.min(from + pageable.getPageSize(), all.size())));
        List<JsonNode> queried = new ArrayList<>();
        runHooks(OnAfterQuery.class, content, OnAfterQuery::onAfterQuery).forEach(queried::add);
        return new PageImpl<>(queried, pageable, all.size());
    }

    @Override
    public void forEach(Filter filter, Consumer<JsonNode> consumer) {
        find(filter, null).forEach(consumer);
    }

    @Override
    public JsonNode putUpdate(String id, JsonNode resource) {
        JsonNode stored = stored(id);
        ObjectNode document = resource.deepCopy();
        document.put("_id", id);
        for (String field : Arrays.asList("_type", "_hierarchy")) {
            if (!document.has(field) && stored.has(field)) {
                document.set(field, stored.get(field));
            }
        }
        document = (ObjectNode) runHooks(OnBeforeUpdate.class, document, OnBeforeUpdate::onBeforeUpdate);
        collection.replaceOne(new Document("_id", id), Document.parse(document.toString()));
        return runHooks(OnAfterUpdate.class, read(id), OnAfterUpdate::onAfterUpdate);
    }

    @Override
    public JsonNode patchUpdate(String id, JsonNode patch) {
        JsonNode stored = stored(id);
        return putUpdate(id, JsonUtil.merge(stored, patch));
    }

    @Override
    public void delete(String id) {
        JsonNode stored = read(id);
        if (stored == null) {
            return;
        }
        runHooks(OnBeforeDelete.class, stored, OnBeforeDelete::onBeforeDelete);
        collection.deleteOne(new Document("_id", id));
        runHooks(OnAfterDelete.class, stored, OnAfterDelete::onAfterDelete);
    }

    @Override
    public void delete(Filter filter) {
        collection.deleteMany(scope(query(filter)));
    }

    @Override
    public void deleteAll() {
        collection.deleteMany(scope(new Document()));
    }

    @Override
    public JsonNode executeAction(String id, String action, JsonNode parameter) {
        stored(id);
        BiFunction<String, JsonNode, JsonNode> hostAction = hostActions.get(action);
        if (hostAction != null) {
            return hostAction.apply(id, parameter);
        }
        ObjectNode dataIn = JsonUtil.createObjectNode();
        dataIn.put("id", id);
        dataIn.set("parameter", parameter);
        return ((OnExecuteCustomAction) bean(action)).onExecuteCustomAction(dataIn);
    }

    @Override
    public JsonNode executeAction(String action, JsonNode parameter) {
        BiFunction<String, JsonNode, JsonNode> hostAction = hostActions.get(action);
        if (hostAction != null) {
            return hostAction.apply(null, parameter);
        }
        ObjectNode dataIn = JsonUtil.createObjectNode();
        dataIn.set("parameter", parameter);
        return ((OnExecuteCollectionAction) bean(action)).onExecuteCollectionAction(dataIn);
    }

    /** The stored document, without the after-query hooks. */
    JsonNode read(String id) {
        Document document = collection.find(scope(new Document("_id", id))).first();
        return document == null ? null : toJson(document);
    }

    /** The stored document; 404 where the service does not hold it. */
    private JsonNode stored(String id) {
        JsonNode document = read(id);
        if (document == null) {
            throw new MtpRuntimeException(null, HttpStatus.NOT_FOUND, "mtp.core.error.http.status.404");
        }
        return document;
    }

    private Object bean(String action) {
        String beanName = actions.get(action);
        if (beanName == null) {
            throw new MtpRuntimeException(null, HttpStatus.NOT_FOUND, "mtp.core.error.service.action.not.found", action);
        }
        return host.bean(beanName);
    }

    private <T> JsonNode runHooks(Class<T> hookType, JsonNode dataIn, BiFunction<T, JsonNode, JsonNode> call) {
        JsonNode data = dataIn;
        for (String hook : hooks) {
            Object bean = host.bean(hook);
            if (hookType.isInstance(bean)) {
                JsonNode result = call.apply(hookType.cast(bean), data);
                data = result == null ? data : result;
            }
        }
        return data;
    }

    private List<JsonNode> find(Filter filter, Sort sort) {
        FindIterable<Document> found = collection.find(scope(query(filter)));
        if (sort != null) {
            Document order = new Document();
            sort.forEach(o -> order.append(o.getProperty(), o.isAscending() ? 1 : -1));
            found = found.sort(order);
        }
        if (filter != null && filter.getPropertyNames() != null) {
            found = found.projection(Projections.include(filter.getPropertyNames()));
        }
        List<JsonNode> documents = new ArrayList<>();
        found.map(StandInService::toJson).into(documents);
        if (filter == null || filter.getJsonPathQuery() == null) {
            return documents;
        }
        ArrayNode matched = JsonPath.using(JSON_PATH).parse(MAPPER.valueToTree(documents)).read(filter.getJsonPathQuery());
        List<JsonNode> result = new ArrayList<>();
        matched.forEach(result::add);
        return result;
    }

    @SuppressWarnings("deprecation")
    private static Document query(Filter filter) {
        if (filter == null || filter.getQuery() == null) {
            return new Document();
        }
        try {
            return Document.parse(filter.getQuery());
        } catch (JsonParseException e) {
            // relaxed JSON with unquoted dotted names, which only the driver's legacy parser reads
            return new Document((BasicDBObject) com.mongodb.util.JSON.parse(filter.getQuery()));
        }
    }

    /** Limits a query to this service's type and the types below it. */
    private Bson scope(Document query) {
        if (hierarchy.isEmpty()) {
            return query;
        }
        return new Document("$and", Arrays.asList(query,
                new Document("_hierarchy", hierarchy.get(hierarchy.size() - 1))));
    }

    static JsonNode toJson(Document document) {
        try {
            return MAPPER.readTree(document.toJson(RELAXED));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
