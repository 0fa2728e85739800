// Stand-in for StarRocks: a JDBC driver for jdbc:starrocks-standin:<db>.<view>,... that has the views
// its URL names and takes the two statements of StarRocksAdapter.
package standin;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StarRocksDriver implements Driver {
    private static final String PREFIX = "jdbc:starrocks-standin:";
    private static final Pattern REFRESH = Pattern.compile("REFRESH MATERIALIZED VIEW (\\S+) WITH ASYNC MODE", Pattern.CASE_INSENSITIVE);
    private static final List<String> STATES = List.of("PENDING", "RUNNING", "SUCCESS");
    /**
     * Each run's query id with the number of look-ups made of it.
     */
    private static final Map<String, Integer> RUNS = new ConcurrentHashMap<>();

    @Override
    public Connection connect(String url, Properties info) {
        if (!acceptsURL(url)) {
            return null;
        }
        Set<String> views = Set.of(url.substring(PREFIX.length()).split(","));
        return proxy(Connection.class, (method, args) -> switch (method) {
            case "createStatement" -> statement(views, null);
            case "prepareStatement" -> statement(views, (String) args[0]);
            case "isValid" -> true;
            default -> null;
        });
    }

    private static PreparedStatement statement(Set<String> views, String preparedSql) {
        Object[] parameter = new Object[1];
        return proxy(PreparedStatement.class, (method, args) -> switch (method) {
            case "setString" -> parameter[0] = args[1];
            case "executeQuery" -> execute(views, args == null ? preparedSql : (String) args[0], parameter[0]);
            default -> null;
        });
    }

    private static ResultSet execute(Set<String> views, String sql, Object queryId) throws SQLException {
        Matcher refresh = REFRESH.matcher(sql.trim());
        if (refresh.matches()) {
            if (!views.contains(refresh.group(1))) {
                throw new SQLException("materialized view " + refresh.group(1) + " does not exist");
            }
            String id = UUID.randomUUID().toString();
            RUNS.put(id, 0);
            return row(Map.of("QUERY_ID", id));
        }
        if (sql.contains("information_schema.task_runs")) {
            Integer lookUps = RUNS.computeIfPresent(String.valueOf(queryId), (id, count) -> count + 1);
            // Each look-up of a known id moves its run one state on: the first gives PENDING, the
            // second RUNNING, and the third and any later SUCCESS. StarRocks instead changes a
            // run's state as the refresh itself progresses, and this driver never reports FAILED
            // for a run.
            return row(lookUps == null ? null : Map.of("STATE", STATES.get(Math.min(lookUps, STATES.size()) - 1)));
        }
        throw new SQLException("statement not supported: " + sql);
    }

    /**
     * A result set of the one row given, or of none.
     */
    private static ResultSet row(Map<String, String> row) {
        boolean[] read = {row == null};
        return proxy(ResultSet.class, (method, args) -> switch (method) {
            case "next" -> !read[0] && (read[0] = true);
            // A label the row lacks, ERROR_MESSAGE included, gives null here, where a JDBC result
            // set throws SQLException for a column label it does not have.
            case "getString" -> row.get((String) args[0]);
            default -> null;
        });
    }

    private interface Handler {
        Object invoke(String method, Object[] args) throws SQLException;
    }

    /**
     * Answers the methods that the handler knows; the others do nothing and return null, false or 0.
     */
    private static <T> T proxy(Class<T> type, Handler handler) {
        return type.cast(Proxy.newProxyInstance(StarRocksDriver.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Object value = handler.invoke(method.getName(), args);
            Class<?> returned = method.getReturnType();
            return value != null || !returned.isPrimitive() || returned == void.class ? value : Array.get(Array.newInstance(returned, 1), 0);
        }));
    }

    @Override
    public boolean acceptsURL(String url) {
        return url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
