/*
 * Keeps a map from registrar account ID to DomainRegistrar, built from the DAO's registrar
 * accounts at start and on each loadRegistrars call. It uses the map to choose a domain's DNS
 * server and to set DNS records. DNS writes run on a fixed thread pool sized by configuration.
 * setDnsRecord handles registrar refusals itself: an account-level refusal suspends the account in
 * the database and drops it from the map, and a domain-level refusal blocks the domain. Writers
 * hold this object's lock and publish a fresh copy through the volatile field, while readers use
 * the field without locking.
 */
package upm.smsplatform.mobius.proxies.services;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

import upm.smsplatform.mobius.proxies.config.Configuration;
import upm.smsplatform.mobius.proxies.dao.Dao;
import upm.smsplatform.mobius.proxies.dao.entities.Domain;
import upm.smsplatform.mobius.proxies.dao.entities.Proxy;
import upm.smsplatform.mobius.proxies.dao.entities.RegistrarAccount;
import upm.smsplatform.mobius.proxies.registrar.DomainRegistrar;
import upm.smsplatform.mobius.proxies.registrar.exceptions.ApiError;
import upm.smsplatform.mobius.proxies.registrar.exceptions.ApiErrorDomainLocked;
import upm.smsplatform.mobius.proxies.registrar.exceptions.ApiErrorInvalidCredentials;
import upm.smsplatform.mobius.proxies.registrar.exceptions.ApiErrorInvalidIp;
import upm.smsplatform.mobius.proxies.registrar.exceptions.ApiErrorNoDomainOwnership;
import upm.smsplatform.mobius.proxies.registrar.exceptions.ApiErrorUserLocked;

/**
 * Spring bean that holds a registrar client per registrar account that is not suspended, tells
 * which DNS server answers for a domain, and points domains at proxies through the registrar.
 */
@Component("registrars")
@Qualifier("registrars")
@DependsOn({"configuration", "dao"})
public class RegistrarsService {
    private static final Logger logger = LogManager.getLogger(RegistrarsService.class.getName());
    Configuration configuration;
    Dao dao;
    ExecutorService executor;
    // Fallback DNS server taken from domain_verification.dns_server in the proxies configuration.
    // It is used when a domain's account has no loaded registrar.
    String dnsServer;
    // Replaced as a whole on each change and never mutated after publication.
    volatile Map<Integer, DomainRegistrar> registrarsByAccountId = new HashMap<>();

    @PostConstruct
    public void init() {
        // The domain_verification map must be present in the proxies configuration, or the bean
        // fails to start. Spring runs the setters before this method, so configuration and dao are
        // set.
        dnsServer = (String) ((Map) configuration.getProxiesConfiguration().get("domain_verification")).get("dns_server");
        // Bounds how many registrar DNS calls run at once. Extra submissions wait in the pool's
        // queue.
        executor = Executors.newFixedThreadPool(configuration.getDomainRegistrarExecutorThreads());
        loadRegistrars();
    }

    @PreDestroy
    public void release() {
        // Queued DNS writes still run, but no new ones are accepted. The method returns without
        // waiting for them.
        executor.shutdown();
    }

    // Synchronized, like the removal in setDnsRecord, so a reload and a removal cannot interleave
    // and lose one of the two map updates.
    public synchronized void loadRegistrars() {
        try {
            // The map is filled completely before the single volatile write, so readers never see
            // a partial map.
            final HashMap<Integer, DomainRegistrar> registrars = new HashMap<>();
            for (RegistrarAccount account : dao.getRegistrarAccounts()) {
                registrars.put(account.getRegistrarAccountId(), new DomainRegistrar(account));
            }
            registrarsByAccountId = registrars;
            logger.info("Loaded {} registrar accounts.", registrars.size());
        } catch (Exception ex) {
            logger.error("Load registrar accounts failed.", ex);
        }
    }

    // Returns null for an ID that is not loaded, including a suspended or removed account and a
    // null ID.
    public DomainRegistrar getDomainRegistrarByAccountId(Integer accountId) {
        return registrarsByAccountId.get(accountId);
    }

    /**
     * The DNS server of the domain's registrar account when that account is loaded, else the
     * configured one.
     */
    public String getDnsIp(Domain domain) {
        // For example, if the domain's account was removed after a refusal, this returns dnsServer
        // from the configuration.
        final DomainRegistrar registrar = getDomainRegistrarByAccountId(domain.getDomainRegistrarAccountId());
        return registrar != null ? registrar.getAccount().getDnsIp() : dnsServer;
    }

    /**
     * Points the domain at the proxy's IP on the executor; waits for it only when forced.
     */
    public void assignProxyToDomain(Proxy proxy, Domain domain, boolean force) {
        // Without a loaded registrar, nothing is scheduled and the domain's record stays as it is.
        final DomainRegistrar registrar = getDomainRegistrarByAccountId(domain.getDomainRegistrarAccountId());
        if (registrar == null) {
            logger.warn("{}: No registrar loaded for the account.", domain);
            return;
        }
        // setDnsRecord catches every ApiError itself. The future therefore fails only on other
        // exceptions, and registrar errors show only in the log.
        final Future<?> future = executor.submit(() -> setDnsRecord(registrar, proxy, domain));
        // Unforced calls return at once and report nothing about the outcome.
        if (force) {
            try {
                // Blocks the caller until the registrar call ends, which the HTTP timeouts bound.
                future.get();
            } catch (InterruptedException | ExecutionException ex) {
                logger.error("{}: Assign proxy error.", domain, ex);
            }
        }
    }

    // Sets the A record and maps each registrar refusal to its effect on stored state. It runs on
    // the executor.
    void setDnsRecord(DomainRegistrar registrar, Proxy proxy, Domain domain) {
        final int accountId = registrar.getAccount().getRegistrarAccountId();
        try {
            registrar.setDnsRecord(domain.getDomainName(), proxy.getProxyIp());
            logger.info("{}: DNS record set to {}", domain, proxy.getProxyIp());
        } catch (ApiErrorInvalidCredentials | ApiErrorUserLocked | ApiErrorInvalidIp ex) {
            // The suspension is stored before the map entry is removed, so a later loadRegistrars,
            // which reads only unsuspended accounts, does not bring the account back.
            logger.error("(Account ID: {}): Registrar refused the account, suspended. {}", accountId, ex.getMessage());
            dao.updateRegistrarAccountSuspended(accountId, true);
            synchronized (this) {
                // Copy, remove, publish: readers holding the old map keep a consistent view.
                final HashMap<Integer, DomainRegistrar> registrars = new HashMap<>(registrarsByAccountId);
                registrars.remove(accountId);
                registrarsByAccountId = registrars;
            }
        } catch (ApiErrorDomainLocked | ApiErrorNoDomainOwnership ex) {
            logger.error("{}: Registrar refused the domain, blocked. {}", domain, ex.getMessage());
            // Marks the passed Domain as blocked and queues its status write through the DAO.
            domain.setBlocked(true);
            dao.updateDomainStatus(domain);
        } catch (ApiError ex) {
            // Covers too_frequent, invalid responses and I/O failures, which leave both the
            // account and the domain unchanged. A plain ApiError from an I/O failure may have no
            // message, so toString is logged instead.
            logger.error("{}: Cannot set DNS record. {}", domain, ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }
    }

    @Autowired
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    @Autowired
    public void setDao(Dao dao) {
        this.dao = dao;
    }
}
