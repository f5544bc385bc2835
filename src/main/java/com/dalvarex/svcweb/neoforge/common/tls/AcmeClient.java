package com.dalvarex.svcweb.neoforge.common.tls;

import com.dalvarex.svcweb.neoforge.common.Config;
import com.dalvarex.svcweb.neoforge.common.SimpleVoiceWeb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.net.ssl.SSLContext;

/**
 * Obtains and renews the listener's certificate from an ACME (RFC 8555) server by DNS-01, the TXT
 * record set through DuckDNS. The account key, the domain key and the chain live in the config
 * directory's acme folder.
 */
public final class AcmeClient {

    private static final String STAGING = "https://acme-staging-v02.api.letsencrypt.org/directory";
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    private final Config config;
    private final Path folder;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();
    private KeyPair account;
    private String newNonce;
    private String nonce;
    private String kid;

    public AcmeClient(Config config, Path configDir) {
        this.config = config;
        this.folder = configDir.resolve("acme");
    }

    private Path chainPath() {
        return folder.resolve("fullchain.pem");
    }

    private Path keyPath() {
        return folder.resolve("privkey.pem");
    }

    /** The stored certificate's TLS context, a new certificate obtained first when it is due. */
    public SSLContext current() throws IOException, GeneralSecurityException, InterruptedException {
        if (due()) {
            obtain();
        }
        return TlsContext.load(chainPath(), keyPath());
    }

    /** Whether there is no stored certificate, or it expires within acme_renew_days. */
    private boolean due() {
        try {
            X509Certificate leaf = (X509Certificate) TlsContext.certificates(chainPath())[0];
            return leaf.getNotAfter().toInstant().isBefore(Instant.now().plus(Duration.ofDays(config.acmeRenewDays)));
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            return true;
        }
    }

    /** Runs the whole issuance for acme_domain and stores the new key and chain. */
    private void obtain() throws IOException, GeneralSecurityException, InterruptedException {
        Files.createDirectories(folder);
        account = accountKey();
        Map<String, Object> directory = Json.asObject(Json.parse(http.send(
                HttpRequest.newBuilder(URI.create(config.acmeStaging ? STAGING : config.acmeDirectory)).build(),
                HttpResponse.BodyHandlers.ofString()).body()));
        nonce = null;
        kid = null;
        newNonce = (String) directory.get("newNonce");
        HttpResponse<String> created = post((String) directory.get("newAccount"),
                "{\"termsOfServiceAgreed\":true,\"contact\":[\"mailto:" + Json.escape(config.acmeEmail) + "\"]}");
        kid = created.headers().firstValue("Location").orElseThrow(() -> new IOException("no account URL"));
        HttpResponse<String> order = post((String) directory.get("newOrder"),
                "{\"identifiers\":[{\"type\":\"dns\",\"value\":\"" + Json.escape(config.acmeDomain) + "\"}]}");
        String orderUrl = order.headers().firstValue("Location").orElseThrow(() -> new IOException("no order URL"));
        Map<String, Object> orderBody = Json.asObject(Json.parse(order.body()));
        for (Object authorization : (List<?>) orderBody.get("authorizations")) {
            authorize((String) authorization);
        }

        KeyPair domainKey = newKey();
        post((String) orderBody.get("finalize"),
                "{\"csr\":\"" + B64.encodeToString(csr(domainKey, config.acmeDomain)) + "\"}");
        Map<String, Object> finished = poll(orderUrl, "processing", "pending", "ready");
        if (!"valid".equals(finished.get("status"))) {
            throw new IOException("order ended " + finished.get("status") + ": " + finished.get("error"));
        }
        String chain = post((String) finished.get("certificate"), "").body();
        Files.writeString(keyPath(), pem("PRIVATE KEY", domainKey.getPrivate().getEncoded()));
        Files.writeString(chainPath(), chain);
        SimpleVoiceWeb.LOGGER.info("Obtained a certificate for {}", config.acmeDomain);
    }

    private void authorize(String url) throws IOException, GeneralSecurityException, InterruptedException {
        Map<String, Object> authorization = Json.asObject(Json.parse(post(url, "").body()));
        if ("valid".equals(authorization.get("status"))) {
            return;
        }
        Map<String, Object> challenge = null;
        for (Object candidate : (List<?>) authorization.get("challenges")) {
            if ("dns-01".equals(Json.asObject(candidate).get("type"))) {
                challenge = Json.asObject(candidate);
            }
        }
        if (challenge == null) {
            throw new IOException("the ACME server offers no dns-01 challenge");
        }
        String keyAuthorization = challenge.get("token") + "." + B64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(jwk().getBytes(StandardCharsets.UTF_8)));
        String txt = B64.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(keyAuthorization.getBytes(StandardCharsets.US_ASCII)));
        duckDns("&txt=" + txt);
        try {
            awaitTxt("_acme-challenge." + config.acmeDomain, txt);
            post((String) challenge.get("url"), "{}");
            Map<String, Object> done = poll(url, "pending", "processing");
            if (!"valid".equals(done.get("status"))) {
                throw new IOException("the dns-01 challenge failed: " + done.get("challenges"));
            }
        } finally {
            duckDns("&txt=&clear=true");
        }
    }

    /** Asks DuckDNS to set or clear the TXT record; it answers OK or KO. */
    private void duckDns(String change) throws IOException, InterruptedException {
        // A system property points the client at another update URL, for tests and test rigs.
        String update = System.getProperty("simplevoiceweb.duckdns.url", "https://www.duckdns.org/update");
        String answer = http.send(HttpRequest.newBuilder(URI.create(update + "?domains="
                + URLEncoder.encode(config.duckDnsSubdomain, StandardCharsets.UTF_8) + "&token="
                + URLEncoder.encode(config.duckDnsToken, StandardCharsets.UTF_8) + change)).build(),
                HttpResponse.BodyHandlers.ofString()).body().trim();
        if (!answer.startsWith("OK")) {
            throw new IOException("DuckDNS refused the TXT update (" + answer + "); check duckdns_subdomain and duckdns_token");
        }
    }

    /** Waits until the name's TXT record shows the value through dns_resolver. */
    private void awaitTxt(String name, String value) throws IOException, InterruptedException {
        Hashtable<String, String> env = new Hashtable<>();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        env.put("java.naming.provider.url", "dns://" + config.dnsResolver);
        for (int attempt = 0; attempt < 150; attempt++) {
            try {
                Attribute txt = new InitialDirContext(env).getAttributes(name, new String[] {"TXT"}).get("TXT");
                for (int i = 0; txt != null && i < txt.size(); i++) {
                    if (String.valueOf(txt.get(i)).replace("\"", "").equals(value)) {
                        return;
                    }
                }
            } catch (javax.naming.NamingException notYet) {
                SimpleVoiceWeb.LOGGER.debug("TXT {} not visible yet: {}", name, notYet.getMessage());
            }
            Thread.sleep(2000);
        }
        throw new IOException("the TXT record " + name + " did not appear");
    }

    /** Polls a resource by POST-as-GET while its status is one of the given ones. */
    private Map<String, Object> poll(String url, String... waiting)
            throws IOException, GeneralSecurityException, InterruptedException {
        for (int attempt = 0; attempt < 60; attempt++) {
            Map<String, Object> body = Json.asObject(Json.parse(post(url, "").body()));
            if (!List.of(waiting).contains(body.get("status"))) {
                return body;
            }
            Thread.sleep(1000);
        }
        throw new IOException("timed out waiting on " + url);
    }

    /** A signed POST (an empty payload is a POST-as-GET), retried on a bad nonce. */
    private HttpResponse<String> post(String url, String payload)
            throws IOException, GeneralSecurityException, InterruptedException {
        for (int attempt = 0; ; attempt++) {
            if (nonce == null) {
                nonce = http.send(HttpRequest.newBuilder(URI.create(newNonce))
                        .method("HEAD", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding())
                        .headers().firstValue("Replay-Nonce").orElseThrow(() -> new IOException("no nonce"));
            }
            String header = "{\"alg\":\"ES256\",\"nonce\":\"" + nonce + "\",\"url\":\"" + url + "\","
                    + (kid == null ? "\"jwk\":" + jwk() : "\"kid\":\"" + kid + "\"") + "}";
            String signed = b64(header) + "." + b64(payload);
            Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
            signature.initSign(account.getPrivate());
            signature.update(signed.getBytes(StandardCharsets.US_ASCII));
            String body = "{\"protected\":\"" + b64(header) + "\",\"payload\":\"" + b64(payload)
                    + "\",\"signature\":\"" + B64.encodeToString(signature.sign()) + "\"}";
            HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/jose+json")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
            nonce = response.headers().firstValue("Replay-Nonce").orElse(null);
            if (response.statusCode() < 300) {
                return response;
            }
            if (!response.body().contains("urn:ietf:params:acme:error:badNonce") || attempt >= 5) {
                throw new IOException("ACME server answered " + response.statusCode() + " for " + url + ": " + response.body());
            }
        }
    }

    private static String b64(String text) {
        return B64.encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The account's public key as a JWK, members in the order its thumbprint needs. */
    private String jwk() {
        ECPublicKey key = (ECPublicKey) account.getPublic();
        return "{\"crv\":\"P-256\",\"kty\":\"EC\",\"x\":\"" + B64.encodeToString(unsigned(key.getW().getAffineX()))
                + "\",\"y\":\"" + B64.encodeToString(unsigned(key.getW().getAffineY())) + "\"}";
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[32];
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, out, 32 - length, length);
        return out;
    }

    /** The stored account key, made and stored on first use. */
    private KeyPair accountKey() throws IOException, GeneralSecurityException {
        Path file = folder.resolve("account.pem");
        if (Files.exists(file)) {
            String pem = Files.readString(file);
            return new KeyPair(KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(TlsContext.pemBlock(pem, "PUBLIC KEY"))), TlsContext.privateKey(pem));
        }
        KeyPair pair = newKey();
        Files.writeString(file, pem("PRIVATE KEY", pair.getPrivate().getEncoded())
                + pem("PUBLIC KEY", pair.getPublic().getEncoded()));
        return pair;
    }

    /** A new P-256 key pair. */
    private static KeyPair newKey() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(der) + "\n-----END " + type + "-----\n";
    }

    /** A PKCS#10 request for the domain, signed with its key. */
    static byte[] csr(KeyPair key, String domain) throws GeneralSecurityException {
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[] {0x55, 0x04, 0x03}),
                der(0x0C, domain.getBytes(StandardCharsets.UTF_8)))));
        byte[] san = der(0x30, der(0x06, new byte[] {0x55, 0x1D, 0x11}),
                der(0x04, der(0x30, der(0x82, domain.getBytes(StandardCharsets.US_ASCII)))));
        byte[] extensionRequest = der(0x30, der(0x06, new byte[] {0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7,
                0x0D, 0x01, 0x09, 0x0E}), der(0x31, der(0x30, san)));
        byte[] info = der(0x30, der(0x02, new byte[] {0}), name, key.getPublic().getEncoded(), der(0xA0, extensionRequest));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key.getPrivate());
        signature.update(info);
        byte[] algorithm = der(0x30, der(0x06, new byte[] {0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x04, 0x03, 0x02}));
        byte[] bits = signature.sign();
        byte[] bitString = new byte[bits.length + 1];
        System.arraycopy(bits, 0, bitString, 1, bits.length);
        return der(0x30, info, algorithm, der(0x03, bitString));
    }

    /** One DER element: tag, length, and the given contents joined. */
    private static byte[] der(int tag, byte[]... contents) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : contents) {
            body.writeBytes(part);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = body.size();
        if (length < 128) {
            out.write(length);
        } else if (length < 256) {
            out.write(0x81);
            out.write(length);
        } else {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length & 0xFF);
        }
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }
}
