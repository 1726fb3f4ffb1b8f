/*
 * Collects the set of product type identifier tags from every product template whose sample
 * categories contain "UPS", case-insensitively, by filtering the inherited factory's
 * "producttemplates" service and reading only each template's product node.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.commons.json.ProjectionUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashSet;
import java.util.Set;

import org.springframework.data.mongodb.core.query.Criteria;

public class GetUpsAlarmTypesAction extends GetAlarmTypesAction {

	protected Set<String> getTypeIdentifierTags(JsonNode dataIn) {
		Set<String> typeIdentifierTag = new HashSet<>();
		// collect identifier tags of product templates with a UPS sample category
		DomainService producttemplates = factory.get("producttemplates");

		if (producttemplates != null) {
			// The regex matches "UPS" anywhere in a category value, and the "i" option ignores
			// case, so "ups-main" and "SmartUps" both match.
			Criteria criteria = 
					Criteria
							.where("commands.sampleCommand.sample.categories")
								.is(Criteria.where("$regex").is("^.*UPS.*$")
										.and("$options").is("i")
									.getCriteriaObject());
			
			Filter filter = new Filter();
			filter.setPropertyNames(ProjectionUtil.includeFields("product"));
			filter.setQuery(criteria.getCriteriaObject().toString());
			producttemplates.forEach(filter, data -> {
				// A template without a typeIdentifierTag reads as "" and is still added, and the
				// set keeps each tag only once.
				typeIdentifierTag.add(data.path("product").path("typeIdentifierTag").asText());
			});
		}

		// The set is empty when the service is absent or no template matches.
		return typeIdentifierTag;
	}

}
