/*
 * Keeps an in-memory cache of domains read from the DAO and checks whether each domain's DNS
 * answer points at one of the customer's working proxies or at a CloudFlare network. A timer tick
 * reloads the cache when the reload interval has passed, then starts a check on the thread pool
 * for each domain whose last verification is older than an interval chosen by its recent use and
 * last result. The shared set domainsInValidation marks domains under check, caps how many checks
 * the timer starts, and makes the on-demand verify methods wait for a running check. For domains
 * with a registrar account, a failed check asks the registrars service to point the domain at a
 * randomly chosen live proxy and then checks again.
 */
package upm.smsplatform.mobius.proxies.services;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.net.util.SubnetUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

import upm.smsplatform.mobius.proxies.checkers.DomainChecker;
import upm.smsplatform.mobius.proxies.config.Configuration;
import upm.smsplatform.mobius.proxies.dao.Dao;
import upm.smsplatform.mobius.proxies.dao.entities.Domain;
import upm.smsplatform.mobius.proxies.dao.entities.Proxy;
import upm.smsplatform.mobius.proxies.resolver.DomainResolver;

@Component("domains")
@Qualifier("domains")
@DependsOn({"configuration", "dao", "proxies", "registrars"})
public class DomainsService {
    private static final Logger logger = LogManager.getLogger(DomainsService.class.getName());

    // OK means the resolved IP matched a proxy with status OK or a CloudFlare network; ERR_NO_IP
    // means resolution gave no IP; ERR_BAD_IP means an IP came back but matched no working proxy.
    public enum DomainValidationResult {
        OK, ERR_NO_IP, ERR_BAD_IP
    }

    Configuration configuration;
    Dao dao;
    RegistrarsService registrars;
    // Reloads keep the instance already cached for a known id, so verification state held on that
    // object survives a reload.
    final Map<Integer, Domain> domainsById = new ConcurrentHashMap<>();

    // These four values are in seconds and are compared against Duration.getSeconds() in
    // doCheckDomains.
    int domainCheckInterval;
    int invalidDomainCheckInterval;
    int unusedDomainCheckInterval;
    int unusedDomainCriteria;
    final List<String> cloudFlareNetworks = new ArrayList<>();

    final ExecutorService executor = Executors.newCachedThreadPool();
    final Timer domainCheckTimer = new Timer("DomainsService");
    // Set one day back so the first tick reloads the cache whenever the reload interval is shorter
    // than a day.
    Instant lastDatabaseRead = Instant.now().minus(1, ChronoUnit.DAYS);

    // Holds ids of domains being checked; it is both the concurrency count for the timer path and
    // the lock whose wait() the verify methods poll on.
    final Set<Integer> domainsInValidation = ConcurrentHashMap.newKeySet();
    private ProxiesService proxies;

    @PostConstruct
    public void init() {
        // A missing key yields a null Integer, and unboxing it into the int field throws, which
        // fails bean initialisation.
        domainCheckInterval = (Integer) ((Map) configuration.getProxiesConfiguration().get("domain_verification")).
            get("domain_check_interval");
        invalidDomainCheckInterval = (Integer) ((Map) configuration.getProxiesConfiguration().get("domain_verification")).
            get("invalid_domain_check_interval");
        unusedDomainCheckInterval = (Integer) ((Map) configuration.getProxiesConfiguration().get("domain_verification")).
            get("unused_domain_check_interval");
        unusedDomainCriteria = (Integer) ((Map) configuration.getProxiesConfiguration().get("domain_verification")).
            get("unused_domain_criteria");
        cloudFlareNetworks.addAll((Collection) ((Map) configuration.getProxiesConfiguration().get("cloudflare")).
            get("networks"));

        // Delay 0 runs the first check at once; java.util.Timer runs tasks on its single thread,
        // so ticks never overlap.
        domainCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                doCheckDomains();
            }
        }, 0, Duration.ofSeconds(configuration.getDomainsServiceTimerTickSeconds()).toMillis());
    }

    void loadDomainsUpdate(Instant now) {
        try {
            // When a read fails, lastDatabaseRead is left unchanged, so the next tick retries the
            // reload.
            if (Duration.between(lastDatabaseRead, now).getSeconds() > configuration.getDomainsServiceDataReloadIntervalSeconds()) {
                // Starts with every cached id and strikes off each id the database still returns;
                // the ids left over are dropped from the cache.
                final HashSet<Integer> domainsToRemove = new HashSet<>(domainsById.keySet());

                final List<Domain> domains = dao.getDomains();
                domains.forEach(d -> {
                    domainsToRemove.remove(d.getDomainId());
                    domainsById.putIfAbsent(d.getDomainId(), d);
                });

                domainsToRemove.forEach(domainsById::remove);

                lastDatabaseRead = now;
            }
        } catch (Exception ex) {
            logger.error("Load proxies update error.", ex);
        }
    }

    void doCheckDomains() {
        try {
            final Instant now = Instant.now();
            loadDomainsUpdate(now);

            // Orders by verifyTs, oldest first, with never-verified domains placed last.
            for (Domain domain : domainsById.values().stream()
                .sorted((a, b) -> a.getVerifyTs() == b.getVerifyTs() ? 0 : a.getVerifyTs() == null ? 1 : b.getVerifyTs() == null ? -1 : a.getVerifyTs().compareTo(b.getVerifyTs()))
                .collect(Collectors.toList())) {

                // A domain that was never used counts as last used when it was created.
                final Timestamp domainLastUsed = domain.getLastUseTs() != null ? domain.getLastUseTs() : domain.getCreateTs();
                final Duration lastUsedAgo = Duration.between(domainLastUsed.toInstant(), now);

                final long elapsedSec;
                final long verifyIntervalSec;
                // Unused domains take the unused interval whatever their last result; used ones
                // take the normal or the invalid interval. Without a verifyTs, elapsed is set to
                // interval + 10 so the domain is always due: with an interval of 300, elapsed is
                // 310 > 300.
                if (lastUsedAgo.getSeconds() > unusedDomainCriteria) {
                    elapsedSec = domain.getVerifyTs() != null ? Duration.between(domain.getVerifyTs().toInstant(), now).getSeconds() : unusedDomainCheckInterval + 10;
                    verifyIntervalSec = unusedDomainCheckInterval;
                } else if (domain.isVerifyResult()) {
                    elapsedSec = domain.getVerifyTs() != null ? Duration.between(domain.getVerifyTs().toInstant(), now).getSeconds() : domainCheckInterval + 10;
                    verifyIntervalSec = domainCheckInterval;
                } else {
                    elapsedSec = domain.getVerifyTs() != null ? Duration.between(domain.getVerifyTs().toInstant(), now).getSeconds() : invalidDomainCheckInterval + 10;
                    verifyIntervalSec = invalidDomainCheckInterval;

                }

                // startDomainValidation adds the id before it returns, so the size grows during
                // this loop and stops new starts once the limit is reached; worker threads shrink
                // the set at the same time.
                if (
                    domainsInValidation.size() < configuration.getDomainsServiceNumberOfSimultaneousRequests() &&
                    !domainsInValidation.contains(domain.getDomainId()) &&
                    elapsedSec > verifyIntervalSec
                ) {
                    startDomainValidation(domain);
                }
            }
        } catch (Exception ex) {
            logger.error("Check proxies error", ex);
        }
    }

    // The id is added here, on the calling thread, before the task is queued, so later iterations
    // and ticks see it as busy at once.
    CompletableFuture<Void> startDomainValidation(Domain domain) {

        domainsInValidation.add(domain.getDomainId());

        final CompletableFuture<Void> future = new CompletableFuture<>();

        executor.execute(() -> {
            try {
                // Snapshot of the fields a check can change; comparing it with the after-snapshot
                // picks the DAO update.
                final String dataBeforeVerification = String.format("%s|%s|%s", domain.isVerifyResult(), domain.getVerifyMessage(), domain.isBlocked());
                doDomainValidationRoutine(domain, false);
                final String dataAfterVerification = String.format("%s|%s|%s", domain.isVerifyResult(), domain.getVerifyMessage(), domain.isBlocked());

                // update anyway to prevent constant re-verification of domains with not changed results
                // update in case not change of results
                if (dataBeforeVerification.equals(dataAfterVerification)) {
                    // Unchanged results still write the timestamp and IP, so the stored verify
                    // time moves forward.
                    dao.updateDomainTsAndIp(domain);
                } else {
                    dao.updateDomainStatus(domain);
                }

                future.complete(null);
            } catch (Exception ex) {
                logger.error("Domain validation error.", ex);
                future.completeExceptionally(ex);
            }

            // Runs after both success and failure, because the catch block does not rethrow.
            domainsInValidation.remove(domain.getDomainId());
        });

        return future;
    }

    // Automatic mode (registrar account set): any failure triggers reassignment via updateDomain,
    // then a second DNS check; lastValidTs is set only when a check returns OK. Manual mode:
    // ERR_BAD_IP is rechecked by DomainChecker, whose status and message replace those
    // validateDomain set; ERR_NO_IP keeps validateDomain's message. force is passed on to the
    // registrar assignment.
    void doDomainValidationRoutine(Domain domain, boolean force) {
        final DomainValidationResult result = validateDomain(domain);

        if (domain.getDomainRegistrarAccountId() != null) {
            // automatic assignment
            if (result != DomainValidationResult.OK) {
                if (logger.isDebugEnabled()) logger.debug("{}: verification failed. Mode automatic. Error, see verify message.", domain);

                updateDomain(domain, force);
                if (validateDomain(domain) == DomainValidationResult.OK) domain.setLastValidTs(Timestamp.from(Instant.now()));
            } else {
                if (logger.isDebugEnabled()) logger.debug("{}: verification successful. Mode automatic.", domain);
                domain.setLastValidTs(Timestamp.from(Instant.now()));
            }
        } else if (result == DomainValidationResult.ERR_BAD_IP) {
            // manual assignment
            final DomainChecker domainChecker = new DomainChecker(domain);

            final DomainChecker.DomainCheckResult domainCheckerResult = domainChecker.check();
            domain.setVerifyResult(domainCheckerResult.status());
            domain.setVerifyMessage(domainCheckerResult.message());
            if (domainCheckerResult.status()) {
                domain.setLastValidTs(Timestamp.from(Instant.now()));
                if (logger.isDebugEnabled()) logger.debug("{}: verification successful. Mode manual.", domain);
            } else {
                if (logger.isDebugEnabled()) logger.debug("{}: verification failed. Mode manual. Error. See verify message.", domain);
            }
        } else if (result == DomainValidationResult.OK) {
            if (logger.isDebugEnabled()) logger.debug("{}: DNS check successful. Mode manual.", domain);
        }
    }

    DomainValidationResult validateDomain(Domain domain) {
        final String resolveIp = registrars.getDnsIp(domain);
        if (logger.isDebugEnabled()) logger.debug("{}: resolving using dns ip address: {}", domain, resolveIp);

        // Resolution runs on this service's pool, the same one that runs the validation tasks.
        final DomainResolver.DomainResolutionResult res = DomainResolver.resolve(resolveIp, domain.getDomainName(), executor);

        // verifyTs is stamped on every outcome, which is what the interval test in doCheckDomains
        // measures against.
        domain.setVerifyTs(Timestamp.from(Instant.now()));
        if (res.ip() != null) {
            domain.setDnsIp(res.ip());

            // Uses the customer's proxy index, or the shared index under key -1 when the customer
            // has none.
            final List<Proxy> proxyList = proxies.getProxiesByCustomerIdAndIp(domain.getCustomerId(), res.ip());

            boolean badProxy = false;
            if (!proxyList.isEmpty()) {
                for (Proxy proxy : proxyList) {
                    // One proxy with status OK on the resolved IP is enough; if all proxies on
                    // that IP have another status the result is "not responding" rather than "no
                    // match".
                    if ("OK".equalsIgnoreCase(proxy.getStatus())) {
                        domain.setVerifyResult(true);
                        domain.setVerifyMessage("");

                        return DomainValidationResult.OK;
                    }
                }
                badProxy = true;
            } else {
                // CloudFlare is checked only when no proxy of ours has that IP.
                if (isCloudFlareIp(res.ip())) {
                    domain.setVerifyResult(true);
                    domain.setVerifyMessage("CloudFlare");

                    if (logger.isDebugEnabled()) {
                        logger.debug("{}: OK (CloudFlare), IP: {}", domain, res.ip());
                    }

                    return DomainValidationResult.OK;
                }
            }

            domain.setVerifyResult(false);
            if (badProxy) {
                domain.setVerifyMessage("Assigned proxy is not responding.");
            } else {
                domain.setVerifyMessage("Does not match with our proxy IPs");
            }

            if (logger.isDebugEnabled()) {
                if (badProxy) {
                    logger.debug("{}: assigned proxy (IP: {}) is not responding", domain, res.ip());
                } else {
                    logger.debug("{}: IP address {} does not match with our proxy IPs", domain, res.ip());
                }
            }
            return DomainValidationResult.ERR_BAD_IP;
        } else {
            domain.setVerifyResult(false);
            domain.setVerifyMessage(res.error());
            domain.setDnsIp(null);

            if (logger.isDebugEnabled()) {
                logger.debug("{}: Cannot be resolved. Code: {}, Message: {}", domain, res.errorCode(), res.error());
            }
            return DomainValidationResult.ERR_NO_IP;
        }
    }

    boolean isCloudFlareIp(String ip) {
        for (String net : cloudFlareNetworks) {
            final SubnetUtils utils = new SubnetUtils(net);
            utils.setInclusiveHostCount(true);

            final boolean isInRange = utils.getInfo().isInRange(ip);

            if (isInRange) return true;
        }

        return false;
    }

    // Without a live proxy only a warning is logged and the domain's failed state stays as it is.
    void updateDomain(Domain domain, boolean force) {
        final Optional<Proxy> proxy = proxies.getProxyToAssignDomain(domain.getCustomerId());
        if (proxy.isPresent()) {
            logger.info("Assign {} to {}", domain, proxy);
            registrars.assignProxyToDomain(proxy.get(), domain, force);
        } else {
            logger.warn("{}: No proxy found for to assign", domain);
        }
    }

    // Takes the domain from the cache or loads it; putIfAbsent returns any instance another thread
    // stored first, and that instance is used. Waits while a check of the domain is running, then
    // checks with force and always writes the full status. Returns empty when the domain is
    // unknown or the wait is interrupted.
    public Optional<Domain> verifyDomainById(int domainId) {
        Domain domain = domainsById.get(domainId);
        if (domain == null) {
            final Optional<Domain> domainOpt = dao.getDomain(domainId);

            if (!domainOpt.isPresent()) {
                logger.error("Domain (ID: {}) not found.", domainId);
                return Optional.empty();
            } else {
                domain = domainsById.putIfAbsent(domainId, domainOpt.get());
                if (domain == null) domain = domainOpt.get();
            }
        }

        //  could be in progress already
        while (domainsInValidation.contains(domain.getDomainId())) {
            // wait(1000) wakes at least every second to test the set again.
            synchronized (domainsInValidation) {
                try {
                    domainsInValidation.wait(1000);
                } catch (InterruptedException e) {
                    return Optional.empty();
                }
            }
        }
        //  set in progress flag
        domainsInValidation.add(domain.getDomainId());
        try {
            doDomainValidationRoutine(domain, true);

            dao.updateDomainStatus(domain);

            return Optional.of(domain);
        } finally {
            // Clears the busy flag even when validation or the DAO write throws.
            domainsInValidation.remove(domain.getDomainId());
        }
    }

    // Waits like verifyDomainById, storing the "in progress" text in the domain's verify message
    // meanwhile, but does not add the id to domainsInValidation and writes nothing through the
    // DAO. The returned future completes normally even when validation throws, because completion
    // sits in finally.
    CompletableFuture<Void> verifyDomain(Domain domain) {
        //  could be in progress already
        while (domainsInValidation.contains(domain.getDomainId())) {
            final String message = String.format("Domain (ID: %d, Name: %s) validation is in progress already.", domain.getDomainId(), domain.getDomainName());
            logger.warn(message + " Waiting 1 sec.");
            // This message stays on the domain unless the later validation overwrites it.
            domain.setVerifyMessage(message);

            synchronized (domainsInValidation) {
                try {
                    domainsInValidation.wait(1000);
                } catch (InterruptedException e) {
                    return CompletableFuture.failedFuture(e);
                }
            }
        }

        final CompletableFuture<Void> future = new CompletableFuture<>();
        executor.execute(() -> {
            try {
                doDomainValidationRoutine(domain, true);
            } catch (Exception e1) {
                logger.error("{}: validation failed.", domain, e1);
            } finally {
                future.complete(null);
            }
        });

        return future;
    }

    // Starts a check for each domain, then waits for all of them at most 12 seconds in total;
    // after a timeout it only logs, and checks still running keep going on the pool.
    public void verifyDomains(List<Domain> domains) {
        if (domains.isEmpty()) return;

        final List<CompletableFuture<Void>> futures = new ArrayList<>();
        for(Domain domain: domains) {
            futures.add(verifyDomain(domain));
        }

        try {
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).get(12, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException ex) {
            logger.warn("verifyDomains: completed with timeout", ex);
        }
    }

    @PreDestroy
    public void release() {
        // Stops ticks first so no new tasks are queued; shutdown lets queued and running tasks
        // finish.
        domainCheckTimer.cancel();
        executor.shutdown();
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

    public RegistrarsService getRegistrars() {
        return registrars;
    }

    @Autowired
    public void setRegistrars(RegistrarsService registrars) {
        this.registrars = registrars;
    }

    @Autowired
    public void setProxies(ProxiesService proxies) {
        this.proxies = proxies;
    }

    // Standalone check of the SubnetUtils range test used by isCloudFlareIp; prints true for the
    // network address itself because of inclusive host count.
    public static void main(String[] args) {
        String net = "188.114.96.0/20";
        String ip = "188.114.96.0";

        final SubnetUtils utils = new SubnetUtils(net);
        utils.setInclusiveHostCount(true);

        final boolean isInRange = utils.getInfo().isInRange(ip);

        System.out.println("isInRange: " + isInRange);

    }
}
