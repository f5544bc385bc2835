/*
 * Issues random link tokens, each tied to a player UUID with an expiry time, and redeems each
 * token at most once. issue purges expired entries, evicts the player's soonest-expiring tokens to
 * stay within the per-player cap, then stores a fresh token. consume removes a token whether or
 * not it is still valid, while valid only checks it. Mutating methods synchronize on the registry,
 * and the concurrent map lets valid read without the lock.
 */
package com.dalvarex.svcweb.neoforge.common.web;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class LinkRegistry {
    public record Link(UUID player, long expiresAt) {
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();

    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private final long ttlMillis;
    private final int maxPerPlayer;

    public LinkRegistry(long ttlMillis, int maxPerPlayer) {
        this.ttlMillis = ttlMillis;
        // A cap of zero or less is raised to 1, so each player can always hold one link.
        this.maxPerPlayer = Math.max(1, maxPerPlayer);
    }

    public synchronized String issue(UUID player) {
        purgeExpired();
        List<Map.Entry<String, Link>> owned = new ArrayList<>();
        for (Map.Entry<String, Link> entry : links.entrySet()) {
            if (entry.getValue().player().equals(player)) owned.add(entry);
        }
        // Tokens are sorted soonest-expiring first. With a cap of 3 and three existing tokens, one
        // is evicted, leaving three once the new token is added.
        owned.sort((left, right) -> Long.compare(left.getValue().expiresAt(), right.getValue().expiresAt()));
        while (owned.size() >= maxPerPlayer) {
            links.remove(owned.remove(0).getKey());
        }

        byte[] token = new byte[32];
        RANDOM.nextBytes(token);
        // 32 random bytes encode to 43 URL-safe characters without padding.
        String key = ENCODER.encodeToString(token);
        links.put(key, new Link(player, System.currentTimeMillis() + ttlMillis));
        return key;
    }

    public synchronized UUID consume(String key) {
        // The token is removed before the expiry check, so it can never be redeemed twice and an
        // expired token is discarded as well.
        Link link = links.remove(key);
        // A token whose expiry equals the current millisecond is still accepted, the same rule
        // that valid uses.
        if (link == null || link.expiresAt() < System.currentTimeMillis()) return null;
        return link.player();
    }

    public boolean valid(String key) {
        Link link = links.get(key);
        return link != null && link.expiresAt() >= System.currentTimeMillis();
    }

    public synchronized void revoke(UUID player) {
        links.entrySet().removeIf(entry -> entry.getValue().player().equals(player));
    }

    public synchronized void clear() {
        links.clear();
    }

    public synchronized int size() {
        purgeExpired();
        return links.size();
    }

    private void purgeExpired() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Link>> iterator = links.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().expiresAt() < now) iterator.remove();
        }
    }
}
