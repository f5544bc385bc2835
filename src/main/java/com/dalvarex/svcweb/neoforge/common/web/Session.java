package com.dalvarex.svcweb.neoforge.common.web;

import com.dalvarex.svcweb.neoforge.common.SimpleVoiceWeb;
import com.dalvarex.svcweb.neoforge.common.tls.Json;
import com.dalvarex.svcweb.neoforge.common.voice.AudioBridge;
import com.dalvarex.svcweb.neoforge.common.voice.VoiceMixer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * One connected web client: performs the WebSocket handshake, then shuttles
 * audio between the browser and the game-side {@link AudioBridge}.
 *
 * <p>Incoming speaker frames are fed into a {@link VoiceMixer}, and outgoing
 * messages are queued onto a single writer thread so a slow socket cannot
 * stall the caller.</p>
 *
 * <p>The browser sends audio frames as binary messages and small control
 * messages as text.</p>
 */
public final class Session implements AudioBridge.Sink, AutoCloseable {
    /**
     * Only the constructor sets the registries and bridge; every other field changes after the
     * socket connects.
     */
    private final LinkRegistry links;

    private final SessionRegistry  sessions;

    private final AudioBridge           audio;

    private volatile WebSocket              socket;

    private volatile UUID                   player;

    private volatile String                 displayName;

    private volatile boolean                closed;

    private volatile VoiceMixer             mixer;

    private final Map<UUID, Float>      volumes    = new ConcurrentHashMap<>();

    private final Map<UUID, Long>       activity   = new ConcurrentHashMap<>();

    private final BlockingQueue<Outgoing>   outbound = new ArrayBlockingQueue<>( 256 );

    private volatile Thread                 writer;

    public Session( LinkRegistry links, SessionRegistry sessions, AudioBridge audio ) {

        this.links    = links;
        this.sessions = sessions;
        this.audio    = audio;

    }

    /**
     * Authenticates, performs the handshake, and pumps frames until the peer
     * disconnects. The session is closed when the read loop ends.
     */
    public void handle( Socket rawSocket, InputStream in, OutputStream out,
                        String requestHead, Map<String, String> query ) throws Exception {

        final String existing = query.get( "session" );
        // A valid token also gets its expiry pushed forward; an expired or unknown token returns
        // null and falls through to the link path.
        final SessionRegistry.Session restored = sessions.touch( existing );

        // A reconnecting browser carries its session token, so it need not
        // present a link again.
        if ( restored != null ) {

            player = restored.player();

        } else {

            final String linkId = query.get( "link" );
            // A link is single use, so a second page load with the same link is rejected here.
            final UUID claimed  = linkId == null ? null : links.consume( linkId );

            if ( claimed == null ) {

                reject( out, 1008, "This link is invalid or has already been used." );
                return;

            }

            player = claimed;

        }

        final WebSocket ws = WebSocket.handshake( in, out, requestHead );

        if ( ws == null ) {

            reject( out, 1008, "Expected a WebSocket upgrade." );
            return;

        }

        socket = ws;
        // Once registered, closeAll can kick this session from another thread, even before the
        // read loop starts.
        sessions.register( player, this );

        // A close that landed during registration has already set closed; finishing teardown here
        // avoids subscribing a dead session.
        if ( closed ) {

            close();
            return;

        }

        // Every connection gets a fresh token, restored ones included; the earlier token stays
        // valid until it expires.
        final SessionRegistry.Session replacement = sessions.create( player );

        final String name = SimpleVoiceWeb.onServer( () -> SimpleVoiceWeb.platform().playerName( player ) );

        // A null name falls back to the UUID string.
        displayName = name == null ? player.toString() : name;

        SimpleVoiceWeb.LOGGER.info( "Web voice connection from {} for {}",
            rawSocket.getRemoteSocketAddress(), player );

        ws.sendText( "{\"type\":\"hello\",\"uuid\":\"" + player + "\",\"name\":\""
            + escape( displayName ) + "\",\"session\":\"" + replacement.token() + "\"}" );

        // Subscribe to the bridge so this browser receives the player's audio.
        final boolean attached = audio.subscribe( player, this );

        ws.sendText( "{\"type\":\"attached\",\"attached\":" + attached + "}" );

        if ( !attached ) {

            SimpleVoiceWeb.LOGGER.warn( "Web voice could not attach {}; the browser will have no audio", player );
            ws.sendText( "{\"type\":\"error\",\"message\":\"Voice chat could not attach this player. Make sure Simple Voice Chat is running and this client does not have the mod installed.\"}" );

        } else {

            // Creates the mixer up front so outgoing audio is ready before the first frame
            // arrives.
            mixer();

        }

        startWriter();

        try {

            while ( !closed ) {

                final WebSocket.Message message = ws.read();

                if ( message == null ) return;

                final byte[] payload = message.payload();

                // Empty messages of either kind are skipped.
                if ( payload.length == 0 ) continue;

                if ( message.text() ) {

                    handleText( new String( payload, StandardCharsets.UTF_8 ) );
                    continue;

                }

                // Each binary message is forwarded as one audio frame.
                audio.send( player, payload );

            }

        } finally {

            close();

        }

    }

    private void handleText( String message ) {

        final String type = Json.string( message, "type" );

        if ( type == null ) return;

        switch ( type ) {

            case "mute", "end" -> audio.endStream( player );

            case "volume" -> handleVolume( message );

            default -> {}

        }

    }

    private void handleVolume( String message ) {

        try {

            final String source = Json.string( message, "uuid" );

            if ( source == null ) return;

            final UUID speaker = UUID.fromString( source );
            final Object value = Json.asObject( Json.parse( message ) ).get( "volume" );

            if ( !( value instanceof Number number ) ) return;

            // The browser sends a percentage. For example, 100 gives a gain of 1.0, 250 is clamped
            // to 2.0, and -5 is clamped to 0.
            final float volume = (float) Math.max( 0D, Math.min( 2D, number.doubleValue() / 100D ) );

            // Stored first, so a mixer created later copies this gain in mixer().
            volumes.put( speaker, volume );

            // Holds the same lock as mixer() and close(). Either a mixer built after the put sees
            // the stored gain, or the current mixer gets it here.
            synchronized ( this ) {

                final VoiceMixer current = mixer;

                if ( current != null ) current.setVolume( speaker, volume );

            }

        } catch ( RuntimeException invalid ) {

            // Bad UUIDs, JSON or numbers only drop this one message; the session stays open.
            SimpleVoiceWeb.LOGGER.debug( "Ignored invalid volume message: {}", invalid.getMessage() );

        }

    }

    private void reject( OutputStream out, int ignored, String reason ) throws Exception {

        // Sent before any upgrade, so the reply is always plain HTTP 403 and the numeric code is
        // not written. The length counts UTF-8 bytes of the reason.
        final String response =
            "HTTP/1.1 403 Forbidden\r\n"
            + "Content-Type: text/plain; charset=utf-8\r\n"
            + "Content-Length: " + reason.getBytes( StandardCharsets.UTF_8 ).length + "\r\n"
            + "Connection: close\r\n\r\n";

        out.write( response.getBytes( StandardCharsets.US_ASCII ) );
        out.write( reason.getBytes( StandardCharsets.UTF_8 ) );
        out.flush();

    }

    /**
     * Feeds a speaker frame into the mixer and tells the browser who is
     * speaking, at most once every 250 ms per speaker.
     */
    @Override
    public void onAudio( AudioBridge.AudioFrame frame ) {

        if ( frame == null || frame.speaker() == null ) return;

        final WebSocket current = socket;

        if ( current == null ) return;

        final VoiceMixer currentMixer = mixer();

        if (currentMixer == null) return;

        currentMixer.offer(frame);

        // An end frame always notifies and clears the throttle entry, so the speaker's next start
        // is reported at once.
        if ( frame.end() ) {

            activity.remove( frame.speaker() );
            sendSpeaker( frame, false );
            return;

        }

        final long now = System.currentTimeMillis();
        final Long previous = activity.get( frame.speaker() );

        // Limits this to one speaker message per speaker per 250 ms. For example, frames at 0,
        // 100, 240 and 260 ms send messages only at 0 and 260.
        if ( previous == null || now - previous >= 250L ) {

            activity.put( frame.speaker(), now );
            sendSpeaker( frame, true );

        }

    }

    /**
     * Builds the mixer lazily. It returns null once closed, and the lock stops a new mixer
     * appearing after close() cleared it.
     */
    private synchronized VoiceMixer mixer() {

        if ( closed || player == null ) return null;

        if ( mixer == null ) {

            final VoiceMixer created = new VoiceMixer( audio, this::sendMixed );

            for ( final Map.Entry<UUID, Float> saved : volumes.entrySet() )
                created.setVolume( saved.getKey(), saved.getValue() );

            created.start();
            mixer = created;

        }

        return mixer;

    }

    private void sendMixed( byte[] frame ) {

        if ( frame != null ) enqueue( Outgoing.binary( frame ) );

    }

    private void sendSpeaker( AudioBridge.AudioFrame frame, boolean speaking ) {

        enqueue( Outgoing.text( "{\"type\":\"speaker\",\"uuid\":\"" + frame.speaker()
            + "\",\"name\":\"" + escape( frame.speakerName() == null
                ? frame.speaker().toString() : frame.speakerName() )
            + "\",\"speaking\":" + speaking + "}" ) );

    }

    /**
     * Tells the browser whether its player is speaking. Queueing it keeps the
     * caller off the WebSocket's network path.
     */
    @Override
    public void onSpeaking( boolean speaking ) {

        enqueue( Outgoing.text( "{\"type\":\"speaking\",\"speaking\":" + speaking + "}" ) );

    }

    private void enqueue( Outgoing message ) {

        // When the client cannot keep up, the oldest queued message is dropped
        // rather than building unbounded delay.
        if ( closed ) return;

        // The queue holds 256 messages. When it is full, the oldest is discarded to make room for
        // the newest.
        if ( !outbound.offer( message ) ) {

            outbound.poll();
            outbound.offer( message );

        }

    }

    /**
     * Drains {@link #outbound} on its own thread so the socket write is never
     * on the caller's path.
     */
    private void startWriter() {

        final Thread thread = new Thread( () -> {

            try {

                while ( !closed ) {

                    // After 20 s with nothing to send, a ping and a keepalive text go out instead.
                    final Outgoing message = outbound.poll( 20, TimeUnit.SECONDS );
                    final WebSocket current = socket;

                    // close() nulls the socket, which ends this thread.
                    if ( current == null || !current.isOpen() ) return;

                    if ( message == null ) {

                        current.ping();
                        current.sendText( "{\"type\":\"keepalive\"}" );
                        continue;

                    }

                    if ( message.text() ) current.sendText( message.textValue() );
                    else current.sendBinary( message.data() );

                }

            } catch ( InterruptedException ignored ) {

                Thread.currentThread().interrupt();

            } catch ( Exception failure ) {

                // Any send failure tears the whole session down.
                close();

            }

        }, "SimpleVoiceWeb-Writer" );

        thread.setDaemon( true );
        thread.start();
        // Set after start; close() reads it to interrupt a writer blocked in poll.
        writer = thread;

    }

    /** Drops the session because its player left while the web page stayed open. */
    public void kick( String message ) {

        if ( closed ) return;

        final WebSocket current = socket;

        if ( current != null ) {

            try {

                current.sendText( "{\"type\":\"offline\",\"message\":\""
                    + escape( message ) + "\"}" );

            } catch ( Exception ignored ) {
            }

        }

        // 4001 is an application close code the page can tell apart from a normal 1000 close.
        close( 4001, "Player left the game" );

    }

    @Override
    public void close() {

        close( 1000, "" );

    }

    private void close( int code, String reason ) {

        final VoiceMixer activeMixer;

        synchronized ( this ) {

            // Idempotent. The read loop, the writer, kick and handle can all reach here, and only
            // the first caller tears down.
            if ( closed ) return;

            closed = true;
            activeMixer = mixer;
            mixer = null;

            // The close frame goes out under the lock, so a thread that finds the session closed
            // and ends the connection does so only after the frame is sent.
            final WebSocket current = socket;
            socket = null;

            if ( current != null ) current.close( code, reason );

        }

        // Closed outside the lock so a slow mixer shutdown does not block mixer() or handleVolume.
        if ( activeMixer != null ) activeMixer.close();

        activity.clear();
        outbound.clear();

        final Thread draining = writer;
        if ( draining != null ) draining.interrupt();

        final UUID owner = player;

        if ( owner != null ) {

            SimpleVoiceWeb.LOGGER.info( "Web voice disconnected: {}", owner );
            // Passes this instance, so a newer session for the same player stays registered.
            sessions.unregister( owner, this );
            audio.unsubscribe( owner, this );

        }

    }

    private static String escape( String value ) {

        return Json.escape( value );

    }

    /**
     * One queued message for the writer thread. Binary audio and small JSON
     * events share the queue so their WebSocket frames cannot interleave.
     */
    private record Outgoing( boolean text, String textValue, byte[] data ) {

        static Outgoing text( String value ) {

            return new Outgoing( true, value, null );

        }

        static Outgoing binary( byte[] value ) {

            return new Outgoing( false, null, value );

        }

    }

}
