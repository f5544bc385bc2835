/*
 * Races revoke against a thread that keeps touching the same session, 500 times over. Each round,
 * once revoke has run and the thread has stopped or timed out, touch must give null: a touch
 * landing during revoke must not bring the token back.
 */
package com.dalvarex.svcweb.neoforge.common.web;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class SessionRegistryTest {

    private final UUID alice = UUID.randomUUID();

    @Test
    void aRevokedTokenStaysRevokedWhileItsPageResumes() throws InterruptedException {
        SessionRegistry sessions = new SessionRegistry(60_000);
        for (int round = 0; round < 500; round++) {
            String token = sessions.create(alice).token();
            Thread page = new Thread(() -> {
                while (sessions.touch(token) != null) {
                    Thread.onSpinWait();
                }
            });
            // Daemon, so a thread still spinning after the one-second join cannot keep the test
            // JVM alive.
            page.setDaemon(true);
            page.start();
            sessions.revoke(alice);
            page.join(1000);
            assertNull(sessions.touch(token), "revoked token came back in round " + round);
        }
    }
}
