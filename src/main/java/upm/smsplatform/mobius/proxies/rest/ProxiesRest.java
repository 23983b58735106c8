/*
 * Exposes three REST endpoints: batch domain verification for a customer, a listing of an
 * account's domains gathered page by page from its registrar client, and verification of one
 * domain by id. The endpoints delegate to DomainsService and RegistrarsService, which Spring
 * injects through the setters before requests are served. Failures inside each endpoint's try
 * block become 503 responses with the message in the reason phrase.
 */
package upm.smsplatform.mobius.proxies.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import upm.smsplatform.mobius.proxies.config.Configuration;
import upm.smsplatform.mobius.proxies.dao.Dao;
import upm.smsplatform.mobius.proxies.dao.entities.Domain;
import upm.smsplatform.mobius.proxies.registrar.DomainRegistrar;
import upm.smsplatform.mobius.proxies.services.DomainsService;
import upm.smsplatform.mobius.proxies.services.RegistrarsService;

@Service
@Path("/")
public class ProxiesRest {
    final Logger logger = LogManager.getLogger(ProxiesRest.class);
    private Configuration configuration;
    private Dao dao;
    private RegistrarsService registrarsService;
    private DomainsService domainsService;

    /**
     * Request body of domains/verify: a customer id and the domain names to check.
     */
    record DomainsList(
        @JsonProperty("customer_id")
        int customerId,
        @JsonProperty("domains")
        List<String> domains) { }

    /**
     * One per-domain entry of the verify response.
     */
    record VerifiedDomain(
        @JsonProperty("domain")
        String domain,
        @JsonProperty("verify_result")
        boolean verifyResult,
        @JsonProperty("verify_message")
        String verifyMessage) { }

    /**
     * Response body of domains/verify, echoing the request's customer id.
     */
    record VerifiedDomainsList(
        @JsonProperty("customer_id")
        int customerId,
        @JsonProperty("domains")
        List<VerifiedDomain> domains) { }

    /**
     * POST domains/verify: answers 200 with one VerifiedDomain per entry left in the list, 406
     * when none are left, and 503 on any exception.
     */
    @POST
    @Path("domains/verify")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response domainsVerify(DomainsList domainList) {
        try {
            // A null body or a null domains list throws here and is answered with 503 by the
            // catch.
            ArrayList<Domain> domains = new ArrayList<>();
            for(String domainName : domainList.domains()) {
                Domain domain = new Domain();
                domain.setDomainName(domainName);
                domain.setCustomerId(domainList.customerId());
                // Defaults that reach the response unchanged for any domain that verifyDomains
                // does not update.
                domain.setVerifyMessage("Not verified");
                domain.setVerifyResult(false);

                domains.add(domain);
            }

            domainsService.verifyDomains(domains);
            // Checked after the call, so an empty request list, or a list the service leaves
            // empty, gives 406.
            if (domains.isEmpty())
                return Response.status(406).build();

            LinkedList<VerifiedDomain> result = new LinkedList<>();
            // Results are read back from the same Domain objects that were passed to
            // verifyDomains.
            for (Domain d : domains)
                result.add(new VerifiedDomain(d.getDomainName(), d.isVerifyResult(), d.getVerifyMessage()));

            return Response.ok(new VerifiedDomainsList(domainList.customerId(), result)).build();
        }
        catch (Exception e) {
            // domainList is read from the JSON body and may be null, so the id is logged as null
            // in that case.
            logger.error("(CustomerId: {}): domainsVerify error: {}", domainList != null ? domainList.customerId() : null, e.getMessage());
            // The message goes into the HTTP reason phrase, not the body.
            return Response.status(503, String.format("Error: %s", e.getMessage())).build();
        }
    }

    /**
     * GET account/{account_id}: returns every domain the account's registrar lists, gathered page
     * by page.
     */
    @GET
    @Path("account/{account_id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDomains(@PathParam("account_id") int accountId) {
        if (logger.isDebugEnabled())
            logger.debug("Get DNS configuration for account id: {}", accountId);

        DomainRegistrar client = registrarsService.getDomainRegistrarByAccountId(accountId);
        // A missing client triggers one reload of all registrars before the lookup is repeated; if
        // it is still missing, the answer is 404.
        if (client == null)
            registrarsService.loadRegistrars();
        client = registrarsService.getDomainRegistrarByAccountId(accountId);
        if (client == null)
            return Response.status(404).entity("{ \"Result\": \"No account found.\" }").build();

        try {
            int pageSize = 50;
            int pageNumber = 1;
            DomainRegistrar.DomainList data = client.getDomainList(pageSize, pageNumber);
            LinkedList<DomainRegistrar.DomainListItem> result = new LinkedList<>();
            result.addAll(data.domains());
            // Ceiling of total over pageSize, using the total from the first page only: total 120
            // gives 2, plus 1 for the remainder of 20, so pages 2 and 3 are fetched after page 1.
            int totalPages = data.total() / pageSize;
            if (data.total() % pageSize > 0)
                totalPages++;
            // With a total of 0 to 50, only the first page's domains are returned.
            if (totalPages > 1) {
                for (pageNumber = 2; pageNumber <= totalPages; pageNumber++) {
                    data = client.getDomainList(pageSize, pageNumber);
                    result.addAll(data.domains());
                }
            }

            return Response.ok(result).build();
        }
        catch (Exception e) {
            logger.error("(AccountId: {}): getDomains error", accountId, e);
            return Response.status(503, String.format("Error: %s", e.getMessage())).build();
        }
    }

    /**
     * GET domain/verify/{domain_id}: 200 with no body when the service returns a domain, 404 when
     * the Optional is empty, and 503 on an exception.
     */
    @GET
    @Path("domain/verify/{domain_id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response verifyDomain(@PathParam("domain_id") int domainId) {
        if (logger.isDebugEnabled())
            logger.debug("Verify domain id: {}", domainId);

        try {
            Optional<Domain> domain = domainsService.verifyDomainById(domainId);
            if (domain.isPresent())
                return Response.ok().build();
            else
                return Response.status(404).build();
        }
        catch (Exception e) {
            logger.error("(Domaind ID: {}): verifyDomain error: {}", domainId, e.getMessage());
            return Response.status(503, String.format("Error: %s", e.getMessage())).build();
        }
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    @Autowired
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public Dao getDao() {
        return dao;
    }

    @Autowired
    public void setDao(Dao dao) {
        this.dao = dao;
    }

    public RegistrarsService getRegistrarsService() {
        return registrarsService;
    }

    @Autowired
    public void setRegistrarsService(RegistrarsService registrarsService) {
        this.registrarsService = registrarsService;
    }

    public DomainsService getDomainsService() {
        return domainsService;
    }

    @Autowired
    public void setDomainsService(DomainsService domainsService) {
        this.domainsService = domainsService;
    }
}
