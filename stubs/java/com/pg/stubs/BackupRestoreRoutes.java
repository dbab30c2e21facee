/*
 * Part of the Graph stand-in: Microsoft 365 Backup Storage (solutions/backupRestore: service
 * status, service apps, Exchange, OneDrive and SharePoint protection policies with their protection
 * units and inclusion rules, restore points) and the directory's groups. It starts from the data
 * file's "backupRestore" (status, serviceApps, restorePoints) and "groups", then keeps its state in
 * memory: what a call creates or changes is what the next call reads. An edit of those two parts of
 * the data file starts it again from them.
 */
package com.pg.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pg.stubs.GraphStandIn.Reply;
import com.pg.stubs.GraphStandIn.Request;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackupRestoreRoutes {

	private static final String BR = "/solutions/backupRestore";

	private static final String KINDS = "(exchangeProtectionPolicies|oneDriveForBusinessProtectionPolicies|sharePointProtectionPolicies)";

	/** Per policy kind: the name of its protection units and of a unit's key. */
	private static final Map<String, String[]> KIND = Map.of(
			"exchangeProtectionPolicies", new String[] { "mailboxProtectionUnits", "directoryObjectId" },
			"oneDriveForBusinessProtectionPolicies", new String[] { "driveProtectionUnits", "directoryObjectId" },
			"sharePointProtectionPolicies", new String[] { "siteProtectionUnits", "siteId" });

	private final GraphStandIn standIn;

	private JsonNode seed;

	private String status;

	private final List<ObjectNode> serviceApps = new ArrayList<>();

	private final Map<String, ObjectNode> policies = new LinkedHashMap<>();

	private final List<ObjectNode> units = new ArrayList<>();

	private final List<ObjectNode> rules = new ArrayList<>();

	private final List<ObjectNode> restorePoints = new ArrayList<>();

	private final Map<String, ObjectNode> groups = new LinkedHashMap<>();

	public BackupRestoreRoutes(GraphStandIn standIn) {
		this.standIn = standIn;
		on("GET", BR, (request, match) -> service());
		// The body is ignored here, whereas Microsoft Graph's enable call takes a body naming the
		// app owner tenant.
		on("POST", BR + "/enable", (request, match) -> {
			status = "enabled";
			return service();
		});
		on("GET", BR + "/serviceApps", (request, match) -> serviceApps.isEmpty()
				? Reply.error(404, "ServiceAppNotFound", "No service app is registered for the tenant.")
				: list(serviceApps));
		on("POST", BR + "/serviceApps", (request, match) -> {
			ObjectNode app = GraphStandIn.object().put("id", id()).put("displayName", "Backup Storage service app")
					.put("status", "active");
			serviceApps.add(app);
			return Reply.json(201, app);
		});
		on("GET", BR + "/" + KINDS, (request, match) -> billed(() -> list(policies.values().stream()
				.filter(p -> p.path("kind").asText().equals(match.group(1))).map(this::withoutKind).toList())));
		on("POST", BR + "/" + KINDS, (request, match) -> billed(() -> {
			ObjectNode policy = GraphStandIn.object().put("id", id()).put("displayName", request.json().path("displayName").asText())
					.put("status", "inactive").put("kind", match.group(1));
			policies.put(policy.path("id").asText(), policy);
			return Reply.json(201, withoutKind(policy));
		}));
		on("POST", BR + "/protectionPolicies/([^/]+)/(activate|deactivate)", (request, match) -> {
			ObjectNode policy = policies.get(match.group(1));
			if (policy == null) {
				return Reply.error(404, "itemNotFound", "No policy " + match.group(1));
			}
			policy.put("status", match.group(2).equals("activate") ? "active" : "inactive");
			return Reply.json(200, withoutKind(policy));
		});
		on("PATCH", BR + "/" + KINDS + "/([^/]+)", this::patch);
		on("GET", BR + "/" + KINDS + "/([^/]+)/(\\w+ProtectionUnits)", (request, match) -> inPolicy(match,
				policy -> Reply.json(200, standIn.paged(GraphStandIn.filter(GraphStandIn.JSON.valueToTree(units.stream()
						.filter(u -> u.path("policyId").asText().equals(match.group(2))).toList()), request.query.get("$filter")), request))));
		on("GET", BR + "/" + KINDS + "/([^/]+)/(\\w+InclusionRules)", (request, match) -> inPolicy(match,
				policy -> list(rules.stream().filter(r -> r.path("policyId").asText().equals(match.group(2))).toList())));
		on("POST", BR + "/" + KINDS + "/([^/]+)/(\\w+InclusionRules)", (request, match) -> inPolicy(match, policy -> {
			ObjectNode rule = ((ObjectNode) request.json()).put("id", id()).put("policyId", match.group(2))
					.put("status", "completed").put("lastModifiedDateTime", Instant.now().toString());
			rules.add(rule);
			return Reply.json(201, rule);
		}));
		on("GET", BR + "/" + KINDS + "/([^/]+)/(\\w+InclusionRules)/([^/]+)", (request, match) -> {
			ObjectNode rule = rule(match.group(2), match.group(4));
			return rule == null ? Reply.error(404, "itemNotFound", "No rule " + match.group(4)) : Reply.json(200, rule);
		});
		on("DELETE", BR + "/" + KINDS + "/([^/]+)/(\\w+InclusionRules)/([^/]+)", (request, match) -> {
			ObjectNode rule = rule(match.group(2), match.group(4));
			rules.remove(rule);
			return rule == null ? Reply.error(404, "itemNotFound", "No rule " + match.group(4)) : new Reply(204, "application/json", "");
		});
		on("POST", BR + "/" + KINDS + "/([^/]+)/(\\w+InclusionRules)/([^/]+)/run", (request, match) -> {
			ObjectNode rule = rule(match.group(2), match.group(4));
			if (rule == null) {
				return Reply.error(404, "itemNotFound", "No rule " + match.group(4));
			}
			rule.put("status", "completed").put("lastModifiedDateTime", Instant.now().toString());
			return Reply.json(202, GraphStandIn.object().put("id", id()));
		});
		on("GET", BR + "/restorePoints", this::restorePoints);
		groupRoutes();
	}

	/** Takes the state from the data file when its two parts differ from what was taken last. */
	private synchronized void seed() throws Exception {
		JsonNode now = GraphStandIn.object().set("backupRestore", standIn.data().path("backupRestore"));
		((ObjectNode) now).set("groups", standIn.data().path("groups"));
		if (now.equals(seed)) {
			return;
		}
		seed = now;
		JsonNode start = now.path("backupRestore");
		status = start.path("status").asText("disabled");
		serviceApps.clear();
		start.path("serviceApps").forEach(app -> serviceApps.add(app.deepCopy()));
		restorePoints.clear();
		start.path("restorePoints").forEach(point -> restorePoints.add(point.deepCopy()));
		policies.clear();
		units.clear();
		rules.clear();
		groups.clear();
		now.path("groups").forEach(group -> groups.put(group.path("id").asText(), group.deepCopy()));
	}

	private void on(String method, String path, GraphStandIn.Handler handler) {
		standIn.route(method, path, (request, match) -> {
			synchronized (this) {
				seed();
				return handler.handle(request, match);
			}
		});
	}

	private static String id() {
		return UUID.randomUUID().toString();
	}

	@FunctionalInterface
	private interface Call {
		Reply get() throws Exception;
	}

	/** While the service is not enabled for billing, policy calls answer 402 Payment Required. */
	private Reply billed(Call call) throws Exception {
		return "enabled".equals(status) ? call.get()
				: Reply.error(402, "PaymentRequired", "Backup Storage is not enabled for billing in this tenant.");
	}

	private Reply service() {
		ObjectNode service = GraphStandIn.object().put("id", "backupRestore");
		service.putObject("serviceStatus").put("status", status);
		return Reply.json(200, service);
	}

	private ObjectNode withoutKind(ObjectNode policy) {
		ObjectNode copy = policy.deepCopy();
		copy.remove("kind");
		return copy;
	}

	private static Reply list(List<? extends JsonNode> records) {
		ObjectNode reply = GraphStandIn.object();
		reply.putArray("value").addAll(records);
		return Reply.json(200, reply);
	}

	@FunctionalInterface
	private interface PolicyCall {
		Reply with(ObjectNode policy) throws Exception;
	}

	private Reply inPolicy(Matcher match, PolicyCall call) throws Exception {
		ObjectNode policy = policies.get(match.group(2));
		return policy == null || !policy.path("kind").asText().equals(match.group(1))
				? Reply.error(404, "itemNotFound", "No policy " + match.group(2)) : call.with(policy);
	}

	private ObjectNode rule(String policyId, String ruleId) {
		return rules.stream().filter(r -> r.path("policyId").asText().equals(policyId) && r.path("id").asText().equals(ruleId))
				.findFirst().orElse(null);
	}

	/**
	 * "<units>@delta": an entry with the unit's key adds a unit (protected at once), an entry with an
	 * id and "@removed" removes that unit.
	 */
	private Reply patch(Request request, Matcher match) throws Exception {
		return inPolicy(match, policy -> {
			String[] kind = KIND.get(match.group(1));
			for (JsonNode entry : request.json().path(kind[0] + "@delta")) {
				if (entry.has("@removed")) {
					units.removeIf(u -> u.path("id").asText().equals(entry.path("id").asText()));
				} else {
					units.add(GraphStandIn.object().put("id", id()).put(kind[1], entry.path(kind[1]).asText())
							.put("policyId", match.group(2)).put("status", "protected"));
				}
			}
			return Reply.json(200, withoutKind(policy));
		});
	}

	/**
	 * The restore points of the data file; with $expand=protectionUnit($filter=id eq 'x') the unit x
	 * is expanded on the points of its directory object or site. A point names its unit by
	 * directoryObjectId or siteId.
	 */
	private Reply restorePoints(Request request, Matcher match) {
		Matcher unitId = Pattern.compile("protectionUnit\\(\\$filter=id eq '([^']*)'\\)")
				.matcher(request.query.getOrDefault("$expand", ""));
		String wanted = unitId.find() ? unitId.group(1) : null;
		ArrayNode value = GraphStandIn.JSON.createArrayNode();
		for (ObjectNode point : restorePoints) {
			ObjectNode copy = GraphStandIn.object().put("id", point.path("id").asText(id()))
					.put("protectionDateTime", point.path("protectionDateTime").asText());
			for (ObjectNode unit : units) {
				boolean ofPoint = point.has("siteId") ? unit.path("siteId").asText().equals(point.path("siteId").asText())
						: unit.path("directoryObjectId").asText().equals(point.path("directoryObjectId").asText());
				if (ofPoint && unit.path("id").asText().equals(wanted)) {
					copy.putObject("protectionUnit").put("id", wanted).put("status", unit.path("status").asText());
				}
			}
			value.add(copy);
		}
		ObjectNode reply = GraphStandIn.object();
		reply.set("value", value);
		return Reply.json(200, reply);
	}

	private void groupRoutes() {
		on("GET", "/groups", (request, match) -> list(GraphStandIn.filter(
				GraphStandIn.JSON.valueToTree(groups.values().stream().map(this::groupOnly).toList()), request.query.get("$filter"))));
		// Any body is accepted here, whereas Microsoft Graph rejects a new group lacking
		// displayName, mailEnabled, mailNickname or securityEnabled.
		on("POST", "/groups", (request, match) -> {
			ObjectNode group = ((ObjectNode) request.json()).put("id", id());
			group.putArray("members");
			groups.put(group.path("id").asText(), group);
			return Reply.json(201, groupOnly(group));
		});
		on("GET", "/groups/([^/]+)/members", (request, match) -> {
			ObjectNode group = groups.get(match.group(1));
			if (group == null) {
				return Reply.error(404, "Request_ResourceNotFound", "No group " + match.group(1));
			}
			List<JsonNode> members = new ArrayList<>();
			// Every member comes back typed as a user with only its id, whereas Microsoft Graph
			// returns each member with its own type and properties.
			group.path("members").forEach(id -> members.add(GraphStandIn.object().put("@odata.type", "#microsoft.graph.user")
					.put("id", id.asText())));
			return list(members);
		});
		on("POST", "/groups/([^/]+)/members/\\$ref", (request, match) -> {
			ObjectNode group = groups.get(match.group(1));
			String ref = request.json().path("@odata.id").asText();
			if (group == null) {
				return Reply.error(404, "Request_ResourceNotFound", "No group " + match.group(1));
			}
			// An id already in the group is added again here, whereas Microsoft Graph answers 400
			// for a reference that already exists.
			group.withArray("members").add(ref.substring(ref.lastIndexOf('/') + 1));
			return new Reply(204, "application/json", "");
		});
		on("DELETE", "/groups/([^/]+)/members/([^/]+)/\\$ref", (request, match) -> {
			ObjectNode group = groups.get(match.group(1));
			if (group == null) {
				return Reply.error(404, "Request_ResourceNotFound", "No group " + match.group(1));
			}
			ArrayNode members = group.withArray("members");
			for (int i = 0; i < members.size(); i++) {
				if (members.get(i).asText().equals(match.group(2))) {
					members.remove(i);
					return new Reply(204, "application/json", "");
				}
			}
			return Reply.error(404, "Request_ResourceNotFound", "Not a member: " + match.group(2));
		});
	}

	private ObjectNode groupOnly(ObjectNode group) {
		ObjectNode copy = group.deepCopy();
		copy.remove("members");
		return copy;
	}
}
