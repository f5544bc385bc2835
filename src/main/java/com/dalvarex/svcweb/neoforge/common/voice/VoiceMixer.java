/*
 * Mixes per-speaker Opus voice frames into a stereo pair of Opus streams on its own timer thread,
 * which ticks every 20 ms. Producers call offer, which pushes frames into small bounded
 * per-speaker queues. On each tick the mixer polls at most one frame per speaker and decodes it
 * with that speaker's own decoder. It adds the audio into float left and right buffers, either
 * centered or panned with delay and filtering, then encodes each side separately and passes one
 * combined packet to the output consumer. Decoders, spatial state and encoders are touched only by
 * the mixer thread and close, while queues and volumes are concurrent maps shared with callers.
 */
package com.dalvarex.svcweb.neoforge.common.voice;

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

public final class VoiceMixer implements AutoCloseable {
    /**
     * 960 samples per 20 ms tick means 48,000 samples per second on each channel.
     */
    private static final int FRAME = 960;
    private static final long FRAME_NANOS = 20_000_000L;
    /**
     * Each speaker holds at most three pending frames (about 60 ms), so a producer that runs ahead
     * loses its oldest audio rather than building up latency.
     */
    private static final int MAX_QUEUE = 3;
    /**
     * At full pan the far ear is delayed by 32 samples, which is about 0.67 ms at 48,000 samples
     * per second; this is also the length of each speaker's history buffer.
     */
    private static final int MAX_DELAY = 32;
    /**
     * 0.70710677 is cos(pi/4), the same per-channel gain that mixSpatial gives a speaker at pan 0,
     * so centered and spatial speakers come out equally loud.
     */
    private static final float CENTER_GAIN = 0.70710677f;

    private final AudioBridge audio;
    private final Consumer<byte[]> output;
    private final Map<UUID, SpeakerQueue> queues = new ConcurrentHashMap<>();
    private final Map<UUID, Float> volumes = new ConcurrentHashMap<>();
    /**
     * Plain maps suffice here because only the mixer thread and close touch decoders and spatial
     * state.
     */
    private final Map<UUID, OpusDecoder> decoders = new HashMap<>();
    private final Map<UUID, SpatialState> spatial = new HashMap<>();
    private volatile boolean running = true;
    private Thread thread;
    private OpusEncoder leftEncoder;
    private OpusEncoder rightEncoder;

    public VoiceMixer(AudioBridge audio, Consumer<byte[]> output) {
        this.audio = audio;
        this.output = output;
    }

    /**
     * Calling start again, or calling it after close has cleared running, does nothing, so a
     * closed mixer cannot be restarted.
     */
    public synchronized void start() {
        if (thread != null || !running) return;
        thread = new Thread(this::run, "SimpleVoiceWeb-Mixer");
        // As a daemon, the mixer thread does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    public void offer(AudioBridge.AudioFrame frame) {
        if (!running || frame == null || frame.speaker() == null) return;
        // An end marker drops the speaker's pending frames but keeps its decoder and spatial
        // filter state.
        if (frame.end()) {
            SpeakerQueue queue = queues.get(frame.speaker());
            if (queue != null) queue.clear();
            return;
        }
        queues.computeIfAbsent(frame.speaker(), ignored -> new SpeakerQueue()).offer(frame);
    }

    public void setVolume(UUID speaker, float volume) {
        if (speaker == null) return;
        // Volume is clamped to 0..2, so for example 3.5 is stored as 2 and -1 as 0.
        volumes.put(speaker, Math.max(0f, Math.min(2f, volume)));
    }

    private void run() {
        long next = System.nanoTime();
        while (running) {
            // The loop advances a fixed deadline instead of sleeping 20 ms after each mix, so time
            // spent mixing does not add drift.
            next += FRAME_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                LockSupport.parkNanos(wait);
            } else if (wait < -100_000_000L) {
                next = System.nanoTime();
            }
            if (!running) return;
            try {
                mix();
            } catch (Throwable ex) {
                SimpleVoiceWeb.LOGGER.warn("Web audio mixer failed: {}", ex.getMessage());
            }
        }
    }

    private void mix() {
        // Encoders are created lazily on the mixer thread, and creation is retried on each tick
        // until both exist.
        if (leftEncoder == null) leftEncoder = createEncoder();
        if (rightEncoder == null) rightEncoder = createEncoder();
        if (leftEncoder == null || rightEncoder == null) return;

        float[] left = new float[FRAME];
        float[] right = new float[FRAME];
        boolean heard = false;

        for (Map.Entry<UUID, SpeakerQueue> entry : queues.entrySet()) {
            AudioBridge.AudioFrame frame = entry.getValue().poll();
            if (frame == null) continue;
            heard = true;
            short[] pcm = decode(entry.getKey(), frame);
            if (pcm == null || pcm.length == 0) continue;
            if (frame.group()) mixCentered(left, right, pcm, frame, entry.getKey());
            else mixSpatial(left, right, pcm, frame, entry.getKey());
        }

        // If no queue yielded a frame this tick, nothing is encoded or sent. A frame that failed
        // to decode still counts as heard, so that tick may send silence.
        if (!heard) return;

        final byte[] leftOpus;
        final byte[] rightOpus;
        try {
            leftOpus = leftEncoder.encode(toPcm(left));
            rightOpus = rightEncoder.encode(toPcm(right));
        } catch (RuntimeException ex) {
            SimpleVoiceWeb.LOGGER.warn("Web audio encoding failed: {}", ex.getMessage());
            return;
        }

        // A packet goes out only when both channels encoded to non-empty data.
        if (leftOpus != null && leftOpus.length != 0 && rightOpus != null && rightOpus.length != 0) {
            output.accept(packet(leftOpus, rightOpus));
        }
    }

    private short[] decode(UUID speaker, AudioBridge.AudioFrame frame) {
        // Each speaker gets its own decoder because an Opus decoder keeps state from one frame to
        // the next.
        OpusDecoder decoder = decoders.get(speaker);
        if (decoder == null) {
            decoder = createDecoder();
            if (decoder == null) return null;
            decoders.put(speaker, decoder);
        }
        try {
            return decoder.decode(frame.opus());
        } catch (RuntimeException ex) {
            SimpleVoiceWeb.LOGGER.warn("Web audio decoding failed: {}", ex.getMessage());
            return null;
        }
    }

    private OpusDecoder createDecoder() {
        try {
            return audio.createDecoder();
        } catch (RuntimeException ex) {
            SimpleVoiceWeb.LOGGER.warn("Could not create web Opus decoder: {}", ex.getMessage());
            return null;
        }
    }

    private OpusEncoder createEncoder() {
        try {
            return audio.createEncoder();
        } catch (RuntimeException ex) {
            SimpleVoiceWeb.LOGGER.warn("Could not create web Opus encoder: {}", ex.getMessage());
            return null;
        }
    }

    private void mixCentered(float[] left, float[] right, short[] pcm, AudioBridge.AudioFrame frame, UUID speaker) {
        // With frame gain 1 and default volume 1, each channel receives the sample scaled by about
        // 0.707.
        float gain = frame.gain() * volumes.getOrDefault(speaker, 1f) * CENTER_GAIN;
        if (gain <= 0f) return;
        // Decoded audio longer than 960 samples is truncated; shorter audio fills only the start
        // of the frame.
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
        SpatialState state = spatial.computeIfAbsent(speaker, ignored -> new SpatialState());
        float pan = Math.max(-1f, Math.min(1f, frame.pan()));
        float elevation = Math.max(-1f, Math.min(1f, frame.elevation()));
        // Delay grows with how far the speaker is off center: pan 0.5 gives round(16) = 16
        // samples, and pan 0 gives none.
        int delay = Math.round(Math.abs(pan) * MAX_DELAY);
        // Pan -1..1 maps to an angle of 0..pi/2 for constant-power panning. Pan -1 gives left 1
        // and right 0, pan 0 gives 0.707 on each side, and pan 1 gives left 0 and right 1.
        double angle = (pan + 1f) * Math.PI / 4.0;
        float leftGain = (float) Math.cos(angle);
        float rightGain = (float) Math.sin(angle);
        int count = Math.min(FRAME, pcm.length);
        float[] mono = new float[count];

        for (int i = 0; i < count; i++) {
            float sample = (pcm[i] / 32768f) * gain;

            // This one-pole low-pass with coefficient 0.12 carries its state across frames in
            // state.elevation.
            float low = state.elevation + 0.12f * (sample - state.elevation);
            state.elevation = low;
            // The high-frequency part (input minus the low-pass) is scaled by 1 + 0.35 *
            // elevation. Elevation 1 boosts highs to 1.35, and elevation -1 cuts them to 0.65.
            sample = low + (sample - low) * (1f + 0.35f * elevation);

            // Rear sources pass through a second persistent low-pass with coefficient 0.18, which
            // dulls the sound.
            if (frame.rear()) {
                state.rear += 0.18f * (sample - state.rear);
                sample = state.rear;
            }

            mono[i] = sample;
        }

        for (int i = 0; i < count; i++) {
            float sampleLeft = mono[i];
            float sampleRight = mono[i];
            // Only the ear on the quieter side is delayed. Positive pan favors the right gain, so
            // the left ear gets the delayed copy.
            if (delay > 0) {
                if (pan > 0f) sampleLeft = delayed(state.history, mono, i, delay);
                else if (pan < 0f) sampleRight = delayed(state.history, mono, i, delay);
            }
            left[i] += sampleLeft * leftGain;
            right[i] += sampleRight * rightGain;
        }
        // History is updated only after both loops, so delayed reads at the start of the next
        // frame see this frame's tail.
        updateHistory(state.history, mono);
    }

    private static float delayed(float[] history, float[] current, int index, int delay) {
        // Early indices reach back into the previous frame. With delay 16, index 0 reads
        // history[16], which is the sample 16 positions before the end of the last frame.
        if (index < delay) return history[MAX_DELAY - delay + index];
        return current[index - delay];
    }

    private static void updateHistory(float[] history, float[] mono) {
        // The history keeps the last 32 mono samples. A shorter frame shifts the older samples
        // left and appends the new ones at the end.
        if (mono.length >= MAX_DELAY) {
            System.arraycopy(mono, mono.length - MAX_DELAY, history, 0, MAX_DELAY);
            return;
        }
        System.arraycopy(history, mono.length, history, 0, MAX_DELAY - mono.length);
        System.arraycopy(mono, 0, history, MAX_DELAY - mono.length, mono.length);
    }

    private static short[] toPcm(float[] samples) {
        short[] pcm = new short[FRAME];
        for (int i = 0; i < FRAME; i++) {
            // Clamping before scaling stops a sum of loud speakers from wrapping around when cast
            // to short.
            float sample = Math.max(-1f, Math.min(1f, samples[i]));
            pcm[i] = (short) Math.round(sample * 32767f);
        }
        return pcm;
    }

    private static byte[] packet(byte[] left, byte[] right) {
        // The packet holds a type byte 3, then the left and right Opus lengths as big-endian
        // 16-bit values, then the left bytes followed by the right bytes.
        ByteBuffer packet = ByteBuffer.allocate(5 + left.length + right.length).order(ByteOrder.BIG_ENDIAN);
        packet.put((byte) 3);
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
        // Interrupting wakes the mixer thread from parkNanos so it can see running as false. The
        // join is skipped when close runs on the mixer thread itself.
        if (current != null && current != Thread.currentThread()) {
            current.interrupt();
            try {
                current.join(1000L);
            } catch (InterruptedException ex) {
                // The interrupt flag is restored so the caller can still see the interruption.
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
     * Every method synchronizes because producer threads offer while the mixer thread polls.
     */
    private static final class SpeakerQueue {
        private final Deque<AudioBridge.AudioFrame> frames = new ArrayDeque<>();

        synchronized void offer(AudioBridge.AudioFrame frame) {
            // When the queue is full, the oldest frames are dropped to make room for the newest.
            while (frames.size() >= MAX_QUEUE) {
                frames.removeFirst();
            }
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
     * Holds each speaker's filter memories and delay history, which persist across ticks so that
     * frame boundaries stay continuous.
     */
    private static final class SpatialState {
        private final float[] history = new float[MAX_DELAY];
        private float elevation;
        private float rear;
    }
}
