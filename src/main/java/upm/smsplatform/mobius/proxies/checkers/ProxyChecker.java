/*
 * Checks one proxy by sending an HTTP GET with echo=true to its IP and requiring a 200 reply whose
 * hostname digest matches this host. Unlike the domain check, it has no Cloudflare shortcut and
 * leaves the Proxy entity untouched. It reports only through the returned ProxyCheckResult. Every
 * outcome is logged at info level along with the proxy's name and id.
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

import upm.smsplatform.mobius.proxies.dao.entities.Proxy;

public class ProxyChecker extends Checker {

    private static final Logger logger = LogManager.getLogger(ProxyChecker.class.getName());

    final Proxy proxy;

    public ProxyChecker(Proxy proxy) {
        this.proxy = proxy;
    }

    /**
     * The message is one of "OK", "Inaccessible:<code>", "Invalid Response", "Request Error" or
     * "Interrupted".
     */
    public record ProxyCheckResult(boolean status, String message) {
    }

    public ProxyCheckResult check() {
        if (logger.isDebugEnabled()) {
            logger.debug("{}: Check proxy.", proxy);
        }
        return urlExecuteGet();
    }

    /**
     * Wraps the request so that each result, pass or fail, is logged once at info level.
     */
    private ProxyCheckResult urlExecuteGet() {
        ProxyCheckResult status = executeGetReq();
        logger.info("Proxy check status: {}, {}, {}", proxy.getProxyName(), proxy.getProxyId(), status.message());
        if (logger.isDebugEnabled()) {
            logger.debug("{}: Proxy check status: {}", proxy, status.message());
        }
        return status;
    }

    private ProxyCheckResult executeGetReq() {
        String url = "http://" + proxy.getProxyIp() + "?echo=true";
        try {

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

            // Redirects are not followed, so 3xx codes also fail here.
            if (response.statusCode() != 200) {
                return new ProxyCheckResult(false, "Inaccessible:" + response.statusCode());
            }

            if (!checkProxyReply(response.body())) {
                return new ProxyCheckResult(false, "Invalid Response");
            }

        } catch (IOException | NoSuchAlgorithmException ex) {
            if (logger.isDebugEnabled()) {
                logger.warn("{}: Cannot execute HTTP GET request to proxy.", proxy, ex);
            } else {
                logger.warn("{}: Cannot execute HTTP GET request to proxy. {}", proxy, ex.getMessage() != null ? ex.getMessage() : ex.toString());
            }
            return new ProxyCheckResult(false, "Request Error");
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before reporting the failure.
            Thread.currentThread().interrupt();
            return new ProxyCheckResult(false, "Interrupted");
        }
        return new ProxyCheckResult(true, "OK");
    }

}
