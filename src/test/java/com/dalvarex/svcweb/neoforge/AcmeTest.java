package com.dalvarex.svcweb.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.duckdns.DuckDns;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 16 against Debian's pebble and pebble-challtestsrv, with the DuckDNS stand-in. */
class AcmeTest {

    @TempDir
    static Path rigDir;
    @TempDir
    Path dir;
    static Process challtestsrv;
    static Process pebble;
    static HttpServer duckDns;
    static int acmePort;
    static int pebbleManagement;
    static int dnsPort;

    @BeforeAll
    static void startPebble() throws Exception {
        dnsPort = freePort();
        int management = freePort();
        acmePort = freePort();
        pebbleManagement = freePort();
        challtestsrv = new ProcessBuilder("pebble-challtestsrv", "-dns01", "127.0.0.1:" + dnsPort,
                "-management", "127.0.0.1:" + management, "-http01", "", "-https01", "", "-tlsalpn01", "")
                .inheritIO().start();
        Path pebbleDir = rigDir.resolve("pebble");
        SSLContext.setDefault(HostRig.trusting(HostRig.certificate(pebbleDir, true).getCertificate("web")));
        Files.writeString(pebbleDir.resolve("pebble.json"), "{\"pebble\":{\"listenAddress\":\"127.0.0.1:" + acmePort
                + "\",\"managementListenAddress\":\"127.0.0.1:" + pebbleManagement + "\",\"certificate\":\""
                + pebbleDir.resolve("fullchain.pem") + "\",\"privateKey\":\"" + pebbleDir.resolve("privkey.pem")
                + "\",\"httpPort\":" + freePort() + ",\"tlsPort\":" + freePort() + "}}");
        ProcessBuilder builder = new ProcessBuilder("pebble", "-config", pebbleDir.resolve("pebble.json").toString(),
                "-dnsserver", "127.0.0.1:" + dnsPort).inheritIO();
        builder.environment().put("PEBBLE_VA_NOSLEEP", "1");
        pebble = builder.start();
        duckDns = DuckDns.start(freePort(), "voice", "duck-token", "http://127.0.0.1:" + management);
        System.setProperty("simplevoiceweb.duckdns.url", "http://127.0.0.1:" + duckDns.getAddress().getPort() + "/update");
        for (int port : new int[] {acmePort, management}) {
            for (int attempt = 0; !listening(port); attempt++) {
                assertTrue(attempt < 100, "port " + port + " never opened");
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopPebble() {
        pebble.destroy();
        challtestsrv.destroy();
        duckDns.stop(0);
    }

    private HostRig start(String token, String... more) throws Exception {
        String[] settings = {"tls_mode=acme", "public_url=https://voice.duckdns.org", "acme_email=admin@example.org",
            "acme_domain=voice.duckdns.org", "duckdns_subdomain=voice", "duckdns_token=" + token,
            "acme_directory=https://localhost:" + acmePort + "/dir", "dns_resolver=127.0.0.1:" + dnsPort};
        List<String> all = new java.util.ArrayList<>(List.of(settings));
        all.addAll(List.of(more));
        return HostRig.start(dir, all.toArray(new String[0]));
    }

    @Test
    void certificateIsObtainedServedReusedAndRenewed() throws Exception {
        X509Certificate first;
        try (HostRig rig = start("duck-token")) {
            first = served(rig);
            assertTrue(first.getSubjectAlternativeNames().toString().contains("voice.duckdns.org"));
        }
        try (HostRig rig = start("duck-token")) {
            assertEquals(first.getSerialNumber(), served(rig).getSerialNumber());
        }
        // A certificate that expires within acme_renew_days is renewed.
        try (HostRig rig = start("duck-token", "acme_renew_days=100000")) {
            assertNotEquals(first.getSerialNumber(), served(rig).getSerialNumber());
        }
    }

    @Test
    void aWrongDuckDnsTokenLeavesTheListenerOff() throws Exception {
        try (HostRig rig = start("wrong")) {
            String status = rig.run("svcweb status");
            assertTrue(status.contains("not running (could not set up TLS") && status.contains("(KO)"), status);
        }
    }

    /** The leaf the listener serves, checked to chain to pebble's root. */
    private static X509Certificate served(HostRig rig) throws Exception {
        String root = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("https://localhost:" + pebbleManagement + "/roots/0")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        Certificate pebbleRoot = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(root.getBytes(StandardCharsets.US_ASCII)));
        try (SSLSocket socket = (SSLSocket) HostRig.trusting(pebbleRoot).getSocketFactory()
                .createSocket("localhost", rig.port)) {
            socket.startHandshake();
            return (X509Certificate) socket.getSession().getPeerCertificates()[0];
        }
    }

    private static boolean listening(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }
}
