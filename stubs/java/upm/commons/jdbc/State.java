/*
 * Stand-in for the maker's JDBC helper library (upm.commons.jdbc), which no registry serves:
 * the life-cycle states a DAO reports through SimpleDbDao.fireStateChanged.
 */
package upm.commons.jdbc;

public enum State {
    Initialization, Initialized
}
