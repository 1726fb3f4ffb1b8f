/*
 * Builds an event record describing an asset and stores it through the "events" domain service.
 * The short overload supplies "Information" severity and the "Audit" category, then delegates to
 * the full form. That form stamps the current UTC time in ISO format and takes the origin from the
 * current security context. It also embeds the asset under data.data before calling create.
 */
package com.valtarex.taf.plugin.monitoring.services;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class MonitoringEvents {
	@Autowired
	private DomainServiceFactory domainServiceFactory;
	
	public void raiseAssetEvent(final JsonNode asset, final String eventType, final String eventMessage) {
		raiseAssetEvent(asset, eventType, eventMessage, "Information", "Audit");
	}
	public void raiseAssetEvent(final JsonNode asset, final String eventType, final String eventMessage, final String severityProgrammaticName, final String category) {
		ObjectNode event = JsonNodeFactory.instance.objectNode();
		
		event.set("type", new TextNode(eventType));
		event.put("category", category);
		event.set("severityProgrammaticName", new TextNode(severityProgrammaticName)); 
		event.set("message", new TextNode(eventMessage));
		DateTime date = new DateTime(DateTimeZone.UTC);
		DateTimeFormatter formatter = ISODateTimeFormat.dateTime();
		event.set("timestamp", new TextNode(date.toString(formatter))); // ISO date		
		String originId="";
		// The origin stays an empty string when there is no authentication or no principal, so
		// events raised outside a user request still get created.
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication != null && authentication.getPrincipal() != null) {
			originId = authentication.getName();
		}					
		event.set("originId", new TextNode(originId));
		// The asset must carry "_id"; Jackson's get returns null for a missing field, and asText
		// on it would throw a NullPointerException before anything is stored.
		event.set("resourceId", new TextNode(asset.get("_id").asText()));
		event.set("resourceName", new TextNode(asset.path("name").asText("")));
		
		// Add asset object under data => { data: asset }
		ObjectNode data = JsonNodeFactory.instance.objectNode();
		data.set("data", JsonUtil.deepCopyJsonNode(asset));
		event.set("data", data);
		
		// Parameters required by search
		ObjectNode parameters = JsonNodeFactory.instance.objectNode();
		// The same origin value is repeated as parameter "0", so it is empty here too whenever no
		// user is authenticated.
		parameters.set("0", new TextNode(originId));
		event.set("parameters", parameters);
		
		// Add event to the system
		DomainService eventService = domainServiceFactory.get("events");
		eventService.create(event);			
	}
}
