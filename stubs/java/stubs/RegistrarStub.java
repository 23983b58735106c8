/*
 * Stand-in for a domain registrar, which cannot be had here. On the given loopback address it
 * serves the registrar API that DomainRegistrar calls (HTTP, port 80) and answers DNS A queries
 * for every domain it holds (UDP, port 53), so a record set through the API is what the service
 * then resolves. Accounts, their domains and records come from a YAML file (see registrar.yml):
 *   accounts: [{key, user_locked, allowed_ips, max_requests_per_second,
 *               domains: [{domain, ip, locked}]}]
 * API, with the account's key in every call:
 *   GET /domains?key=K&page=P&page_size=N  -> {"total": T, "domains": [{"domain", "ip"}]}
 *   GET /dns/set?key=K&domain=D&ip=I       -> {"status": "ok"}
 *   refusals -> {"error": CODE, "message": TEXT}
 * Usage: RegistrarStub <registrar.yml> <address>
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;
import org.yaml.snakeyaml.Yaml;

public class RegistrarStub {

    static class Account {
        boolean userLocked;
        List<String> allowedIps;
        int maxRequestsPerSecond;
        // Domain name -> record; recordsByDomain holds the same record maps, so DNS answers follow
        // the records set through the API.
        final Map<String, Map<String, Object>> domains = new TreeMap<>();
        long currentSecond;
        int requestsThisSecond;
    }

    record Refusal(String error, String message) {
    }

    final Map<String, Account> accountsByKey = new HashMap<>();
    final Map<String, Map<String, Object>> recordsByDomain = new HashMap<>();
    final ObjectMapper objectMapper = new ObjectMapper();

    @SuppressWarnings("unchecked")
    RegistrarStub(String yamlFile) throws IOException {
        try (InputStream in = new FileInputStream(yamlFile)) {
            Map<String, Object> data = new Yaml().load(in);
            for (Map<String, Object> a : (List<Map<String, Object>>) data.get("accounts")) {
                Account account = new Account();
                account.userLocked = Boolean.TRUE.equals(a.get("user_locked"));
                account.allowedIps = (List<String>) a.get("allowed_ips");
                account.maxRequestsPerSecond = (Integer) a.getOrDefault("max_requests_per_second", 0);
                for (Map<String, Object> d : (List<Map<String, Object>>) a.getOrDefault("domains", List.of())) {
                    Map<String, Object> record = new HashMap<>(d);
                    String name = ((String) d.get("domain")).toLowerCase();
                    account.domains.put(name, record);
                    recordsByDomain.put(name, record);
                }
                accountsByKey.put((String) a.get("key"), account);
            }
        }
    }

    public static RegistrarStub start(String yamlFile, String address) throws IOException {
        final RegistrarStub stub = new RegistrarStub(yamlFile);
        final InetAddress inetAddress = InetAddress.getByName(address);

        final HttpServer server = HttpServer.create(new InetSocketAddress(inetAddress, 80), 0);
        server.createContext("/", stub::handleHttp);
        server.start();

        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(inetAddress, 53));
        final Thread dns = new Thread(() -> stub.serveDns(socket), "RegistrarStub DNS");
        dns.setDaemon(true);
        dns.start();
        return stub;
    }

    synchronized Object answer(String path, Map<String, String> params, String callerIp) {
        final Account account = accountsByKey.get(params.get("key"));
        if (account == null) return new Refusal("invalid_credentials", "Unknown API key.");
        if (account.userLocked) return new Refusal("user_locked", "The user is locked.");
        if (account.allowedIps != null && !account.allowedIps.contains(callerIp))
            return new Refusal("invalid_ip", "Calls from " + callerIp + " are not allowed.");
        final long second = System.currentTimeMillis() / 1000;
        if (second != account.currentSecond) {
            account.currentSecond = second;
            account.requestsThisSecond = 0;
        }
        if (account.maxRequestsPerSecond > 0 && ++account.requestsThisSecond > account.maxRequestsPerSecond)
            return new Refusal("too_frequent", "Too many requests.");

        if (path.equals("/domains")) {
            final int page = Integer.parseInt(params.getOrDefault("page", "1"));
            final int pageSize = Integer.parseInt(params.getOrDefault("page_size", "50"));
            final List<Map<String, Object>> domains = account.domains.values().stream()
                .skip((long) (page - 1) * pageSize).limit(pageSize)
                .map(d -> Map.of("domain", d.get("domain"), "ip", Objects.requireNonNullElse(d.get("ip"), "")))
                .toList();
            return Map.of("total", account.domains.size(), "domains", domains);
        }
        final Map<String, Object> record = account.domains.get(params.getOrDefault("domain", "").toLowerCase());
        if (record == null) return new Refusal("no_domain_ownership", "The domain is not in this account.");
        if (Boolean.TRUE.equals(record.get("locked"))) return new Refusal("domain_locked", "The domain is locked.");
        record.put("ip", params.get("ip"));
        return Map.of("status", "ok");
    }

    void handleHttp(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        if (!path.equals("/domains") && !path.equals("/dns/set")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        final Map<String, String> params = new HashMap<>();
        final String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query != null ? query.split("&") : new String[0]) {
            final String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        final byte[] body = objectMapper.writeValueAsBytes(
            answer(path, params, exchange.getRemoteAddress().getAddress().getHostAddress()));
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    void serveDns(DatagramSocket socket) {
        final byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                final Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
                final Record question = query.getQuestion();
                final Message reply = new Message(query.getHeader().getID());
                reply.getHeader().setFlag(Flags.QR);
                reply.getHeader().setFlag(Flags.AA);
                reply.addRecord(question, Section.QUESTION);
                final String ip;
                synchronized (this) {
                    final Map<String, Object> record = recordsByDomain.get(question.getName().toString(true).toLowerCase());
                    ip = record != null ? (String) record.get("ip") : null;
                }
                if (ip == null) {
                    reply.getHeader().setRcode(Rcode.NXDOMAIN);
                } else if (question.getType() == Type.A) {
                    reply.addRecord(new ARecord(question.getName(), DClass.IN, 60, InetAddress.getByName(ip)), Section.ANSWER);
                }
                final byte[] wire = reply.toWire();
                socket.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
            } catch (IOException ex) {
                System.err.println("RegistrarStub DNS: " + ex);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        start(args[0], args[1]);
        System.out.println("Registrar stand-in on http://" + args[1] + ":80 and DNS " + args[1] + ":53");
    }
}
