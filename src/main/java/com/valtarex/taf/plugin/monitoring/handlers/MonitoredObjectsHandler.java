/*
 * After a query, fills in the displayName of each datapointDefinition nested in a monitored
 * object's components, looking each definition up by programmaticName in the
 * "datapointdefinitions" service. Results may be a single object or an array. A
 * name-to-displayName map built within one call is shared across all objects in the result, so
 * each found name is fetched once. The nodes are changed in place and returned.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.commons.json.ProjectionUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnAfterQuery;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Criteria;

/**
 * 
 * <p>Description:</p> The handler populates the displayName in datapoint definitions embedded
 * in monitoredObject components.
 * 
 * 
 */
public class MonitoredObjectsHandler implements OnAfterQuery {
	
	@Autowired
	private DomainServiceFactory domainServiceFactory;

	public JsonNode onAfterQuery(JsonNode dataIn) {
		
		DomainService datapointdefinitions = domainServiceFactory.get("datapointdefinitions");
		// The cache lives only for this call. Names with no matching definition are never stored,
		// so they are queried again on each occurrence.
		Map<String, String> datapointProgrammaticNameToName = new HashMap<>();
		
		if (dataIn.isArray()) {
			// The stream is sequential, which the shared HashMap needs. The new array holds the
			// same node instances, now modified.
			return (JsonNode) StreamSupport.stream(dataIn.spliterator(), false)
					.map(o -> processSingleNode(o, datapointProgrammaticNameToName, datapointdefinitions))
					.collect(JsonNodeFactory.instance::arrayNode, ArrayNode::add, ArrayNode::addAll);
		} else {
			return processSingleNode(dataIn, datapointProgrammaticNameToName, datapointdefinitions);
		}
	}

	private JsonNode processSingleNode(JsonNode monitoredObject, Map<String, String> datapointProgrammaticNameToName,
			DomainService datapointdefinitions) {
		JsonNode components = monitoredObject.get("components");
		// Objects without components, or rules lists that are absent or empty, are passed through
		// untouched.
		if (components == null) {
			return monitoredObject;
		}
		for (JsonNode component: components) {
			JsonNode datapointCollectionRules = component.get("datapointCollectionRules");
			if (datapointCollectionRules != null && datapointCollectionRules.size() > 0) {
				for (JsonNode datapointCollectionRule: datapointCollectionRules) {
					// Each rule must carry a datapointDefinition object, since path() is called on
					// it and it is later cast to ObjectNode.
					JsonNode datapointDefinition = datapointCollectionRule.get("datapointDefinition");
					String datapointProgrammaticName = datapointDefinition.path("programmaticName").asText();
					// A missing or empty programmaticName skips the lookup, and the definition
					// keeps whatever displayName it had.
					if (StringUtils.isNotEmpty(datapointProgrammaticName)) {
						String displayName = datapointProgrammaticNameToName.get(datapointProgrammaticName);
						if (displayName == null) {
							Filter filter = new Filter();
							Criteria criteria = 
									Criteria
											.where("programmaticName")
												.is(datapointProgrammaticName);
							filter.setQuery(criteria.getCriteriaObject().toString());
							// The projection limits the returned fields, but only displayName is
							// read from them.
							filter.setPropertyNames(ProjectionUtil.includeFields("displayName"
									, "overrideDisplayName"
									, "providedByPlugin"
									, "classification"
									, "programmaticName"));
							
							// Only the first matching definition is used. For example, the first
							// "cpu" rule queries and caches "cpu", and a later "cpu" rule reuses
							// that cached name.
							Page<JsonNode> datapoints = datapointdefinitions.getPage(new PageRequest(0, 1), filter);
							
							if (datapoints.hasContent()) {
								JsonNode datapoint = datapoints.getContent().get(0);
								// A definition without a displayName reads as ""; the name is
								// cached and written.
								displayName = datapoint.path("displayName").asText();
								datapointProgrammaticNameToName.put(datapointProgrammaticName, displayName);
							}
						}
						
						
						// When no definition was found, displayName stays null and any existing
						// displayName is left as it was.
						if (displayName != null) {
							((ObjectNode)datapointDefinition).put("displayName", displayName);
						}
					}
				}
			}
		}
		return monitoredObject;
	}

}
