/*
 * Wraps one registrar account's HTTP API in blocking calls. Each public method names an endpoint
 * and its parameters and hands them to call, which adds the account key, sends a GET with a
 * 60-second request timeout, and returns the reply as a JSON object or throws. A non-200 status, a
 * body that is not a JSON object, or an unknown error code becomes ApiErrorInvalidResponse. A
 * known error code becomes its own ApiError subclass, and an I/O failure or interrupt becomes a
 * plain ApiError. The HttpClient and ObjectMapper are built once per instance and keep no per-call
 * state.
 */
package upm.smsplatform.mobius.proxies.registrar;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.smsplatform.mobius.proxies.dao.entities.RegistrarAccount;
import upm.smsplatform.mobius.proxies.registrar.exceptions.ApiError;
import upm.smsplatform.mobius.proxies.registrar.exceptions.ApiErrorDomainLocked;
import upm.smsplatform.mobius.proxies.registrar.exceptions.ApiErrorInvalidCredentials;
import upm.smsplatform.mobius.proxies.registrar.exceptions.ApiErrorInvalidIp;
import upm.smsplatform.mobius.proxies.registrar.exceptions.ApiErrorInvalidResponse;
import upm.smsplatform.mobius.proxies.registrar.exceptions.ApiErrorNoDomainOwnership;
import upm.smsplatform.mobius.proxies.registrar.exceptions.ApiErrorTooFrequent;
import upm.smsplatform.mobius.proxies.registrar.exceptions.ApiErrorUserLocked;

/**
 * HTTP client of one registrar account. Every call is a GET under the account's API URL with the
 * account's key; a refusal comes back as {"error": code, "message": text} and is raised as the
 * matching ApiError subclass.
 */
public class DomainRegistrar {

    private static final Logger logger = LogManager.getLogger(DomainRegistrar.class.getName());

    /**
     * Supplies the API URL and key for every request, the ID used in log lines, and the DNS IP
     * that RegistrarsService reads through getAccount.
     */
    final RegistrarAccount account;
    /**
     * The connect timeout here and the per-request timeout set in call are both 60 seconds. A
     * timeout surfaces as an IOException and therefore as a plain ApiError.
     */
    final HttpClient client = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(60))
            .build();
    final ObjectMapper objectMapper = new ObjectMapper();

    public DomainRegistrar(RegistrarAccount account) {
        this.account = account;
    }

    /**
     * treeToValue fills the records from the reply by component name. An extra key is refused by
     * ObjectMapper's default settings and ends as ApiErrorInvalidResponse.
     */
    public record DomainListItem(String domain, String ip) {
    }

    public record DomainList(int total, List<DomainListItem> domains) {
    }

    public RegistrarAccount getAccount() {
        return account;
    }

    /**
     * One page of the account's domains, numbered from 1, with the total over all pages.
     */
    public DomainList getDomainList(int pageSize, int pageNumber) throws ApiError {
        // The numbers go out as decimal strings. For example, getDomainList(50, 2) requests
        // <api_url>/domains?key=<key>&page=2&page_size=50.
        JsonNode reply = call("domains", "page", String.valueOf(pageNumber), "page_size", String.valueOf(pageSize));
        try {
            return objectMapper.treeToValue(reply, DomainList.class);
        } catch (JsonProcessingException ex) {
            // Reached by a reply that is an error-free JSON object but does not fit DomainList.
            // The whole tree goes into the message.
            throw new ApiErrorInvalidResponse("Invalid domain list: " + reply);
        }
    }

    /**
     * Points the domain's A record at the ip.
     */
    public void setDnsRecord(String domainName, String ip) throws ApiError {
        JsonNode reply = call("dns/set", "domain", domainName, "ip", ip);
        // path returns a missing node whose text is empty, so a reply without status fails here
        // just as a wrong status does.
        if (!"ok".equals(reply.path("status").asText())) {
            throw new ApiErrorInvalidResponse("Invalid reply to DNS set: " + reply);
        }
    }

    /**
     * Sends the request with name/value pairs as query parameters and returns the JSON reply.
     */
    private JsonNode call(String path, String... params) throws ApiError {
        // Only the key and the parameter values are URL-encoded. The path and the parameter names
        // are appended as given. params must alternate name and value.
        StringBuilder url = new StringBuilder(account.getApiUrl()).append('/').append(path)
                .append("?key=").append(URLEncoder.encode(account.getApiKey(), StandardCharsets.UTF_8));
        for (int i = 0; i < params.length; i += 2) {
            url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        // The logged URL leaves out the query string, so neither the key nor the parameters reach
        // the log.
        if (logger.isDebugEnabled()) {
            logger.debug("(Account ID: {}): GET {}/{}", account.getRegistrarAccountId(), account.getApiUrl(), path);
        }

        HttpResponse<String> response;
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url.toString()))
                    .timeout(Duration.ofSeconds(60))
                    .GET()
                    .build();
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException ex) {
            throw new ApiError(ex);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before wrapping, so the executor thread or caller can
            // still see the interrupt.
            Thread.currentThread().interrupt();
            throw new ApiError(ex);
        }

        // Checked before parsing, so an API URL with a wrong path fails here, with the status and
        // body in the message.
        if (response.statusCode() != 200) {
            throw new ApiErrorInvalidResponse("HTTP " + response.statusCode() + ": " + response.body());
        }
        JsonNode reply;
        try {
            reply = objectMapper.readTree(response.body());
        } catch (JsonProcessingException ex) {
            throw new ApiErrorInvalidResponse("Not JSON: " + response.body());
        }
        // Arrays and scalars are refused, so every caller gets an object it can read with path.
        if (!reply.isObject()) {
            throw new ApiErrorInvalidResponse("Not a JSON object: " + response.body());
        }
        // Any reply with an error key fails, whatever else it holds. The message text, which is
        // empty when absent, goes into the exception.
        if (reply.has("error")) {
            String message = reply.path("message").asText();
            switch (reply.get("error").asText()) {
                case "invalid_credentials" -> throw new ApiErrorInvalidCredentials(message);
                case "invalid_ip" -> throw new ApiErrorInvalidIp(message);
                case "too_frequent" -> throw new ApiErrorTooFrequent(message);
                case "user_locked" -> throw new ApiErrorUserLocked(message);
                case "domain_locked" -> throw new ApiErrorDomainLocked(message);
                case "no_domain_ownership" -> throw new ApiErrorNoDomainOwnership(message);
                default -> throw new ApiErrorInvalidResponse("Unknown error: " + response.body());
            }
        }
        // Only error-free JSON objects get here; each caller checks its own success fields.
        return reply;
    }
}
