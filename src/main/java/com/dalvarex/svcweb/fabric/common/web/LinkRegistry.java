/*
 * Issues random URL-safe tokens, each mapped to a player UUID and an expiry time, and redeems each
 * token once through consume. Before adding a token, issue purges expired entries and evicts that
 * player's earliest-expiring tokens, so at most maxPerPlayer tokens stay live, including the new
 * one. valid checks a token without removing it, and revoke drops all of a player's tokens.
 */
package com.dalvarex.svcweb.fabric.common.web;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** One-use tokens bound to a Minecraft UUID. */
public final class LinkRegistry {
    /**
     * expiresAt is in epoch milliseconds from System.currentTimeMillis.
     */
    public record Link(UUID player, long expiresAt) {}

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private final long ttlMillis;
    private final int maxPerPlayer;

    public LinkRegistry(long ttlMillis, int maxPerPlayer) {
        this.ttlMillis = ttlMillis;
        // Values below 1 become 1, so issue always keeps at least the new token.
        this.maxPerPlayer = Math.max(1, maxPerPlayer);
    }

    public synchronized String issue(UUID player) {
        purgeExpired();
        List<Map.Entry<String, Link>> owned = new ArrayList<>();
        for (Map.Entry<String, Link> entry : links.entrySet()) {
            if (entry.getValue().player().equals(player)) owned.add(entry);
        }
        // Every token gets the same TTL, so the earliest expiry is also the earliest issued. For
        // example, with maxPerPlayer 2 and two live tokens, the older one is removed and the newer
        // one stays alongside the new token.
        owned.sort((a, b) -> Long.compare(a.getValue().expiresAt(), b.getValue().expiresAt()));
        while (owned.size() >= maxPerPlayer) links.remove(owned.remove(0).getKey());

        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        // 32 random bytes encode to 43 URL-safe characters without padding.
        String token = ENCODER.encodeToString(bytes);
        links.put(token, new Link(player, System.currentTimeMillis() + ttlMillis));
        return token;
    }

    public synchronized UUID consume(String token) {
        Link link = links.remove(token);
        // The token is removed even when expired, so any token works at most once. A token is
        // still accepted at exactly expiresAt.
        if (link == null || link.expiresAt() < System.currentTimeMillis()) return null;
        return link.player();
    }

    /** Checks a one-use token without consuming it. */
    public boolean valid(String token) {
        // This check does not purge expired entries; it uses the same boundary as consume.
        Link link = links.get(token);
        return link != null && link.expiresAt() >= System.currentTimeMillis();
    }

    public synchronized void revoke(UUID player) {
        links.entrySet().removeIf(e -> e.getValue().player().equals(player));
    }

    public synchronized void clear() { links.clear(); }
    /**
     * Expired entries are purged first, so the count includes only tokens that are still valid.
     */
    public synchronized int size() { purgeExpired(); return links.size(); }

    private void purgeExpired() {
        long now = System.currentTimeMillis();
        links.entrySet().removeIf(e -> e.getValue().expiresAt() < now);
    }
}
