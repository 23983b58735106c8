/*
 * Checks one domain by sending an HTTP GET with echo=true to it, then deciding in order on a
 * Cloudflare Server header, the status code and the echoed hostname digest. Each outcome is
 * written into the Domain entity's verify result and message. The returned DomainCheckResult is
 * copied from those same fields, so the caller can read the outcome from either. Failures do not
 * throw; they become a false result with a short message.
 */
package upm.smsplatform.mobius.proxies.checkers;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.smsplatform.mobius.proxies.dao.entities.Domain;

/**
 * Checker class to check a domain behind the Mobius Proxy.
 *
 */
public class DomainChecker extends Checker {

    private static final Logger logger = LogManager.getLogger(DomainChecker.class.getName());

    /**
     * The caller's entity, mutated by every check; whichever check writes last leaves its verify
     * fields in place.
     */
    final Domain domain;

    /**
     * Constructor.
     *
     * @param domain Domain to check
     */
    public DomainChecker(Domain domain) {
        this.domain = domain;
    }

    /**
     * Snapshot of the verify fields. The message is empty on a plain pass and "Cloudflare" on the
     * header shortcut; otherwise it gives the failure reason.
     */
    public record DomainCheckResult(boolean status, String message) {
    }

    /**
     * Check the domain, send a request to the proxy and check the response.
     *
     * @return Result of the check
     */
    public DomainCheckResult check() {
        if (logger.isDebugEnabled()) {
            logger.debug("{}: Check domain.", domain);
        }
        return executeGetReq();
    }

    /**
     * Order matters: the Cloudflare test runs before the status test, so a Cloudflare-served 403
     * still passes and its body is never inspected.
     */
    private DomainCheckResult executeGetReq() {
        String url = "http://" + domain.getDomainName() + "?echo=true";
        try {

            // A new client is built on every call, with connect and request timeouts of 60 seconds
            // each.
            HttpClient client = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_1_1)
                    .connectTimeout(Duration.ofSeconds(60))
                    .build();

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(60))
                    .GET()
                    .build();

            HttpResponse<String> response =
                    client.send(request, HttpResponse.BodyHandlers.ofString());

            if (logger.isDebugEnabled()) {
                logger.debug("{}: get_url: {}, {}}", domain, url, response.statusCode());
            }

            // Special handling for domains hosted on Cloudflare
            if (response.headers().firstValue("Server").isPresent()
                    && response.headers().firstValue("Server").get().contains("cloudflare")) {
                domain.setVerifyResult(true);
                domain.setVerifyMessage("Cloudflare");
                return new DomainCheckResult(domain.isVerifyResult(), domain.getVerifyMessage());
            }

            // The client keeps the default redirect policy and does not follow redirects, so a 301
            // ends here as "Inaccessible:301".
            if (response.statusCode() != 200) {
                domain.setVerifyResult(false);
                domain.setVerifyMessage("Inaccessible:" + response.statusCode());
                return new DomainCheckResult(domain.isVerifyResult(), domain.getVerifyMessage());
            }

            // Only a 200 reaches this point, and its body must carry the local hostname digest.
            if (!checkProxyReply(response.body())) {
                domain.setVerifyResult(false);
                domain.setVerifyMessage("Invalid proxy response");
                return new DomainCheckResult(domain.isVerifyResult(), domain.getVerifyMessage());
            }

        } catch (IOException | NoSuchAlgorithmException ex) {
            if (logger.isDebugEnabled()) {
                // Logs the full stack trace only when debug is enabled; otherwise it logs just the
                // message, or toString when the message is null.
                logger.warn("{}: Cannot execute HTTP GET request to proxy of the domain.", domain, ex);
            } else {
                logger.warn("{}: Cannot execute HTTP GET request to proxy of the domain. {}", domain, ex.getMessage() != null ? ex.getMessage() : ex.toString());
            }
            domain.setVerifyResult(false);
            domain.setVerifyMessage("Invalid proxy response");
            return new DomainCheckResult(domain.isVerifyResult(), domain.getVerifyMessage());
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the calling thread or its executor still sees the
            // interruption.
            Thread.currentThread().interrupt();
            domain.setVerifyResult(false);
            domain.setVerifyMessage("Interrupted");
            return new DomainCheckResult(domain.isVerifyResult(), domain.getVerifyMessage());
        }

        // Only a 200 with a matching digest gets here, and it stores an empty message.
        domain.setVerifyResult(true);
        domain.setVerifyMessage("");
        return new DomainCheckResult(domain.isVerifyResult(), domain.getVerifyMessage());
    }

}
