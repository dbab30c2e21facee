/*
 * Part of the Graph stand-in: SharePoint sites of the data file ("sites": id, displayName, lists;
 * a list has id, name, template and, for a document library, a drive with id and items as a
 * OneDrive drive has them), their lists and each library's delta query.
 */
package com.pg.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pg.stubs.GraphStandIn.Reply;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SiteRoutes {

	private final GraphStandIn standIn;

	public SiteRoutes(GraphStandIn standIn, DriveRoutes drives) {
		this.standIn = standIn;
		standIn.collections(data -> {
			Map<String, Map<String, JsonNode>> libraries = new LinkedHashMap<>();
			for (JsonNode site : data.path("sites")) {
				for (JsonNode list : site.path("lists")) {
					if (list.has("drive")) {
						String driveId = driveId(list);
						libraries.put("drive:" + driveId, DriveRoutes.items(list.path("drive"), "/drives/" + driveId + "/root:"));
					}
				}
			}
			return libraries;
		});
		standIn.route("GET", "/sites/([^/]+)", (request, match) -> {
			JsonNode site = site(match.group(1));
			return site == null ? notFound(match.group(1))
					: Reply.json(200, GraphStandIn.object().put("id", site.path("id").asText())
							.put("displayName", site.path("displayName").asText()).put("name", site.path("displayName").asText()));
		});
		standIn.route("GET", "/sites/([^/]+)/lists", (request, match) -> {
			JsonNode site = site(match.group(1));
			if (site == null) {
				return notFound(match.group(1));
			}
			List<ObjectNode> value = new ArrayList<>();
			for (JsonNode list : site.path("lists")) {
				ObjectNode json = GraphStandIn.object().put("id", list.path("id").asText()).put("name", list.path("name").asText())
						.put("displayName", list.path("name").asText());
				json.putObject("list").put("template", list.path("template").asText("genericList"));
				value.add(json);
			}
			return Reply.json(200, standIn.paged(value, request));
		});
		String library = "/sites/([^/]+)/lists/([^/]+)/drive";
		standIn.route("GET", library + "/root/microsoft\\.graph\\.delta(?:\\(token='([^']*)'\\))?", (request, match) -> {
			JsonNode list = list(match.group(1), match.group(2));
			return list == null ? notFound(match.group(2))
					: drives.delta(request, "/sites/" + match.group(1) + "/lists/" + match.group(2) + "/drive", driveId(list),
							match.group(3));
		});
		standIn.route("GET", library + "/items/([^/]+)/versions", (request, match) -> {
			JsonNode list = list(match.group(1), match.group(2));
			return list == null ? notFound(match.group(2)) : drives.versionsOf(request, driveId(list), match.group(3));
		});
		standIn.route("GET", library + "/items/([^/]+)/listItem/versions", (request, match) -> {
			JsonNode list = list(match.group(1), match.group(2));
			// The list item's version history is always an empty page, unlike Graph, which returns
			// the item's stored versions.
			return list == null ? notFound(match.group(2)) : Reply.json(200, GraphStandIn.page(List.of(), request));
		});
	}

	private static String driveId(JsonNode list) {
		return list.path("drive").path("id").asText(list.path("id").asText());
	}

	private static Reply notFound(String id) {
		return Reply.error(404, "itemNotFound", "Item not found: " + id);
	}

	private JsonNode site(String siteId) throws Exception {
		return GraphStandIn.find(standIn.data().path("sites"), "id", siteId);
	}

	private JsonNode list(String siteId, String listId) throws Exception {
		JsonNode site = site(siteId);
		JsonNode list = site == null ? null : GraphStandIn.find(site.path("lists"), "id", listId);
		return list != null && list.has("drive") ? list : null;
	}
}
