/*
 * Caches proxies read from the DAO, indexes them by customer id and IP, and periodically checks
 * each one with ProxyChecker, storing the outcome as its status. Each timer tick first reloads
 * when the reload interval has passed, then starts checks for due proxies, up to the configured
 * number running at once. Lookups used to place domains read a volatile index that a reload
 * replaces whole. Proxies with no customer id sit under key -1 and serve customers that have no
 * proxies of their own.
 */
package upm.smsplatform.mobius.proxies.services;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

import upm.smsplatform.mobius.proxies.checkers.ProxyChecker;
import upm.smsplatform.mobius.proxies.config.Configuration;
import upm.smsplatform.mobius.proxies.dao.Dao;
import upm.smsplatform.mobius.proxies.dao.entities.Proxy;

@Component("proxies")
@Qualifier("proxies")
@DependsOn({"configuration", "dao"})
public class ProxiesService {
    private static final Logger logger = LogManager.getLogger(ProxiesService.class.getName());
    Configuration configuration;
    Dao dao;
    final Map<Integer, Proxy> proxiesById = new ConcurrentHashMap<>();
    // Replaced as a whole on reload and its inner maps are not changed after publication, so
    // readers see either the old or the new index; the initial empty map makes lookups before the
    // first load return nothing.
    volatile Map<Integer, Map<String, List<Proxy>>> proxiesByCustomerIdByIp = Map.of();
    final Random random = new Random();
    final ExecutorService executor = Executors.newCachedThreadPool();
    final Timer proxyCheckTimer = new Timer("ProxiesService");
    int proxyCheckInterval;
    // One day back so the first tick reloads when the reload interval is under a day.
    Instant lastDatabaseRead = Instant.now().minus(1, ChronoUnit.DAYS);

    // Ids of proxies with a check queued or running; it limits concurrency and stops a proxy being
    // submitted twice.
    final Set<Integer> proxiesInProgress = ConcurrentHashMap.newKeySet();

    @PostConstruct
    public void init() {
        proxyCheckInterval = (Integer) ((Map) configuration.getProxiesConfiguration().get("proxy_checker")).get("check_interval");

        proxyCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                doCheckProxies();
            }
        }, 0, Duration.ofSeconds(configuration.getProxiesServiceTimerTickSeconds()).toMillis());
    }

    @PreDestroy
    public void release() {
        proxyCheckTimer.cancel();
        executor.shutdown();
    }

    // Falls back to the shared -1 index only when the customer has no entry at all: a customer
    // with proxies on other IPs gets an empty list for an unknown IP.
    public List<Proxy> getProxiesByCustomerIdAndIp(int customerId, String ip) {
        Map<String, List<Proxy>> ipMap = proxiesByCustomerIdByIp.get(customerId);
        if (ipMap == null) ipMap = proxiesByCustomerIdByIp.get(-1);
        if (ipMap == null) return List.of();

        return ipMap.getOrDefault(ip, List.of());
    }

    // Gathers OK proxies (case-insensitive) across all IPs of the chosen index and picks one
    // uniformly at random; empty when none is OK.
    public Optional<Proxy> getProxyToAssignDomain(int customerId) {
        Map<String, List<Proxy>> proxiesByIp = proxiesByCustomerIdByIp.get(customerId);
        if (proxiesByIp == null) proxiesByIp = proxiesByCustomerIdByIp.get(-1);
        if (proxiesByIp == null) return Optional.empty();

        final ArrayList<Proxy> alive = new ArrayList<>();
        proxiesByIp.values().stream().forEach(l -> l.stream().filter(p -> p.getStatus().equalsIgnoreCase("OK")).forEach(p -> alive.add(p)));

        if (alive.isEmpty()) return Optional.empty();
        else return Optional.of(alive.get(random.nextInt(alive.size())));
    }

    void addToProxiesByCustomerIdByIp(Map<Integer, Map<String, List<Proxy>>> byCustomerIdMap, Proxy proxy) {
        // Proxies without a customer id go under -1, the fallback key read by the lookup methods.
        final int key = proxy.getCustomerId() != null ? proxy.getCustomerId() : -1;

        final Map<String, List<Proxy>> ipMap = byCustomerIdMap.computeIfAbsent(key, k -> new HashMap<>());
        final List<Proxy> pList = ipMap.computeIfAbsent(proxy.getProxyIp(), k -> new ArrayList<>());
        pList.add(proxy);
    }

    // On failure the checker's message becomes the status, so any status other than "OK" means not
    // alive. An exception is only logged, and the DAO write is then skipped.
    void verifyProxy(Proxy proxy) {
        try {
            final ProxyChecker proxyChecker = new ProxyChecker(proxy);
            final ProxyChecker.ProxyCheckResult result = proxyChecker.check();
            if (result.status()) {
                proxy.setStatus("OK");
            } else {
                proxy.setStatus(result.message());
            }
            proxy.setLastCheckTime(Timestamp.from(Instant.now()));

            if (logger.isDebugEnabled()) logger.debug("{}: verify proxy.", proxy);

            dao.updateProxyStatus(proxy);
        } catch (Exception ex) {
            logger.error("{}: Check proxies verify_proxy error.", proxy, ex);
        }
    }

    void loadProxiesUpdate(Instant now) {
        try {
            // A failed read leaves lastDatabaseRead unchanged, so the next tick retries.
            if (Duration.between(lastDatabaseRead, now).getSeconds() > configuration.getProxiesServiceDataReloadIntervalSeconds()) {
                final HashSet<Integer> proxiesToRemove = new HashSet<>(proxiesById.keySet());
                final HashMap<Integer, Map<String, List<Proxy>>> proxiesByCustomerIdByIpMap = new HashMap<>();

                final List<Proxy> proxies = dao.getProxies();
                proxies.forEach(p -> {
                    proxiesToRemove.remove(p.getProxyId());
                    // add new or update existing proxy
                    Proxy proxy = proxiesById.putIfAbsent(p.getProxyId(), p);
                    // An existing instance keeps its status and lastCheckTime and takes only name
                    // and IP from the database.
                    if (proxy == null) proxy = p;
                    else {
                        proxy.setProxyName(p.getProxyName());
                        proxy.setProxyIp(p.getProxyIp());
                    }

                    // The index holds the cached instances, so status changes made by verifyProxy
                    // show through the lookups.
                    addToProxiesByCustomerIdByIp(proxiesByCustomerIdByIpMap, proxy);
                });

                // remove proxies which are not present in database
                proxiesToRemove.forEach(proxiesById::remove);

                // replace whole byCustomerId and byIp map
                proxiesByCustomerIdByIp = proxiesByCustomerIdByIpMap;

                lastDatabaseRead = now;
            }
        } catch (Exception ex) {
            logger.error("Load proxies updates failed.", ex);
        }
    }

    void doCheckProxies() {
        try {
            final Instant now = Instant.now();
            loadProxiesUpdate(now);

            // Selects proxies never checked or checked longer ago than the interval, never-checked
            // first, then oldest; the limit is the number of free slots, e.g. 10 allowed with 7
            // running starts at most 3.
            if (proxiesInProgress.size() < configuration.getProxiesServiceNumberOfSimultaneousRequests())
                proxiesById.values().stream().
                    filter(p -> !proxiesInProgress.contains(p.getProxyId()) && (p.getLastCheckTime() == null || Duration.between(p.getLastCheckTime().toInstant(), now).getSeconds() > proxyCheckInterval)).
                    sorted((a, b) -> a.getLastCheckTime() == b.getLastCheckTime() ? 0 : a.getLastCheckTime() == null ? -1 : b.getLastCheckTime() == null ? 1 : a.getLastCheckTime().compareTo(b.getLastCheckTime())).
                    limit(configuration.getProxiesServiceNumberOfSimultaneousRequests() - proxiesInProgress.size()).
                    forEach(p -> {
                        // Marked before submission so the next tick does not submit the same proxy
                        // again.
                        proxiesInProgress.add(p.getProxyId());
                        executor.execute(() -> {
                            verifyProxy(p);
                            // Always reached, because verifyProxy catches its own exceptions.
                            proxiesInProgress.remove(p.getProxyId());
                        });
                    });
        } catch (Exception ex) {
            logger.error("Check proxies error", ex);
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
}
