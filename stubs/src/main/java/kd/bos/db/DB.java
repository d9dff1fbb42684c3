/*
 * Host stand-in: SQL on a route's database. Each route is an in-memory H2 database
 * (jdbc:h2:mem:<route>); when a route is first used, its schema db/<route>.sql on the class path
 * (shipped with the module's code) is run.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DB {

    private static final Map<String, Connection> CONNECTIONS = new ConcurrentHashMap<>();

    /** Stand-in support: the route's connection (created with its schema on first use). */
    public static synchronized Connection connection(DBRoute route) throws SQLException {
        Connection c = CONNECTIONS.get(route.getRouteKey());
        if (c == null) {
            c = DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey() + ";DB_CLOSE_DELAY=-1");
            try (InputStream in = DB.class.getResourceAsStream("/db/" + route.getRouteKey() + ".sql");
                    Statement st = c.createStatement()) {
                if (in != null) {
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                        if (!sql.isBlank()) {
                            st.execute(sql);
                        }
                    }
                }
            } catch (IOException e) {
                throw new SQLException(e);
            }
            CONNECTIONS.put(route.getRouteKey(), c);
        }
        return c;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        synchronized (DB.class) {
            try (PreparedStatement ps = connection(route).prepareStatement(sql)) {
                for (Object[] row : params) {
                    for (int i = 0; i < row.length; i++) {
                        ps.setObject(i + 1, row[i] instanceof java.util.Date && !(row[i] instanceof java.sql.Timestamp)
                            ? new java.sql.Timestamp(((java.util.Date) row[i]).getTime()) : row[i]);
                    }
                    ps.addBatch();
                }
                return ps.executeBatch();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
