package upm.smsplatform.mobius.proxies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Section;

import com.sun.net.httpserver.HttpServer;

import stubs.MobiusProxyStub;
import stubs.RegistrarStub;
import upm.smsplatform.mobius.proxies.config.Configuration;
import upm.smsplatform.mobius.proxies.dao.Dao;
import upm.smsplatform.mobius.proxies.dao.entities.Domain;
import upm.smsplatform.mobius.proxies.dao.entities.Proxy;
import upm.smsplatform.mobius.proxies.dao.entities.RegistrarAccount;
import upm.smsplatform.mobius.proxies.registrar.DomainRegistrar;
import upm.smsplatform.mobius.proxies.registrar.exceptions.ApiError;
import upm.smsplatform.mobius.proxies.registrar.exceptions.ApiErrorDomainLocked;
import upm.smsplatform.mobius.proxies.registrar.exceptions.ApiErrorInvalidIp;
import upm.smsplatform.mobius.proxies.registrar.exceptions.ApiErrorInvalidResponse;
import upm.smsplatform.mobius.proxies.registrar.exceptions.ApiErrorNoDomainOwnership;
import upm.smsplatform.mobius.proxies.registrar.exceptions.ApiErrorTooFrequent;
import upm.smsplatform.mobius.proxies.registrar.exceptions.ApiErrorUserLocked;
import upm.smsplatform.mobius.proxies.resolver.DomainResolver;
import upm.smsplatform.mobius.proxies.services.DomainsService;
import upm.smsplatform.mobius.proxies.services.RegistrarsService;

/**
 * The jobs of the service against the registrar and Mobius proxy stand-ins, which run on
 * 127.0.0.53 (the dns_server of config/proxies.yml) and 127.0.0.11. The rows are made before the
 * application starts, as the service expects its registrar accounts to be there at start.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = {"proxies.db.config_file=config/ds.yml", "proxies.config_file=config/proxies.yml",
        "proxies.domains.data_reload_interval_seconds=1"})
class ProxiesApplicationTests {
    static final int CUSTOMER = 990001;
    // Base URL of the registrar stub. notFound appends /none to it, so its calls get a non-200
    // reply, as accountListsEveryPage and registrarRefusalsRaiseTheirErrors expect.
    static final String REGISTRAR = "http://127.0.0.53";
    // Total domains of the test-key account: repoint.test, locked.test and page3 to page55, which
    // is 2 + 53 = 55. accountListsEveryPage expects all of them back.
    static final int PAGE_DOMAINS = 55;
    static Connection db;
    static int liveProxy, downProxy, disabledProxy, noHostnameProxy;
    // Registrar account row IDs. Each one pairs a URL with a key that the stub's YAML treats in
    // its own way.
    static int good, refused, lockedUser, otherIp, rateLimited, notFound, down, spare, suspended;
    static int repointDomain, disabledDomain, blockedDomain;

    @Autowired
    TestRestTemplate rest;
    @Autowired
    Dao dao;
    @Autowired
    RegistrarsService registrars;

    @BeforeAll
    static void startStandInsAndMakeRows() throws Exception {
        // The text block drops its common indentation, leaving accounts at column 0, account items
        // at 2 and domain items at 6.
        StringBuilder yaml = new StringBuilder("""
            accounts:
              - key: test-key
                allowed_ips: [127.0.0.1]
                domains:
                  - {domain: repoint.test, ip: 127.0.0.13}
                  - {domain: locked.test, ip: 127.0.0.13, locked: true}
            """);
        // Six spaces make each page entry continue the domains list of test-key. The loop from 3
        // to 55 adds 53 entries.
        for (int i = 3; i <= PAGE_DOMAINS; i++) yaml.append("      - {domain: page").append(i).append(".test, ip: 127.0.0.13}\n");
        // Indented to two spaces, so these are further accounts, not domains of test-key.
        yaml.append("""
              - {key: test-locked-user, user_locked: true}
              - {key: test-other-ip, allowed_ips: [127.0.0.2]}
              - {key: test-rate, max_requests_per_second: 1}
              - key: test-dns
                allowed_ips: []
                domains:
                  - {domain: live.test, ip: 127.0.0.11}
                  - {domain: cdn.test, ip: 104.16.1.1}
                  - {domain: nomatch.test, ip: 127.0.0.13}
            """);
        Path file = Files.createTempFile("registrar", ".yml");
        Files.writeString(file, yaml);
        RegistrarStub.start(file.toString(), "127.0.0.53");
        MobiusProxyStub.start("127.0.0.11");
        // A server that answers the echo check with JSON lacking the hostname.
        HttpServer noHostname = HttpServer.create(new InetSocketAddress("127.0.0.15", 80), 0);
        noHostname.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        noHostname.start();

        // Built by hand because this static step runs before Spring provides the Configuration
        // bean. Only the database settings are used here.
        Configuration config = new Configuration();
        config.setDatabaseConfigurationFile("config/ds.yml");
        config.setProxiesConfigurationFile("config/proxies.yml");
        config.init();
        db = DriverManager.getConnection(String.format("jdbc:postgresql://%s:%d/%s", config.getDbHost(), config.getDbPort(),
            config.getDbDatabase()), config.getDbUser(), config.getDbPassword());
        // Removes leftovers from an earlier run that did not reach AfterAll, so the inserts start
        // clean.
        deleteRows();

        // A status is set so that a proxy's first check need not come before a domain's.
        String proxy = "insert into mobius.shortlink_proxy (proxy_name, proxy_ip, customer_id, status, enabled) values (?, ?, ?, 'new', ?) returning proxy_id";
        // The insert's returning clause gives back the new ID, which value returns as an Object.
        liveProxy = (int) value(proxy, "live", "127.0.0.11", CUSTOMER, true);
        downProxy = (int) value(proxy, "down", "127.0.0.12", CUSTOMER, true);
        disabledProxy = (int) value(proxy, "disabled", "127.0.0.14", CUSTOMER, false);
        noHostnameProxy = (int) value(proxy, "no hostname", "127.0.0.15", CUSTOMER, true);

        String account = "insert into mobius.shortlink_registrar_account (api_url, api_key, dns_ip, suspended) values (?, ?, '127.0.0.53', ?) returning registrar_account_id";
        good = (int) value(account, REGISTRAR, "test-key", false);
        // Key that is absent from the stub's YAML. refusalsSuspendAccountOrBlockDomain expects a
        // DNS write with it to suspend the account.
        refused = (int) value(account, REGISTRAR, "test-wrong-key", false);
        lockedUser = (int) value(account, REGISTRAR, "test-locked-user", false);
        otherIp = (int) value(account, REGISTRAR, "test-other-ip", false);
        rateLimited = (int) value(account, REGISTRAR, "test-rate", false);
        notFound = (int) value(account, REGISTRAR + "/none", "test-key", false);
        // The tests expect every call through this account to fail with a plain ApiError from the
        // HTTP layer.
        down = (int) value(account, "http://127.0.0.99", "test-key", false);
        // Touched only by daoSuspendsAccount, so suspending it does not disturb the other tests.
        spare = (int) value(account, REGISTRAR, "test-spare", false);
        // Inserted as suspended, so it is never loaded; daoReadsFilteredRows checks that.
        suspended = (int) value(account, REGISTRAR, "test-suspended", true);

        // Just verified, so that only the request in the test validates it again.
        repointDomain = insertDomain("repoint.test", good, Timestamp.from(Instant.now()), true, false);
        // Disabled with no account, and blockedDomain is blocked. daoReadsFilteredRows expects
        // dao.getDomains to leave out both.
        disabledDomain = insertDomain("disabled.test", null, null, false, false);
        blockedDomain = insertDomain("blocked.test", null, null, true, true);
    }

    static int insertDomain(String name, Integer account, Timestamp verifyTs, boolean enabled, boolean blocked) throws Exception {
        return (int) value("insert into mobius.shortlink_domain (domain_name, customer_id, domain_registrar_account_id, verify_ts, enabled, blocked) "
            + "values (?, ?, ?, ?, ?, ?) returning domain_id", name, CUSTOMER, account, verifyTs, enabled, blocked);
    }

    @AfterAll
    static void deleteRows() throws Exception {
        // Limited to this class's customer ID and to keys starting with test-, which every account
        // inserted here uses.
        value("delete from mobius.shortlink_domain where customer_id = ?", CUSTOMER);
        value("delete from mobius.shortlink_proxy where customer_id = ?", CUSTOMER);
        value("delete from mobius.shortlink_registrar_account where api_key like ?", "test-%");
    }

    /**
     * First column of the first row, or for a statement without rows, null.
     */
    static Object value(String sql, Object... params) throws Exception {
        // For example, with a returning clause execute gives true and the first column is
        // returned. A plain delete gives false and null.
        try (PreparedStatement stmt = db.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) stmt.setObject(i + 1, params[i]);
            if (!stmt.execute()) return null;
            try (ResultSet rs = stmt.getResultSet()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    // Checks every 200 ms and fails once 20 seconds have passed with the condition still false.
    static void await(String what, Callable<Boolean> condition) throws Exception {
        Instant deadline = Instant.now().plusSeconds(20);
        while (!condition.call()) {
            if (Instant.now().isAfter(deadline)) fail("Not reached in time: " + what);
            Thread.sleep(200);
        }
    }

    static void awaitProxiesChecked() throws Exception {
        // Both statuses appear only after the service's proxy check has run for the live and the
        // down proxy.
        await("proxies checked", () -> "OK".equals(value("select status from mobius.shortlink_proxy where proxy_id = ?", liveProxy))
            && "Request Error".equals(value("select status from mobius.shortlink_proxy where proxy_id = ?", downProxy)));
    }

    @Test
    void unknownPathAnswersJsonError() {
        ResponseEntity<Map> response = rest.getForEntity("/nonexistent", Map.class);
        assertEquals(404, response.getStatusCodeValue());
        // Unknown paths still get a JSON body carrying the error text.
        assertEquals("HTTP 404 Not Found", response.getBody().get("error"));
    }

    @Test
    void proxyHealthIsStoredWithCheckTime() throws Exception {
        awaitProxiesChecked();
        Timestamp checked = (Timestamp) value("select last_check_time from mobius.shortlink_proxy where proxy_id = ?", downProxy);
        // abs lets the stored time fall on either side of now.
        assertTrue(Duration.between(checked.toInstant(), Instant.now()).abs().getSeconds() < 60);
        // The disabled proxy is not checked, so its check time stays null.
        assertNull(value("select last_check_time from mobius.shortlink_proxy where proxy_id = ?", disabledProxy));
        await("reply without hostname", () -> "Invalid Response".equals(value("select status from mobius.shortlink_proxy where proxy_id = ?", noHostnameProxy)));
    }

    @Test
    void closingTheServiceStopsItsTimers() throws Exception {
        // Counts live threads named ProxiesService or DomainsService.
        Callable<Long> timers = () -> Thread.getAllStackTraces().keySet().stream()
            .filter(t -> List.of("ProxiesService", "DomainsService").contains(t.getName())).count();
        long before = timers.call();
        // A second application on a free port. Closing it must end the timer threads it started,
        // bringing the count back to before.
        SpringApplication.run(ProxiesApplication.class, "--server.port=0", "--proxies.db.config_file=config/ds.yml",
            "--proxies.config_file=config/proxies.yml").close();
        await("timer threads ended", () -> timers.call() == before);
    }

    @Test
    void domainsVerifyMatchesProxyThenCloudFlareThenEcho() throws Exception {
        awaitProxiesChecked();
        // The results keep request order. Each domain tests one verification branch: a match with
        // a customer proxy, the second branch, and a proxy response that does not match.
        ResponseEntity<Map> response = rest.postForEntity("/domains/verify",
            Map.of("customer_id", CUSTOMER, "domains", List.of("live.test", "cdn.test", "nomatch.test")), Map.class);
        assertEquals(200, response.getStatusCodeValue());
        assertEquals(CUSTOMER, response.getBody().get("customer_id"));
        assertEquals(List.of(
            Map.of("domain", "live.test", "verify_result", true, "verify_message", ""),
            Map.of("domain", "cdn.test", "verify_result", true, "verify_message", "CloudFlare"),
            Map.of("domain", "nomatch.test", "verify_result", false, "verify_message", "Invalid proxy response")),
            response.getBody().get("domains"));

        // An empty domain list is refused with 406.
        assertEquals(406, rest.postForEntity("/domains/verify", Map.of("customer_id", CUSTOMER, "domains", List.of()), String.class)
            .getStatusCodeValue());
    }

    @Test
    void domainVerifyRepointsToLiveProxyOfCustomer() throws Exception {
        awaitProxiesChecked();
        // repointDomain starts pointed at 127.0.0.13. After this request, the stored dns_ip must
        // become the live proxy's 127.0.0.11.
        assertEquals(200, rest.getForEntity("/domain/verify/" + repointDomain, String.class).getStatusCodeValue());
        await("stored valid", () -> Boolean.TRUE.equals(value("select verify_result from mobius.shortlink_domain where domain_id = ?", repointDomain)));
        assertEquals("127.0.0.11", value("select host(dns_ip) from mobius.shortlink_domain where domain_id = ?", repointDomain));

        // An unknown domain ID gives 404.
        assertEquals(404, rest.getForEntity("/domain/verify/999999", String.class).getStatusCodeValue());
    }

    @Test
    void accountListsEveryPage() {
        ResponseEntity<List> response = rest.getForEntity("/account/" + good, List.class);
        assertEquals(200, response.getStatusCodeValue());
        assertEquals(PAGE_DOMAINS, response.getBody().size());
        assertTrue(response.getBody().contains(Map.of("domain", "page55.test", "ip", "127.0.0.13")));

        assertEquals(404, rest.getForEntity("/account/999999", String.class).getStatusCodeValue());
        // An unknown account ID gives 404, and a registrar reply that is not 200 gives 503.
        assertEquals(503, rest.getForEntity("/account/" + notFound, String.class).getStatusCodeValue());
    }

    @Test
    void refusalsSuspendAccountOrBlockDomain() throws Exception {
        // Added while the service runs, once there is a live proxy to point them at.
        awaitProxiesChecked();
        // Inserted while the service runs, and picked up by the one-second reload.
        int refusedDomain = insertDomain("refused.test", refused, null, true, false);
        // outside.test is not among test-key's domains in the YAML. The tests expect the
        // registrar's refusal to block this domain.
        int outsideDomain = insertDomain("outside.test", good, null, true, false);
        await("account suspended", () -> Boolean.TRUE.equals(
            value("select suspended from mobius.shortlink_registrar_account where registrar_account_id = ?", refused)));
        await("domain blocked", () -> Boolean.TRUE.equals(value("select blocked from mobius.shortlink_domain where domain_id = ?", outsideDomain)));
        // Besides the database flag, setDnsRecord also dropped the account from the in-memory map.
        assertNull(registrars.getDomainRegistrarByAccountId(refused));
        // An account-level refusal leaves the domain unblocked.
        assertEquals(false, value("select blocked from mobius.shortlink_domain where domain_id = ?", refusedDomain));
    }

    @Test
    void registrarRefusalsRaiseTheirErrors() {
        DomainRegistrar registrar = registrars.getDomainRegistrarByAccountId(good);
        // locked.test is marked locked in the YAML. live.test belongs to test-dns, not to
        // test-key.
        assertThrows(ApiErrorDomainLocked.class, () -> registrar.setDnsRecord("locked.test", "127.0.0.11"));
        assertThrows(ApiErrorNoDomainOwnership.class, () -> registrar.setDnsRecord("live.test", "127.0.0.11"));
        assertThrows(ApiErrorUserLocked.class, () -> registrars.getDomainRegistrarByAccountId(lockedUser).getDomainList(50, 1));
        assertThrows(ApiErrorInvalidIp.class, () -> registrars.getDomainRegistrarByAccountId(otherIp).getDomainList(50, 1));
        assertThrows(ApiErrorInvalidResponse.class, () -> registrars.getDomainRegistrarByAccountId(notFound).getDomainList(50, 1));
        // assertThrows also accepts subclasses, so the next line checks for the exact base class.
        ApiError ioFailure = assertThrows(ApiError.class, () -> registrars.getDomainRegistrarByAccountId(down).getDomainList(50, 1));
        assertEquals(ApiError.class, ioFailure.getClass());
        // test-rate allows one request per second, so three back-to-back calls must hit
        // too_frequent.
        assertThrows(ApiErrorTooFrequent.class, () -> {
            for (int i = 0; i < 3; i++) registrars.getDomainRegistrarByAccountId(rateLimited).getDomainList(50, 1);
        });
    }

    @Test
    void resolverTakesTheAddressAfterAnAlias() throws Exception {
        // A one-shot DNS server that is bound before resolve runs, so the query cannot arrive
        // before the socket exists. It answers with a CNAME to target.test and then an A record
        // for the target.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.17", 53))) {
            new Thread(() -> {
                try {
                    DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                    socket.receive(packet);
                    Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
                    // The reply keeps the query's ID and sets QR, which marks it as a response to
                    // that query.
                    Message reply = new Message(query.getHeader().getID());
                    reply.getHeader().setFlag(Flags.QR);
                    reply.addRecord(query.getQuestion(), Section.QUESTION);
                    Name target = Name.fromString("target.test.");
                    reply.addRecord(new CNAMERecord(query.getQuestion().getName(), DClass.IN, 60, target), Section.ANSWER);
                    reply.addRecord(new ARecord(target, DClass.IN, 60, InetAddress.getByName("127.0.0.11")), Section.ANSWER);
                    byte[] wire = reply.toWire();
                    socket.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            // resolve must follow the alias to the A record's address instead of stopping at the
            // CNAME.
            assertEquals("127.0.0.11", DomainResolver.resolve("127.0.0.17", "alias.test", ForkJoinPool.commonPool()).ip());
        }
    }

    @Test
    void daoReadsFilteredRows() throws Exception {
        List<Integer> proxies = dao.getProxies().stream().map(Proxy::getProxyId).toList();
        assertTrue(proxies.containsAll(List.of(liveProxy, downProxy)));
        assertFalse(proxies.contains(disabledProxy));

        List<Integer> domains = dao.getDomains().stream().map(Domain::getDomainId).toList();
        assertTrue(domains.contains(repointDomain));
        assertFalse(domains.contains(disabledDomain) || domains.contains(blockedDomain));
        assertEquals("disabled.test", dao.getDomain(disabledDomain).orElseThrow().getDomainName());
        assertTrue(dao.getDomain(-1).isEmpty());

        List<Integer> accounts = dao.getRegistrarAccounts().stream().map(RegistrarAccount::getRegistrarAccountId).toList();
        assertTrue(accounts.contains(good));
        assertFalse(accounts.contains(suspended));

        // Reads the DAO's private dataSource by reflection to check the search_path its
        // connections use.
        try (Connection connection = ((DataSource) ReflectionTestUtils.getField(dao, "dataSource")).getConnection();
             ResultSet rs = connection.createStatement().executeQuery("show search_path")) {
            rs.next();
            assertEquals("mobius,sms_master,public", rs.getString(1));
        }
    }

    @Test
    void daoFlushesQueuedStatusWrites() throws Exception {
        // Loads a single proxy row through the DAO's query builder with a bound WHERE parameter.
        Proxy proxy = dao.createQuery().select(Proxy.class, "proxy_id = ?", new Object[]{disabledProxy}).get(0);
        proxy.setStatus("Inaccessible:502");
        proxy.setLastCheckTime(Timestamp.from(Instant.now()));
        // The write is queued, so the test polls for it instead of reading the row at once.
        dao.updateProxyStatus(proxy);
        await("proxy status", () -> "Inaccessible:502".equals(value("select status from mobius.shortlink_proxy where proxy_id = ?", disabledProxy)));

        Domain domain = dao.getDomain(disabledDomain).orElseThrow();
        domain.setVerifyResult(true);
        domain.setVerifyMessage("checked");
        // Truncated to milliseconds so that the value read back from the database equals this one
        // exactly.
        domain.setVerifyTs(Timestamp.from(Instant.now().truncatedTo(ChronoUnit.MILLIS)));
        domain.setDnsIp("127.0.0.11");
        dao.updateDomainStatus(domain);
        await("domain status", () -> "checked".equals(value("select verify_message from mobius.shortlink_domain where domain_id = ?", disabledDomain)));
        // A passing result also copies verify_ts into last_valid_ts.
        assertEquals(domain.getVerifyTs(), value("select last_valid_ts from mobius.shortlink_domain where domain_id = ?", disabledDomain));

        // The time and IP alone: result and message stay, and a failing result keeps last_valid_ts.
        Timestamp lastValid = domain.getVerifyTs();
        domain.setVerifyResult(false);
        domain.setVerifyMessage("not stored");
        domain.setVerifyTs(Timestamp.from(Instant.now().plusSeconds(5)));
        domain.setDnsIp("127.0.0.12");
        dao.updateDomainTsAndIp(domain);
        // Polls on the IP, the one stored field this call is expected to change.
        await("domain IP", () -> "127.0.0.12".equals(value("select host(dns_ip) from mobius.shortlink_domain where domain_id = ?", disabledDomain)));
        assertEquals("checked", value("select verify_message from mobius.shortlink_domain where domain_id = ?", disabledDomain));
        assertEquals(lastValid, value("select last_valid_ts from mobius.shortlink_domain where domain_id = ?", disabledDomain));
    }

    @Test
    void daoSuspendsAccount() throws Exception {
        dao.updateRegistrarAccountSuspended(spare, true);
        // Read without await, so the suspension must already be stored when the call returns.
        assertEquals(true, value("select suspended from mobius.shortlink_registrar_account where registrar_account_id = ?", spare));
        assertFalse(dao.getRegistrarAccounts().stream().anyMatch(a -> a.getRegistrarAccountId() == spare));
    }

    @Test
    void cidrCheckIncludesNetworkAddress() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            // DomainsService.main is expected to print exactly this one line. System.out is
            // restored even if main throws.
            DomainsService.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("isInRange: true", printed.toString().trim());
    }
}
