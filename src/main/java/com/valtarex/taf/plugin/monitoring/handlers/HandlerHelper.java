package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.commons.api.db.DatabaseUtility;
import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Criteria;

public class HandlerHelper {

	private static final Logger LOGGER = LoggerFactory.getLogger(HandlerHelper.class);

	/**
	 * Returns at most the first 1000 monitored objects whose objectId equals the asset's _id; the
	 * asset must carry an _id field.
	 */
	public static Page<JsonNode> getMonitoredObject(DomainService monitoredObjectService, JsonNode asset) {
		String assetId = asset.get("_id").asText();
		Filter filter = new Filter();
		filter.setQuery(Criteria.where("objectId").is(assetId).getCriteriaObject().toString());
		return monitoredObjectService.getPage(new PageRequest(0, 1000), filter);
	}

	public JsonNode updateEngineState(DomainService adaptorService, JsonNode engine, String state,
			String reasonMessage) {
		// Only the operationalState patch is sent, so other engine fields are left as stored.
		JsonNode patchEngine = updateEngineState(engine, state, reasonMessage);
		return  adaptorService.patchUpdate(engine.get(adaptorService.getIdProperty()).asText(), patchEngine);
	}

	/**
	 * The method constructs the patch json string to Engine operationalState with
	 * or without reasonMessage.
	 * 
	 * @param engine         the engine node including
	 *                       <code>operationalState<code>
	 *                       node
	 * @param state          the state to set the operationalState to
	 * @param reasonMessage  the reason message to set the operationalState
	 *                       reasonMessage to
	 * @return the patch string
	 */
	protected static JsonNode updateEngineState(JsonNode engine, String state, String reasonMessage) {

		// The copy keeps the caller's engine node unchanged; a missing operationalState or one
		// that is not an object fails here.
		ObjectNode operationalState = (ObjectNode) JsonUtil.deepCopyJsonNode(engine.get("operationalState"));
		operationalState.set("state", new TextNode(state));
		if (reasonMessage != null && !reasonMessage.isEmpty()) {
			operationalState.set("reasonMessage", new TextNode(reasonMessage));
		} else if (operationalState.get("reasonMessage") != null) {
			// if the node exists and there is no reasonMessage to set, set it to empty
			// This will clear up a reasonMessage if it existed.
			operationalState.set("reasonMessage", new TextNode(""));
		}

		ObjectNode patchEngine = JsonUtil.createObjectNode();
		patchEngine.set("operationalState", operationalState);
		return patchEngine;
	}

	/**
	 * The method creates a copy of the resource and removes the private fields
	 * (i.e. field names starting with `_`)
	 * 
	 * @param resource the resource to be processed
	 * @return the private/hidden field removed resource
	 */
	public static ObjectNode copyWithoutPrivateFields(JsonNode resource) {
		// Names are gathered first and removed afterwards from a copy, so the source is never
		// changed while its field names are being iterated.
		List<String> privateFieldNames = new ArrayList<>();
		Iterator<String> fieldNames = resource.fieldNames();
		while (fieldNames.hasNext()) {
			String field = fieldNames.next();
			if (field.startsWith("_")) {
				privateFieldNames.add(field);
			}
		}
		return ((ObjectNode) JsonUtil.deepCopyJsonNode(resource)).remove(privateFieldNames);
	}

	/**
	 * This method fetches the resource from the database based on the provided
	 * id/identifier.
	 * 
	 * @param serviceName the service to be queried
	 * @param id          the identifier/key of the resource
	 * @param factory     the domain service factory
	 * @return the resource in JSON form
	 */
	public static JsonNode getResourceById(String serviceName, String id, DomainServiceFactory factory) {

		Criteria criteria = 
				Criteria
						.where(factory.get(serviceName).getIdProperty())
							.is(id);

		// Yields the first match by the service's id property, so only one resource comes back
		// even if several share the id.
		JsonNode resource = DatabaseUtility.getFirstItemOnServiceByFilter(new Filter(criteria.getCriteriaObject().toString()), serviceName, factory);
		
		return resource;
	}
	

	/**
	 * Sets monitoredState on every discovered object with the same identification; failures are
	 * logged and never thrown to the caller.
	 */
	public static void updateDiscoveredObjectMonitoredState(DomainServiceFactory factory, JsonNode monitoredObject, String state) {
		
		try {
			ObjectNode monitoredState = JsonNodeFactory.instance.objectNode();
			monitoredState.set("monitoredState", new TextNode(state));
			
			// The first agent identification is preferred; the agent address is used only when the
			// agentIdentifications array is absent or empty.
			JsonNode identification = monitoredObject.path("agentIdentifications").path(0);
			if (identification.isMissingNode()) {
				identification = monitoredObject.path("agent").path("identification").path("address");
			}
			
			DomainService discoObjService = factory.get("discoveredobjects");
			// The identification node is written into the query as its JSON text, so an object
			// matches the whole embedded document exactly.
			Filter filter = new Filter("{identification:"+identification+"}");
			discoObjService.forEach(filter, discoAsset -> 
			discoObjService.patchUpdate(discoAsset.get("_id").asText(), monitoredState));
		} catch (Exception e) {
			LOGGER.error("Failed to update discovered object monitored state to {}\n{}",state, monitoredObject);
			LOGGER.error("Update discovered object monitored state exception", e);
		}
	}
}
