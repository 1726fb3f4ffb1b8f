/*
 * Checks and spreads changes to protocol configuration records. Before create or update, the
 * record must hold a field named by its protocolProgrammaticName value, and it may hold no other
 * object-valued fields apart from a few allowed names. Before delete, the record is refused if any
 * relationship uses it as source or target. After create, after update and in the before-delete
 * hook, the stored record is read back by id and published to the topic named
 * ProtocolConfigurationTopic. After update, the monitoredobjects service is first asked to run
 * determineimpact.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.commons.api.db.QueryResultHelper;
import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnAfterCreate;
import com.valtarex.mtp.core.generic.handlers.OnAfterUpdate;
import com.valtarex.mtp.core.generic.handlers.OnBeforeCreate;
import com.valtarex.mtp.core.generic.handlers.OnBeforeDelete;
import com.valtarex.mtp.core.generic.handlers.OnBeforeUpdate;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.http.HttpStatus;

public class ProtocolConfigurationsHandler implements OnBeforeDelete, OnBeforeCreate, OnBeforeUpdate, OnAfterUpdate,
                                                        OnAfterCreate {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolConfigurationsHandler.class);

    @Autowired
    DomainServiceFactory domainServiceFactory;

    private static final String RELATIONSHIPS_SERVICE = "relationships";
    private static final String PROTOCOL_PROGRAMMATIC_NAME = "protocolProgrammaticName";
    private static final String COMMUNICATION_PROPERTIES = "communicationProperties";
    private static final String DISCOVERY = "discovery";
    /**
     * Object-valued fields whose key begins with this prefix are skipped by the single-protocol
     * check.
     */
    private static final String PRIVATE_FIELD_PREFIX = "_";
    private static final String PROTOCOL_CONFIGURATION_TOPIC_NAME = "ProtocolConfigurationTopic";


    public JsonNode onBeforeDelete(JsonNode protocolConfiguration) {
        // Verify that the protocol configuration is not used by a relationship
        // by finding a matching source or target;
        // if it is being used, just throw an exception
        DomainService relationshipsService = domainServiceFactory.get(RELATIONSHIPS_SERVICE);
        Filter filter = new Filter();
        String protocolConfigurationId = protocolConfiguration.get("_id").asText();
        // Matches relationships where this configuration is either end, so use in either role
        // blocks the delete.
        filter.setQuery(new Criteria().orOperator(Criteria.where("sourceId").is(protocolConfigurationId),
                                                  Criteria.where("targetId").is(protocolConfigurationId))
                                      .getCriteriaObject().toString());

        // Only whether any match exists matters, so a small page is enough.
        Pageable pageRequest = new PageRequest(0, 2);
        Page<JsonNode> results = relationshipsService.getPage(pageRequest, filter);

        // getNumberOfElements counts entries on the fetched page, so one matching relationship is
        // enough to throw.
        if (results.getNumberOfElements() > 0) {
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                                                "taf-plugin-monitoring.protocol-configuration.existing-relationship-found");
        }

        // Runs only after the relationship check passes, so a refused delete publishes nothing.
        publish(getConfigurationWithUnencryptedValues(protocolConfiguration));
        return protocolConfiguration;
    }

    @Override
    public JsonNode onBeforeCreate(JsonNode protocolConfiguration) {
        validateOnlyOneGenericTypeExists(protocolConfiguration);
        return protocolConfiguration;
    }

    @Override
    public JsonNode onBeforeUpdate(JsonNode protocolConfiguration) {
        validateOnlyOneGenericTypeExists(protocolConfiguration);
        return protocolConfiguration;
    }

    @Override
    public JsonNode onAfterUpdate(JsonNode protocolConfiguration) {
        // Impact analysis runs before publishing. The returned node is the input node whether or
        // not impact analysis ran.
        JsonNode result = updateDependentResources(protocolConfiguration);
        publish(getConfigurationWithUnencryptedValues(protocolConfiguration));
        return result;
    }

    private JsonNode updateDependentResources(JsonNode protocolConfiguration) {
        // Without a monitoredobjects service the impact step is skipped, but onAfterUpdate still
        // publishes.
        if (!domainServiceFactory.isAvailable("monitoredobjects")) {
            return protocolConfiguration;
        }

        DomainService monitoredObjectsService = domainServiceFactory.get("monitoredobjects");
        DomainService protocolConfigurationService = domainServiceFactory.get("protocolconfigurations");

        ObjectNode resourceChangedParameters = JsonUtil.createObjectNode();
        resourceChangedParameters.set("resourceType", new TextNode("ProtocolConfiguration"));
        // The id is read from whichever field the service reports as its id property, not from a
        // fixed name.
        resourceChangedParameters.set("resourceId", protocolConfiguration.get(protocolConfigurationService.getIdProperty()));
        resourceChangedParameters.set("changeType", new TextNode("Update"));
        resourceChangedParameters.set("resource", protocolConfiguration);
        JsonNode changeImpactReturn = monitoredObjectsService.executeAction("determineimpact", resourceChangedParameters);
        LOGGER.debug("Determine Impact Action {} return {}", resourceChangedParameters, changeImpactReturn);

        return protocolConfiguration;
    }

    /**
     * Example: {"protocolProgrammaticName":"x","x":{},"communicationProperties":{}} passes. Adding
     * "y":{} throws invalid-protocol-type with "x" and "y" as arguments. A non-object value under
     * "x" also passes the first check, because only null is rejected.
     */
    private void validateOnlyOneGenericTypeExists(JsonNode protocolConfiguration) {
        String protocolProgrammaticName = protocolConfiguration.path(PROTOCOL_PROGRAMMATIC_NAME).asText();
        // get() is null both when the key is missing and when protocolProgrammaticName itself is
        // missing (the empty text won't match a key).
        if (protocolConfiguration.get(protocolProgrammaticName) == null) {
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-monitoring.error.protocol-specific-configuration.not-found");
        }

        Iterator<Map.Entry<String, JsonNode>> entries = protocolConfiguration.fields();
        // Every top-level field is checked, and the first disallowed object field throws.
        // Non-object fields such as strings and numbers are never rejected here.
        while (entries.hasNext()) {
            Map.Entry<String, JsonNode> jsonField = entries.next();
            String key = jsonField.getKey();
            if (jsonField.getValue().isObject() && !protocolProgrammaticName.equals(key) &&
                !COMMUNICATION_PROPERTIES.equals(key) && !key.startsWith(PRIVATE_FIELD_PREFIX) &&
                !DISCOVERY.equals(key)) {
                throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-monitoring.error.invalid-protocol-type", protocolProgrammaticName, key);
            }
        }
    }

    @Override
    public JsonNode onAfterCreate(JsonNode dataIn) {
        // Publishes the stored copy read back by id rather than the node handed to the hook.
        publish(getConfigurationWithUnencryptedValues(dataIn));
        return dataIn;
    }

    private void publish(JsonNode messageParameter) {
        final DomainService topicDomainService = domainServiceFactory.get("topics");
        // The topic is looked up by name on every publish.
        final Criteria criteria = Criteria.where("name").is(PROTOCOL_CONFIGURATION_TOPIC_NAME);
        Filter filter = new Filter();
        filter.setQuery(criteria.getCriteriaObject().toString());
        // If findFirst yields no topic, ifPresent does nothing and the message is dropped without
        // error.
        QueryResultHelper.findFirst(topicDomainService, filter)
                         .ifPresent(
                            topic -> topicDomainService.executeAction(
                                topic.path("_id").asText(), "publish", messageParameter));
    }

    private JsonNode getConfigurationWithUnencryptedValues(JsonNode configuration) {
        final DomainService configurations = domainServiceFactory.get("protocolconfigurations");
        // The record is reloaded by the value of the service's id property. The reloaded node, not
        // the caller's node, becomes the published message.
        return configurations.getById(configuration.get(configurations.getIdProperty()).asText(), null);
    }
}
