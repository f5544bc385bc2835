// Stand-in for DuckDNS's update API, which can't be had here: answers /update as DuckDNS does
// (OK, or KO for a wrong token or subdomain) and sets or clears the TXT record of
// _acme-challenge.<subdomain>.duckdns.org in pebble-challtestsrv through its management API.
// Usage: DuckDns <port> <subdomain> <token> [challtestsrv management URL, default http://127.0.0.1:8055]
package org.duckdns;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class DuckDns {
    private DuckDns() {
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? args[3] : "http://127.0.0.1:8055");
        System.out.println("DuckDNS stand-in on http://127.0.0.1:" + args[0] + "/update");
    }

    public static HttpServer start(int port, String subdomain, String token, String challtestsrv) throws IOException {
        HttpClient http = HttpClient.newHttpClient();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/update", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            // Only one name is matched here, while DuckDNS takes a comma-separated list of
            // domains; a request without txt still writes an empty TXT value rather than updating
            // an address as DuckDNS does.
            String domain = query.getOrDefault("domains", "").replaceFirst("\\.duckdns\\.org$", "");
            String answer = "KO";
            if (domain.equals(subdomain) && token.equals(query.get("token"))) {
                String host = "\"host\":\"_acme-challenge." + subdomain + ".duckdns.org.\"";
                boolean clear = "true".equals(query.get("clear"));
                try {
                    HttpResponse<String> set = http.send(HttpRequest.newBuilder(URI.create(challtestsrv
                            + (clear ? "/clear-txt" : "/set-txt"))).POST(HttpRequest.BodyPublishers.ofString(
                            clear ? "{" + host + "}" : "{" + host + ",\"value\":\"" + query.getOrDefault("txt", "") + "\"}"))
                            .build(), HttpResponse.BodyHandlers.ofString());
                    answer = set.statusCode() == 200 ? "OK" : "KO";
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = answer.getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
