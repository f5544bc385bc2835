package com.dalvarex.svcweb.neoforge.common;

import com.dalvarex.svcweb.neoforge.common.platform.SimpleVoiceWebPlatform;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared entry point of the common code: the logger, the loader's platform, and the hop onto the
 * server thread.
 */
public final class SimpleVoiceWeb {

    public static final Logger LOGGER = LoggerFactory.getLogger("simplevoiceweb");

    private static volatile SimpleVoiceWebPlatform platform;

    private SimpleVoiceWeb() {
    }

    public static void setPlatform(SimpleVoiceWebPlatform value) {
        platform = value;
    }

    public static SimpleVoiceWebPlatform platform() {
        return platform;
    }

    /**
     * Runs the task on the server thread and hands back its result, inline when already on it. A
     * failure of the task is rethrown; so is the platform's refusal when no server runs.
     */
    public static <T> T onServer(Supplier<T> task) {
        SimpleVoiceWebPlatform current = platform;
        if (current.isServerThread()) {
            return task.get();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        current.execute(() -> {
            try {
                result.complete(task.get());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        try {
            return result.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while waiting for the server thread", e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    public static void runOnServer(Runnable task) {
        onServer(() -> {
            task.run();
            return null;
        });
    }
}
