/*
 * Checks StochasticsJDBC against direct Stochastics calls using high, low and close arrays, plus
 * an integer smoothing period for %D. Each test opens a database and a wrapper on one url. After
 * the test, the wrapper is closed before the database. Expected values come from d, or from an
 * inline stochasticK lambda over each window. They are compared within 1e-9 to what the wrapper
 * returns or writes to res.
 */
package syvodex.lib.finance.trading.indicators.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import syvodex.lib.finance.trading.indicators.Stochastics;

public class StochasticsJDBCTest {
    /**
     * Four columns in stochasticD's parameter order, with k last. The ORDER BY keeps results
     * aligned with the expected per-row array.
     */
    private static final String HLCK = "SELECT h, l, c, k FROM win ORDER BY id";
    private final Stochastics s = new Stochastics();
    /**
     * JUnit 4 creates a new instance for every test method, so each test gets its own url.
     */
    private final String url = Db.url();
    private Connection db;
    private StochasticsJDBC w;

    @Before
    public void open() throws Exception {
        db = Db.bars(url);
        w = new StochasticsJDBC(Db.DRIVER, url, "sa", "", null);
    }

    @After
    public void close() throws Exception {
        // Some tests already closed w, so this second close must be harmless.
        w.close();
        db.close();
    }

    /** %D of row i of "win", whose smoothing periods k are i + 1. */
    private double d(int i) {
        return s.stochasticD(Db.win(Db.H, i), Db.win(Db.L, i), Db.win(Db.C, i), i + 1);
    }

    @Test
    public void oneSelectPivotsAllRowsIntoOneCallWithTheFirstRowsScalar() throws Exception {
        // h, l and c are pivoted into whole-column arrays, but k is a scalar taken from the first
        // row only, which is why the expected call passes 2.
        assertEquals(s.stochasticD(Db.H, Db.L, Db.C, 2),
                (Double) w.oneSelect("stochasticD", "SELECT h, l, c, k FROM bars ORDER BY id"), 1e-9);
    }

    @Test
    public void callWritesOneResultPerRow() throws Exception {
        w.call("stochasticD", HLCK, "INSERT INTO res(r) VALUES(?)");
        assertArrayEquals(Db.each(this::d), Db.out(db, "r"), 1e-9);
    }

    @Test
    public void callWithColumnMapCopiesMappedColumns() throws Exception {
        // Through a driver that describes the INSERT with no result columns, as some drivers do.
        w.close();
        w = new StochasticsJDBC(Db.EMPTY_META_DATA_DRIVER, url, "sa", "", null);
        // The pair {1, 1} copies select column 1 (id) into INSERT parameter 1. stochasticK still
        // gets only h, l and c, and its result fills parameter 2.
        w.call("stochasticK", "SELECT id, h, l, c FROM win ORDER BY id", "INSERT INTO res(id, r) VALUES(?, ?)",
                new int[][] {{1, 1}});
        assertArrayEquals(new double[] {1, 2, 3}, Db.out(db, "id"), 0);
        assertArrayEquals(Db.each(i -> s.stochasticK(Db.win(Db.H, i), Db.win(Db.L, i), Db.win(Db.C, i))),
                Db.out(db, "r"), 1e-9);
    }

    @Test
    public void callWithValuesWritesTheResult() throws Exception {
        // The literal 3 is autoboxed to an Integer, which is Serializable, and serves as the
        // period argument.
        w.call("stochasticD", new Serializable[] {Db.H, Db.L, Db.C, 3}, "INSERT INTO res(r) VALUES(?)");
        assertArrayEquals(new double[] {s.stochasticD(Db.H, Db.L, Db.C, 3)}, Db.out(db, "r"), 1e-9);
    }

    @Test
    public void callReturnsOneResultPerRow() throws Exception {
        Serializable[] r = w.call("stochasticD", HLCK);
        assertArrayEquals(Db.each(this::d), Db.doubles(r), 1e-9);
    }

    @Test
    public void separateConnectionsReadFromOneDatabaseAndWriteToTheOther() throws Exception {
        String url2 = Db.url();
        try (Connection db2 = Db.open(url2)) {
            StochasticsJDBC two = new StochasticsJDBC(Db.DRIVER, url, "sa", "", null, Db.DRIVER, url2, "sa", "", null);
            two.call("stochasticD", HLCK, "INSERT INTO res(r) VALUES(?)");
            two.close();
            assertArrayEquals(Db.each(this::d), Db.out(db2, "r"), 1e-9);
            // The first database's res must stay empty, since every write went through url2.
            assertEquals(0, Db.out(db, "r").length);
        }
    }

    @Test
    public void closeHandsBackTheInstanceAndEndsTheConnection() throws Exception {
        Stochastics inst = w.instance();
        assertNotNull(inst);
        assertSame(inst, w.close());
        assertNull(w.instance());
        // Once the wrapper is closed, calls must fail with an SQLException.
        assertThrows(SQLException.class, () -> w.call("stochasticD", HLCK));
    }

    @Test
    public void errors() throws Exception {
        StochasticsJDBCException e = assertThrows(StochasticsJDBCException.class,
                () -> new StochasticsJDBC("no.such.Driver", url, "sa", "", null));
        assertTrue(e.getMessage().startsWith("Could not find driver"));
        // four parameters, three columns
        assertThrows(StochasticsJDBCException.class, () -> w.oneSelect("stochasticD", "SELECT h, l, c FROM bars"));
        // a row whose arrays are NULL
        Db.exec(db, "INSERT INTO win(id) VALUES(4)");
        // Row 4 has NULL h, l, c and k, so the call over the whole table must throw
        // StochasticsJDBCException.
        assertThrows(StochasticsJDBCException.class, () -> w.call("stochasticD", HLCK));
    }
}
