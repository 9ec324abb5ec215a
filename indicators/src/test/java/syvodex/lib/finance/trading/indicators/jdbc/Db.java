package syvodex.lib.finance.trading.indicators.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.function.IntToDoubleFunction;

/**
 * Test tables in H2 in-memory databases. "bars" holds six bars as scalar columns (h, l, c, v and
 * k, a scalar that differs per row); "win" holds three rows of four-bar windows as DOUBLE
 * PRECISION ARRAY columns with k = id; "res" receives results.
 */
final class Db {
    static final String DRIVER = "org.h2.Driver";
    static final String EMPTY_META_DATA_DRIVER = EmptyMetaDataDriver.class.getName();
    static final double[] H = {10, 12, 11, 14, 13, 15};
    static final double[] L = {8, 9, 7.5, 11, 10, 12};
    static final double[] C = {9, 11, 10, 13, 12, 14.5};
    static final double[] V = {100, 150, 120, 200, 180, 160};
    static final int ROWS = 3;
    private static int count;

    private Db() {
    }

    static synchronized String url() {
        return "jdbc:h2:mem:jdbc" + (++count);
    }

    static Connection open(String url) throws SQLException {
        Connection c = DriverManager.getConnection(url, "sa", "");
        exec(c, "CREATE TABLE res(id INT, r DOUBLE PRECISION)");
        return c;
    }

    /** Opens a database holding bars, win and res; the caller keeps it open. */
    static Connection bars(String url) throws SQLException {
        Connection c = open(url);
        exec(c, "CREATE TABLE bars(id INT, h DOUBLE PRECISION, l DOUBLE PRECISION,"
                + " c DOUBLE PRECISION, v DOUBLE PRECISION, k DOUBLE PRECISION)");
        for (int i = 0; i < H.length; i++) {
            exec(c, "INSERT INTO bars VALUES(?, ?, ?, ?, ?, ?)", i + 1, H[i], L[i], C[i], V[i], i + 2.0);
        }
        exec(c, "CREATE TABLE win(id INT, h DOUBLE PRECISION ARRAY, l DOUBLE PRECISION ARRAY,"
                + " c DOUBLE PRECISION ARRAY, v DOUBLE PRECISION ARRAY, k INT)");
        for (int i = 0; i < ROWS; i++) {
            exec(c, "INSERT INTO win VALUES(?, ?, ?, ?, ?, ?)", i + 1, boxed(win(H, i)), boxed(win(L, i)),
                    boxed(win(C, i)), boxed(win(V, i)), i + 1);
        }
        return c;
    }

    /** The four-bar window of series s that row i of "win" holds. */
    static double[] win(double[] s, int i) {
        return Arrays.copyOfRange(s, i, i + 4);
    }

    /** f applied to each row number of "win". */
    static double[] each(IntToDoubleFunction f) {
        double[] r = new double[ROWS];
        for (int i = 0; i < ROWS; i++) {
            r[i] = f.applyAsDouble(i);
        }
        return r;
    }

    /** Column col of "res", in the order the rows were written. */
    static double[] out(Connection c, String col) throws SQLException {
        try (ResultSet rs = c.createStatement().executeQuery("SELECT " + col + " FROM res ORDER BY _ROWID_")) {
            double[] r = new double[0];
            while (rs.next()) {
                r = Arrays.copyOf(r, r.length + 1);
                r[r.length - 1] = rs.getDouble(1);
            }
            return r;
        }
    }

    /** The results returned by a call, as doubles. */
    static double[] doubles(Object[] results) {
        return Arrays.stream(results).mapToDouble(x -> ((Number) x).doubleValue()).toArray();
    }

    static void exec(Connection c, String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    private static Double[] boxed(double[] a) {
        return Arrays.stream(a).boxed().toArray(Double[]::new);
    }
}
