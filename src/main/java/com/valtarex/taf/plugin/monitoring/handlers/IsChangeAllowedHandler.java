/*
 * Checks a resource body sent with an action and rejects it with BAD_REQUEST when it would break
 * monitoring. Only "Asset" resources are examined, and only when the asset already has a monitored
 * object not pending deletion. The stored monitoringConfiguration is diffed against the incoming
 * one. If they differ, a monitored object is built from the new body purely as validation. The
 * input is always returned unchanged when no error is thrown.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCollectionAction;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.plugin.monitoring.services.MonitoredObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.flipkart.zjsonpatch.JsonDiff;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.http.HttpStatus;

public class IsChangeAllowedHandler implements OnExecuteCollectionAction {

	private static final Logger LOGGER = LoggerFactory.getLogger(IsChangeAllowedHandler.class);
	
	@Autowired
	private DomainServiceFactory factory;
	
	@Autowired
	private MonitoredObject monitoredObjectBean;

	@Override
	public ObjectNode onExecuteCollectionAction(JsonNode dataIn) {
		LOGGER.debug("Determine if resource changed allowed {}", dataIn);
		
		// The input must carry parameter.resourceType and parameter.resourceId, or these get()
		// chains throw NullPointerException.
		String resourceType = dataIn.get("parameter").get("resourceType").asText();
		String resourceId = dataIn.get("parameter").get("resourceId").asText();
		JsonNode resource = dataIn.get("parameter").get("resource");
		
		// Any other resource type is only logged, so it is let through without a check.
		if ("Asset".equals(resourceType)) {
			processAsset(resourceId, resource);
		} else {
			LOGGER.error("Unsupported resourceType {}", resourceType);
		}

		return (ObjectNode) dataIn;
	}
	
	protected void processAsset(String resourceId, JsonNode resource) {
	
		DomainService monitoredObjectsService = factory.get("monitoredobjects");
		
		Filter filter = new Filter();
		// Matches this asset's monitored object in any distributionStatus except "PendingDelete".
		String query = Criteria
				.where("objectId")
					.is(resourceId)
					.and("distributionStatus")
						.ne("PendingDelete")
					.getCriteriaObject().toString();
		filter.setQuery(query);
		// A page of size one is enough, because only the first match is compared.
		Page<JsonNode> page = monitoredObjectsService.getPage(new PageRequest(0, 1), filter);
		if (!page.hasContent()) {
			return; //nothing to do, the asset is not monitored
		}
		
		JsonNode monitoredObject = page.iterator().next();
		JsonNode resourceMonitoringConfiguration = resource.path("monitoringConfiguration");
		// Once the asset is monitored, a body that drops monitoringConfiguration is rejected
		// instead of being treated as a change.
		if (resourceMonitoringConfiguration.isMissingNode()) {
			throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-monitoring.error.missing.configuration.for.monitored.asset");
		}
		
		// JsonDiff returns an array of JSON Patch operations, so an empty array means the two
		// configurations are identical.
		JsonNode delta = JsonDiff.asJson(monitoredObject.get("monitoringConfiguration"), resourceMonitoringConfiguration);
		if (((ArrayNode) delta).size() == 0) {
			return; //nothing to do, no change in the configuration for a pre-monitored asset.
		}
		
		LOGGER.debug("Monitoring Configuration Changed Delta {}", delta);
		
		//construct a new monitored object to verify that the changed configuration is valid
		try {
			// The built object is discarded, and only whether building it throws matters here.
			monitoredObjectBean.createMonitoredObject(resource, "Enable");
		} catch (MtpRuntimeException ex) {
			LOGGER.debug("Unable to create monitored object (configuration not valid) for asset {} Exception {}", resource, ex);
			// The cause is only in the debug log, and the caller sees a generic
			// invalid-configuration message.
			throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-monitoring.error.invalid.configuration.for.monitored.asset");
		}
	}

}
