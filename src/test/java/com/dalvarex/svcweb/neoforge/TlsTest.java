/*
 * Runs the host with tls_mode=manual against certificate files that HostRig.certificate writes
 * under config/certs. In the first test a client that trusts only that certificate loads the page
 * and gets the WebSocket hello over TLS. In the second, certificate is called with false and
 * status must report the TLS setup failure naming privkey.pem, with the listener off and the mode
 * still shown as manual.
 */
package com.dalvarex.svcweb.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 15: HTTPS and WSS with certificate files. */
class TlsTest {

    @TempDir
    Path dir;

    @Test
    void manualCertificateServesPageAndWebSocket() throws Exception {
        KeyStore keys = HostRig.certificate(dir.resolve("config/certs"), true);

        // The client trusts the generated "web" certificate directly, so no public certificate
        // authority is involved.
        SSLContext client = HostRig.trusting(keys.getCertificate("web"));
        try (HostRig rig = HostRig.start(dir, "tls_mode=manual", "public_url=https://localhost")) {
            // Swapping in this client and the "s" scheme makes JobsTest.get talk HTTPS to the
            // host.
            rig.http = HttpClient.newBuilder().sslContext(client).build();
            rig.secure = "s";
            rig.run("join Alice");
            assertEquals(200, JobsTest.get(rig, "/join/x").statusCode());
            assertTrue(rig.connect("link=" + rig.link("Alice")).next("hello").contains("Alice"));
        }
    }

    @Test
    void aMissingKeyFileLeavesTheListenerOff() throws Exception {
        HostRig.certificate(dir.resolve("config/certs"), false);
        try (HostRig rig = HostRig.start(dir, "tls_mode=manual", "public_url=https://localhost")) {
            String status = rig.run("svcweb status");
            assertTrue(status.contains("not running (could not set up TLS"), status);
            assertTrue(status.contains("privkey.pem"), status);
            assertTrue(status.contains("TLS mode: manual"), status);
        }
    }
}
