/*
 * Loads the mod's settings from simplevoiceweb.properties into public fields, and rewrites the
 * file when it is missing or has an older config_version. load reads the raw Properties, and
 * read() copies each key into its field. render() then builds the new file text from those fields
 * plus any unknown keys, and write() swaps it in through a temporary file. Callers check
 * validationError() before use and resolve certificate paths against a base directory.
 */
package com.dalvarex.svcweb.neoforge.common;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * Server configuration, stored as a single Java properties file
 * ({@code simplevoiceweb.properties}) in the given config directory.
 */
public final class Config {

    /**
     * A file whose config_version is below this, or absent (read as 0), is migrated and rewritten
     * by load.
     */
    private static final int CONFIG_VERSION = 2;

    private static final String FILE_NAME = "simplevoiceweb.properties";
    private static final String CONFIG_VERSION_KEY = "config_version";

    /**
     * These are the keys that render() writes from fields; any other key found in the file is
     * copied to the extra section so it survives a rewrite.
     */
    private static final Set<String> KNOWN_KEYS = Set.of(
            CONFIG_VERSION_KEY,
            "enabled",
            "bind_address", "port", "public_url", "redirect_url",
            "link_ttl_seconds", "session_ttl_minutes", "max_links_per_player",
            "command_requires_op",
            "tls_mode", "tls_certificate_file", "tls_private_key_file",
            "acme_email", "acme_directory", "acme_domain", "acme_renew_days",
            "acme_staging", "duckdns_subdomain", "duckdns_token", "dns_resolver",
            "audio_proximity", "audio_groups"
    );

    public enum TlsMode { ACME, MANUAL, OFF }

    public boolean enabled = true;

    public String bindAddress = "127.0.0.1";
    public int port = 8080;
    public String publicUrl = "";
    public String redirectUrl = "https://simplevoiceweb.example/";
    public int linkTtlSeconds = 600;
    public int sessionTtlMinutes = 720;
    public int maxLinksPerPlayer = 3;

    public TlsMode tlsMode = TlsMode.OFF;
    public String tlsCertificateFile = "certs/fullchain.pem";
    public String tlsPrivateKeyFile = "certs/privkey.pem";

    public String acmeEmail = "";
    public String acmeDirectory = "https://acme-v02.api.letsencrypt.org/directory";
    public String acmeDomain = "";
    public int acmeRenewDays = 30;
    public boolean acmeStaging = false;

    public String duckDnsSubdomain = "";
    public String duckDnsToken = "";
    public String dnsResolver = "";

    public boolean audioProximity = true;
    public boolean audioGroups = true;
    public boolean commandRequiresOp = false;

    private final Path file;
    /**
     * Holds the file exactly as read. The fields are parsed from it, and it also supplies the
     * unknown keys that render() preserves.
     */
    private final Properties raw = new Properties();

    private Config(Path file) {
        this.file = file;
    }

    public static Config load(Path directory) throws IOException {
        Files.createDirectories(directory);
        Path file = directory.resolve(FILE_NAME);
        Config config = new Config(file);
        boolean existed = Files.exists(file);
        if (existed) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                config.raw.load(in);
            }
        }
        // The version is taken before read() runs and before migrate() overwrites the stamp. A
        // file with no config_version gives 0, so it is migrated, read again and written with a
        // .bak copy of the old file. On a new install the file is written with no backup.
        int version = config.configVersion();
        config.read();
        if (!existed || version < CONFIG_VERSION) {
            config.migrate(version);
            // Reads again so the fields match raw after migration, before render() writes them
            // out.
            config.read();
            config.write(existed);
        }
        return config;
    }

    private void migrate(int from) {
        // Only the version stamp changes so far.
        raw.setProperty(CONFIG_VERSION_KEY, Integer.toString(CONFIG_VERSION));
    }

    private int configVersion() {
        return integer(CONFIG_VERSION_KEY, 0);
    }

    /**
     * Each lookup falls back to the field's current value, so a missing key keeps the default
     * declared above.
     */
    private void read() {
        enabled = bool("enabled", enabled);
        bindAddress = string("bind_address", bindAddress);
        port = integer("port", port);
        publicUrl = string("public_url", publicUrl).trim();
        while (publicUrl.endsWith("/")) {
            publicUrl = publicUrl.substring(0, publicUrl.length() - 1);
        }
        redirectUrl = string("redirect_url", redirectUrl);
        linkTtlSeconds = integer("link_ttl_seconds", linkTtlSeconds);
        sessionTtlMinutes = integer("session_ttl_minutes", sessionTtlMinutes);
        maxLinksPerPlayer = integer("max_links_per_player", maxLinksPerPlayer);

        tlsMode = tlsMode("tls_mode", tlsMode);
        tlsCertificateFile = string("tls_certificate_file", tlsCertificateFile);
        tlsPrivateKeyFile = string("tls_private_key_file", tlsPrivateKeyFile);

        acmeEmail = string("acme_email", acmeEmail);
        acmeDirectory = string("acme_directory", acmeDirectory);
        acmeDomain = string("acme_domain", acmeDomain);
        acmeRenewDays = integer("acme_renew_days", acmeRenewDays);
        acmeStaging = bool("acme_staging", acmeStaging);
        duckDnsSubdomain = string("duckdns_subdomain", duckDnsSubdomain);
        duckDnsToken = string("duckdns_token", duckDnsToken);
        dnsResolver = string("dns_resolver", dnsResolver);

        audioProximity = bool("audio_proximity", audioProximity);
        audioGroups = bool("audio_groups", audioGroups);
        commandRequiresOp = bool("command_requires_op", commandRequiresOp);
    }

    private void write(boolean backup) {
        Path temp = null;
        try {
            // The temp file is placed in the target's directory, so the final move stays on one
            // file system and can be atomic.
            temp = Files.createTempFile(file.getParent(), "simplevoiceweb", ".tmp");
            Files.writeString(temp, render(), StandardCharsets.UTF_8);
            // The old file is copied to simplevoiceweb.properties.bak before it is replaced; load
            // asks for this only when the file already existed.
            if (backup && Files.exists(file)) {
                Path backupFile = file.resolveSibling(file.getFileName() + ".bak");
                Files.copy(file, backupFile, StandardCopyOption.REPLACE_EXISTING);
            }
            try {
                Files.move(temp, file,
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException | FileAlreadyExistsException e) {
                // If an atomic move is not supported, a plain replacing move is used instead.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // A failed write is only logged. The fields already read stay in effect, and load
            // still returns this config.
            SimpleVoiceWeb.LOGGER.error("Could not write {}; using the existing settings", file, e);
        } finally {
            // After a successful move the temp path no longer exists, so this only removes what a
            // failed write left behind; errors here are ignored.
            if (temp != null) {
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Output comes from the fields rather than from raw, so values are written normalized. For
     * example, tls_mode is lowercased, public_url loses its trailing slashes, and an unparsable
     * number is written as its fallback. Comments from the old file are not kept, since
     * Properties.load discards them.
     */
    private String render() {
        StringBuilder out = new StringBuilder();
        out.append("# ============================================================\n");
        out.append("# Simple Voice Web\n");
        out.append("# https://simplevoiceweb.example/\n");
        out.append("# ============================================================\n\n");
        line(out, CONFIG_VERSION_KEY, Integer.toString(CONFIG_VERSION));

        out.append('\n');
        out.append("# Choose ONE TLS mode:\n");
        out.append("#   off    = reverse proxy (NPM/Caddy/nginx) terminates HTTPS/WebSockets\n");
        out.append("#   acme   = built-in Let's Encrypt DNS-01 + DuckDNS\n");
        out.append("#   manual = certificate and private key files you provide\n");
        line(out, "tls_mode", tlsMode.name().toLowerCase(Locale.ROOT));

        out.append('\n');
        out.append("# ------------------------------------------------------------\n");
        out.append("# Web listener and links\n");
        out.append("# ------------------------------------------------------------\n");
        line(out, "enabled", Boolean.toString(enabled));
        line(out, "bind_address", bindAddress);
        line(out, "port", Integer.toString(port));
        line(out, "public_url", publicUrl);
        line(out, "redirect_url", redirectUrl);
        out.append('\n');
        line(out, "link_ttl_seconds", Integer.toString(linkTtlSeconds));
        line(out, "session_ttl_minutes", Integer.toString(sessionTtlMinutes));
        line(out, "max_links_per_player", Integer.toString(maxLinksPerPlayer));
        line(out, "command_requires_op", Boolean.toString(commandRequiresOp));

        out.append('\n');
        out.append("# ------------------------------------------------------------\n");
        out.append("# Reverse proxy mode (tls_mode=off)\n");
        out.append("# ------------------------------------------------------------\n");
        out.append("# Bind to localhost or a private interface; forward HTTPS and WebSockets\n");
        out.append("# here. Enable WebSockets Support in the proxy. No certificate settings\n");
        out.append("# are required in this mode.\n");

        out.append('\n');
        out.append("# ------------------------------------------------------------\n");
        out.append("# Built-in ACME + DuckDNS (tls_mode=acme)\n");
        out.append("# ------------------------------------------------------------\n");
        out.append("# Ignored when tls_mode is off or manual.\n");
        line(out, "acme_email", acmeEmail);
        line(out, "acme_domain", acmeDomain);
        line(out, "duckdns_subdomain", duckDnsSubdomain);
        line(out, "duckdns_token", duckDnsToken);
        line(out, "acme_directory", acmeDirectory);
        line(out, "acme_renew_days", Integer.toString(acmeRenewDays));
        line(out, "acme_staging", Boolean.toString(acmeStaging));
        line(out, "dns_resolver", dnsResolver);

        out.append('\n');
        out.append("# ------------------------------------------------------------\n");
        out.append("# Manual certificates (tls_mode=manual)\n");
        out.append("# ------------------------------------------------------------\n");
        out.append("# Ignored when tls_mode is off or acme.\n");
        line(out, "tls_certificate_file", tlsCertificateFile);
        line(out, "tls_private_key_file", tlsPrivateKeyFile);

        out.append('\n');
        out.append("# ------------------------------------------------------------\n");
        out.append("# Audio\n");
        out.append("# ------------------------------------------------------------\n");
        line(out, "audio_proximity", Boolean.toString(audioProximity));
        line(out, "audio_groups", Boolean.toString(audioGroups));

        // Unknown keys are sorted so that the extra section keeps a stable order across rewrites.
        List<String> extra = raw.stringPropertyNames().stream()
                .filter(name -> !KNOWN_KEYS.contains(name))
                .sorted()
                .toList();
        if (!extra.isEmpty()) {
            out.append('\n');
            out.append("# ------------------------------------------------------------\n");
            out.append("# Extra settings (preserved)\n");
            out.append("# ------------------------------------------------------------\n");
            for (String key : extra) {
                line(out, key, raw.getProperty(key, ""));
            }
        }
        out.append('\n');
        return out.toString();
    }

    /**
     * Writes one key=value line; only the value is escaped.
     */
    private static void line(StringBuilder out, String key, String value) {
        out.append(key).append('=').append(escapeValue(value)).append('\n');
    }

    /**
     * Escapes a value for a properties file so that {@link Properties#load}
     * reads it back unchanged.
     */
    private static String escapeValue(String value) {
        // A null value is written as an empty value.
        String text = value == null ? "" : value;
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\' -> out.append("\\\\");
                case '\t' -> out.append("\\t");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\f' -> out.append("\\f");
                default -> {
                    // Properties.load skips leading whitespace in a value, so a leading space is
                    // escaped to keep it: " a" followed by a tab and "b" is written as "\ a\tb". A
                    // leading # or ! is escaped too, and load drops the backslash, so the value
                    // reads back the same.
                    if (i == 0 && (c == ' ' || c == '#' || c == '!')) {
                        out.append('\\');
                    }
                    out.append(c);
                }
            }
        }
        return out.toString();
    }

    /**
     * An absolute value is returned unchanged. A relative one is resolved against directory, so
     * "certs/fullchain.pem" under /srv/config gives /srv/config/certs/fullchain.pem.
     */
    public Path resolve(Path directory, String value) {
        Path path = Path.of(value);
        return path.isAbsolute() ? path : directory.resolve(path);
    }

    public Path certificatePath(Path directory) {
        return resolve(directory, tlsCertificateFile);
    }

    public Path privateKeyPath(Path directory) {
        return resolve(directory, tlsPrivateKeyFile);
    }

    /**
     * Returns the first failing rule as a message, checking in the order below, or null when the
     * settings can be used. A disabled config is reported before anything else.
     */
    public String validationError() {
        if (!enabled) {
            return "Simple Voice Web is disabled in simplevoiceweb.properties";
        }
        if (publicUrl.isEmpty()) {
            return "public_url is not set in simplevoiceweb.properties";
        }
        if (!publicUrl.startsWith("https://") && tlsMode != TlsMode.OFF) {
            return "public_url must start with https:// unless tls_mode=off";
        }
        if (tlsMode == TlsMode.ACME) {
            if (acmeEmail.isEmpty()) {
                return "acme_email is not set";
            }
            if (acmeDomain.isEmpty()) {
                return "acme_domain is not set";
            }
            if (duckDnsSubdomain.isEmpty() || duckDnsToken.isEmpty()) {
                return "duckdns_subdomain and duckdns_token are required for tls_mode=acme "
                        + "(use tls_mode=off when a reverse proxy terminates TLS)";
            }
        }
        if (tlsMode == TlsMode.MANUAL) {
            Path cert = Path.of(tlsCertificateFile);
            Path key = Path.of(tlsPrivateKeyFile);
            // Path.of keeps an empty string empty, so this catches blank values; this method does
            // not check whether the files exist.
            if (cert.toString().isEmpty() || key.toString().isEmpty()) {
                return "tls_certificate_file and tls_private_key_file are required for tls_mode=manual";
            }
        }
        return null;
    }

    private String string(String key, String fallback) {
        return raw.getProperty(key, fallback);
    }

    /**
     * When the key is missing, the fallback is turned into a string and parsed back. Surrounding
     * spaces are trimmed. Text that is not an int, such as "80a" or a number too large for an int,
     * returns the fallback.
     */
    private int integer(String key, int fallback) {
        try {
            return Integer.parseInt(raw.getProperty(key, Integer.toString(fallback)).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Only "true", in any letter case, gives true. Any other value that is present, such as "yes"
     * or "1", gives false rather than the fallback.
     */
    private boolean bool(String key, boolean fallback) {
        return Boolean.parseBoolean(raw.getProperty(key, Boolean.toString(fallback)).trim());
    }

    private TlsMode tlsMode(String key, TlsMode fallback) {
        // Matching ignores letter case and surrounding spaces, so " acme " gives ACME; an unknown
        // name keeps the fallback.
        String value = raw.getProperty(key, fallback.name()).trim().toUpperCase(Locale.ROOT);
        try {
            return TlsMode.valueOf(value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
