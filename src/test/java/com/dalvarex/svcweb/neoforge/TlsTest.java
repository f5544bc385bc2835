package com.dalvarex.svcweb.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 15: HTTPS and WSS with certificate files. */
class TlsTest {

    @TempDir
    Path dir;

    /** A self-signed localhost certificate, written as the PEM files the config names. */
    private KeyStore certificate(boolean withKey) throws Exception {
        Path config = Files.createDirectories(dir.resolve("config/certs"));
        Path store = dir.resolve("web.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", "web", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "san=dns:localhost")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        Base64.Encoder base64 = Base64.getMimeEncoder(64, "\n".getBytes());
        Files.writeString(config.resolve("fullchain.pem"), "-----BEGIN CERTIFICATE-----\n"
                + base64.encodeToString(keys.getCertificate("web").getEncoded()) + "\n-----END CERTIFICATE-----\n");
        if (withKey) {
            Files.writeString(config.resolve("privkey.pem"), "-----BEGIN PRIVATE KEY-----\n"
                    + base64.encodeToString(keys.getKey("web", "secret".toCharArray()).getEncoded())
                    + "\n-----END PRIVATE KEY-----\n");
        }
        return keys;
    }

    @Test
    void manualCertificateServesPageAndWebSocket() throws Exception {
        KeyStore keys = certificate(true);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("web", keys.getCertificate("web"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);

        try (HostRig rig = HostRig.start(dir, "tls_mode=manual", "public_url=https://localhost")) {
            rig.http = HttpClient.newBuilder().sslContext(client).build();
            rig.secure = "s";
            rig.run("join Alice");
            assertEquals(200, JobsTest.get(rig, "/join/x").statusCode());
            assertTrue(rig.connect("link=" + rig.link("Alice")).next("hello").contains("Alice"));
        }
    }

    @Test
    void aMissingKeyFileLeavesTheListenerOff() throws Exception {
        certificate(false);
        try (HostRig rig = HostRig.start(dir, "tls_mode=manual", "public_url=https://localhost")) {
            String status = rig.run("svcweb status");
            assertTrue(status.contains("not running (could not load the TLS certificate and key"), status);
            assertTrue(status.contains("privkey.pem"), status);
            assertTrue(status.contains("TLS mode: manual"), status);
        }
    }
}
