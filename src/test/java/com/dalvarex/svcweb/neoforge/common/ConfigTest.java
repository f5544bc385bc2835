/*
 * Writes an old version-1 file, loads it once so it is migrated, then loads again to read back
 * what the migration wrote.
 */
package com.dalvarex.svcweb.neoforge.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @TempDir
    Path dir;

    @Test
    void migrationKeepsValuesThatNeedEscaping() throws Exception {
        // The file text \ #a\\b\tc reads as a leading space, #a, one backslash, b, a tab and c;
        // \!x reads as !x; port=oops is not a number and must come back as 8080.
        Files.writeString(dir.resolve("simplevoiceweb.properties"),
                "config_version=1\nredirect_url=\\ #a\\\\b\\tc\nduckdns_token=\\!x\ntls_mode=MANUAL\nport=oops\n");
        Config.load(dir);
        Config again = Config.load(dir);
        assertEquals(" #a\\b\tc", again.redirectUrl);
        assertEquals("!x", again.duckDnsToken);
        assertEquals(Config.TlsMode.MANUAL, again.tlsMode);
        assertEquals(8080, again.port);
    }
}
