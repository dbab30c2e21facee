/*
 * Stand-in for the outside servers Microsoft Graph (graph.microsoft.com), its sign-in endpoint
 * (login.microsoftonline.com) and Exchange Web Services (outlook.office365.com): one HTTPS server
 * on this machine with a certificate for the three names (stubs/standin.p12). The program reaches
 * it through JVM settings only: -Djdk.net.hosts.file=stubs/hosts and
 * -Djavax.net.ssl.trustStore=stubs/truststore.p12. Its contents come from a JSON data file that a
 * user writes (documented in the README), read again whenever the file changes.
 */
package com.pg.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GraphStandIn implements AutoCloseable {

	static final ObjectMapper JSON = new ObjectMapper();

	static final String GRAPH = "https://graph.microsoft.com/v1.0";

	/** A request as the handlers see it: the path without /v1.0 and the decoded query. */
	public static final class Request {
		public final String method;
		public final String path;
		public final Map<String, String> query;
		public final String body;
		public final HttpExchange exchange;

		Request(HttpExchange exchange, String path, String body) {
			this.exchange = exchange;
			this.method = exchange.getRequestMethod();
			this.path = path;
			this.body = body;
			this.query = parseQuery(exchange.getRequestURI().getRawQuery());
		}

		public String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		public JsonNode json() throws IOException {
			return body.isEmpty() ? JSON.createObjectNode() : JSON.readTree(body);
		}
	}

	/** A reply: status, content type and body. */
	public record Reply(int status, String contentType, String body) {
		public static Reply json(int status, JsonNode body) {
			return new Reply(status, "application/json", body.toString());
		}

		public static Reply error(int status, String code, String message) {
			ObjectNode error = JSON.createObjectNode();
			error.putObject("error").put("code", code).put("message", message);
			return json(status, error);
		}
	}

	@FunctionalInterface
	public interface Handler {
		Reply handle(Request request, Matcher match) throws Exception;
	}

	private record Route(String method, Pattern path, Handler handler) {
	}

	private final Path dataFile;

	private String loadedVersion = "";

	private JsonNode data;

	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	private final DeltaLog changes = new DeltaLog();

	private final List<Function<JsonNode, Map<String, Map<String, JsonNode>>>> collections = new ArrayList<>();

	private final List<Route> routes = new ArrayList<>();

	private final HttpsServer server;

	public GraphStandIn(Path dataFile, int port) throws Exception {
		this.dataFile = dataFile;
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of("stubs", "standin.p12"))) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "graph-stand-in");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", this::serve);
		route("GET", "/users", this::users);
		new SiteRoutes(this, new DriveRoutes(this));
		new MailRoutes(this);
		data();
		new BackupRestoreRoutes(this);
		server.start();
	}

	/** Adds a Graph route: method and a pattern of the path after /v1.0. */
	public void route(String method, String path, Handler handler) {
		routes.add(new Route(method, Pattern.compile(path), handler));
	}

	/**
	 * Registers collections of the data whose changes delta queries answer with: the function gives
	 * each collection's items by id.
	 */
	public void collections(Function<JsonNode, Map<String, Map<String, JsonNode>>> extractor) {
		collections.add(extractor);
	}

	public DeltaLog changes() {
		return changes;
	}

	/** Items per delta page: the data file's "pageSize", 100 if it has none. */
	public int pageSize() throws IOException {
		return data().path("pageSize").asInt(100);
	}

	/** The data file's contents, read again when the file has changed. */
	public synchronized JsonNode data() throws IOException {
		String version = Files.getLastModifiedTime(dataFile) + "/" + Files.size(dataFile);
		if (!version.equals(loadedVersion)) {
			data = JSON.readTree(dataFile.toFile());
			loadedVersion = version;
			Map<String, Map<String, JsonNode>> all = new LinkedHashMap<>();
			collections.forEach(extractor -> all.putAll(extractor.apply(data)));
			changes.update(all);
		}
		return data;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			String path = exchange.getRequestURI().getPath();
			if (host.equals("login.microsoftonline.com")) {
				reply = signIn(new Request(exchange, path, body));
			} else if (!isSignedIn(exchange.getRequestHeaders().getFirst("Authorization"))) {
				reply = Reply.error(401, "InvalidAuthenticationToken", "Access token is empty or was not issued here.");
			} else {
				// Paths under /beta are stripped as well and served by the same handlers as /v1.0,
				// though Graph's beta endpoint answers with its own, often different, shapes.
				reply = dispatch(new Request(exchange, path.replaceFirst("^/(v1\\.0|beta)", ""), body));
			}
		} catch (Exception e) {
			reply = Reply.error(500, "generalException", String.valueOf(e));
		}
		byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", reply.contentType());
		exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			exchange.getResponseBody().write(bytes);
		}
		exchange.close();
	}

	private Reply dispatch(Request request) throws Exception {
		for (Route route : routes) {
			Matcher match = route.path().matcher(request.path);
			if (route.method().equals(request.method) && match.matches()) {
				return route.handler().handle(request, match);
			}
		}
		return Reply.error(400, "BadRequest", "Unsupported request: " + request.method + " " + request.path);
	}

	private boolean isSignedIn(String authorization) {
		return authorization != null && authorization.startsWith("Bearer ") && tokens.contains(authorization.substring(7));
	}

	/**
	 * The token endpoint: POST /{tenant}/oauth2/token with client credentials of an app of the data
	 * file ("apps": tenantId, clientId, clientSecret).
	 */
	private Reply signIn(Request request) throws IOException {
		Matcher match = Pattern.compile("/([^/]+)/oauth2/token").matcher(request.path);
		Map<String, String> form = parseQuery(request.body);
		if (!request.method.equals("POST") || !match.matches()) {
			return Reply.error(404, "not_found", "Unsupported request: " + request.method + " " + request.path);
		}
		for (JsonNode app : data().path("apps")) {
			if (app.path("tenantId").asText().equals(match.group(1))
					&& app.path("clientId").asText().equals(form.get("client_id"))
					&& app.path("clientSecret").asText().equals(form.get("client_secret"))
					&& "client_credentials".equals(form.get("grant_type"))) {
				String token = UUID.randomUUID().toString().replace("-", "");
				// An issued token stays valid for as long as the server runs, and no resource or
				// expiry check is ever made on it, unlike Azure AD, whose access tokens expire
				// after the expires_in that this reply claims.
				tokens.add(token);
				ObjectNode reply = JSON.createObjectNode().put("token_type", "Bearer").put("access_token", token)
						.put("expires_in", 3599).put("resource", form.getOrDefault("resource", ""));
				return Reply.json(200, reply);
			}
		}
		ObjectNode error = JSON.createObjectNode().put("error", "invalid_client")
				.put("error_description", "No app with these credentials in tenant " + match.group(1));
		return Reply.json(401, error);
	}

	/** GET /users with $filter "name eq 'value'" on mail or userPrincipalName, and $top. */
	private Reply users(Request request, Matcher match) throws IOException {
		return Reply.json(200, page(filter(data().path("users"), request.query.get("$filter")), request));
	}

	/** The records whose field equals the value of a filter "field eq 'value'" (ignoring case). */
	static List<JsonNode> filter(JsonNode records, String filter) {
		List<JsonNode> found = new ArrayList<>();
		Matcher eq = filter == null ? null : Pattern.compile("\\s*(\\w+) eq '(.*)'\\s*").matcher(filter);
		// Only a single "field eq 'value'" clause is understood; anything else throws and so comes
		// back from serve as a 500 generalException, whereas Graph's $filter also takes and, or,
		// startswith and more, and answers an unsupported filter with a 400.
		if (eq != null && !eq.matches()) {
			throw new IllegalArgumentException("Unsupported filter: " + filter);
		}
		for (JsonNode record : records) {
			if (eq == null || record.path(eq.group(1)).asText().equalsIgnoreCase(eq.group(2).replace("''", "'"))) {
				found.add(record);
			}
		}
		return found;
	}

	/** The first of the records whose field has the value, or null. */
	static JsonNode find(JsonNode records, String field, String value) {
		for (JsonNode record : records) {
			if (record.path(field).asText().equals(value)) {
				return record;
			}
		}
		return null;
	}

	/** A collection reply of the records, cut at $top. */
	static ObjectNode page(List<JsonNode> records, Request request) {
		ObjectNode page = JSON.createObjectNode();
		ArrayNode value = page.putArray("value");
		int top = Integer.parseInt(request.query.getOrDefault("$top", String.valueOf(Integer.MAX_VALUE)));
		// $top only cuts the list, and no @odata.nextLink is ever given, unlike Graph, which pages
		// a long GET /users answer and links to the rest with @odata.nextLink.
		records.stream().limit(top).forEach(value::add);
		return page;
	}

	/**
	 * A page of a collection reply: $top records, else the data file's pageSize, from the offset
	 * that $skiptoken gives; "@odata.nextLink", with the request's other query options, leads to
	 * the next page while records are left.
	 */
	ObjectNode paged(List<? extends JsonNode> records, Request request) throws IOException {
		int size = Integer.parseInt(request.query.getOrDefault("$top", String.valueOf(pageSize())));
		// $skiptoken is read as a plain record offset, so a client may forge one; Graph's skip
		// tokens are opaque and only come from its own nextLink.
		int from = Integer.parseInt(request.query.getOrDefault("$skiptoken", "0"));
		ObjectNode page = JSON.createObjectNode();
		page.putArray("value").addAll(records.subList(Math.min(from, records.size()), Math.min(from + size, records.size())));
		if (from + size < records.size()) {
			StringBuilder link = new StringBuilder(GRAPH + request.path + "?$top=" + size + "&$skiptoken=" + (from + size));
			request.query.forEach((name, value) -> {
				if (!name.equals("$top") && !name.equals("$skiptoken")) {
					link.append('&').append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
				}
			});
			page.put("@odata.nextLink", link.toString());
		}
		return page;
	}

	static Map<String, String> parseQuery(String raw) {
		Map<String, String> query = new LinkedHashMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	static ObjectNode object() {
		return JsonNodeFactory.instance.objectNode();
	}
}
