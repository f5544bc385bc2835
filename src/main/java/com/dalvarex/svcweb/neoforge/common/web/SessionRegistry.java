/*
 * Keeps two separate maps: reconnect tokens that map a random URL-safe string to a player with a
 * sliding expiry, and the set of live Session objects per player so they can be kicked together.
 * Tokens are minted by create, renewed by touch and dropped by remove, revoke, clear or expiry
 * purge. Live sessions are added by register, removed by unregister and taken all at once by
 * closeAll. All methods but closeAll synchronize on the registry.
 */
package com.dalvarex.svcweb.neoforge.common.web;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SessionRegistry {
    /**
     * Immutable, so touch renews a token by storing a new record with a later expiresAt.
     */
    public record Session(String token, UUID player, long expiresAt) {}

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private final Map<UUID, Set<com.dalvarex.svcweb.neoforge.common.web.Session>> live = new ConcurrentHashMap<>();

    private final long ttlMillis;

    public SessionRegistry( long ttlMillis ) {

        this.ttlMillis = ttlMillis;

    }

    public synchronized Session create( UUID player ) {

        purge();

        // 32 random bytes become a 43-character Base64url token, since padding is omitted.
        final byte[] bytes = new byte[ 32 ];

        RANDOM.nextBytes( bytes );

        final Session session = new Session( ENCODER.encodeToString( bytes ),
            player, System.currentTimeMillis() + ttlMillis );

        sessions.put( session.token(), session );

        return session;

    }

    public synchronized Session touch( String token ) {

        if ( token == null || token.isEmpty() ) return null;

        final Session current = sessions.get( token );

        if ( current == null ) return null;

        // Only a strictly earlier expiry counts as expired, so a token is still valid at exactly
        // expiresAt.
        if ( current.expiresAt() < System.currentTimeMillis() ) {

            sessions.remove( token );
            return null;

        }

        // Sliding expiry: with a 60000 ms ttl, a token touched every 50 seconds never lapses.
        final Session renewed = new Session( current.token(), current.player(),
            System.currentTimeMillis() + ttlMillis );

        sessions.put( token, renewed );

        return renewed;

    }

    public synchronized void remove( String token ) {

        sessions.remove( token );

    }

    /** Tracks a live browser session so {@link #closeAll} can close it. */
    public synchronized void register( UUID player, com.dalvarex.svcweb.neoforge.common.web.Session session ) {

        live.computeIfAbsent( player, ignored -> ConcurrentHashMap.newKeySet() ).add( session );

    }

    public synchronized void unregister( UUID player, com.dalvarex.svcweb.neoforge.common.web.Session session ) {

        final Set<com.dalvarex.svcweb.neoforge.common.web.Session> sessions = live.get( player );

        if ( sessions == null ) return;

        sessions.remove( session );

        // Holding the lock that register takes, no session joins the set between the check and the
        // removal; the two-argument remove leaves a set that closeAll has already taken.
        if ( sessions.isEmpty() ) live.remove( player, sessions );

    }

    public void closeAll( UUID player, String message ) {

        // The set is detached first; each kick ends in unregister, which then finds no set for
        // this player and returns early.
        final Set<com.dalvarex.svcweb.neoforge.common.web.Session> sessions = live.remove( player );

        if ( sessions == null ) return;

        for ( final com.dalvarex.svcweb.neoforge.common.web.Session session : List.copyOf( sessions ) )
            session.kick( message );

    }

    /**
     * Removes reconnect tokens only; already connected sessions stay open.
     */
    public synchronized void revoke( UUID player ) {

        sessions.values().removeIf( session -> session.player().equals( player ) );

    }

    public synchronized void clear() {

        sessions.clear();

    }

    public synchronized int size() {

        purge();
        return sessions.size();

    }

    /**
     * Runs only from create and size, which hold the registry lock.
     */
    private void purge() {

        final long now = System.currentTimeMillis();

        sessions.values().removeIf( session -> session.expiresAt() < now );

    }

}
