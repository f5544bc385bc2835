/*
 * Tracks two things: restorable tokens mapped to a player and an expiry time, and the live
 * connections of each player. Tokens are 32 random bytes in URL-safe Base64 without padding. They
 * expire `ttlMillis` after creation or after their last `touch`. Expired tokens are dropped by
 * `touch` and by the purge that `create` and `size` run. The live sets let `closeAll` kick every
 * connection of a player.
 */
package com.dalvarex.svcweb.fabric.common.web;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SessionRegistry {
	public record Session(String token, UUID player, long expiresAt) {
	}

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();

	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<UUID, Set<com.dalvarex.svcweb.fabric.common.web.Session>> live = new ConcurrentHashMap<>();
	private final long ttlMillis;

	public SessionRegistry(long ttlMillis) {
		this.ttlMillis = ttlMillis;
	}

	public synchronized Session create(UUID player) {
		purge();
		byte[] bytes = new byte[32];
		RANDOM.nextBytes(bytes);
		// 32 bytes encode to 43 characters.
		Session session = new Session(ENCODER.encodeToString(bytes), player, System.currentTimeMillis() + ttlMillis);
		sessions.put(session.token(), session);
		return session;
	}

	public synchronized Session touch(String token) {
		if (token == null || token.isEmpty()) {
			return null;
		}
		Session current = sessions.get(token);
		if (current == null) {
			return null;
		}
		// The strict comparison keeps a token valid through its exact expiry millisecond.
		if (current.expiresAt() < System.currentTimeMillis()) {
			sessions.remove(token);
			return null;
		}
		// Sliding expiry: the immutable record is replaced with a new deadline.
		Session refreshed = new Session(current.token(), current.player(), System.currentTimeMillis() + ttlMillis);
		sessions.put(token, refreshed);
		return refreshed;
	}

	public synchronized void remove(String token) {
		sessions.remove(token);
	}

	public synchronized void register(UUID player, com.dalvarex.svcweb.fabric.common.web.Session session) {
		live.computeIfAbsent(player, ignored -> ConcurrentHashMap.newKeySet()).add(session);
	}

	public synchronized void unregister(UUID player, com.dalvarex.svcweb.fabric.common.web.Session session) {
		Set<com.dalvarex.svcweb.fabric.common.web.Session> sessions = live.get(player);
		if (sessions == null) {
			return;
		}
		sessions.remove(session);
		if (sessions.isEmpty()) {
			// Under the lock that register takes, so no session joins the set before it goes. The
			// player entry is removed only if it still maps to this same set.
			live.remove(player, sessions);
		}
	}

	public void closeAll(UUID player, String reason) {
		// Removing the whole set up front makes each kicked session's own `unregister` find
		// nothing to do.
		Set<com.dalvarex.svcweb.fabric.common.web.Session> current = live.remove(player);
		if (current == null) {
			return;
		}
		for (com.dalvarex.svcweb.fabric.common.web.Session session : List.copyOf(current)) {
			session.kick(reason);
		}
	}

	public synchronized void revoke(UUID player) {
		// Drops only the player's tokens; live connections stay open.
		sessions.values().removeIf(session -> session.player().equals(player));
	}

	public synchronized void clear() {
		sessions.clear();
	}

	public synchronized int size() {
		purge();
		return sessions.size();
	}

	/**
	 * Callers hold the lock; `create` and `size` are the only ones that purge.
	 */
	private void purge() {
		long now = System.currentTimeMillis();
		sessions.values().removeIf(session -> session.expiresAt() < now);
	}
}
