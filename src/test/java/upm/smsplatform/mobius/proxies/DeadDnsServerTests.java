/*
 * Starts the whole application on a random port with a copy of the proxies configuration whose
 * dns_server value is 127.0.0.99. It then posts a verification for two domains, and each must fail
 * quickly with the resolver's error message. The copy is written and registered in
 * DynamicPropertySource before the context starts. DirtiesContext discards this context after the
 * class, so later test classes do not reuse it.
 */
package upm.smsplatform.mobius.proxies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Domain verification with config/proxies.yml's dns_server moved to a loopback address where no
 * DNS server listens.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "proxies.db.config_file=config/ds.yml")
@DirtiesContext
class DeadDnsServerTests {
    @Autowired
    TestRestTemplate rest;

    @DynamicPropertySource
    static void deadDnsServer(DynamicPropertyRegistry registry) throws Exception {
        Path config = Files.createTempFile("proxies", ".yml");
        // The dot does not match a line break, so the regex replaces only the value on each
        // dns_server line. Every such line is changed.
        Files.writeString(config, Files.readString(Path.of("config/proxies.yml")).replaceAll("dns_server: .*", "dns_server: 127.0.0.99"));
        // Registered before the context is built, so the Configuration bean reads the copy instead
        // of config/proxies.yml.
        registry.add("proxies.config_file", config::toString);
    }

    @Test
    void unreachableDnsServerFailsEachDomainAtOnce() {
        Instant start = Instant.now();
        ResponseEntity<Map> response = rest.postForEntity("/domains/verify",
            Map.of("customer_id", 990002, "domains", List.of("a.test", "b.test")), Map.class);
        // Under five seconds for both domains, so the request may not wait out a long DNS timeout
        // for each one.
        assertTrue(Duration.between(start, Instant.now()).getSeconds() < 5);
        // A resolver failure is not an HTTP error. It is reported inside a 200 body, per domain
        // and in request order.
        assertEquals(200, response.getStatusCodeValue());
        String message = "Query error. Can not resolve IP address for domain name.";
        assertEquals(List.of(
            Map.of("domain", "a.test", "verify_result", false, "verify_message", message),
            Map.of("domain", "b.test", "verify_result", false, "verify_message", message)), response.getBody().get("domains"));
    }
}
