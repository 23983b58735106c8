/*
 * Stand-in for the maker's JDBC helper library (upm.commons.jdbc), which no registry serves:
 * runs SQL on one connection of the data source, taken at the first statement and closed with
 * the query. select reads the @Table of an entity class into its @Column fields.
 */
package upm.commons.jdbc;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import upm.commons.jdbc.annotation.Column;
import upm.commons.jdbc.annotation.Table;

public class SimpleDbQuery implements AutoCloseable {
    private final DataSource dataSource;
    private Connection connection;

    SimpleDbQuery(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public <T> List<T> select(Class<T> type, String where) throws SQLException {
        return select(type, where, null, new Object[0]);
    }

    public <T> List<T> select(Class<T> type, String where, String orderBy) throws SQLException {
        return select(type, where, orderBy, new Object[0]);
    }

    public <T> List<T> select(Class<T> type, String where, Object[] params) throws SQLException {
        return select(type, where, null, params);
    }

    /**
     * A null column leaves the field as the constructor left it, so a primitive keeps its default.
     */
    private <T> List<T> select(Class<T> type, String where, String orderBy, Object[] params) throws SQLException {
        List<Field> fields = Arrays.stream(type.getDeclaredFields())
            .filter(f -> f.isAnnotationPresent(Column.class)).toList();
        String sql = "select " + fields.stream().map(f -> f.getAnnotation(Column.class).name()).collect(Collectors.joining(", "))
            + " from " + type.getAnnotation(Table.class).name() + " where " + where
            + (orderBy != null ? " order by " + orderBy : "");
        try (PreparedStatement stmt = prepare(sql, params); ResultSet rs = stmt.executeQuery()) {
            List<T> rows = new ArrayList<>();
            while (rs.next()) {
                T row = type.getDeclaredConstructor().newInstance();
                for (Field field : fields) {
                    String column = field.getAnnotation(Column.class).name();
                    Object value = field.getType() == String.class ? rs.getString(column) : rs.getObject(column);
                    if (value != null) {
                        field.setAccessible(true);
                        field.set(row, value);
                    }
                }
                rows.add(row);
            }
            return rows;
        } catch (ReflectiveOperationException ex) {
            throw new SQLException("Cannot map " + type.getName(), ex);
        }
    }

    public int execute(String sql, Object[] params) throws SQLException {
        try (PreparedStatement stmt = prepare(sql, params)) {
            return stmt.executeUpdate();
        }
    }

    private PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        if (connection == null) {
            connection = dataSource.getConnection();
        }
        PreparedStatement stmt = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            stmt.setObject(i + 1, params[i]);
        }
        return stmt;
    }

    @Override
    public void close() throws SQLException {
        if (connection != null) {
            connection.close();
        }
    }
}
