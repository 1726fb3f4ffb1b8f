package com.valtarex.taf.plugin.monitoring.services;

import java.util.Iterator;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.commons.json.ResourceUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;

public class MonitoredObject {
	private static final Logger LOGGER = LoggerFactory.getLogger(MonitoredObject.class);
	
	@Autowired
	private DomainServiceFactory factory;
	
	@Autowired
	private EffectiveMonitoringSpecification effectiveMonitoringSpecificationService;
	
	@Autowired
	private EffectiveMonitoringDefinition effectiveMonitoringDefinitionService;
	
	// Defaults
	@Value( "${minimum.interval.secs:60}" )
	private int MINIMUM_INTERVAL_SECS;

	@Value( "${reporting.interval.secs:60}" )
	private int REPORTING_INTERVAL_SECS;

	@Value( "${sampling.interval.secs:60}" )
	private int SAMPLING_INTERVAL_SECS;

	public JsonNode createMonitoredObject(JsonNode asset, final String state) {
		LOGGER.debug("Create monitored object for asset {}", asset);
		
		JsonNode monitoringConfiguration = asset.get("monitoringConfiguration");		
		if (monitoringConfiguration == null) {
			LOGGER.debug("Asset not configured for monitoring {}.", asset);
			throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-monitoring.error.asset.not.configured.for.monitoring", new Object[]{asset.path("name").asText("")});
		}
		
		String monitoringState = monitoringConfiguration.path("monitoringState").asText(null);
		// A missing monitoringState, or a requested state of "Disable", yields null instead of an
		// error. A null state argument would throw here.
		if (monitoringState == null || state.contentEquals("Disable")) {
			LOGGER.debug("Monitoring disabled for asset {}.", asset); 
			return null;
		}
				
		JsonNode monitoredSpecifications = monitoringConfiguration.get("monitoredSpecifications");
		if (monitoredSpecifications == null || !monitoredSpecifications.isArray()) {
			LOGGER.debug("No monitoring specifications defined for asset {}.", asset); 
			throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-monitoring.error.asset.not.configured.for.monitoring", new Object[]{asset.path("name").asText("")});
		}
		
		JsonNode assetIdNode = asset.get("_id");
		
		// Create the basic monitored object
		ObjectNode monitoredObject = JsonNodeFactory.instance.objectNode();
		monitoredObject.set("objectClassificationProgrammaticName", new TextNode("asset"));
		monitoredObject.set("objectId", assetIdNode);
		
		// Optional fields
		if (!asset.path("name").isMissingNode()) {
			monitoredObject.set("objectName", asset.get("name"));
		}
		DateTime date = new DateTime(DateTimeZone.UTC);
		DateTimeFormatter formatter = ISODateTimeFormat.dateTime();
		monitoredObject.set("requestTime", new TextNode(date.toString(formatter))); // ISO date	
		
		// Generate shell structures needed for updates
		// - Can add or remove dependencies while processing
		ObjectNode dependencies = JsonNodeFactory.instance.objectNode();
		monitoredObject.set("dependencies", dependencies);
		dependencies.set("productMonitoringMappings", JsonNodeFactory.instance.arrayNode());
		dependencies.set("protocolConfigurations", JsonNodeFactory.instance.arrayNode());
		dependencies.set("monitoringSpecifications", JsonNodeFactory.instance.arrayNode());
		dependencies.set("monitoringDefinitions", JsonNodeFactory.instance.arrayNode());		
		
		// Configuration information from the asset being monitored	
		monitoredObject.set("monitoringConfiguration", JsonUtil.deepCopyJsonNode(asset.get("monitoringConfiguration"))); // asset.monitoringConfiguration	
		
		// Add agent information - user to help process components	
		addAgentInformation(monitoredObject, asset); // dependencies.protocolConfiguration& agent
		
		// Correlation information from the asset being monitored	
		addCorrelationInformation(monitoredObject, asset); // asset.objectCorrelations	
		
		// Build components & datapointCollectionRules/eventCollectionRules from monitoringSpecificationProgrammaticName
		addCollectionRules(monitoredObject, asset); // dependencies.monitoringSpecifications[], components[].datapointCollectionRules[] && components[].events[]
		
		// Update parameters based on values supplied by the asset
		updateParameters(monitoredObject, asset); // parameters[]value 
		
		// Are there any data point and event collection rules
		if (!anyMonitoringDefined(monitoredObject)) {
			LOGGER.debug("No datapoint collection rules or event collection rules for asset {}.", asset);
			throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-monitoring.error.asset.not.configured.for.monitoring", new Object[]{asset.path("name").asText("")});
		}
		
		// Override data point and event collection rule properties from asset properties
		overrideRuleMonitoringProperties(monitoredObject, monitoringConfiguration.get("monitoringProperties"));		
		
		// Adjust monitored object structure to meet monitored object structure requirements
		adjustMonitoredObject(monitoredObject);		// All simplifications and adjustments should probably go here
			
		// Return the configured monitored object
		return monitoredObject;
	}

	/**
	 * Seam used to make minor tweaks and adjustments to the monitored object before returning
	 * @param monitoredObject
	 */
	protected void adjustMonitoredObject(ObjectNode monitoredObject) {
		JsonNode components = monitoredObject.get("components");
		if (components == null) { // should never happen
			return;
		}
		
		// For each data point collection rule remove extended items we don't need at this level
		Iterator<JsonNode> componentIterator = components.iterator();
		while (componentIterator.hasNext()) {
			JsonNode component = componentIterator.next();
			JsonNode datapointCollectionRules = component.get("datapointCollectionRules");
			// The cast assumes datapointCollectionRules is an array whenever it is present.
			if (datapointCollectionRules == null || ((ArrayNode) datapointCollectionRules).size() <= 0) {
				continue;
			}
			
			Iterator<JsonNode> dataIterator = datapointCollectionRules.iterator();
			while (dataIterator.hasNext()) {
				JsonNode datapointCollectionRule = dataIterator.next();
				JsonNode datapointDefinition = datapointCollectionRule.get("datapointDefinition");
				((ObjectNode) datapointDefinition).remove("displayName");
				
				// Remove enum display properties if they exist
				JsonNode enumConstraint = datapointDefinition.path("specificConstraints").path("enumConstraint");
				if (enumConstraint.isMissingNode()) {
					continue;
				}
				// A present enumConstraint is assumed to be an array of objects.
				ArrayNode enumConstraintArray = (ArrayNode) enumConstraint;
				Iterator<JsonNode> enumIterator = enumConstraintArray.iterator();
				while (enumIterator.hasNext()) {
					JsonNode enumEntry = enumIterator.next();
					((ObjectNode) enumEntry).remove("enumDisplayString");
				}
			}			
		}	
	}

	/**
	 * Determine if any collection rules have been defined
	 * @param monitoredObject
	 * @return
	 */
	protected boolean anyMonitoringDefined(ObjectNode monitoredObject) {
		JsonNode components = monitoredObject.get("components");
		if (components == null) { // should never happen
			return false;
		}
		
		Iterator<JsonNode> componentIterator = components.iterator();
		while (componentIterator.hasNext()) {
			JsonNode component = componentIterator.next();
			JsonNode datapointCollectionRules = component.get("datapointCollectionRules");
			if (datapointCollectionRules != null && ((ArrayNode) datapointCollectionRules).size() > 0) {
				return true;
			}
			
			JsonNode eventCollectionRules = component.get("eventCollectionRules");
			if (eventCollectionRules != null && ((ArrayNode) eventCollectionRules).size() > 0) {
				return true;
			}		
		}
		return false;
	}

	/**
	 * Copy the object correlation value
	 * @param monitoredObject
	 * @param asset
	 */
	protected void addCorrelationInformation(ObjectNode monitoredObject, JsonNode asset) {
		JsonNode correlations = asset.path("correlations");
		if (correlations.isMissingNode()) {
			return;
		}		
		monitoredObject.set("objectCorrelations", JsonUtil.deepCopyJsonNode(correlations));
	}

	/**
	 * Add identification and protocol configuration information
	 * @param monitoredObject
	 * @param asset
	 */
	protected void addAgentInformation(ObjectNode monitoredObject, JsonNode asset) {		
		// Determine controller id
		JsonNode controllerId = asset.path("monitoringConfiguration").path("controllerId");
		JsonNode controller = asset;
		if (controllerId.isMissingNode()) {
			// With no controllerId, the asset acts as its own controller and its own _id is used
			// to look up protocol relationships.
			controllerId = controller.get("_id");
		} else {
			DomainService assetService = factory.get("assets"); 
			// A lookup by a controllerId that matches no asset returns null, which is rejected
			// just below.
			controller = assetService.getById(controllerId.asText(), null);
		}
		
		// Controller is required - provides identification
		if (controller == null) {
			LOGGER.debug("Asset not configured for monitoring {}.  Controller is null.", asset);
			throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-monitoring.error.asset.not.configured.for.monitoring", new Object[]{asset.path("name").asText("")});
		}
		
		// Lookup protocol connections
		DomainService assetProtocolRelationshipService = factory.get("assetprotocolrelationships");
		ObjectNode relationshipFilter = JsonNodeFactory.instance.objectNode();
		relationshipFilter.set("sourceId", controllerId);
		Filter filter = new Filter();
		filter.setQuery(relationshipFilter.toString());		
		JsonNode protocolConfiguration = null;
		JsonNode identification = null;
		// Only the first page of up to 1000 relationships is fetched, and only the first one is
		// used.
		Page<JsonNode> page = assetProtocolRelationshipService.getPage(new PageRequest(0, 1000), filter);
		if (page != null && page.getContent().size() > 0) {
			// Get first protocol configuration
			JsonNode relationship = page.getContent().get(0);
			// A relationship without targetId would throw here.
			String targetId = relationship.get("targetId").asText();
			DomainService protocolConfigurationService = factory.get("protocolconfigurations");
			protocolConfiguration = protocolConfigurationService.getById(targetId, null);
		}
		
		// Extract the first agent identification 
		JsonNode agentIdentifications = controller.get("agentIdentifications");
		if (agentIdentifications != null && agentIdentifications.isArray() && ((ArrayNode) agentIdentifications).size() > 0) {
			identification = ((ArrayNode) agentIdentifications).get(0); // use the first agent identity
		}
		
		// Add the agent specific block to the monitored object
		ObjectNode agent = JsonNodeFactory.instance.objectNode();		
		if (identification != null) {
			agent.set("identification", JsonUtil.deepCopyJsonNode(identification));
		}
		if (protocolConfiguration != null) {
			// The agent block gets a copy without private fields, while the dependency list keeps
			// only the configuration's _id.
			agent.set("protocolConfiguration", ResourceUtil.copyWithoutPrivateFields(protocolConfiguration));
	
			// Add reference to the protocol configuration - so the existence of the configuration can be verified before adding the controller
			((ArrayNode) monitoredObject.get("dependencies").get("protocolConfigurations")).add(protocolConfiguration.get("_id"));			
		}
		monitoredObject.set("agent", agent);			
	}

	/**
	 * Override the monitoring properties of the data point collection rules
	 * @param monitoredObject
	 * @param assetMonitoringProperties
	 */
	protected void overrideRuleMonitoringProperties(ObjectNode monitoredObject, JsonNode assetMonitoringProperties) {
		// This assumes components exists, which holds here because anyMonitoringDefined has
		// already returned true before this method is called.
		JsonNode components = monitoredObject.get("components");
		
		Iterator<JsonNode> componentIterator = components.iterator();
		while (componentIterator.hasNext()) {
			JsonNode component = componentIterator.next();
			JsonNode datapointCollectionRules = component.get("datapointCollectionRules");
			// Components with only event collection rules have nothing to override
			if (datapointCollectionRules == null) {
				continue;
			}
			Iterator<JsonNode> dataPointIterator = datapointCollectionRules.iterator();
			while (dataPointIterator.hasNext()) {
				JsonNode datapointCollectionRule = dataPointIterator.next();
				
				// Asset specific monitoring properties are defined - override it at this level!
				if (assetMonitoringProperties != null) {
				    ((ObjectNode) datapointCollectionRule).set("monitoringProperties", JsonUtil.deepCopyJsonNode(assetMonitoringProperties));																		
				}
				
				// Override specific properties
				overrideDataCollectionRuleProperties((ObjectNode) datapointCollectionRule );
			}
		}
		
	}
	
	/**
	 * Traverse the specifications and add the data point and event collection rules to the appropriate components
	 * @param monitoredObject
	 * @param asset
	 */
	protected void addCollectionRules(ObjectNode monitoredObject, JsonNode asset) {
		// A missing _id would throw here, so the asset must already be stored.
		String assetId = asset.get("_id").asText();
		
		JsonNode monitoringConfiguration = asset.path("monitoringConfiguration");
		JsonNode monitoredSpecifications = monitoringConfiguration.path("monitoredSpecifications");
		if (monitoringConfiguration.isMissingNode() || monitoredSpecifications.isMissingNode()) {
			LOGGER.debug("No monitoring configuration or monitoring specifications defined for asset {}.", asset);
			throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-monitoring.error.asset.not.configured.for.monitoring", new Object[]{asset.path("name").asText("")});
		}
		// The cast assumes monitoredSpecifications is an array. The caller has already checked
		// this.
		if (((ArrayNode) monitoredSpecifications).size() <= 0) {
			LOGGER.debug("No monitoring specifications defined for asset {}.", asset); 
			throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "taf-plugin-monitoring.error.asset.not.configured.for.monitoring", new Object[]{asset.path("name").asText("")});
		}
		
		// Process each of the monitoring specifications associated with asset
		JsonNode dependencies = monitoredObject.get("dependencies");
		// Specifications are walked from last to first, so rules and parameters from earlier
		// entries are merged in after later ones and can win where a merge lets updates replace
		// existing values.
		for (int i=(((ArrayNode) monitoredSpecifications).size() - 1); i >= 0; i--) {
			JsonNode monitoredSpecification = ((ArrayNode) monitoredSpecifications).get(i);
			
			// Create the monitoring specification
			String monitoringSpecificationProgrammaticName = monitoredSpecification.get("monitoringSpecificationProgrammaticName").asText(); 
			JsonNode effectiveMonitoringSpecification = effectiveMonitoringSpecificationService.getEffectiveMonitoringSpecification(dependencies, monitoringSpecificationProgrammaticName, asset);
			
			// Add to dependencies
			((ArrayNode) monitoredObject.get("dependencies").get("monitoringSpecifications")).add(new TextNode(monitoringSpecificationProgrammaticName));
			
			if (effectiveMonitoringSpecification != null) {
				// Add parameters and properties
				mergeProperties(monitoredObject, effectiveMonitoringSpecification);
				
				// Add logic extension
				mergeLogicExtension(monitoredObject, effectiveMonitoringSpecification);
				
				// Each specification can have multiple components - each component has multiple datapoint and event collections rules
				JsonNode specificationComponents = effectiveMonitoringSpecification.get("components");
				// This assumes every effective specification has a components array.
				Iterator<JsonNode> componentIterator = specificationComponents.iterator();
				while (componentIterator.hasNext()) {
					JsonNode component = componentIterator.next();
					this.addComponentCollectionRules(monitoredObject, component, assetId);
				}
			}
		}
	}

	/**
	 * Merge the logic extension
	 * @param monitoredObject
	 * @param effectiveMonitoringSpecification
	 */
	protected void mergeLogicExtension(ObjectNode monitoredObject, JsonNode effectiveMonitoringSpecification) {
		JsonNode updatedLogicExtension = monitoredObject.get("logicExtension");
		JsonNode updatesLogicExtension = effectiveMonitoringSpecification.get("logicExtension");
		// When both sides exist, the specification's extension is merged over the accumulated one;
		// otherwise it is copied in.
		if (updatedLogicExtension != null && updatesLogicExtension != null) {
			monitoredObject.set("logicExtension", JsonUtil.merge(updatedLogicExtension, updatesLogicExtension));
		} else if (updatesLogicExtension != null) {
			monitoredObject.set("logicExtension", JsonUtil.deepCopyJsonNode(updatesLogicExtension));
		}
	}
	
	/**
	 * Override the parameter values  
	 * @param monitoredObject
	 * @param asset
	 */
	protected void updateParameters(ObjectNode monitoredObject, JsonNode asset) {
		JsonNode assetParameters = asset.path("monitoringConfiguration").path("parameters");
		// Nothing changes unless both the asset and the merged object have parameters.
		if (assetParameters.isMissingNode() || (assetParameters.size() <= 0)) {
			return;
		}
		JsonNode objectParameters = monitoredObject.path("parameters");
		if (objectParameters.isMissingNode() || (objectParameters.size() <= 0)){
			return;
		}
		
		// Slowness, using matching keys from the asset to the objects and updating values.
		for (int i=0; i<assetParameters.size(); i++) {
			JsonNode assetParameter = assetParameters.get(i);
			String key = assetParameter.get("key").asText();
			for (int j=0; j<objectParameters.size(); j++) {
				JsonNode objectParameter = objectParameters.get(j);
				// Asset entries are matched to object parameters by key against definition, and
				// the first match takes the asset's value. Keys with no match are ignored. This is
				// O(n·m).
				if (key.compareTo(objectParameter.get("definition").asText()) == 0) {
					((ObjectNode) objectParameter).set("value", assetParameter.get("value"));
					break;
				}
			}
		}
	}
	
	/**
	 * Merge the parameters from the monitoring specification into the monitored object 
	 * @param monitoredObject
	 * @param effectiveMonitoringSpecification
	 */
	protected void mergeProperties(ObjectNode monitoredObject, JsonNode effectiveMonitoringSpecification) { 
		JsonNode updatedParameters = monitoredObject.get("parameters");
		JsonNode updatesParameters = effectiveMonitoringSpecification.get("parameters");
		// A null merge result leaves the existing parameters untouched.
		ArrayNode mergedParameters = effectiveMonitoringDefinitionService.mergeParameters((ArrayNode) updatedParameters, (ArrayNode) updatesParameters);
		if (mergedParameters != null) {
			monitoredObject.set("parameters", mergedParameters);
		}
	}
	
	/**
	 * Add the data point and event collection rules
	 * @param monitoredObject
	 * @param component
	 */
	protected void addComponentCollectionRules(ObjectNode monitoredObject, JsonNode component, String assetId) {
		ArrayNode monitoredObjectComponents = (ArrayNode) monitoredObject.get("components");
		if (monitoredObjectComponents == null) {
			monitoredObjectComponents = JsonNodeFactory.instance.arrayNode();
			monitoredObject.set("components", monitoredObjectComponents);
		}

		JsonNode updatedComponent = createComponentWithCorrelationIds(component, assetId);
		
		// Find the component within the monitored object
		JsonNode monitoredObjectComponent = JsonUtil.findMatch(monitoredObjectComponents, component, "componentIdentifier", false);
		
		if (monitoredObjectComponent == null) {
			
			// Short circuit for when component collection rules are not existing
			monitoredObjectComponents.add(updatedComponent);		
			return;
		}

		// Both components are merged by correlation id, so a rule that two specifications define
		// for the same component ends up as one entry. A rule array the existing component lacks
		// is created first.
		JsonUtil.mergeArray(monitoredObjectComponent.withArray("datapointCollectionRules"), (ArrayNode) updatedComponent.get("datapointCollectionRules"), "datapointCorrelationId");
		JsonUtil.mergeArray(monitoredObjectComponent.withArray("eventCollectionRules"), (ArrayNode) updatedComponent.get("eventCollectionRules"), "eventCorrelationId");
	}
	
	/**
	 * Add correlation ids to the component specific collection rule 
	 * @param component
	 */
	protected JsonNode createComponentWithCorrelationIds(JsonNode component, String assetId) {
		ObjectNode updatedComponent = (ObjectNode) JsonUtil.deepCopyJsonNode(component);		
		String componentIdentifier = component.path("componentIdentifier").asText("Base");
		
		// Add correlation ids to the component: assetId::componentIdentifier::programmaticName
		JsonNode datapointRules = updatedComponent.remove("datapointCollectionRules");
		if (datapointRules != null) {
			updatedComponent.set("datapointCollectionRules", datapointRules);
			Iterator<JsonNode> ruleIterator = datapointRules.iterator();
			while (ruleIterator.hasNext()) {
				JsonNode rule = ruleIterator.next();
				String programmaticName = rule.get("datapointProgrammaticName").asText();
				// The id has the form assetId::componentIdentifier::programmaticName, for example
				// "a1::Base::cpuLoad". A component without an identifier uses "Base", so identical
				// rules from different specifications still collide and merge.
				String coorelationId = assetId + "::" + componentIdentifier + "::" + programmaticName;
				((ObjectNode) rule).set("datapointCorrelationId", new TextNode(coorelationId));
			}	
		}
		
		JsonNode eventRules = updatedComponent.remove("eventCollectionRules");
		if (eventRules != null) {
			updatedComponent.set("eventCollectionRules", eventRules);
			Iterator<JsonNode> ruleIterator = eventRules.iterator();
			while (ruleIterator.hasNext()) {
				JsonNode rule = ruleIterator.next();
				String programmaticName = rule.get("eventProgrammaticName").asText();
				String coorelationId = assetId + "::" + componentIdentifier + "::" + programmaticName;
				((ObjectNode) rule).set("eventCorrelationId", new TextNode(coorelationId));
			}	
		}
		
		return updatedComponent;
	}

	private void overrideDataCollectionRuleProperties(ObjectNode dataPointCollectionRule ) {
		ObjectNode collectionRule = (ObjectNode) dataPointCollectionRule.get("monitoringProperties");
		if (collectionRule == null) {
		    // Build shell for monitoring properties
			collectionRule = JsonNodeFactory.instance.objectNode();
			dataPointCollectionRule.set("monitoringProperties", collectionRule);			
		}		
		
		JsonNode reportingInterval = collectionRule.path("reportingRate");
		// The reporting and sampling rates are always written back as plain integers, so a missing
		// rate ends up with an explicit default on every datapoint rule.
		collectionRule.set("reportingRate", parseInterval(reportingInterval, MINIMUM_INTERVAL_SECS, REPORTING_INTERVAL_SECS));
		
		JsonNode samplingInterval = collectionRule.path("samplingRate");
		collectionRule.set("samplingRate", parseInterval(samplingInterval, MINIMUM_INTERVAL_SECS, SAMPLING_INTERVAL_SECS));
	}
	
	private JsonNode parseInterval(JsonNode interval, int minInterval, int defInterval) {
		// Un-configured or below the minimum value
		if (interval.isMissingNode() || (interval.intValue() < minInterval)) {
			return JsonNodeFactory.instance.numberNode(defInterval); 
		} else {
			return JsonNodeFactory.instance.numberNode(interval.intValue());
		}
	}
}
