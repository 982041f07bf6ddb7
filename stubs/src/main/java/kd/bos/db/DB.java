/*
 * Each call opens a new connection to one named H2 memory database, which DB_CLOSE_DELAY=-1 keeps
 * alive between connections; routes and algo keys are ignored.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;

/**
 * Stand-in of the host platform (kd.bos): SQL on one in-memory H2 database shared by every route.
 * At first use it runs aidb.sql (the project's tables) and meta.sql (the host's tables).
 */
public class DB {

    private static final String URL = "jdbc:h2:mem:aicc;DB_CLOSE_DELAY=-1";
    /**
     * Ids start at the current milliseconds times 1000 and rise by one per call, whatever the
     * table name.
     */
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    private static boolean initialized;

    private DB() {
    }

    public static synchronized Connection getConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(URL);
        if (!initialized) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("RUNSCRIPT FROM 'classpath:/aidb.sql'");
                statement.execute("RUNSCRIPT FROM 'classpath:/meta.sql'");
                statement.execute("SET REFERENTIAL_INTEGRITY FALSE");
            }
            initialized = true;
        }
        return connection;
    }

    public static long genLongId(String tableName) {
        return IDS.incrementAndGet();
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = getConnection(); PreparedStatement statement = prepare(connection, sql, params);
             ResultSet resultSet = statement.executeQuery()) {
            return handler.handle(resultSet);
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (Connection connection = getConnection(); PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(rows(sql, params));
    }

    /** The rows of a query, each by lower-case column label. */
    public static List<Map<String, Object>> rows(String sql, Object[] params) {
        return query(null, sql, params, resultSet -> {
            ResultSetMetaData meta = resultSet.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (resultSet.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), resultSet.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            // Dates are bound as SQL timestamps.
            statement.setObject(i + 1, value instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) value).getTime()) : value);
        }
        return statement;
    }
}
