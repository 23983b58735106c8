/*
 * Stand-in for a Mobius short-link proxy, which cannot be had here. It serves HTTP on port 80 of
 * the given loopback address and answers "?echo=true" with {"hostname": "<hex MD5 of this host's
 * name>"}, the reply that Checker expects from a live proxy; any other request gets 404.
 * Usage: MobiusProxyStub <address>
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class MobiusProxyStub {

    public static HttpServer start(String address) throws IOException, NoSuchAlgorithmException {
        // Hashed like Checker does: the platform charset on both sides.
        final String hostname = InetAddress.getLocalHost().getHostName();
        final byte[] echo = String.format("{\"hostname\": \"%s\"}",
                HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(hostname.getBytes())))
            .getBytes(StandardCharsets.UTF_8);

        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), 80), 0);
        server.createContext("/", exchange -> {
            final String query = exchange.getRequestURI().getQuery();
            if (query != null && query.contains("echo=true")) {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, echo.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(echo);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(args[0]);
        System.out.println("Mobius proxy stand-in on http://" + args[0] + ":80");
    }
}
