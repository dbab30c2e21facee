/*
 * executeWithRetry is the only entry point, and the maxTries and backOffMillis set on one instance
 * apply to every call made through it.
 */
package com.pg.odb.util;

import com.microsoft.graph.http.GraphServiceException;
import com.pg.service.RetryService;
import java.util.function.Supplier;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs a call to an outside service again when it fails, waiting longer each time; a client error
 * of Graph is not retried. When every try fails, the last failure is thrown unchanged, so that
 * callers can still read its response code.
 */
public class RetryPolicyFactory implements RetryService<Object> {

	private static Logger logger = LogManager.getLogger(RetryPolicyFactory.class);

	/**
	 * Counts every call, the first included, so 3 allows at most two retries and 1 or less allows
	 * none.
	 */
	private int maxTries = 3;

	private long backOffMillis = 1000;

	public void setMaxTries(int maxTries) {
		this.maxTries = maxTries;
	}

	public void setBackOffMillis(long backOffMillis) {
		this.backOffMillis = backOffMillis;
	}

	/**
	 * A Graph answer in the 4xx range other than 429 (too many requests) comes again on a retry.
	 */
	private static boolean isFinal(RuntimeException e) {
		if (e instanceof GraphServiceException) {
			int code = ((GraphServiceException) e).getResponseCode();
			// So a 404 stops at once, while 429 and any 5xx are tried again.
			return code >= 400 && code < 500 && code != 429;
		}
		return false;
	}

	public <T> T executeWithRetry(Supplier<T> call) {
		long wait = backOffMillis;
		// With the defaults: try, wait 1000 ms, try, wait 2000 ms, try, then throw.
		for (int attempt = 1;; attempt++) {
			try {
				return call.get();
			} catch (RuntimeException e) {
				if (attempt >= maxTries || isFinal(e)) {
					throw e;
				}
				logger.debug("attempt " + attempt + " failed, retrying in " + wait + " ms: " + e.getMessage());
				try {
					Thread.sleep(wait);
				} catch (InterruptedException ie) {
					// Keeps the interrupt flag set and gives up with the call's own failure
					// instead of the InterruptedException.
					Thread.currentThread().interrupt();
					throw e;
				}
				wait *= 2;
			}
		}
	}
}
