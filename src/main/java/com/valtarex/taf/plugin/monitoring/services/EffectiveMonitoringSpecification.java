/*
 * Builds an effective monitoring specification by finding the base specification for a
 * programmatic name and merging into it the effective monitoring definition of a matching product
 * monitoring mapping. The mapping is chosen by the asset's type identifier tag, the
 * specification's protocol identifier, the management module and its version. The mapping is used
 * only when the specification's productReferences names it. Per component, datapoint collection
 * rules are combined with datapoint mappings or with datapoint definitions looked up by name,
 * function references are resolved against stored functions, and specification-level
 * monitoringProperties fill gaps; event rules are combined with event mappings. Every lookup goes
 * through a domain service obtained from the factory by collection name, using a single-quoted
 * query built with escapeQueryValue.
 */
package com.valtarex.taf.plugin.monitoring.services;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.commons.json.ResourceUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

/**
 *	Process for creating the Effective Monitor Specification for a component.
 */
public class EffectiveMonitoringSpecification	{

    private static final Logger LOGGER = LoggerFactory.getLogger(EffectiveMonitoringSpecification.class);

	/**
	 * Supplies domain services by collection name ("monitoringspecifications",
	 * "productmonitoringmappings", "datapointdefinitions", "functions"); each lookup here reads
	 * only the first page of up to 1000 results.
	 */
	@Autowired
	private DomainServiceFactory factory;

	/**
	 * Provides the effective product monitoring mapping, whose effectiveMonitoringDefinition
	 * carries the components and parameters that are merged into the specification.
	 */
	@Autowired
	private EffectiveProductMonitoringMapping effectiveProductMonitoringMappingService;

	/**
	 * Used here only to merge the definition's parameters into the specification's parameters.
	 */
	@Autowired
	private EffectiveMonitoringDefinition effectiveMonitoringDefinitionService;
	
	/**
	 * Pulls the lookup keys out of the asset; path(...).asText(null) yields null when a key is
	 * absent or JSON null. A missing product tag therefore makes determineProductMapping return
	 * null, and the specification is built without any mapping.
	 */
	public JsonNode getEffectiveMonitoringSpecification(JsonNode dependencies, String programmaticName, JsonNode asset) {
		LOGGER.debug("Retrieving effective monitoring specification : {} for asset {}", programmaticName, asset);

		String typeIdentifierTag = asset.path("product").path("typeIdentifierTag").asText(null);
		String managementModule = asset.path("monitoringConfiguration").path("agentCriteria").path("managementModule").asText(null);
		String managementModuleVersion = asset.path("monitoringConfiguration").path("agentCriteria").path("managementModuleVersion").asText(null);

		return getEffectiveMonitoringSpecification(dependencies, programmaticName, typeIdentifierTag, managementModule, managementModuleVersion);
	}


	/**
	 * Returns null only when no base specification exists for the name; otherwise returns the
	 * merged result, with or without a product mapping.
	 */
	public JsonNode getEffectiveMonitoringSpecification(JsonNode dependencies, String programmaticName, String typeIdentifierTag, String managementModule, String managementModuleVersion) {
		LOGGER.debug("Retrieving effective monitoring specification : {}", programmaticName);

		JsonNode monitoringSpecification = getBaseMonitoringSpecification(programmaticName);
		if (monitoringSpecification == null)
			{
			LOGGER.error("Unable to find monitored specification requested {}.", programmaticName);
			return null;
			}

		JsonNode effectiveMonitoringSpecification = createEffectiveMonitoringSpecification(dependencies, monitoringSpecification , typeIdentifierTag, managementModule, managementModuleVersion);
		return effectiveMonitoringSpecification; 
	}
	
	public JsonNode getBaseMonitoringSpecification(String programmaticName) {
		LOGGER.debug("Retrieving base monitoring specification : {}", programmaticName);
		// The name is escaped and placed in single quotes, so a value such as a'b is matched as
		// a\'b inside the query.
		DomainService monitoringSpecificationsService = factory.get("monitoringspecifications");

		Filter filter = new Filter();
		filter.setQuery("{programmaticName: '"+escapeQueryValue(programmaticName)+"'}");
		Page<JsonNode> page = monitoringSpecificationsService.getPage(new PageRequest(0,1000), filter);
		if (!page.hasContent()) {
			LOGGER.error("Invalid data: Monitoring specification for {} not found. Page {}", programmaticName, page);
			return null;
		}
		JsonNode customMonitoringSpecification = null;
		JsonNode systemMonitoringSpecification = null;
		JsonNode overrideMonitoringSpecification = null;
		// A record flagged both custom and override counts as both kinds, and a later record of
		// the same kind replaces an earlier one, so the last match on the page wins for each kind.
		for (JsonNode specification: page) {
			boolean custom = specification.path("custom").asBoolean(false);
			boolean override = specification.path("override").asBoolean(false);
			if (custom) customMonitoringSpecification = specification;
			if (override) overrideMonitoringSpecification = specification;
			if (!override && !custom) systemMonitoringSpecification = specification;
		}
		// Precedence: with a system record, an override replaces it and a custom one is ignored;
		// without one, custom beats override and an override alone is still used. Example: system
		// plus override gives the override; custom plus override gives the custom one; no flagged
		// or unflagged match leaves null.
		JsonNode baseMonitoringSpecification = null;
		if (systemMonitoringSpecification != null) {
			baseMonitoringSpecification = systemMonitoringSpecification;
			if (customMonitoringSpecification != null) {
				LOGGER.error("Invalid data: System defined and custom Monitoring specifiation with same id {}. Ignoring custom.", programmaticName);
			}
			if (overrideMonitoringSpecification != null) {
				baseMonitoringSpecification = overrideMonitoringSpecification;
			}
		} else {
			if (customMonitoringSpecification != null) {
				baseMonitoringSpecification = customMonitoringSpecification;
				if (overrideMonitoringSpecification != null) {
					LOGGER.error("Invalid data: Override defined and custom Monitoring specification with same id {}. Ignoring override.", programmaticName);
				}
			}  else {
				// But just to be safe we'll use it
				if (overrideMonitoringSpecification != null) {
					baseMonitoringSpecification = overrideMonitoringSpecification;		
					LOGGER.error("Invalid data: Override defined and no system specification defined with the same id {}. Using override.", programmaticName);
				}			
			}
		}
		return baseMonitoringSpecification;
	}


    /**
     * Falls back to building without a mapping in two cases: no mapping is found, or the found
     * mapping's productProgrammaticName is absent from the specification's productReferences.
     * Otherwise it works on the node returned by JsonUtil.deepCopyJsonNode and updates components
     * and parameters on it.
     */
    private JsonNode createEffectiveMonitoringSpecification(JsonNode dependencies, JsonNode monitoringSpecification, String typeIdentifierTag, String managementModule, String managementModuleVersion) {
		LOGGER.debug("Create effective monitoring specification for {}", monitoringSpecification);

		JsonNode effectiveMonitoringSpecification = null;

		JsonNode productMapping = determineProductMapping(monitoringSpecification, typeIdentifierTag, managementModule, managementModuleVersion);
		if (productMapping == null)
			{
			// Ok for it to not have any mapping
			LOGGER.warn("Allowing No Product Mapping for this tag {}, module {}, module version {} and monitoring specification {}.", typeIdentifierTag, managementModule, managementModuleVersion, monitoringSpecification);
			effectiveMonitoringSpecification = createEffectiveMonitoringSpecificationWithoutMapping(dependencies, monitoringSpecification, typeIdentifierTag, managementModule, managementModuleVersion);
			return effectiveMonitoringSpecification;
			}

		String productMappingProgrammaticName = productMapping.get("productProgrammaticName").asText();

		// Only use the located product mapping if the monitoring specification references it,
		//	otherwise build the specification without any product mapping
		JsonNode productReferences = monitoringSpecification.path("productReferences");

		boolean inReferences = false;
		// A specification lacking productReferences is treated as having no references.
		for (JsonNode referenceNode : productReferences) {
			// The comparison ignores case, so a reference "ProdA" accepts a mapping named "proda".
			if (productMappingProgrammaticName.equalsIgnoreCase(referenceNode.asText())) {
				inReferences = true;
				break;
				}			
			} 
		if (!inReferences)
			{
			LOGGER.warn("Allowing Product Mapping not found this tag {}, module {}, module version {} and but not referenced by monitoring specification {}.", typeIdentifierTag, managementModule, managementModuleVersion, monitoringSpecification);
			effectiveMonitoringSpecification = createEffectiveMonitoringSpecificationWithoutMapping(dependencies, monitoringSpecification, typeIdentifierTag, managementModule, managementModuleVersion);
			return effectiveMonitoringSpecification;
			}			

    	// The mapping's name is recorded before the effective mapping is fetched; dependencies
    	// must hold an array under "productMonitoringMappings" because of the cast.
    	if (dependencies != null)	{
    		((ArrayNode)dependencies.get("productMonitoringMappings")).add(new TextNode(productMappingProgrammaticName));
    		}

    	// The same dependencies node is passed on, so the nested lookup can record what it uses
    	// too.
    	JsonNode effectiveProductMonitoringMapping = effectiveProductMonitoringMappingService.getEffectiveProductMonitoringMapping(dependencies, productMappingProgrammaticName);
    	effectiveMonitoringSpecification = JsonUtil.deepCopyJsonNode(monitoringSpecification);

    	JsonNode monitoringComponents = effectiveMonitoringSpecification.get("components");
		// Each entry here is matched to a specification component by componentType and
		// componentIdentifier, and its "mappings" feed the datapoint and event merges.
		JsonNode effectiveComponentMappings =  effectiveProductMonitoringMapping.get("effectiveMonitoringDefinition").get("components");
		JsonNode monitoringProperties = effectiveMonitoringSpecification.get("monitoringProperties");
		
		// Handle merging parameters
		JsonNode updatedParameters = effectiveMonitoringSpecification.get("parameters");
		// The specification's parameters are the base and the definition's parameters the updates;
		// when mergeParameters returns null the specification keeps its own parameters.
		JsonNode updatesParameters = effectiveProductMonitoringMapping.get("effectiveMonitoringDefinition").get("parameters");
		ArrayNode mergedParameters = effectiveMonitoringDefinitionService.mergeParameters((ArrayNode)updatedParameters, (ArrayNode)updatesParameters);
		if (mergedParameters != null) {
			((ObjectNode)effectiveMonitoringSpecification).set("parameters", mergedParameters);
		}

		// Components are changed in place; a component with no matching definition entry, or an
		// entry without mappings, is skipped and keeps its original rules untouched.
		for (JsonNode monitoringComponent: monitoringComponents) {

    		JsonNode matchFound =  JsonUtil.findMatch((ArrayNode)effectiveComponentMappings, monitoringComponent, "componentType", "componentIdentifier", false);
    		if (matchFound == null) {
    			// The specification contains data that the Definition does not reference
    			LOGGER.error("Invalid data: Specification {} contains monitoring data but Definition does not.", monitoringComponent );
    			continue;
    		}

    		JsonNode definitionMappings = matchFound.get("mappings");
    		if (definitionMappings == null) {
    			// The specification contains data that the Definition does not reference
    			LOGGER.error("Invalid data: Specification {} contains monitoring data but Definition does not contain mappings.", monitoringComponent );
    			continue;    			
    		}  

    		// Remove then set: when the merge returns null because the component has no
    		// datapointCollectionRules, the key stays absent; otherwise the merged array replaces
    		// the original.
    		JsonNode effectiveDatapointRules = mergeComponentDatapoints(monitoringComponent, definitionMappings, monitoringProperties);
    		((ObjectNode)monitoringComponent).remove("datapointCollectionRules");
    		if (effectiveDatapointRules != null) {
    			((ObjectNode)monitoringComponent).set("datapointCollectionRules", effectiveDatapointRules);
    		}

    		JsonNode effectiveEventRules = mergeComponentEvents(monitoringComponent, definitionMappings);
    		((ObjectNode)monitoringComponent).remove("eventCollectionRules");
    		if (effectiveEventRules != null) {
    			((ObjectNode)monitoringComponent).set("eventCollectionRules", effectiveEventRules);
    		}
    	}
		return effectiveMonitoringSpecification;
	}
	

    /**
     * Runs the same per-component merge with no definition, so every datapoint rule is resolved
     * through a datapoint definition lookup, and event rules are carried over as they are into a
     * new array.
     */
    private JsonNode createEffectiveMonitoringSpecificationWithoutMapping(JsonNode dependencies, JsonNode monitoringSpecification, String typeIdentifierTag, String managementModule, String managementModuleVersion) {
		LOGGER.debug("Create effective monitoring specification for {}", monitoringSpecification);

    	JsonNode effectiveMonitoringSpecification = JsonUtil.deepCopyJsonNode(monitoringSpecification);
    	JsonNode monitoringComponents = effectiveMonitoringSpecification.get("components");
		JsonNode monitoringProperties = effectiveMonitoringSpecification.get("monitoringProperties");
		
		for (JsonNode monitoringComponent: monitoringComponents) {
    		JsonNode effectiveDatapointRules = mergeComponentDatapoints(monitoringComponent, null, monitoringProperties);
    		((ObjectNode)monitoringComponent).remove("datapointCollectionRules");
    		if (effectiveDatapointRules != null) {
    			((ObjectNode)monitoringComponent).set("datapointCollectionRules", effectiveDatapointRules);
    		}

    		JsonNode effectiveEventRules = mergeComponentEvents(monitoringComponent, null);
    		((ObjectNode)monitoringComponent).remove("eventCollectionRules");
    		if (effectiveEventRules != null) {
    			((ObjectNode)monitoringComponent).set("eventCollectionRules", effectiveEventRules);
    		}
    	}
		return effectiveMonitoringSpecification;
    }

	public JsonNode determineProductMapping(JsonNode monitoringSpecification, String typeIdentifierTag, String managementModule, String managementModuleVersion) {
		// Reads the protocol from the specification; a missing protocolIdentifier becomes null and
		// ends the search at once.
		return determineProductMapping(monitoringSpecification.path("protocolIdentifier").asText(null), typeIdentifierTag, managementModule, managementModuleVersion);
	}


	/**
	 * Tries up to three queries, from most to least specific, and returns the first hit. Example:
	 * module "m", version "2" first queries tag, protocol, module and version. It then queries
	 * tag, protocol and module and takes an exact version match or else a mapping without a
	 * version. Finally it queries tag and protocol and accepts only a mapping lacking both module
	 * and version. Without a module, only the last query runs.
	 */
	public JsonNode determineProductMapping(String protocolIdentifier, String typeIdentifierTag, String managementModule, String managementModuleVersion) {
		JsonNode productMapping = null;

		if (typeIdentifierTag == null || protocolIdentifier == null) {
			LOGGER.error("Invalid data: Unable to determine product mapping no typeIdentifierTag or protocolIdentifier.");
			return null;			
		}

		// Try these searches

		String typeIdentifierTypeQueryPart = "{typeIdentifierTag: '"+escapeQueryValue(typeIdentifierTag)+"'";
		String protocolIdentifierQueryPart = "protocolIdentifier: '"+escapeQueryValue(protocolIdentifier)+"'";
		String managementModuleQueryPart = null;
		if (managementModule != null) {
			managementModuleQueryPart = "managementModule: '"+escapeQueryValue(managementModule)+"'";
		}
		String managementModuleVersionQueryPart = null;
		if (managementModuleVersion != null) {
			managementModuleVersionQueryPart = "managementModuleVersion: '"+escapeQueryValue(managementModuleVersion)+"'";
		}

		// 1. With module version matching
		String queryString = null;
		if (managementModuleQueryPart != null && managementModuleVersionQueryPart != null) {
			queryString = typeIdentifierTypeQueryPart+","+protocolIdentifierQueryPart+","+managementModuleQueryPart+","+managementModuleVersionQueryPart+"}";
			// No version check: the first result of the exact query is taken.
			productMapping = locateValidProductMapping(managementModuleVersion, queryString, false, false);
			if (productMapping != null)
				return productMapping;
		}

		// 2. With module but matching or empty version
		queryString = null;
		if (managementModuleQueryPart != null ) {
			queryString = typeIdentifierTypeQueryPart+","+protocolIdentifierQueryPart+","+managementModuleQueryPart+"}";
			// Version testing picks between results that share the module but differ in version.
			productMapping = locateValidProductMapping(managementModuleVersion, queryString, true, false);
			if (productMapping != null)
				return productMapping;
		}

		// 3. With only protocol and tag - the 3rd and final
		queryString = typeIdentifierTypeQueryPart+","+protocolIdentifierQueryPart+"}";
		// Only mappings with neither a module nor a version are accepted from this broad query.
		productMapping = locateValidProductMapping(managementModuleVersion, queryString, false, true);
		if (productMapping != null)
			return productMapping;

		LOGGER.warn("Unable to find product mapping for protocol {}, tag {}, module {}, and module version {}.", protocolIdentifier, typeIdentifierTag, managementModule, managementModuleVersion);
		return null;
	}

	protected JsonNode locateValidProductMapping(String managementModuleVersion, String queryString, boolean versionTesting, boolean emptyManagementModules)
		{
		// Currently the result of locateProductMapping is returned unchanged, whether or not it is
		// null.
		JsonNode productMapping = locateProductMapping(managementModuleVersion, queryString, versionTesting, emptyManagementModules);
		if (productMapping == null)
			return productMapping;

		// TODO: Maybe a check to see if the product mapping contains the component for the backup if there is one here
		// for now returning

		return productMapping;
		}

	/**
	 * Flag combinations: with neither flag, the first result is returned. With versionTesting, the
	 * first exact version match (case-insensitive) wins, otherwise the last result without a
	 * version, or null. With emptyManagementModules, the first result lacking both
	 * managementModule and managementModuleVersion keys is returned, otherwise null.
	 */
	protected JsonNode locateProductMapping(String managementModuleVersion, String queryString, boolean versionTesting, boolean emptyManagementModules)
		{
		if (queryString == null)
			{
			return null;
			}
		DomainService productMonitoringMappingsService = factory.get("productmonitoringmappings");
		Filter filter = new Filter();
		filter.setQuery(queryString);	
		Page<JsonNode> page = productMonitoringMappingsService.getPage(new PageRequest(0,1000), filter);
		if (!page.hasContent()) {
			// Not an error condition
			LOGGER.debug("Product Monitoring Mapping for {} not found. Page {}", queryString, page);
			return null;
		}

		if (!versionTesting) 
			{
			if (!emptyManagementModules)
				{
				return page.getContent().get(0);

				}
			}

		// With empty management modules, use the mapping that has neither a management module nor a version.
		// With version testing, use the mapping whose management module version matches exactly,
		//	otherwise fall back to the one without a management module version
		JsonNode productMappingEmptyVersion = null;
		for (JsonNode mapping : page) {
			if (emptyManagementModules)	{
				// get(...) == null is true only when the key is absent; a key holding JSON null
				// still counts as present here.
				if (mapping.get("managementModule") == null && mapping.get("managementModuleVersion")  == null) {
					return mapping;
					}
				}
			if (versionTesting) {
				// Unlike the check above, asText(null) treats an absent key and a JSON-null value
				// alike as having no version.
				String mappingManagementModuleVersion = mapping.path("managementModuleVersion").asText(null);
				if (mappingManagementModuleVersion == null) {
					productMappingEmptyVersion = mapping;
					continue;
					}
				if (mappingManagementModuleVersion.equalsIgnoreCase(managementModuleVersion)) {
					return mapping;
					}
				}
			}
		// Null when no version matched and every result carried a version, or when
		// emptyManagementModules found nothing.
		return productMappingEmptyVersion;
		}

	/**
	 * Returns null when the component has no datapointCollectionRules, otherwise a new array of
	 * resolved rules. A rule matched to a mapping by datapointProgrammaticName starts from the
	 * mapping and is merged with the rule. An unmatched rule is rebuilt from its own fields and
	 * gets its datapoint definition looked up by name. Rules are dropped when that definition is
	 * not found or their function reference is invalid.
	 */
	protected JsonNode mergeComponentDatapoints(JsonNode componentSpecification, JsonNode effectiveComponentDefinition, JsonNode monitoringProperties) {
		JsonNode datapointCollectionRules = componentSpecification.get("datapointCollectionRules");
		JsonNode datapointMappings = null;
		if (effectiveComponentDefinition != null && !effectiveComponentDefinition.path("datapointMappings").isMissingNode() ) {
			datapointMappings = effectiveComponentDefinition.get("datapointMappings");
		} 
		if (datapointCollectionRules == null) {
			return null;
		}

    	ArrayNode effectiveDatapointCollectionRules = JsonNodeFactory.instance.arrayNode();
		for (JsonNode collectionRule: datapointCollectionRules) {
			JsonNode matchFound =  JsonUtil.findMatch((ArrayNode)datapointMappings, collectionRule, "datapointProgrammaticName", false);
			JsonNode effectiveDatapointCollectionRule = null;
			if (matchFound == null) {
				// Building from the rule itself keeps only the fields
				// createDatapointRuleFromMapping copies.
				effectiveDatapointCollectionRule = createDatapointRuleFromMapping(collectionRule);

				// The rule created does not have a definition for the datapoint so it has to be looked up
				String datapointProgrammaticName = effectiveDatapointCollectionRule.get("datapointProgrammaticName").asText();
				Filter filter = new Filter();
				filter.setQuery("{programmaticName: '"+escapeQueryValue(datapointProgrammaticName)+"'}");
				DomainService datapointDefinitionService = factory.get("datapointdefinitions");
				Page<JsonNode> page = datapointDefinitionService.getPage(new PageRequest(0,1000), filter);
				if (!page.hasContent()) {
					LOGGER.error("Invalid data: Datapoint Definition for {} not found. Page {}", datapointProgrammaticName, page);
					continue;
				}
				// Only the first stored definition for the name is used; the rule's own
				// datapointDefinition, if any, is merged over it as an override.
				JsonNode datapointDefinition = ResourceUtil.copyWithoutPrivateFields(page.getContent().get(0));

				JsonNode datapointDefinitionOverride = effectiveDatapointCollectionRule.get("datapointDefinition");
				JsonNode mergedDatapointDefinition = datapointDefinition;
				if (datapointDefinitionOverride != null)
					mergedDatapointDefinition = JsonUtil.merge(datapointDefinition, datapointDefinitionOverride);

				((ObjectNode)effectiveDatapointCollectionRule).set("datapointDefinition", mergedDatapointDefinition);
			} else {
				effectiveDatapointCollectionRule = createDatapointRuleFromMapping(matchFound);
				effectiveDatapointCollectionRule = JsonUtil.merge(effectiveDatapointCollectionRule, collectionRule);
			}

			// If the datapoint is based on a function reference (meaning this rules results from a function)
			// 	the function reference needs to merged (similar to the datapoint definition on the product mapping
			//  is merged.  The function reference has to make sure that all parameters are present

			if (!functionReferenceProcessing(effectiveDatapointCollectionRule)) {
				LOGGER.error("Invalid data: Function Reference of collection rule {} is not valid.", effectiveDatapointCollectionRule);
				continue;			
			}

			// Rule-level properties win and specification-level ones only fill missing names.
			// Example: rule {interval:30} with specification {interval:60, timeout:5} ends as
			// {interval:30, timeout:5}.
			JsonNode ruleMonitoringProperties = effectiveDatapointCollectionRule.get("monitoringProperties");
			if (ruleMonitoringProperties == null) {
				((ObjectNode)effectiveDatapointCollectionRule).set("monitoringProperties",JsonUtil.deepCopyJsonNode(monitoringProperties));
			} else {
				mergeMonitoringProperties(ruleMonitoringProperties, monitoringProperties);

			}
			// A non-blank overrideDisplayName, trimmed, replaces displayName; a value of only
			// spaces leaves displayName as it was.
			if (!effectiveDatapointCollectionRule.path("datapointDefinition").path("overrideDisplayName").isMissingNode()) {
				String overrideDisplayName = effectiveDatapointCollectionRule.get("datapointDefinition").get("overrideDisplayName").asText().trim();
				if (overrideDisplayName.length() > 0) {
					((ObjectNode)effectiveDatapointCollectionRule.get("datapointDefinition")).set("displayName", new TextNode(overrideDisplayName));
				}
			}
			effectiveDatapointCollectionRules.add(effectiveDatapointCollectionRule);
		}
		return effectiveDatapointCollectionRules;
	}	


	/**
	 * Returns true for a rule without a function reference. Otherwise it fetches the function by
	 * name and attaches it under "function" on the reference, changing the rule. It returns false,
	 * which drops the rule, when the function is missing or a parameter lacks a mapping.
	 */
	protected boolean functionReferenceProcessing(JsonNode collectionRule) {
		JsonNode functionReference = collectionRule.get("functionReference");

		if (functionReference == null) {
			return true;
		}

		String functionProgrammaticName = functionReference.get("functionProgrammaticName").asText();
		Filter filter = new Filter();
		filter.setQuery("{programmaticName: '"+escapeQueryValue(functionProgrammaticName)+"'}");
		DomainService functionsService = factory.get("functions");
		Page<JsonNode> page = functionsService.getPage(new PageRequest(0,1000), filter);
		if (!page.hasContent()) {
			LOGGER.error("Invalid data: Function for {} not found. Page {}", functionProgrammaticName, page);
			return false;
		}
		JsonNode function = ResourceUtil.copyWithoutPrivateFields(page.getContent().get(0));
		((ObjectNode)functionReference).set("function", function);

		JsonNode parameterMappings = functionReference.get("parameterMappings");
		JsonNode parameters = function.get("parameters");
		// The function's parameters are read as an object whose field names are the parameter
		// names; each needs a same-named key in parameterMappings.
		Iterator<String> fieldNames = parameters.fieldNames();
		while (fieldNames.hasNext()) {
			String field = fieldNames.next();
			if (parameterMappings.get(field) == null) {
				// Handle missing parameter
				LOGGER.error("Invalid data: Function Reference {} does not provide all parameters for Function {}.  Missing {}",functionReference,function,field);
				return false;
			}		
		}
		// Only a rule that already has deviceToNormal gets it set to an empty string; a rule
		// without the key does not gain one.
		if (!collectionRule.path("deviceToNormal").isMissingNode()) {
			((ObjectNode)collectionRule).set("deviceToNormal",new TextNode(""));
		}
		return true;
	}

	/**
	 * Returns null when the component has no eventCollectionRules. Otherwise unmatched rules are
	 * added as they are, and matched rules are built from the event mapping found by
	 * eventProgrammaticName and merged with the rule.
	 */
	protected JsonNode mergeComponentEvents(JsonNode componentSpecification, JsonNode effectiveComponentDefinition) {
		JsonNode eventCollectionRules = componentSpecification.get("eventCollectionRules");
		JsonNode eventMappings = null;
		if (effectiveComponentDefinition != null && !effectiveComponentDefinition.path("eventMappings").isMissingNode()) {
			eventMappings = effectiveComponentDefinition.get("eventMappings");
		}
		if (eventCollectionRules == null) {
			return null;
		}

    	ArrayNode effectiveEventCollectionRules = JsonNodeFactory.instance.arrayNode();
		for (JsonNode collectionRule: eventCollectionRules) {
			JsonNode matchFound =  JsonUtil.findMatch((ArrayNode)eventMappings, collectionRule, "eventProgrammaticName", false);
			if (matchFound == null) {
				effectiveEventCollectionRules.add(collectionRule);
			} else {
				JsonNode effectiveEventCollectionRule = createEventRuleFromMapping(matchFound);
				effectiveEventCollectionRule = JsonUtil.merge(effectiveEventCollectionRule, collectionRule);
				effectiveEventCollectionRules.add(effectiveEventCollectionRule);
			}
		}
		return effectiveEventCollectionRules;
	}


	/**
	 * Changes targetProperties in place and adds only names it lacks, so existing target values
	 * are kept; the source node itself is attached for each added name.
	 */
	protected void mergeMonitoringProperties(JsonNode targetProperties, JsonNode sourceProperties) {
		Iterator<String> fieldNames = sourceProperties.fieldNames();
		while (fieldNames.hasNext()) {
			String fieldName = fieldNames.next();
			JsonNode jsonNode = targetProperties.get(fieldName);
			if (jsonNode == null) {
				((ObjectNode)targetProperties).set(fieldName, sourceProperties.get(fieldName));
			}
		}
	}
	
	/**
	 * datapointProgrammaticName is always set, and the other listed fields only when present.
	 * monitoringProperties and functionReference go through JsonUtil.deepCopyJsonNode, since both
	 * are later edited in place on the rule.
	 */
	protected JsonNode createDatapointRuleFromMapping(JsonNode datapointMapping) {
		ObjectNode datapointRule = JsonUtil.createObjectNode();
		datapointRule.set("datapointProgrammaticName", datapointMapping.get("datapointProgrammaticName"));
		JsonNode datapoint = datapointMapping.get("datapoint");
		if (datapoint != null)
			datapointRule.set("datapoint", datapoint);
		JsonNode deviceToNormal = datapointMapping.get("deviceToNormal");
		if (deviceToNormal != null)
			datapointRule.set("deviceToNormal", deviceToNormal);		
		JsonNode valueCategory = datapointMapping.get("valueCategory");
		if (valueCategory != null)
			datapointRule.set("valueCategory", valueCategory);
		JsonNode valueTypeInAsset = datapointMapping.get("valueTypeInAsset");
		if (valueTypeInAsset != null)
			datapointRule.set("valueTypeInAsset", valueTypeInAsset);
		JsonNode access = datapointMapping.get("access");
		if (access != null)
			datapointRule.set("access", access);
		JsonNode datapointDefinition = datapointMapping.get("datapointDefinition");
		if (datapointDefinition != null)
			datapointRule.set("datapointDefinition", datapointDefinition);
		JsonNode monitoringProperties = datapointMapping.get("monitoringProperties");
		if (monitoringProperties != null)
			datapointRule.set("monitoringProperties",JsonUtil.deepCopyJsonNode(monitoringProperties));
		JsonNode functionReference = datapointMapping.get("functionReference");
		if (functionReference != null)
			datapointRule.set("functionReference",JsonUtil.deepCopyJsonNode(functionReference));
		JsonNode type = datapointMapping.get("type");
		if (type != null)
			datapointRule.set("type", type);
		return datapointRule;
	}

	/**
	 * Builds an event rule from the mapping's eventProgrammaticName plus trap and ie when present,
	 * each passed through JsonUtil.deepCopyJsonNode.
	 */
	protected JsonNode createEventRuleFromMapping(JsonNode eventMapping) {
		ObjectNode eventRule = JsonUtil.createObjectNode();
		eventRule.set("eventProgrammaticName", eventMapping.get("eventProgrammaticName"));
		JsonNode trap = eventMapping.get("trap");
		if (trap != null)
			eventRule.set("trap", JsonUtil.deepCopyJsonNode(trap));
		JsonNode ie = eventMapping.get("ie");
		if (ie != null)
			eventRule.set("ie", JsonUtil.deepCopyJsonNode(ie));
		return eventRule;
	}

	// Escapes a value placed inside a single-quoted query string
	private static String escapeQueryValue(String value) {
		if (value == null)
			return null;
		// Backslashes are doubled first so the backslashes added before quotes are not doubled
		// again. Example: a\b becomes a\\b and a'b becomes a\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

}
