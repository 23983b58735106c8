/*
 * Reads proxies, domains and registrar accounts from PostgreSQL through a pooled data source, and
 * queues proxy and domain status changes that a background thread writes in batches. The update
 * methods only add the entity to a pending set under this object's monitor and may wake the
 * thread. The thread holds the same monitor, turns each non-empty set into a JDBC batch, then
 * waits for the configured interval. A failed batch puts its entities back for the next round.
 * init needs the injected configuration; release stops the loop and closes the pool.
 */
package upm.smsplatform.mobius.proxies.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

import upm.commons.jdbc.SimpleDbDao;
import upm.commons.jdbc.SimpleDbQuery;
import upm.commons.jdbc.State;
import upm.smsplatform.mobius.proxies.config.Configuration;
import upm.smsplatform.mobius.proxies.dao.entities.Domain;
import upm.smsplatform.mobius.proxies.dao.entities.Proxy;
import upm.smsplatform.mobius.proxies.dao.entities.RegistrarAccount;

@Component("dao")
@Qualifier("dao")
@DependsOn("configuration")
public class Dao extends SimpleDbDao {
  private final Logger logger = LogManager.getLogger(getClass().getName());

  /**
   * The pool gets only its driver in the constructor; URL, credentials and size are set in init,
   * once the configuration has been injected.
   */
  private final BasicDataSource dataSource = new BasicDataSource();
  private Configuration config;

  public Dao() {
    dataSource.setDriverClassName("org.postgresql.Driver");
  }

  /**
   * Pending writes, all read and changed only under the Dao monitor; an entity queued again before
   * a flush is held once if its equals says so.
   */
  private final Set<Proxy> proxiesToSync = new HashSet<>();
  private final Set<Domain> domainsToSync = new HashSet<>();
  /**
   * Kept apart from domainsToSync because its flush writes only timestamp, IP and last-valid time,
   * leaving verify result, message and blocked as they are.
   */
  private final Set<Domain> domainsTsAndIpToSync = new HashSet<>();

  /**
   * Read at the top of each loop pass; set true in init just before the thread starts and false in
   * release.
   */
  private boolean running = false;

  // Flushes pending status updates periodically, or earlier when notified of new data
  private final Thread thread = new Thread(() -> {
    while (running) {
      try {
        // The save methods are entered with this monitor already held (reentrant), so update calls
        // from other threads block until the current flush has finished.
        synchronized (Dao.this) {
          if (!proxiesToSync.isEmpty()) {
            saveProxiesStatus();
          }
          if (!domainsToSync.isEmpty()) {
            saveDomainsStatus();
          }
          if (!domainsTsAndIpToSync.isEmpty()) {
            saveDomainsTsAndIp();
          }
          // Releases the monitor while waiting and returns after the interval, e.g. 30 seconds
          // gives 30000 ms, or earlier on notify from an update method or notifyAll from release.
          Dao.this.wait(Duration.ofSeconds(config.getDaoDataFlushIntervalSeconds()).toMillis());
        }
      } catch (Exception e) {
        logger.error("DAO thread error", e);
      }
    }
  }, "DAO thread");

  @PostConstruct
  public void init() {
    fireStateChanged(State.Initialization);
    logger.info("Initializing {}", getClass());
    // currentSchema gets the whole search path: schemas a and b give currentSchema=a,b,public.
    dataSource.setUrl(String.format("jdbc:postgresql://%s:%d/%s?currentSchema=%s",
        config.getDbHost(), config.getDbPort(), config.getDbDatabase(), buildSearchPath()));
    dataSource.setUsername(config.getDbUser());
    dataSource.setPassword(config.getDbPassword());
    // Idle limit equals total limit, so returned connections stay pooled up to the full pool size.
    dataSource.setMaxIdle(config.getDatabaseMaxConnections());
    dataSource.setMaxTotal(config.getDatabaseMaxConnections());
    super.setDataSource(dataSource);
    fireStateChanged(State.Initialized);

    // Set before start so the thread's first check of running passes.
    running = true;
    thread.start();
  }

  @PreDestroy
  @Override
  public void release() {
    // Clearing running and notifying under the monitor wakes a waiting flush thread, which then
    // leaves its loop at the next check of running.
    synchronized (Dao.this) {
      running = false;
      Dao.this.notifyAll();
    }
    try {
      dataSource.close();
    } catch (SQLException ex) {
      logger.error("Error closing DB connection.", ex);
    }
    super.release();
  }

  private String buildSearchPath() {
    return String.format("%s,%s,public", config.getDbMobiusSchema(), config.getDbMasterSchema());
  }

  @Autowired
  public void setConfig(Configuration config) {
    this.config = config;
  }

  public List<Proxy> getProxies() throws SQLException {
    try (SimpleDbQuery query = createQuery()) {
      // Only rows whose enabled column is true.
      return query.select(Proxy.class, "enabled = true");
    }
  }

  /**
   * Queues instead of writing: the change reaches the table at the next flush, at once only when
   * notify-on-new-data is enabled, otherwise when the current wait ends.
   */
  public void updateProxyStatus(Proxy proxy) {
    synchronized (Dao.this) {
      proxiesToSync.add(proxy);
      if (config.isDaoNotifyOnNewData()) {
        // notify is enough because the flush thread is the only code that waits on this monitor.
        Dao.this.notify();
      }
    }
  }

  private void saveProxiesStatus() {
    List<Proxy> proxies;
    synchronized (Dao.this) {
      // Copies, then empties the set, so entries added after this point belong to the next flush.
      proxies = proxiesToSync.stream().toList();
      proxiesToSync.clear();
    }
    try (Connection connection = dataSource.getConnection();
         PreparedStatement stmt = connection.prepareStatement(
             "update shortlink_proxy set status = ?, last_check_time = ? where proxy_id = ?")) {
      for (Proxy proxy : proxies) {
        stmt.setString(1, proxy.getStatus());
        stmt.setTimestamp(2, proxy.getLastCheckTime());
        stmt.setInt(3, proxy.getProxyId());
        stmt.addBatch();
      }
      // One update per queued proxy, sent as a single batch; a proxy_id with no row changes
      // nothing.
      stmt.executeBatch();
    } catch (SQLException ex) {
      logger.error("Cannot save proxies.", ex);
      synchronized (Dao.this) {
        // On failure the whole snapshot is re-queued and retried on the next pass.
        proxiesToSync.addAll(proxies);
      }
    }
  }

  public List<Domain> getDomains() throws SQLException {
    try (SimpleDbQuery query = createQuery()) {
      // Usable domains, grouped by registrar account and, within each account, most recently used
      // first.
      return query.select(Domain.class, "not blocked and enabled", "domain_registrar_account_id, last_use_ts desc");
    }
  }

  public Optional<Domain> getDomain(int domainId) {
    try (SimpleDbQuery query = createQuery()) {
      // Empty when no row matches or the query fails; the failure is only logged.
      return query.select(Domain.class, "domain_id = ?", new Object[]{domainId}).stream().findFirst();
    } catch (SQLException ex) {
      logger.error("Cannot get domain.", ex);
      return Optional.empty();
    }
  }

  public void updateDomainStatus(Domain domain) {
    synchronized (Dao.this) {
      domainsToSync.add(domain);
      if (config.isDaoNotifyOnNewData()) {
        Dao.this.notify();
      }
    }
  }

  private void saveDomainsStatus() {
    List<Domain> domains;
    synchronized (Dao.this) {
      domains = domainsToSync.stream().toList();
      domainsToSync.clear();
    }
    // last_valid_ts takes verify_ts only when verification succeeded; e.g. verifyResult false
    // moves verify_ts but leaves last_valid_ts unchanged. dns_ip text is cast to inet by the
    // database.
    try (Connection connection = dataSource.getConnection();
         PreparedStatement stmt = connection.prepareStatement("""
             update shortlink_domain
             set verify_result=?, verify_message=?, verify_ts = ?, dns_ip = ?::inet,
                 last_valid_ts = (case when ? = TRUE then ? else last_valid_ts end),
                 blocked = ?
             where domain_id = ?
             """)) {
      for (Domain domain : domains) {
        stmt.setBoolean(1, domain.isVerifyResult());
        stmt.setString(2, domain.getVerifyMessage());
        stmt.setTimestamp(3, domain.getVerifyTs());
        stmt.setString(4, domain.getDnsIp());
        // Parameters 5 and 6 repeat the verify result and timestamp for the CASE expression.
        stmt.setBoolean(5, domain.isVerifyResult());
        stmt.setTimestamp(6, domain.getVerifyTs());
        stmt.setBoolean(7, domain.isBlocked());
        stmt.setInt(8, domain.getDomainId());
        stmt.addBatch();
      }
      stmt.executeBatch();
    } catch (SQLException ex) {
      logger.error("Cannot save domains.", ex);
      synchronized (Dao.this) {
        domainsToSync.addAll(domains);
      }
    }
  }

  public void updateDomainTsAndIp(Domain domain) {
    synchronized (Dao.this) {
      domainsTsAndIpToSync.add(domain);
      if (config.isDaoNotifyOnNewData()) {
        Dao.this.notify();
      }
    }
  }

  private void saveDomainsTsAndIp() {
    List<Domain> domains;
    synchronized (Dao.this) {
      domains = domainsTsAndIpToSync.stream().toList();
      domainsTsAndIpToSync.clear();
    }
    try (Connection connection = dataSource.getConnection();
         PreparedStatement stmt = connection.prepareStatement("""
             update shortlink_domain
             set verify_ts = ?,
                 dns_ip = ?::inet,
                 last_valid_ts = (case when ? = TRUE then ? else last_valid_ts end)
             where domain_id = ?
             """)) {
      for (Domain domain : domains) {
        stmt.setTimestamp(1, domain.getVerifyTs());
        stmt.setString(2, domain.getDnsIp());
        // Here verifyResult only decides whether last_valid_ts advances; the verify_result column
        // is not written.
        stmt.setBoolean(3, domain.isVerifyResult());
        stmt.setTimestamp(4, domain.getVerifyTs());
        stmt.setInt(5, domain.getDomainId());
        stmt.addBatch();
      }
      stmt.executeBatch();
    } catch (SQLException ex) {
      logger.error("Cannot save domains.", ex);
      synchronized (Dao.this) {
        domainsTsAndIpToSync.addAll(domains);
      }
    }
  }

  public List<RegistrarAccount> getRegistrarAccounts() throws SQLException {
    try (SimpleDbQuery query = createQuery()) {
      // Only accounts that are not suspended.
      return query.select(RegistrarAccount.class, "not suspended");
    }
  }

  public void updateRegistrarAccountSuspended(int registrarAccountId, boolean suspended) {
    // Runs at once, not through the queue; errors are logged and swallowed, so callers cannot tell
    // whether the row changed.
    try (SimpleDbQuery query = createQuery()) {
      query.execute("update shortlink_registrar_account set suspended = ? where registrar_account_id = ?",
          new Object[]{suspended, registrarAccountId});
    } catch (SQLException ex) {
      logger.error("(ID:{}), Cannot update registrar account.", registrarAccountId, ex);
    }
  }
}
