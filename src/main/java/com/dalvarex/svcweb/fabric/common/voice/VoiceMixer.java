/*
 * Buffers Opus frames per speaker as they arrive through offer, and a daemon thread started by
 * start calls mix every 20 ms. Each tick takes at most one frame per speaker, decodes it with that
 * speaker's own decoder and sums it into float left and right buffers. Group frames go equally to
 * both channels, while other frames get panning, an ear delay and elevation and rear filtering,
 * with per-speaker state kept across ticks. Each channel is encoded by its own encoder, and the
 * two payloads are packed into one packet for the output consumer. Decoders, encoders and spatial
 * state are used only by the mixer thread and close, while queues and volumes are concurrent maps
 * because offer and setVolume are called from other threads.
 */
package com.dalvarex.svcweb.fabric.common.voice;

import com.dalvarex.svcweb.neoforge.common.SimpleVoiceWeb;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

/**
 * Mixes recent voice chat packets into one 960-sample stereo Opus stream per 20 ms tick.
 * Nearby speakers are positioned with a small delay and gain difference; group packets
 * are centred.
 */
public final class VoiceMixer implements AutoCloseable {
    /**
     * 960 samples at 48 kHz is exactly 20 ms, which matches FRAME_NANOS, and toPcm always emits
     * this many samples.
     */
    private static final int FRAME = 960;
    private static final long FRAME_NANOS = 20_000_000L;
    /**
     * Once a speaker has 3 waiting frames, the oldest is dropped, so a backlog adds at most about
     * 60 ms of delay.
     */
    private static final int MAX_QUEUE = 3;
    private static final int MAX_DELAY = 32; // 0.667 ms at 48 kHz
    /**
     * This equals cos(pi/4), the gain mixSpatial gives each channel at azimuth 0, so centred group
     * audio matches the level of a nearby speaker straight ahead.
     */
    private static final float CENTER_GAIN = 0.70710677f;

    private final AudioBridge audio;
    private final Consumer<byte[]> output;
    private final Map<UUID, SpeakerQueue> queues = new ConcurrentHashMap<>();
    private final Map<UUID, Float> volumes = new ConcurrentHashMap<>();
    /**
     * There is one decoder per speaker because each Opus decoder keeps state between that
     * speaker's frames.
     */
    private final Map<UUID, OpusDecoder> decoders = new HashMap<>();
    private final Map<UUID, SpatialState> spatial = new HashMap<>();

    /**
     * Once close sets this to false it never becomes true again, so start and offer do nothing
     * after close.
     */
    private volatile boolean running = true;
    private Thread thread;
    private OpusEncoder leftEncoder;
    private OpusEncoder rightEncoder;

    public VoiceMixer(AudioBridge audio, Consumer<byte[]> output) {
        this.audio = audio;
        this.output = output;
    }

    public synchronized void start() {
        if (thread != null || !running) return;
        thread = new Thread(this::run, "SimpleVoiceWeb-Mixer");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * An end frame is never queued; it only drops that speaker's pending frames so stale audio
     * does not play after they stop. The speaker's decoder and spatial state are kept.
     */
    public void offer(AudioBridge.AudioFrame frame) {
        if (!running || frame == null || frame.speaker() == null) return;
        if (frame.end()) {
            SpeakerQueue queue = queues.get(frame.speaker());
            if (queue != null) queue.clear();
            return;
        }
        queues.computeIfAbsent(frame.speaker(), id -> new SpeakerQueue()).offer(frame);
    }

    public void setVolume(UUID speaker, float volume) {
        if (speaker == null) return;
        // The volume is clamped to 0..2, so 3.5 is stored as 2 and -1 is stored as 0.
        volumes.put(speaker, Math.max(0f, Math.min(2f, volume)));
    }

    private void run() {
        // Deadlines advance from a fixed base so sleep jitter does not add up. When a tick runs
        // late it mixes at once without parking, but once it falls more than 100 ms behind the
        // schedule restarts from now instead of running a burst of catch-up ticks.
        long next = System.nanoTime();
        while (running) {
            next += FRAME_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) LockSupport.parkNanos(wait);
            else if (wait < -100_000_000L) next = System.nanoTime();
            if (!running) return;
            try {
                // Catching Throwable keeps the mixer thread alive after one bad tick.
                mix();
            } catch (Throwable t) {
                SimpleVoiceWeb.LOGGER.warn("Web audio mixer failed: {}", t.getMessage());
            }
        }
    }

    private void mix() {
        // Encoders are created lazily on the mixer thread, and creation is retried on every tick
        // until both exist.
        if (leftEncoder == null) leftEncoder = createEncoder();
        if (rightEncoder == null) rightEncoder = createEncoder();
        if (leftEncoder == null || rightEncoder == null) return;

        float[] left = new float[FRAME];
        float[] right = new float[FRAME];
        boolean active = false;
        for (Map.Entry<UUID, SpeakerQueue> entry : queues.entrySet()) {
            AudioBridge.AudioFrame frame = entry.getValue().poll();
            if (frame == null) continue;
            // This is set before decoding, so if a frame was polled but fails to decode, a silent
            // packet is still sent.
            active = true;
            short[] pcm = decode(entry.getKey(), frame);
            if (pcm == null || pcm.length == 0) continue;
            if (frame.group()) mixCentered(left, right, pcm, frame, entry.getKey());
            else mixSpatial(left, right, pcm, frame, entry.getKey());
        }
        // When no speaker had a frame, nothing is sent, so silence between speech produces no
        // packets.
        if (!active) return;

        byte[] leftOpus;
        byte[] rightOpus;
        try {
            leftOpus = leftEncoder.encode(toPcm(left));
            rightOpus = rightEncoder.encode(toPcm(right));
        } catch (RuntimeException e) {
            SimpleVoiceWeb.LOGGER.warn("Web audio encoding failed: {}", e.getMessage());
            return;
        }
        if (leftOpus == null || leftOpus.length == 0 || rightOpus == null || rightOpus.length == 0) return;
        output.accept(packet(leftOpus, rightOpus));
    }

    /**
     * A failed decoder creation is not cached, so it is retried on that speaker's next frame.
     */
    private short[] decode(UUID speaker, AudioBridge.AudioFrame frame) {
        OpusDecoder decoder = decoders.get(speaker);
        if (decoder == null) {
            decoder = createDecoder();
            if (decoder == null) return null;
            decoders.put(speaker, decoder);
        }
        try {
            return decoder.decode(frame.opus());
        } catch (RuntimeException e) {
            SimpleVoiceWeb.LOGGER.warn("Web audio decoding failed: {}", e.getMessage());
            return null;
        }
    }

    private OpusDecoder createDecoder() {
        try {
            return audio.createDecoder();
        } catch (RuntimeException e) {
            SimpleVoiceWeb.LOGGER.warn("Could not create web Opus decoder: {}", e.getMessage());
            return null;
        }
    }

    private OpusEncoder createEncoder() {
        try {
            return audio.createEncoder();
        } catch (RuntimeException e) {
            SimpleVoiceWeb.LOGGER.warn("Could not create web Opus encoder: {}", e.getMessage());
            return null;
        }
    }

    private void mixCentered(float[] left, float[] right, short[] pcm, AudioBridge.AudioFrame frame, UUID speaker) {
        // Frame gain, the per-speaker volume (1 by default) and the centre gain multiply together;
        // a result of zero or less skips the frame.
        float gain = frame.gain() * volumes.getOrDefault(speaker, 1f) * CENTER_GAIN;
        if (gain <= 0f) return;
        int count = Math.min(FRAME, pcm.length);
        for (int i = 0; i < count; i++) {
            float sample = (pcm[i] / 32768f) * gain;
            left[i] += sample;
            right[i] += sample;
        }
    }

    private void mixSpatial(float[] left, float[] right, short[] pcm, AudioBridge.AudioFrame frame, UUID speaker) {
        float gain = frame.gain() * volumes.getOrDefault(speaker, 1f);
        if (gain <= 0f) return;
        SpatialState state = spatial.computeIfAbsent(speaker, id -> new SpatialState());
        float azimuth = Math.max(-1f, Math.min(1f, frame.pan()));
        float elevation = Math.max(-1f, Math.min(1f, frame.elevation()));
        // Azimuth maps to a delay and an equal-power pan. With azimuth 0.5, the delay is round(16)
        // = 16 samples and the angle is 3pi/8, giving left 0.38 and right 0.92. With azimuth -1,
        // left is 1 and right is 0.
        int delay = Math.round(Math.abs(azimuth) * MAX_DELAY);
        double radians = (azimuth + 1f) * Math.PI / 4.0;
        float leftPan = (float) Math.cos(radians);
        float rightPan = (float) Math.sin(radians);
        int count = Math.min(FRAME, pcm.length);
        float[] source = new float[count];
        for (int i = 0; i < count; i++) {
            float value = (pcm[i] / 32768f) * gain;
            // state.elevation is a one-pole low-pass at 0.12, so value minus it is the high part.
            // Elevation 1 boosts that high part by 35%, and elevation -1 cuts it by 35%.
            state.elevation += (value - state.elevation) * 0.12f;
            value += (value - state.elevation) * (0.35f * elevation);
            if (frame.rear()) {
                // For rear sources, a second low-pass at 0.18 replaces the sample, which dulls it.
                state.rear += (value - state.rear) * 0.18f;
                value = state.rear;
            }
            source[i] = value;
        }
        for (int i = 0; i < count; i++) {
            float leftSample = source[i];
            float rightSample = source[i];
            if (delay > 0) {
                // Only the channel on the far side of the source is delayed: the left channel for
                // positive azimuth and the right channel for negative azimuth.
                if (azimuth > 0f) leftSample = delayed(state.history, source, i, delay);
                else if (azimuth < 0f) rightSample = delayed(state.history, source, i, delay);
            }
            left[i] += leftSample * leftPan;
            right[i] += rightSample * rightPan;
        }
        // The history is updated only after mixing, because delayed still needs the previous
        // frame's tail while this frame is mixed.
        updateHistory(state.history, source);
    }

    /**
     * Reaches back before the frame start into the saved tail. For example, with delay 16 and
     * index 3 it wants the sample 13 before the start, which is history[32-16+3] = history[19].
     */
    private static float delayed(float[] history, float[] current, int index, int delay) {
        if (index < delay) return history[MAX_DELAY - delay + index];
        return current[index - delay];
    }

    /**
     * Keeps the last MAX_DELAY samples heard. With a 10-sample source, history[10..31] shifts to
     * [0..21] and the source fills [22..31].
     */
    private static void updateHistory(float[] history, float[] source) {
        if (source.length >= MAX_DELAY) {
            System.arraycopy(source, source.length - MAX_DELAY, history, 0, MAX_DELAY);
            return;
        }
        System.arraycopy(history, source.length, history, 0, MAX_DELAY - source.length);
        System.arraycopy(source, 0, history, MAX_DELAY - source.length, source.length);
    }

    private static short[] toPcm(float[] samples) {
        short[] pcm = new short[FRAME];
        for (int i = 0; i < FRAME; i++) {
            // Clamping makes summed speakers saturate at full scale instead of wrapping around
            // when cast to short.
            float value = Math.max(-1f, Math.min(1f, samples[i]));
            pcm[i] = (short) Math.round(value * 32767f);
        }
        return pcm;
    }

    /**
     * The layout is one marker byte, then the left and right payload lengths as big-endian 16-bit
     * values, then the left and right payloads. For example, payloads of 40 and 42 bytes give an
     * 87-byte packet.
     */
    private static byte[] packet(byte[] left, byte[] right) {
        ByteBuffer packet = ByteBuffer.allocate(1 + 4 + left.length + right.length).order(ByteOrder.BIG_ENDIAN);
        packet.put((byte) 0x03);
        packet.putShort((short) left.length);
        packet.putShort((short) right.length);
        packet.put(left);
        packet.put(right);
        return packet.array();
    }

    @Override
    public synchronized void close() {
        running = false;
        Thread current = thread;
        thread = null;
        if (current != null && current != Thread.currentThread()) {
            current.interrupt();
            try {
                current.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (OpusDecoder decoder : decoders.values()) {
            try {
                decoder.close();
            } catch (RuntimeException ignored) {
            }
        }
        decoders.clear();
        if (leftEncoder != null) {
            try {
                leftEncoder.close();
            } catch (RuntimeException ignored) {
            }
            leftEncoder = null;
        }
        if (rightEncoder != null) {
            try {
                rightEncoder.close();
            } catch (RuntimeException ignored) {
            }
            rightEncoder = null;
        }
        queues.clear();
        spatial.clear();
    }

    /**
     * The methods are synchronized because offer runs on caller threads while poll runs on the
     * mixer thread.
     */
    private static final class SpeakerQueue {
        private final Deque<AudioBridge.AudioFrame> frames = new ArrayDeque<>();

        synchronized void offer(AudioBridge.AudioFrame frame) {
            while (frames.size() >= MAX_QUEUE) frames.removeFirst();
            frames.addLast(frame);
        }

        synchronized AudioBridge.AudioFrame poll() {
            return frames.pollFirst();
        }

        synchronized void clear() {
            frames.clear();
        }
    }

    /**
     * Filter levels and the last MAX_DELAY samples persist per speaker, so the filters and the
     * delay continue across 20 ms frame boundaries.
     */
    private static final class SpatialState {
        private final float[] history = new float[MAX_DELAY];
        private float elevation;
        private float rear;
    }
}
