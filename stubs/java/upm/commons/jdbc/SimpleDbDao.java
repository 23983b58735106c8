/*
 * Stand-in for the maker's JDBC helper library (upm.commons.jdbc), which no registry serves:
 * base of a DAO that holds a data source and opens queries on it.
 */
package upm.commons.jdbc;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleDbDao {
    private static final Logger logger = LogManager.getLogger(SimpleDbDao.class.getName());

    private DataSource dataSource;

    protected void fireStateChanged(State state) {
        logger.debug("{}: state {}", getClass().getName(), state);
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public SimpleDbQuery createQuery() {
        return new SimpleDbQuery(dataSource);
    }

    public void release() {
        dataSource = null;
    }
}
