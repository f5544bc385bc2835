/*
 * Drives the mod end to end through HostRig. Each test starts a host in a temporary directory,
 * sends console lines such as "join Alice" or "as Alice svcweb link" through run, and checks the
 * text replies, HTTP pages and WebSocket messages that follow. Tokens come from rig.link and from
 * the session field of the hello message, and later steps reuse them to resume or to prove a
 * refusal. Each host is closed by try-with-resources except in the stop test. The get helper is
 * shared with TlsTest.
 */
package com.dalvarex.svcweb.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocketHandshakeException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command and web jobs, through the stand-in host as the README starts it. */
class JobsTest {

    /**
     * A fresh empty directory per test, so each host starts with no config file unless the test
     * writes one.
     */
    @TempDir
    Path dir;

    @Test
    void configIsWrittenWithDefaultsMigratedAndValidated() throws Exception {
        Path file = dir.resolve("config/simplevoiceweb.properties");
        try (HostRig rig = HostRig.startAsIs(dir, 0)) {
            // The first start finds no file, so one must appear holding config_version=2 and the
            // default port 8080.
            String written = Files.readString(file);
            assertTrue(written.contains("config_version=2") && written.contains("port=8080"), written);
            // No public_url yet: the reason is logged and the listener stays off.
            assertTrue(rig.run("svcweb status").contains("not running (public_url is not set"));
        }
        // This text has no config_version line, so the next start must migrate it: add
        // config_version=2, keep the unknown my_key, save the previous text as .bak, and run
        // because public_url is now set.
        Files.writeString(file, "port=0\npublic_url=http://127.0.0.1\nmy_key=kept\n");
        try (HostRig rig = HostRig.startAsIs(dir, 0)) {
            String migrated = Files.readString(file);
            assertTrue(migrated.contains("config_version=2") && migrated.contains("my_key=kept"), migrated);
            assertTrue(Files.readString(dir.resolve("config/simplevoiceweb.properties.bak")).contains("port=0"));
            assertTrue(rig.run("svcweb status").contains(": running"));
        }
    }

    @Test
    void linkIsAClickableOneUseUrlForPlayersOnly() throws Exception {
        try (HostRig rig = HostRig.start(dir)) {
            rig.run("join Alice");
            String line = rig.run("as Alice svcweb link");
            String url = "http://127.0.0.1:" + rig.port + "/join/";
            // (?s) lets . cross line breaks; the reply must end with the join URL plus exactly 43
            // non-space token characters, then the same URL in parentheses as the click target.
            assertTrue(line.matches("(?s).*: " + url + "\\S{43} \\(click opens " + url + "\\S{43}\\)"), line);
            // Without an "as" prefix the line runs from the console, which is not a player, so the
            // command answers with an error.
            assertEquals("[error] This command is for players.", rig.run("svcweb link"));
        }
    }

    @Test
    void linkWhileNotRunningGivesTheReasonAndNoUrl() throws Exception {
        // Manual TLS with the rig's non-https public_url fails validation, so link reports that
        // reason instead of a URL.
        try (HostRig rig = HostRig.start(dir, "tls_mode=manual")) {
            rig.run("join Alice");
            String line = rig.run("as Alice svcweb link");
            assertEquals("<to Alice> Simple Voice Web is not running: "
                    + "public_url must start with https:// unless tls_mode=off", line);
        }
    }

    @Test
    void statusTellsStateUrlTlsVoiceChatAndCounts() throws Exception {
        try (HostRig rig = HostRig.start(dir)) {
            rig.run("join Alice");
            // One link issued and not yet used gives the counts 1 open link and 0 sessions.
            rig.link("Alice");
            String status = rig.run("as Alice svcweb status");
            assertTrue(status.contains("Simple Voice Web on NeoForge: running"), status);
            assertTrue(status.contains("URL: http://127.0.0.1:" + rig.port), status);
            assertTrue(status.contains("TLS mode: off"), status);
            assertTrue(status.contains("Voice chat: "), status);
            assertTrue(status.contains("Open links: 1, sessions: 0"), status);
        }
    }

    @Test
    void revokeEndsLinksTokensAndOpenPages() throws Exception {
        try (HostRig rig = HostRig.start(dir)) {
            rig.run("join Alice");
            HostRig.Client page = rig.connect("link=" + rig.link("Alice"));
            String hello = page.next("hello");
            // The token lies between "session":" and the message's last quote; 11 is the length of
            // "session":" counting its quotes, colon and opening quote, so session must be the
            // last string in the hello.
            String token = hello.substring(hello.indexOf("\"session\":\"") + 11, hello.lastIndexOf('"'));
            // A second link, never used, shows revoke clears unused links as well as live pages
            // and tokens.
            String unused = rig.link("Alice");
            assertEquals("<to Alice> Revoked your voice links and sessions.", rig.run("as Alice svcweb revoke"));
            page.next("offline");
            // 4001 is the close code that both revoke and a player leaving produce here, apart
            // from the 1000 of a server stop.
            assertEquals(4001, page.closeCode());
            assertRefused(rig, "link=" + unused);
            assertRefused(rig, "session=" + token);
        }
    }

    @Test
    void operatorsOnlyHidesTheCommandFromOthers() throws Exception {
        try (HostRig rig = HostRig.start(dir, "command_requires_op=true")) {
            rig.run("join Alice");
            // A non-operator gets the same "Unknown" error as for a command that does not exist.
            assertTrue(rig.run("as Alice svcweb status").startsWith("[error] Unknown"));
            rig.run("op Alice");
            assertTrue(rig.run("as Alice svcweb status").contains("running"));
        }
    }

    @Test
    void webPagesServeTheVoicePageRedirectAndNotFound() throws Exception {
        try (HostRig rig = HostRig.start(dir, "redirect_url=https://example.org/voice")) {
            HttpResponse<String> page = get(rig, "/join/anything");
            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("<button id=\"start\">Join voice</button>"));
            HttpResponse<String> root = get(rig, "/");
            // With redirect_url set, the root answers 302 to that address.
            assertEquals(302, root.statusCode());
            assertEquals("https://example.org/voice", root.headers().firstValue("Location").orElse(""));
            HttpResponse<String> other = get(rig, "/other");
            assertEquals(404, other.statusCode());
            assertTrue(other.body().contains("<h1>404</h1>"));
        }
    }

    @Test
    void connectGreetsRefusesAUsedLinkAndResumesBySession() throws Exception {
        try (HostRig rig = HostRig.start(dir)) {
            rig.run("join Alice");
            String link = rig.link("Alice");
            HostRig.Client page = rig.connect("link=" + link);
            String hello = page.next("hello");
            assertTrue(hello.contains("\"name\":\"Alice\"") && hello.contains("\"uuid\":\""), hello);
            page.next("attached");
            // The first connect spent the link, so reusing it is refused.
            assertRefused(rig, "link=" + link);
            String token = hello.substring(hello.indexOf("\"session\":\"") + 11, hello.lastIndexOf('"'));
            // The session token from hello resumes without a link.
            HostRig.Client again = rig.connect("session=" + token);
            assertTrue(again.next("hello").contains("\"name\":\"Alice\""));
        }
    }

    @Test
    void logoutEndsTheOpenPage() throws Exception {
        try (HostRig rig = HostRig.start(dir)) {
            rig.run("join Alice");
            HostRig.Client page = rig.connect("link=" + rig.link("Alice"));
            page.next("hello");
            rig.run("leave Alice");
            page.next("offline");
            assertEquals(4001, page.closeCode());
        }
    }

    @Test
    void serverStopClosesTheListenerAndEveryPage() throws Exception {
        // No try-with-resources here: the host is closed by hand mid-test so the effects can be
        // checked afterwards.
        HostRig rig = HostRig.start(dir);
        rig.run("join Alice");
        HostRig.Client page = rig.connect("link=" + rig.link("Alice"));
        page.next("hello");
        rig.close();
        assertEquals(1000, page.closeCode());
        assertThrows(Exception.class, () -> get(rig, "/"));
    }

    private static void assertRefused(HostRig rig, String query) {
        // rig.connect surfaces a refused handshake as a CompletionException; its cause must be a
        // WebSocketHandshakeException whose response status is 403.
        CompletionException refused = assertThrows(CompletionException.class, () -> rig.connect(query));
        assertTrue(refused.getCause() instanceof WebSocketHandshakeException handshake
                && handshake.getResponse().statusCode() == 403, String.valueOf(refused.getCause()));
    }

    static HttpResponse<String> get(HostRig rig, String path) throws Exception {
        // rig.secure, which TlsTest sets to "s", turns the scheme into https.
        return rig.http.send(HttpRequest.newBuilder(URI.create(
                "http" + rig.secure + "://localhost:" + rig.port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }
}
