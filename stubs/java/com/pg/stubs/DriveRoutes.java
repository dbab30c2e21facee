/*
 * Part of the Graph stand-in: OneDrive drives of the data file ("drives": id, user, items) and
 * their delta queries. An item is given by its path ("/Docs/a.txt"), with optional id, size,
 * lastModifiedDateTime, folder (true for a folder) and versions (version ids); the folders above
 * an item need not be listed.
 */
package com.pg.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pg.stubs.GraphStandIn.Reply;
import com.pg.stubs.GraphStandIn.Request;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

public class DriveRoutes {

	private static final String DEFAULT_TIME = "2024-01-01T00:00:00Z";

	private final GraphStandIn standIn;

	public DriveRoutes(GraphStandIn standIn) {
		this.standIn = standIn;
		standIn.collections(data -> {
			Map<String, Map<String, JsonNode>> drives = new LinkedHashMap<>();
			for (JsonNode drive : data.path("drives")) {
				drives.put("drive:" + drive.path("id").asText(), items(drive, "/drive/root:"));
			}
			return drives;
		});
		standIn.route("GET", "/users/([^/]*)/drive", this::userDrive);
		String delta = "/root/microsoft\\.graph\\.delta(?:\\(token='([^']*)'\\))?";
		standIn.route("GET", "/drives/([^/]+)" + delta,
				(request, match) -> delta(request, "/drives/" + match.group(1), match.group(1), match.group(2)));
		standIn.route("GET", "/drives/([^/]+)/items/([^/]+)/versions",
				(request, match) -> versions(request, match.group(1), match.group(2)));
	}

	/** The driveItems of a drive by id, folders implied by the items' paths included. */
	static Map<String, JsonNode> items(JsonNode drive, String rootReference) {
		String driveId = drive.path("id").asText();
		Map<String, ObjectNode> byPath = new LinkedHashMap<>();
		for (JsonNode entry : drive.path("items")) {
			String path = entry.path("path").asText();
			for (int slash = path.indexOf('/', 1); slash > 0; slash = path.indexOf('/', slash + 1)) {
				byPath.computeIfAbsent(path.substring(0, slash), folder -> item(driveId, folder, GraphStandIn.object()
						.put("folder", true)));
			}
			byPath.put(path, item(driveId, path, entry));
		}
		Map<String, JsonNode> items = new LinkedHashMap<>();
		byPath.forEach((path, item) -> {
			String parent = path.substring(0, path.lastIndexOf('/'));
			ObjectNode reference = item.putObject("parentReference").put("driveId", driveId)
					.put("path", rootReference + parent);
			reference.put("id", parent.isEmpty() ? "root-" + driveId : byPath.get(parent).path("id").asText());
			if (item.has("folder")) {
				item.putObject("folder").put("childCount",
						byPath.keySet().stream().filter(p -> p.startsWith(path + "/") && p.indexOf('/', path.length() + 1) < 0).count());
			}
			items.put(item.path("id").asText(), item);
		});
		return items;
	}

	private static ObjectNode item(String driveId, String path, JsonNode entry) {
		ObjectNode item = GraphStandIn.object();
		String id = entry.path("id").asText(
				UUID.nameUUIDFromBytes((driveId + path).getBytes(StandardCharsets.UTF_8)).toString());
		String time = entry.path("lastModifiedDateTime").asText(DEFAULT_TIME);
		// createdDateTime is always set to the same time as lastModifiedDateTime, whereas Graph
		// keeps the two apart for an item that was edited after it was made.
		item.put("id", id).put("name", path.substring(path.lastIndexOf('/') + 1)).put("createdDateTime", time)
				.put("lastModifiedDateTime", time);
		if (entry.path("folder").asBoolean()) {
			item.put("folder", true).put("size", 0);
		} else {
			// Every file is given the mimeType application/octet-stream, unlike Graph, which
			// reports a type that fits the file, such as text/plain for a .txt file.
			item.put("size", entry.path("size").asLong(0)).putObject("file").put("mimeType", "application/octet-stream");
		}
		if (entry.has("versions")) {
			item.set("_versions", entry.get("versions"));
		}
		return item;
	}

	private Reply userDrive(Request request, Matcher match) throws Exception {
		String userId = match.group(1);
		if (GraphStandIn.filter(standIn.data().path("users"), "id eq '" + userId + "'").isEmpty()) {
			return Reply.error(404, "Request_ResourceNotFound", "Resource '" + userId + "' does not exist.");
		}
		JsonNode drive = GraphStandIn.find(standIn.data().path("drives"), "user", userId);
		return drive == null ? Reply.error(404, "itemNotFound", "The user's OneDrive does not exist.")
				: Reply.json(200, GraphStandIn.object().put("id", drive.path("id").asText()).put("driveType", "business"));
	}

	/**
	 * A delta page of the drive's items (collection "drive:{id}"); base is the drive's path in the
	 * request, used for the next and delta links.
	 */
	Reply delta(Request request, String base, String driveId, String pathToken) throws Exception {
		standIn.data();
		String token = pathToken != null ? pathToken : request.query.get("token");
		if (!standIn.changes().knows(token)) {
			return Reply.error(410, "resyncRequired", "Resync required: the token is not known.");
		}
		// The pages hold no item for the drive's root folder itself, since the collection has no
		// root entry, unlike Graph, whose delta on a drive root also returns the root driveItem.
		DeltaLog.Page page = standIn.changes().page("drive:" + driveId, token, standIn.pageSize());
		ObjectNode reply = GraphStandIn.object();
		ArrayNode value = reply.putArray("value");
		for (DeltaLog.Entry entry : page.entries()) {
			ObjectNode item = entry.item().deepCopy();
			item.remove("_versions");
			if (entry.removed()) {
				item.putObject("deleted").put("state", "deleted");
			}
			value.add(item);
		}
		reply.put(page.last() ? "@odata.deltaLink" : "@odata.nextLink",
				GraphStandIn.GRAPH + base + "/root/microsoft.graph.delta(token='" + page.nextToken() + "')");
		return Reply.json(200, reply);
	}

	Reply versions(Request request, String driveId, String itemId) throws Exception {
		if (GraphStandIn.find(standIn.data().path("drives"), "id", driveId) == null) {
			return Reply.error(404, "itemNotFound", "No drive " + driveId);
		}
		return versionsOf(request, driveId, itemId);
	}

	/**
	 * The versions of an item of a drive or library: its "versions" in the data file, newest first,
	 * cut at $top; a file listed without versions has one, its current one ("1.0"). The caller has
	 * read the data file.
	 */
	Reply versionsOf(Request request, String driveId, String itemId) {
		JsonNode item = standIn.changes().now("drive:" + driveId, itemId);
		if (item == null) {
			return Reply.error(404, "itemNotFound", "No item " + itemId);
		}
		List<JsonNode> versions = new ArrayList<>();
		JsonNode ids = item.path("_versions");
		if (ids.isEmpty() && item.has("file")) {
			ids = JsonNodeFactory.instance.arrayNode().add("1.0");
		}
		for (JsonNode version : ids) {
			// Every version repeats the item's current lastModifiedDateTime and size, unlike
			// Graph, where each version keeps the time and size it had when it was saved.
			versions.add(0, GraphStandIn.object().put("id", version.asText())
					.put("lastModifiedDateTime", item.path("lastModifiedDateTime").asText()).put("size", item.path("size").asLong()));
		}
		return Reply.json(200, GraphStandIn.page(versions, request));
	}
}
