/*
 * Part of the Graph stand-in: Exchange mailboxes of the data file ("mailboxes": user, folders with
 * messages and sub-folders, contacts, todoLists with tasks, events, and the in-place archive's
 * folders with items) through Graph's mail, contacts, To Do and calendar delta queries, and the
 * archive through EWS (POST /EWS/Exchange.asmx: FindFolder and SyncFolderItems).
 */
package com.pg.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pg.stubs.GraphStandIn.Reply;
import com.pg.stubs.GraphStandIn.Request;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailRoutes {

	private static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";

	private static final String MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";

	private final GraphStandIn standIn;

	public MailRoutes(GraphStandIn standIn) {
		this.standIn = standIn;
		standIn.collections(this::collections);
		String user = "/users/([^/]+)";
		standIn.route("GET", user + "/mailFolders/microsoft\\.graph\\.delta",
				(request, match) -> withMailbox(match, mailbox -> {
					List<JsonNode> top = new ArrayList<>();
					for (JsonNode folder : mailbox.path("folders")) {
						top.add(folder(match.group(1), folder, "", root(match.group(1))));
					}
					ObjectNode reply = GraphStandIn.page(top, request);
					// The folder delta ignores any $deltatoken it is given and always answers with
					// every top-level folder under the fixed token "folders", unlike Graph, which
					// returns only the folders changed since that sync state.
					reply.put("@odata.deltaLink", GraphStandIn.GRAPH + request.path + "?$deltatoken=folders");
					return Reply.json(200, reply);
				}));
		standIn.route("GET", user + "/mailFolders/([^/]+)", (request, match) -> withMailbox(match, mailbox -> {
			JsonNode folder = folderById(match.group(1), mailbox, match.group(2));
			return folder == null ? Reply.error(404, "ErrorItemNotFound", "The specified object was not found in the store.")
					: Reply.json(200, folder);
		}));
		standIn.route("GET", user + "/mailFolders/([^/]+)/childFolders", (request, match) -> withMailbox(match, mailbox -> {
			List<JsonNode> children = new ArrayList<>();
			forEachFolder(match.group(1), mailbox.path("folders"), "", root(match.group(1)), (path, folder, json) -> {
				if (json.path("parentFolderId").asText().equals(match.group(2))) {
					children.add(json);
				}
			});
			return Reply.json(200, GraphStandIn.page(children, request));
		}));
		standIn.route("GET", user + "/mailFolders/([^/]+)/messages/microsoft\\.graph\\.delta",
				(request, match) -> withMailbox(match, mailbox -> delta(request, "mail:" + match.group(1) + ":" + match.group(2))));
		standIn.route("GET", user + "/contacts/microsoft\\.graph\\.delta",
				(request, match) -> withMailbox(match, mailbox -> delta(request, "contacts:" + match.group(1))));
		standIn.route("GET", user + "/calendarView/microsoft\\.graph\\.delta",
				(request, match) -> withMailbox(match, mailbox -> delta(request, "calendar:" + match.group(1))));
		standIn.route("GET", user + "/todo/lists", (request, match) -> withMailbox(match, mailbox -> {
			List<JsonNode> lists = new ArrayList<>();
			mailbox.path("todoLists").forEach(list -> lists.add(GraphStandIn.object().put("id", list.path("id").asText())
					.put("displayName", list.path("displayName").asText())));
			return Reply.json(200, GraphStandIn.page(lists, request));
		}));
		standIn.route("GET", user + "/todo/lists/([^/]+)/tasks/microsoft\\.graph\\.delta",
				(request, match) -> withMailbox(match, mailbox -> delta(request, "tasks:" + match.group(1) + ":" + match.group(2))));
		standIn.route("POST", "/EWS/Exchange\\.asmx", this::ews);
	}

	private static String root(String userId) {
		return "root-" + userId;
	}

	private static String id(String prefix, String userId, String path) {
		return prefix + UUID.nameUUIDFromBytes((userId + path).getBytes(StandardCharsets.UTF_8));
	}

	@FunctionalInterface
	private interface FolderVisitor {
		void visit(String path, JsonNode folder, ObjectNode json);
	}

	/** A mail folder as Graph gives it. */
	private static ObjectNode folder(String userId, JsonNode folder, String parentPath, String parentId) {
		String path = parentPath + "/" + folder.path("name").asText();
		// unreadItemCount is always 0 here, whatever the messages are, unlike Graph, which reports
		// the folder's real count of unread messages.
		return GraphStandIn.object().put("id", folder.path("id").asText(id("fld-", userId, path)))
				.put("displayName", folder.path("name").asText()).put("parentFolderId", parentId)
				.put("childFolderCount", folder.path("folders").size()).put("totalItemCount", folder.path("messages").size())
				.put("unreadItemCount", 0);
	}

	private static void forEachFolder(String userId, JsonNode folders, String parentPath, String parentId, FolderVisitor visitor) {
		for (JsonNode folder : folders) {
			ObjectNode json = folder(userId, folder, parentPath, parentId);
			String path = parentPath + "/" + folder.path("name").asText();
			visitor.visit(path, folder, json);
			forEachFolder(userId, folder.path("folders"), path, json.path("id").asText(), visitor);
		}
	}

	/** The mail, contacts, tasks, calendar and archive collections of every mailbox, by item id. */
	private Map<String, Map<String, JsonNode>> collections(JsonNode data) {
		Map<String, Map<String, JsonNode>> all = new LinkedHashMap<>();
		for (JsonNode mailbox : data.path("mailboxes")) {
			String userId = mailbox.path("user").asText();
			Map<String, JsonNode> folders = new LinkedHashMap<>();
			forEachFolder(userId, mailbox.path("folders"), "", root(userId), (path, folder, json) -> {
				folders.put(json.path("id").asText(), json);
				all.put("mail:" + userId + ":" + json.path("id").asText(), byId(folder.path("messages"), MailRoutes::message));
			});
			all.put("mailfolders:" + userId, folders);
			all.put("contacts:" + userId, byId(mailbox.path("contacts"), c -> c.deepCopy()));
			all.put("calendar:" + userId, byId(mailbox.path("events"), MailRoutes::event));
			for (JsonNode list : mailbox.path("todoLists")) {
				all.put("tasks:" + userId + ":" + list.path("id").asText(), byId(list.path("tasks"), task -> ((ObjectNode) task.deepCopy())
						.put("status", task.path("status").asText("notStarted"))
						.put("createdDateTime", task.path("createdDateTime").asText("2024-01-01T00:00:00Z"))));
			}
			forEachFolder(userId, mailbox.path("archive"), "", "archive-" + userId, (path, folder, json) -> all
					.put("archive:" + userId + ":" + json.path("id").asText(), byId(folder.path("items"), item -> item.deepCopy())));
		}
		return all;
	}

	private static Map<String, JsonNode> byId(JsonNode items, Function<JsonNode, JsonNode> toGraph) {
		Map<String, JsonNode> byId = new LinkedHashMap<>();
		items.forEach(item -> byId.put(item.path("id").asText(), toGraph.apply(item)));
		return byId;
	}

	private static JsonNode message(JsonNode message) {
		ObjectNode json = GraphStandIn.object().put("id", message.path("id").asText()).put("subject", message.path("subject").asText());
		json.putObject("from").putObject("emailAddress").put("address", message.path("from").asText());
		ArrayNode to = json.putArray("toRecipients");
		message.path("to").forEach(address -> to.addObject().putObject("emailAddress").put("address", address.asText()));
		json.putObject("body").put("contentType", "text").put("content", message.path("body").asText());
		return json;
	}

	private static JsonNode event(JsonNode event) {
		ObjectNode json = GraphStandIn.object().put("id", event.path("id").asText()).put("subject", event.path("subject").asText())
				.put("createdDateTime", event.path("createdDateTime").asText("2024-01-01T00:00:00Z"));
		json.putObject("start").put("dateTime", event.path("start").asText()).put("timeZone", event.path("timeZone").asText("UTC"));
		return json;
	}

	@FunctionalInterface
	private interface MailboxCall {
		Reply with(JsonNode mailbox) throws Exception;
	}

	private Reply withMailbox(Matcher match, MailboxCall call) throws Exception {
		JsonNode mailbox = GraphStandIn.find(standIn.data().path("mailboxes"), "user", match.group(1));
		return mailbox == null
				? Reply.error(404, "MailboxNotEnabledForRESTAPI", "The mailbox is either inactive, soft-deleted, or is hosted on-premise.")
				: call.with(mailbox);
	}

	/**
	 * A folder by id or well-known name; a folder that has been removed is answered with @removed.
	 */
	private JsonNode folderById(String userId, JsonNode mailbox, String idOrName) {
		if (idOrName.equalsIgnoreCase("msgfolderroot") || idOrName.equals(root(userId))) {
			// The root folder's totalItemCount is fixed at 0, and the two recoverable-items
			// folders report 0 items and 0 child folders, unlike Graph, which gives the real
			// counts.
			return GraphStandIn.object().put("id", root(userId)).put("displayName", "Top of Information Store")
					.put("childFolderCount", mailbox.path("folders").size()).put("totalItemCount", 0);
		}
		if (idOrName.equalsIgnoreCase("recoverableitemsdeletions") || idOrName.equalsIgnoreCase("recoverableitemspurges")) {
			return GraphStandIn.object().put("id", id("wkf-", userId, idOrName.toLowerCase())).put("displayName", idOrName)
					.put("childFolderCount", 0).put("totalItemCount", 0);
		}
		JsonNode folder = standIn.changes().lastSeen("mailfolders:" + userId, idOrName);
		if (folder != null && !standIn.changes().has("mailfolders:" + userId, idOrName)) {
			// A folder that was seen earlier but is now gone is returned with @removed and status
			// 200, unlike a GET on a deleted folder in Graph, which fails with 404.
			ObjectNode removed = folder.deepCopy();
			removed.putObject("@removed").put("reason", "deleted");
			return removed;
		}
		return folder;
	}

	/**
	 * A delta page of the collection: $deltatoken or $skiptoken continues from a token; removed
	 * items carry @removed. The page size is the Prefer header's odata.maxpagesize, else the data
	 * file's pageSize. With $select an item has only the id and the fields named.
	 */
	private Reply delta(Request request, String collection) throws Exception {
		standIn.data();
		String token = request.query.getOrDefault("$deltatoken", request.query.get("$skiptoken"));
		if (!standIn.changes().knows(token)) {
			return Reply.error(410, "SyncStateNotFound", "The sync state is not found.");
		}
		Matcher prefer = Pattern.compile("odata\\.maxpagesize=(\\d+)").matcher(String.valueOf(request.header("Prefer")));
		int size = prefer.find() ? Integer.parseInt(prefer.group(1)) : standIn.pageSize();
		DeltaLog.Page page = standIn.changes().page(collection, token, size);
		String select = request.query.get("$select");
		List<JsonNode> items = new ArrayList<>();
		for (DeltaLog.Entry entry : page.entries()) {
			if (entry.removed()) {
				ObjectNode removed = GraphStandIn.object().put("id", entry.item().path("id").asText());
				removed.putObject("@removed").put("reason", "deleted");
				items.add(removed);
			} else if (select == null) {
				items.add(entry.item());
			} else {
				ObjectNode item = GraphStandIn.object().put("id", entry.item().path("id").asText());
				for (String field : select.split(",")) {
					if (entry.item().has(field.trim())) {
						item.set(field.trim(), entry.item().get(field.trim()));
					}
				}
				items.add(item);
			}
		}
		ObjectNode reply = GraphStandIn.object();
		reply.putArray("value").addAll(items);
		String link = GraphStandIn.GRAPH + request.path;
		reply.put(page.last() ? "@odata.deltaLink" : "@odata.nextLink",
				link + (page.last() ? "?$deltatoken=" : "?$skiptoken=") + page.nextToken());
		return Reply.json(200, reply);
	}

	/** EWS for the in-place archive: FindFolder and SyncFolderItems, SOAP in and out. */
	private Reply ews(Request request, Matcher ignored) throws Exception {
		String mail = first(request.body, "PrincipalName>([^<]+)<", request.header("X-AnchorMailbox"));
		String userId = null;
		for (JsonNode user : GraphStandIn.filter(standIn.data().path("users"), "mail eq '" + mail.replace("'", "''") + "'")) {
			userId = user.path("id").asText();
		}
		JsonNode mailbox = GraphStandIn.find(standIn.data().path("mailboxes"), "user", userId);
		if (request.body.contains("FindFolder")) {
			return soap(findFolder(userId, mailbox, request.body));
		}
		if (request.body.contains("SyncFolderItems")) {
			return soap(syncFolderItems(userId, mailbox, request.body));
		}
		return soap(error("FindFolder", "ErrorInvalidRequest", "Unsupported EWS operation."));
	}

	private static String first(String text, String pattern, String otherwise) {
		Matcher match = Pattern.compile(pattern).matcher(text);
		return match.find() ? match.group(1) : String.valueOf(otherwise);
	}

	private String findFolder(String userId, JsonNode mailbox, String body) {
		if (mailbox == null || !mailbox.has("archive")) {
			return error("FindFolder", "ErrorMailboxStoreUnavailable", "The mailbox has no archive.");
		}
		String parent = body.contains("\"archivemsgfolderroot\"") ? "archive-" + userId : first(body, "FolderId Id=\"([^\"]+)\"", "");
		StringBuilder folders = new StringBuilder();
		int[] count = { 0 };
		// Only the direct children of the parent folder are listed, because the Traversal of the
		// request is never read, unlike EWS, where Deep traversal returns every folder below the
		// parent.
		forEachFolder(userId, mailbox.path("archive"), "", "archive-" + userId, (path, folder, json) -> {
			if (json.path("parentFolderId").asText().equals(parent)) {
				count[0]++;
				// ChangeKey is always "ck", unlike EWS, which issues a new change key each time a
				// folder or item changes.
				folders.append("<t:Folder><t:FolderId Id=\"").append(json.path("id").asText()).append("\" ChangeKey=\"ck\"/>")
						.append("<t:DisplayName>").append(xml(json.path("displayName").asText())).append("</t:DisplayName>")
						.append("<t:TotalCount>").append(folder.path("items").size()).append("</t:TotalCount>")
						.append("<t:ChildFolderCount>").append(folder.path("folders").size()).append("</t:ChildFolderCount>")
						.append("</t:Folder>");
			}
		});
		return "<m:FindFolderResponse><m:ResponseMessages><m:FindFolderResponseMessage ResponseClass=\"Success\">"
				+ "<m:ResponseCode>NoError</m:ResponseCode><m:RootFolder IndexedPagingOffset=\"" + count[0] + "\" TotalItemsInView=\""
				+ count[0] + "\" IncludesLastItemInRange=\"true\"><t:Folders>" + folders + "</t:Folders></m:RootFolder>"
				+ "</m:FindFolderResponseMessage></m:ResponseMessages></m:FindFolderResponse>";
	}

	private String syncFolderItems(String userId, JsonNode mailbox, String body) {
		String folderId = first(body, "SyncFolderId>\\s*<t:FolderId Id=\"([^\"]+)\"", "");
		String state = first(body, "SyncState>([^<]*)<", "");
		int max = Integer.parseInt(first(body, "MaxChangesReturned>(\\d+)<", "512"));
		if (mailbox == null || !standIn.changes().knows(state)) {
			return error("SyncFolderItems", "ErrorInvalidSyncStateData", "Synchronization state data is corrupt or otherwise invalid.");
		}
		DeltaLog.Page page = standIn.changes().page("archive:" + userId + ":" + folderId, state, max);
		StringBuilder changes = new StringBuilder();
		for (DeltaLog.Entry entry : page.entries()) {
			String itemId = "<t:ItemId Id=\"" + xml(entry.item().path("id").asText()) + "\" ChangeKey=\"ck\"/>";
			// Every entry that is not removed is reported as a Create of a Message with only its
			// subject, even if it was changed, unlike EWS, which reports changed items as Update
			// and uses the item's own type.
			changes.append(entry.removed() ? "<t:Delete>" + itemId + "</t:Delete>"
					: "<t:Create><t:Message>" + itemId + "<t:Subject>" + xml(entry.item().path("subject").asText())
							+ "</t:Subject></t:Message></t:Create>");
		}
		return "<m:SyncFolderItemsResponse><m:ResponseMessages><m:SyncFolderItemsResponseMessage ResponseClass=\"Success\">"
				+ "<m:ResponseCode>NoError</m:ResponseCode><m:SyncState>" + page.nextToken() + "</m:SyncState>"
				+ "<m:IncludesLastItemInRange>" + page.last() + "</m:IncludesLastItemInRange><m:Changes>" + changes
				+ "</m:Changes></m:SyncFolderItemsResponseMessage></m:ResponseMessages></m:SyncFolderItemsResponse>";
	}

	private static String error(String operation, String code, String text) {
		return "<m:" + operation + "Response><m:ResponseMessages><m:" + operation + "ResponseMessage ResponseClass=\"Error\">"
				+ "<m:MessageText>" + xml(text) + "</m:MessageText><m:ResponseCode>" + code + "</m:ResponseCode>"
				+ "<m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:" + operation + "ResponseMessage></m:ResponseMessages></m:"
				+ operation + "Response>";
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Reply soap(String body) {
		// ServerVersionInfo is fixed to Exchange2010_SP2, whatever EWS version the request asks
		// for, unlike a real Exchange server, which reports its own build.
		return new Reply(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:m=\"" + MESSAGES + "\" xmlns:t=\"" + TYPES + "\">"
				+ "<s:Header><t:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"3\" MajorBuildNumber=\"0\" MinorBuildNumber=\"0\""
				+ " Version=\"Exchange2010_SP2\"/></s:Header><s:Body>" + body + "</s:Body></s:Envelope>");
	}
}
