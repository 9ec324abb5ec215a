package syvodex.lib.finance.trading.indicators.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;

/**
 * H2 as a driver whose prepared statements describe their results with empty metadata (no
 * columns) even for INSERT, as some drivers do; everything else is H2's own.
 */
public class EmptyMetaDataDriver extends org.h2.Driver {
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Connection c = super.connect(url, info);
        ResultSetMetaData empty = (ResultSetMetaData) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ResultSetMetaData.class}, (p, m, a) -> "getColumnCount".equals(m.getName()) ? 0 : null);
        return (Connection) wrap(c, Connection.class, (m, r) -> !(r instanceof PreparedStatement) ? r
                : wrap(r, PreparedStatement.class, (m2, r2) -> "getMetaData".equals(m2.getName()) ? empty : r2));
    }

    private interface After {
        Object result(java.lang.reflect.Method m, Object returned);
    }

    /** A proxy of target's interface whose calls return after.result of target's own answer. */
    private static Object wrap(Object target, Class<?> type, After after) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            try {
                return after.result(m, m.invoke(target, a));
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }
}
