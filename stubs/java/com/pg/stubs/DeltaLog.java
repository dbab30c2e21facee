/*
 * Part of the Graph stand-in: remembers every change that edits of the data file make to its
 * collections (a drive's items, a mail folder's messages, ...), so that a delta token can answer
 * with just the changes after it, as Microsoft Graph's delta queries do.
 */
package com.pg.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeltaLog {

	/** An item as it is now, or as it was last seen when it has been removed. */
	public record Entry(JsonNode item, boolean removed) {
	}

	/** One page of a delta answer and the token that goes on from it. */
	public record Page(List<Entry> entries, String nextToken, boolean last) {
	}

	private record Change(long seq, String collection, String id, JsonNode item, boolean removed) {
	}

	/** Tokens of another run of the stand-in are not known here. */
	private final String epoch = Long.toString(UUID.randomUUID().getMostSignificantBits() & 0xffffffL, 36);

	private static final Pattern TOKEN = Pattern.compile("([a-z0-9]+)s(\\d+)(?:u(\\d+)p(\\d+))?");

	private final Map<String, Map<String, JsonNode>> current = new HashMap<>();

	private final List<Change> changes = new ArrayList<>();

	private long seq;

	/** Takes the collections as they now are, recording what changed since the last call. */
	public synchronized void update(Map<String, Map<String, JsonNode>> collections) {
		seq++;
		for (Map.Entry<String, Map<String, JsonNode>> collection : collections.entrySet()) {
			Map<String, JsonNode> before = current.getOrDefault(collection.getKey(), Map.of());
			for (Map.Entry<String, JsonNode> item : collection.getValue().entrySet()) {
				if (!item.getValue().equals(before.get(item.getKey()))) {
					changes.add(new Change(seq, collection.getKey(), item.getKey(), item.getValue(), false));
				}
			}
			for (Map.Entry<String, JsonNode> item : before.entrySet()) {
				if (!collection.getValue().containsKey(item.getKey())) {
					changes.add(new Change(seq, collection.getKey(), item.getKey(), item.getValue(), true));
				}
			}
		}
		for (String gone : new ArrayList<>(current.keySet())) {
			if (!collections.containsKey(gone)) {
				current.get(gone).forEach((id, item) -> changes.add(new Change(seq, gone, id, item, true)));
			}
		}
		current.clear();
		collections.forEach((name, items) -> current.put(name, new LinkedHashMap<>(items)));
	}

	/** The item as it is now in the collection, or null. */
	public synchronized JsonNode now(String collection, String id) {
		return current.getOrDefault(collection, Map.of()).get(id);
	}

	/** The item as it was last seen in the collection, also when it has been removed since. */
	public synchronized JsonNode lastSeen(String collection, String id) {
		JsonNode now = now(collection, id);
		for (int i = changes.size() - 1; now == null && i >= 0; i--) {
			Change change = changes.get(i);
			if (change.collection().equals(collection) && change.id().equals(id)) {
				now = change.item();
			}
		}
		return now;
	}

	/** Whether the item is in the collection now. */
	public synchronized boolean has(String collection, String id) {
		return current.getOrDefault(collection, Map.of()).containsKey(id);
	}

	/** Whether the token was issued by this run (an empty token always is). */
	public boolean knows(String token) {
		Matcher match = TOKEN.matcher(token == null ? "" : token);
		return token == null || token.isEmpty() || match.matches() && match.group(1).equals(epoch);
	}

	/**
	 * A page of the collection: with an empty token every current item, else the items changed after
	 * the token (as they are now, or removed). The token of the last page stands for now.
	 */
	public synchronized Page page(String collection, String token, int pageSize) {
		long since = 0;
		long upTo = seq;
		int offset = 0;
		if (token != null && !token.isEmpty()) {
			Matcher match = TOKEN.matcher(token);
			if (!match.matches() || !match.group(1).equals(epoch)) {
				throw new IllegalArgumentException("unknown token " + token);
			}
			since = Long.parseLong(match.group(2));
			if (match.group(3) != null) {
				upTo = Long.parseLong(match.group(3));
				offset = Integer.parseInt(match.group(4));
			}
		}
		List<Entry> all = new ArrayList<>();
		if (since == 0) {
			current.getOrDefault(collection, Map.of()).values().forEach(item -> all.add(new Entry(item, false)));
		} else {
			Map<String, Entry> latest = new LinkedHashMap<>();
			for (Change change : changes) {
				if (change.collection().equals(collection) && change.seq() > since && change.seq() <= upTo) {
					latest.remove(change.id());
					latest.put(change.id(), new Entry(change.item(), change.removed()));
				}
			}
			all.addAll(latest.values());
		}
		int end = Math.min(all.size(), offset + pageSize);
		boolean last = end >= all.size();
		// A token here spells out this run's epoch and the sequence number it stands for, plus the
		// snapshot and offset while a listing is still being paged. A token from another run is
		// refused. Graph's delta tokens, by contrast, are opaque strings that a client is not
		// meant to parse.
		String next = epoch + "s" + (last ? upTo : since + "u" + upTo + "p" + end);
		return new Page(all.subList(offset, end), next, last);
	}
}
