/*
 * Checks that a full LinkRegistry drops its oldest link when a new one is issued, and that consume
 * gives the owner once and null after that or after expiry.
 */
package com.dalvarex.svcweb.neoforge.common.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class LinkRegistryTest {

    private final UUID alice = UUID.randomUUID();

    @Test
    void capDropsTheOldestAndALinkWorksOnce() throws InterruptedException {
        // A 60 000 lifetime and a cap of 2, so the third issue must push out the first link.
        LinkRegistry links = new LinkRegistry(60_000, 2);
        String first = links.issue(alice);
        // Apart in time, so the oldest is the one that expires first.
        Thread.sleep(5);
        String second = links.issue(alice);
        Thread.sleep(5);
        links.issue(alice);
        assertEquals(2, links.size());
        assertNull(links.consume(first));
        assertEquals(alice, links.consume(second));
        assertNull(links.consume(second));
    }

    @Test
    void anExpiredLinkIsRefused() {
        // A negative lifetime means a link is already expired when consume sees it.
        LinkRegistry links = new LinkRegistry(-1, 3);
        assertNull(links.consume(links.issue(alice)));
    }
}
