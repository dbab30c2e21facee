/*
 * Keeps one process-wide Graph access token and two clients that attach it: a Graph SDK client and
 * a raw OkHttp client. Both ask getAccessToken on every request. That method refreshes the token
 * on a single daemon thread when it is missing or near expiry, so callers never handle tokens
 * themselves. Tenant, client id and secret are read from PCHelperConstant at each refresh, so
 * changed settings take effect on the next one.
 */
package com.pg.graph.helper;

import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.microsoft.graph.authentication.BaseAuthenticationProvider;
import com.microsoft.graph.requests.GraphServiceClient;
import com.pg.helper.constant.PCHelperConstant;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds an app token for Microsoft Graph, obtained with the client credentials of the settings, and
 * the clients that send it.
 */
public final class Graph {

	private static Logger logger = LogManager.getLogger(Graph.class);

	private static final String RESOURCE = "https://graph.microsoft.com";

	private static final Graph INSTANCE = new Graph();

	/**
	 * A daemon thread, so it never keeps the JVM from exiting. One thread is enough because the
	 * lock on getAccessToken serializes refreshes.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "graph-token");
		t.setDaemon(true);
		return t;
	});

	private final GraphServiceClient<Request> graphClient;

	private final OkHttpClient okHttpClient;

	private String accessToken = "";

	private long expiresOn;

	private Graph() {
		// Every request through this client gets the current token and may trigger a refresh
		// first.
		okHttpClient = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
				.header("Authorization", "Bearer " + getAccessToken()).build())).build();
		graphClient = GraphServiceClient.builder().authenticationProvider(new BaseAuthenticationProvider() {
			@Override
			public CompletableFuture<String> getAuthorizationTokenAsync(URL requestUrl) {
				// Only URLs that the provider accepts as Graph hosts get the token; other URLs go
				// out with none.
				return CompletableFuture.completedFuture(shouldAuthenticateRequestWithUrl(requestUrl) ? getAccessToken() : null);
			}
		}).buildClient();
	}

	public static Graph getInstance() {
		return INSTANCE;
	}

	public static GraphServiceClient<Request> getGraphClientFromGraph() {
		return INSTANCE.graphClient;
	}

	public GraphServiceClient<Request> getGraphClient() {
		return graphClient;
	}

	public OkHttpClient getOkHttpClient() {
		return okHttpClient;
	}

	/**
	 * The current token, asked for again a minute before it runs out; empty when none can be had.
	 */
	public synchronized String getAccessToken() {
		// Refreshes when the token is empty or within 60 s of expiry. With expiresOn at 1,000,000
		// ms, any call after 940,000 ms fetches a new token.
		if (accessToken.isEmpty() || System.currentTimeMillis() > expiresOn - 60000) {
			try {
				// The false argument turns off authority validation, and the executor runs the
				// request on the graph-token thread.
				AuthenticationContext context = new AuthenticationContext(
						"https://login.microsoftonline.com/" + PCHelperConstant.getSetting("graph.tenant.id"), false, executor);
				// Waits at most 30 s. The lock is held meanwhile, so other threads asking for the
				// token wait too.
				AuthenticationResult result = context.acquireToken(RESOURCE,
						new ClientCredential(PCHelperConstant.getSetting("graph.client.id"),
								PCHelperConstant.getSetting("graph.client.secret")), null).get(30L, TimeUnit.SECONDS);
				accessToken = result.getAccessToken();
				expiresOn = result.getExpiresOnDate().getTime();
			} catch (Exception e) {
				logger.error("...graph token not obtained ...." + e.getMessage());
				// Cleared so that the next call tries again instead of reusing an expired token.
				accessToken = "";
			}
		}
		return accessToken;
	}
}
