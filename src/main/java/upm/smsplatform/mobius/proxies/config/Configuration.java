/*
 * Gathers the service's settings from two sources: tunables injected from Spring properties
 * through @Value, each with a built-in default, and two YAML files read once in init. The database
 * file supplies connection fields and schema names. The proxies file is kept whole as a nested map
 * for other beans to read. Because init runs after property injection, the paths it opens are the
 * ones set by proxies.db.config_file and proxies.config_file. Any read or parse failure is
 * rethrown unchecked, so the bean fails to start instead of running with partial settings.
 */
package upm.smsplatform.mobius.proxies.config;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.yaml.snakeyaml.Yaml;

@Component("configuration")
@Qualifier("configuration")
public class Configuration {

    final Logger logger = LogManager.getLogger(getClass().getName());

    /**
     * The connection fields stay null until loadDbConfig finds a non-blank value for them in the
     * database YAML.
     */
    private String dbHost;
    /**
     * Not read from the YAML file; only this default or the setter sets it.
     */
    private int dbPort = 5432;
    private String dbUser;
    private String dbPassword;
    private String dbDatabase;
    private String dbMobiusSchema;
    private String dbMasterSchema;

    // Proxies and endpoints configuration
    private Map<String, Object> proxiesConfiguration;

    @Value("${proxies.db.max_connections:12}")
    private int databaseMaxConnections = 12;
    /**
     * The path is opened in init, after injection, so a property override takes effect before the
     * file is read.
     */
    @Value("${proxies.db.config_file:/etc/upm/ds.yml}")
    private String databaseConfigurationFile = "/etc/upm/ds.yml";

    @Value("${proxies.config_file:/etc/upm/proxies.yml}")
    private String proxiesConfigurationFile = "/etc/upm/proxies.yml";

    @Value("${proxies.domain_registrar.executor_threads:10}")
    private int domainRegistrarExecutorThreads = 10;
    /**
     * Tick, reload and concurrency settings for the domains and proxies services; this class only
     * stores them.
     */
    @Value("${proxies.domains.timer_tick_seconds:1}")
    private int domainsServiceTimerTickSeconds = 1;
    @Value("${proxies.domains.data_reload_interval_seconds:10}")
    private int domainsServiceDataReloadIntervalSeconds = 10;
    @Value("${proxies.domains.number_of_simultaneous_requests:100}")
    private int domainsServiceNumberOfSimultaneousRequests = 100;
    @Value("${proxies.proxies.timer_tick_seconds:1}")
    private int proxiesServiceTimerTickSeconds = 1;
    @Value("${proxies.proxies.data_reload_interval_seconds:10}")
    private int proxiesServiceDataReloadIntervalSeconds = 10;
    @Value("${proxies.proxies.number_of_simultaneous_requests:100}")
    private int proxiesServiceNumberOfSimultaneousRequests = 100;

    /**
     * DAO flush and notify settings, likewise only stored and exposed through getters and setters.
     */
    @Value("${proxies.dao.data_flush_interval_seconds:5}")
    private int daoDataFlushIntervalSeconds = 5;
    @Value("${proxies.dao.notify_on_new_data:true}")
    private boolean daoNotifyOnNewData = true;

    /**
     * Expects two top-level maps: "mobius" (host, database, user, password, schema) and
     * "sms_master" (schema). For example, mobius: {host: db1, schema: m} sets only dbHost and
     * dbMobiusSchema and leaves the rest null. A missing section is skipped.
     */
    private void loadDbConfig() {
        logger.info("Initializing loadDbConfig");
        try (InputStream inputStream = new FileInputStream(databaseConfigurationFile)) {
            Yaml yaml = new Yaml();
            Map<String, Object> data = yaml.load(inputStream);
            // These casts are unchecked. A section that is not a map, or a value that is not a
            // string such as a numeric password, throws ClassCastException, which the catch below
            // turns into a startup failure. An empty file makes data null and fails the same way.
            Map<String, String> mobius = (Map<String, String>) data.get("mobius");
            Map<String, String> sms_master = (Map<String, String>) data.get("sms_master");
            if (mobius != null) {
                String host = mobius.get("host");
                // A blank or missing value keeps the current field value rather than clearing it.
                if (Strings.isNotBlank(host)) {
                    this.dbHost = host;
                }
                String database = mobius.get("database");
                if (Strings.isNotBlank(database)) {
                    this.dbDatabase = database;
                }
                String user = mobius.get("user");
                if (Strings.isNotBlank(user)) {
                    this.dbUser = user;
                }
                String password = mobius.get("password");
                if (Strings.isNotBlank(password)) {
                    this.dbPassword = password;
                }
                String mobius_schema = mobius.get("schema");
                if (Strings.isNotBlank(mobius_schema)) {
                    this.dbMobiusSchema = mobius_schema;
                }
            }
            if (sms_master != null) {
                String sms_master_schema = sms_master.get("schema");
                if (Strings.isNotBlank(sms_master_schema)) {
                    this.dbMasterSchema = sms_master_schema;
                }
            }
        } catch (Exception ex) {
            logger.error("Cannot read database configuration file.", ex);
            throw new RuntimeException("Cannot read database configuration file.", ex);
        }
    }

    /**
     * No keys are checked here; the structure is left to readers of getProxiesConfiguration.
     */
    private void loadProxiesConfig() {
        logger.info("Initializing loadProxiesConfig");
        try (InputStream inputStream = new FileInputStream(proxiesConfigurationFile)) {
            Yaml yaml = new Yaml();
            this.proxiesConfiguration = yaml.load(inputStream);
        } catch (Exception ex) {
            logger.error("Cannot read proxies configuration file.", ex);
            throw new RuntimeException("Cannot read proxies configuration file.", ex);
        }
    }

    // Load configuration after constructing the bean.
    @PostConstruct
    public void init() {
        this.loadDbConfig();
        this.loadProxiesConfig();
    }

    public String getDbHost() {
        return dbHost;
    }

    public void setDbHost(String dbHost) {
        this.dbHost = dbHost;
    }

    public int getDbPort() {
        return dbPort;
    }

    public void setDbPort(int dbPort) {
        this.dbPort = dbPort;
    }

    public String getDbUser() {
        return dbUser;
    }

    public void setDbUser(String dbUser) {
        this.dbUser = dbUser;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    public String getDbDatabase() {
        return dbDatabase;
    }

    public void setDbDatabase(String dbDatabase) {
        this.dbDatabase = dbDatabase;
    }

    public int getDatabaseMaxConnections() {
        return databaseMaxConnections;
    }

    public void setDatabaseMaxConnections(int databaseMaxConnections) {
        this.databaseMaxConnections = databaseMaxConnections;
    }

    public String getDatabaseConfigurationFile() {
        return databaseConfigurationFile;
    }

    /**
     * Changing the path after init does not reload anything; the file is read only once, in init.
     */
    public void setDatabaseConfigurationFile(String databaseConfigurationFile) {
        this.databaseConfigurationFile = databaseConfigurationFile;
    }

    public String getDbMobiusSchema() {
        return dbMobiusSchema;
    }

    public void setDbMobiusSchema(String dbMobiusSchema) {
        this.dbMobiusSchema = dbMobiusSchema;
    }

    public String getDbMasterSchema() {
        return dbMasterSchema;
    }

    public void setDbMasterSchema(String dbMasterSchema) {
        this.dbMasterSchema = dbMasterSchema;
    }

    /**
     * Returns the map SnakeYAML built, not a copy, so a change made by one caller is seen by every
     * reader. There is no setter, so only init fills it.
     */
    public Map<String, Object> getProxiesConfiguration() {
        return proxiesConfiguration;
    }

    public String getProxiesConfigurationFile() {
        return proxiesConfigurationFile;
    }

    /**
     * As with the database path, changing this after init has no effect until init runs again.
     */
    public void setProxiesConfigurationFile(String proxiesConfigurationFile) {
        this.proxiesConfigurationFile = proxiesConfigurationFile;
    }

    public int getDomainRegistrarExecutorThreads() {
        return domainRegistrarExecutorThreads;
    }

    public void setDomainRegistrarExecutorThreads(int domainRegistrarExecutorThreads) {
        this.domainRegistrarExecutorThreads = domainRegistrarExecutorThreads;
    }

    public int getDomainsServiceTimerTickSeconds() {
        return domainsServiceTimerTickSeconds;
    }

    public void setDomainsServiceTimerTickSeconds(int domainsServiceTimerTickSeconds) {
        this.domainsServiceTimerTickSeconds = domainsServiceTimerTickSeconds;
    }

    public int getDomainsServiceDataReloadIntervalSeconds() {
        return domainsServiceDataReloadIntervalSeconds;
    }

    public void setDomainsServiceDataReloadIntervalSeconds(int domainsServiceDataReloadIntervalSeconds) {
        this.domainsServiceDataReloadIntervalSeconds = domainsServiceDataReloadIntervalSeconds;
    }

    public int getDomainsServiceNumberOfSimultaneousRequests() {
        return domainsServiceNumberOfSimultaneousRequests;
    }

    public void setDomainsServiceNumberOfSimultaneousRequests(int domainsServiceNumberOfSimultaneousRequests) {
        this.domainsServiceNumberOfSimultaneousRequests = domainsServiceNumberOfSimultaneousRequests;
    }

    public int getProxiesServiceTimerTickSeconds() {
        return proxiesServiceTimerTickSeconds;
    }

    public void setProxiesServiceTimerTickSeconds(int proxiesServiceTimerTickSeconds) {
        this.proxiesServiceTimerTickSeconds = proxiesServiceTimerTickSeconds;
    }

    public int getProxiesServiceDataReloadIntervalSeconds() {
        return proxiesServiceDataReloadIntervalSeconds;
    }

    public void setProxiesServiceDataReloadIntervalSeconds(int proxiesServiceDataReloadIntervalSeconds) {
        this.proxiesServiceDataReloadIntervalSeconds = proxiesServiceDataReloadIntervalSeconds;
    }

    public int getProxiesServiceNumberOfSimultaneousRequests() {
        return proxiesServiceNumberOfSimultaneousRequests;
    }

    public void setProxiesServiceNumberOfSimultaneousRequests(int proxiesServiceNumberOfSimultaneousRequests) {
        this.proxiesServiceNumberOfSimultaneousRequests = proxiesServiceNumberOfSimultaneousRequests;
    }

    public int getDaoDataFlushIntervalSeconds() {
        return daoDataFlushIntervalSeconds;
    }

    public void setDaoDataFlushIntervalSeconds(int daoDataFlushIntervalSeconds) {
        this.daoDataFlushIntervalSeconds = daoDataFlushIntervalSeconds;
    }

    public boolean isDaoNotifyOnNewData() {
        return daoNotifyOnNewData;
    }

    public void setDaoNotifyOnNewData(boolean daoNotifyOnNewData) {
        this.daoNotifyOnNewData = daoNotifyOnNewData;
    }
}
