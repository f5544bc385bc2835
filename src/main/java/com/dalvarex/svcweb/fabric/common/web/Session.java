/*
 * Serves one browser voice connection: `handle` admits the request by a restorable session token
 * or a one-time link, upgrades it to a WebSocket, subscribes the player to the audio bridge, then
 * reads frames until the socket ends, sending text to control handling and binary to the bridge.
 * Incoming bridge audio goes to a lazily created per-connection mixer. The mixer's output, plus
 * speaker and speaking notices, passes through a bounded queue that a single writer thread drains.
 * Closing runs once, guarded by the `closed` flag under the object lock, and tears down the mixer,
 * writer, socket, registry entry and subscription.
 */
package com.dalvarex.svcweb.fabric.common.web;

import com.dalvarex.svcweb.neoforge.common.SimpleVoiceWeb;
import com.dalvarex.svcweb.neoforge.common.tls.Json;
import com.dalvarex.svcweb.neoforge.common.web.WebSocket;
import com.dalvarex.svcweb.fabric.common.voice.AudioBridge;
import com.dalvarex.svcweb.fabric.common.voice.VoiceMixer;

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

public final class Session implements AudioBridge.Sink, AutoCloseable {
	private final LinkRegistry links;
	private final SessionRegistry sessions;
	private final AudioBridge audio;

	private volatile WebSocket socket;
	private volatile UUID player;
	private volatile String displayName;
	private volatile boolean closed;
	private volatile VoiceMixer mixer;
	private final Map<UUID, Float> volumes = new ConcurrentHashMap<>();
	private final Map<UUID, Long> activity = new ConcurrentHashMap<>();
	/**
	 * Capped at 256 entries; `enqueue` discards the oldest entry instead of waiting, so audio
	 * producers are never held up by a slow browser.
	 */
	private final BlockingQueue<Outgoing> outbound = new ArrayBlockingQueue<>(256);
	private volatile Thread writer;

	public Session(LinkRegistry links, SessionRegistry sessions, AudioBridge audio) {
		this.links = links;
		this.sessions = sessions;
		this.audio = audio;
	}

	public void handle(Socket rawSocket, InputStream in, OutputStream out, String requestHead,
			Map<String, String> query) throws Exception {
		String token = query.get("session");
		// `touch` yields null for a null, empty, unknown or expired token, so those cases all fall
		// through to the link path.
		SessionRegistry.Session restored = sessions.touch(token);
		if (restored != null) {
			player = restored.player();
		} else {
			String link = query.get("link");
			// A link is only consulted when no live session token matched.
			UUID linkedPlayer = link == null ? null : links.consume(link);
			if (linkedPlayer == null) {
				reject(out, 1008, "This link is invalid or has already been used.");
				return;
			}
			player = linkedPlayer;
		}

		WebSocket upgraded = WebSocket.handshake(in, out, requestHead);
		if (upgraded == null) {
			reject(out, 1008, "Expected a WebSocket upgrade.");
			return;
		}
		socket = upgraded;
		// Registering under the player lets `SessionRegistry.closeAll` find and kick this
		// connection.
		sessions.register(player, this);
		if (closed) {
			close();
			return;
		}
		// A fresh token is issued on every connection, restored ones included, and handed to the
		// browser in the hello message for later reconnects.
		SessionRegistry.Session restorable = sessions.create(player);
		String name = SimpleVoiceWeb.onServer(() -> SimpleVoiceWeb.platform().playerName(player));
		// Falls back to the UUID text when the server returns no name.
		displayName = name == null ? player.toString() : name;
		SimpleVoiceWeb.LOGGER.info("Web voice connection from {} for {}", rawSocket.getRemoteSocketAddress(), player);
		upgraded.sendText("{\"type\":\"hello\",\"uuid\":\"" + player + "\",\"name\":\"" + escape(displayName) + "\",\"session\":\"" + restorable.token() + "\"}");

		// On success the mixer is built right away; otherwise `onAudio` would still build it
		// lazily on the first frame.
		boolean attached = audio.subscribe(player, this);
		upgraded.sendText("{\"type\":\"attached\",\"attached\":" + attached + "}");
		if (!attached) {
			SimpleVoiceWeb.LOGGER.warn("Web voice could not attach {}; the browser will have no audio", player);
			upgraded.sendText("{\"type\":\"error\",\"message\":\"Voice chat could not attach this player. Make sure Simple Voice Chat is running and this client does not have the mod installed.\"}");
		} else {
			mixer();
		}
		// The hello and attached messages are written straight to the socket before the writer
		// starts, so they precede any queued output.
		startWriter();

		try {
			while (!closed) {
				WebSocket.Message message = upgraded.read();
				if (message == null) {
					break;
				}
				byte[] payload = message.payload();
				if (payload.length == 0) {
					continue;
				}
				if (message.text()) {
					handleText(new String(payload, StandardCharsets.UTF_8));
				} else {
					// Binary frames are passed unchanged to the bridge as this player's own audio.
					audio.send(player, payload);
				}
			}
		} finally {
			// Runs on a clean end, a read error or a close from another thread alike.
			close();
		}
	}

	private void handleText(String json) {
		String type = Json.string(json, "type");
		if (type == null) {
			return;
		}
		switch (type) {
			// Both types end the player's outgoing stream; unknown types fall to the empty default
			// and are ignored.
			case "mute", "end" -> audio.endStream(player);
			case "volume" -> handleVolume(json);
			default -> {
			}
		}
	}

	private void handleVolume(String json) {
		try {
			String rawUuid = Json.string(json, "uuid");
			if (rawUuid == null) {
				return;
			}
			UUID speaker = UUID.fromString(rawUuid);
			Object rawVolume = Json.asObject(Json.parse(json)).get("volume");
			if (!(rawVolume instanceof Number number)) {
				return;
			}
			// Percent to gain, clamped to [0, 2]: 150 gives 1.5, 250 gives 2.0, -10 gives 0.
			float gain = (float) Math.max(0D, Math.min(2D, number.doubleValue() / 100D));
			// Kept even without a mixer so `mixer()` can replay every stored gain when it builds
			// one.
			volumes.put(speaker, gain);
			// Shares the lock with `mixer()` and `close`, so the gain reaches whichever mixer is
			// current and is not lost during creation.
			synchronized (this) {
				VoiceMixer active = mixer;
				if (active != null) {
					active.setVolume(speaker, gain);
				}
			}
		} catch (RuntimeException exception) {
			SimpleVoiceWeb.LOGGER.debug("Ignored invalid volume message: {}", exception.getMessage());
		}
	}

	/**
	 * Writes a plain-text 403 directly on the raw stream, for use when no WebSocket has been
	 * established.
	 */
	private void reject(OutputStream out, int code, String reason) throws Exception {
		byte[] body = reason.getBytes(StandardCharsets.UTF_8);
		String response = "HTTP/1.1 403 Forbidden\r\n"
				+ "Content-Type: text/plain; charset=utf-8\r\n"
				+ "Content-Length: " + body.length + "\r\n"
				+ "Connection: close\r\n\r\n";
		out.write(response.getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	@Override
	public void onAudio(AudioBridge.AudioFrame frame) {
		// A null socket means the upgrade has not finished or the session is closed.
		if (frame == null || frame.speaker() == null || socket == null) {
			return;
		}
		VoiceMixer active = mixer();
		if (active == null) {
			return;
		}
		// Every frame, end frames included, reaches the mixer; only the speaker notices below are
		// throttled.
		active.offer(frame);
		if (frame.end()) {
			activity.remove(frame.speaker());
			sendSpeaker(frame, false);
			return;
		}
		long now = System.currentTimeMillis();
		Long last = activity.get(frame.speaker());
		// Sends at most one speaking notice per speaker per 250 ms: frames at 0, 100 and 260 ms
		// notify at 0 and 260. An end frame clears the timestamp, so the next frame notifies at
		// once.
		if (last == null || now - last >= 250L) {
			activity.put(frame.speaker(), now);
			sendSpeaker(frame, true);
		}
	}

	/**
	 * Returns null once closed or before a player is known, so late callbacks cannot recreate a
	 * mixer after `close`.
	 */
	private synchronized VoiceMixer mixer() {
		if (closed || player == null) {
			return null;
		}
		if (mixer == null) {
			VoiceMixer created = new VoiceMixer(audio, this::sendMixed);
			for (Map.Entry<UUID, Float> entry : volumes.entrySet()) {
				created.setVolume(entry.getKey(), entry.getValue());
			}
			created.start();
			mixer = created;
		}
		return mixer;
	}

	private void sendMixed(byte[] audio) {
		if (audio != null) {
			enqueue(Outgoing.binary(audio));
		}
	}

	private void sendSpeaker(AudioBridge.AudioFrame frame, boolean speaking) {
		enqueue(Outgoing.text("{\"type\":\"speaker\",\"uuid\":\"" + frame.speaker() + "\",\"name\":\""
				+ escape(frame.speakerName() == null ? frame.speaker().toString() : frame.speakerName())
				+ "\",\"speaking\":" + speaking + "}"));
	}

	@Override
	public void onSpeaking(boolean speaking) {
		enqueue(Outgoing.text("{\"type\":\"speaking\",\"speaking\":" + speaking + "}"));
	}

	private void enqueue(Outgoing outgoing) {
		if (closed) {
			return;
		}
		// Drop the oldest queued message when the queue is full.
		if (!outbound.offer(outgoing)) {
			outbound.poll();
			outbound.offer(outgoing);
		}
	}

	private void startWriter() {
		Thread thread = new Thread(() -> {
			while (!closed) {
				try {
					// After 20 s with nothing queued, it sends a ping plus a keepalive text.
					Outgoing outgoing = outbound.poll(20L, TimeUnit.SECONDS);
					WebSocket currentSocket = socket;
					// Checked after each wait, so the writer stops once `close` has cleared the
					// socket.
					if (currentSocket == null || !currentSocket.isOpen()) {
						break;
					}
					if (outgoing == null) {
						currentSocket.ping();
						currentSocket.sendText("{\"type\":\"keepalive\"}");
						continue;
					}
					if (outgoing.text) {
						currentSocket.sendText(outgoing.textValue);
					} else {
						currentSocket.sendBinary(outgoing.data);
					}
				} catch (InterruptedException exception) {
					// The interrupt from `close` wakes the poll; the flag is restored and the loop
					// exits.
					Thread.currentThread().interrupt();
					break;
				} catch (Exception exception) {
					// A failed send closes the whole session, which also closes the socket the
					// read loop is using.
					close();
					break;
				}
			}
		}, "SimpleVoiceWeb-Writer");
		thread.setDaemon(true);
		thread.start();
		writer = thread;
	}

	/**
	 * Sends the offline notice as a best effort, then closes with code 4001.
	 */
	public void kick(String reason) {
		if (closed) {
			return;
		}
		WebSocket current = socket;
		if (current != null) {
			try {
				current.sendText("{\"type\":\"offline\",\"message\":\"" + escape(reason) + "\"}");
			} catch (Exception ignored) {
			}
		}
		close(4001, "Player left the game");
	}

	@Override
	public void close() {
		close(1000, "");
	}

	private void close(int closeCode, String reason) {
		VoiceMixer oldMixer;
		// Only the first caller gets past this block. Detaching the mixer under the lock stops
		// `mixer()` from handing it out again.
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
			oldMixer = mixer;
			mixer = null;
		}
		if (oldMixer != null) {
			oldMixer.close();
		}
		activity.clear();
		outbound.clear();
		Thread outboundThread = writer;
		if (outboundThread != null) {
			outboundThread.interrupt();
		}
		WebSocket current = socket;
		socket = null;
		if (current != null) {
			current.close(closeCode, reason);
		}
		UUID attachedPlayer = player;
		if (attachedPlayer != null) {
			SimpleVoiceWeb.LOGGER.info("Web voice disconnected: {}", attachedPlayer);
			sessions.unregister(attachedPlayer, this);
			audio.unsubscribe(attachedPlayer, this);
		}
	}

	private static String escape(String value) {
		return Json.escape(value);
	}

	/**
	 * Exactly one payload field is set, depending on `text`.
	 */
	private record Outgoing(boolean text, String textValue, byte[] data) {
		static Outgoing text(String value) {
			return new Outgoing(true, value, null);
		}

		static Outgoing binary(byte[] value) {
			return new Outgoing(false, null, value);
		}
	}
}
