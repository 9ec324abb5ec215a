/*
 * Checks that DirectionalMovementIndicatorJDBC, driven by SQL, gives the same plus and minus
 * directional indicator values as DirectionalMovementIndicator called directly on the same high,
 * low and close arrays. Before each test, open builds a database and a wrapper that connects to it
 * by URL. After each test, close shuts the wrapper before the test's own connection. Expected
 * values come from the plus and minus helpers, which run the indicator on each row's window.
 * Actual values are read back from res or taken from what the wrapper returns, and the two are
 * compared within 1e-9.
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

import syvodex.lib.finance.trading.indicators.DirectionalMovementIndicator;

public class DirectionalMovementIndicatorJDBCTest {
    /**
     * Three columns in the order of the indicator's three array parameters; the ORDER BY fixes row
     * order, so results line up with the expected array index by index.
     */
    private static final String HLC = "SELECT h, l, c FROM win ORDER BY id";
    private final DirectionalMovementIndicator d = new DirectionalMovementIndicator();
    /**
     * JUnit 4 creates a new instance for every test method, so this initializer runs once per test
     * and each test gets its own url.
     */
    private final String url = Db.url();
    private Connection db;
    private DirectionalMovementIndicatorJDBC w;

    @Before
    public void open() throws Exception {
        db = Db.bars(url);
        // The wrapper opens its own connection from the driver name and url instead of sharing db.
        w = new DirectionalMovementIndicatorJDBC(Db.DRIVER, url, "sa", "", null);
    }

    @After
    public void close() throws Exception {
        // Some tests have already closed w before this runs, so a second close must not throw.
        w.close();
        db.close();
    }

    private double plus(int i) {
        return d.plusDirectionalIndicator(Db.win(Db.H, i), Db.win(Db.L, i), Db.win(Db.C, i));
    }

    private double minus(int i) {
        return d.minusDirectionalIndicator(Db.win(Db.H, i), Db.win(Db.L, i), Db.win(Db.C, i));
    }

    @Test
    public void oneSelectPivotsAllRowsIntoOneCall() throws Exception {
        // oneSelect must gather each column across every row of bars into one array and make a
        // single call, so its boxed Double equals one direct call on the whole columns.
        assertEquals(d.minusDirectionalIndicator(Db.H, Db.L, Db.C),
                (Double) w.oneSelect("minusDirectionalIndicator", "SELECT h, l, c FROM bars ORDER BY id"), 1e-9);
    }

    @Test
    public void callWritesOneResultPerRow() throws Exception {
        w.call("plusDirectionalIndicator", HLC, "INSERT INTO res(r) VALUES(?)");
        assertArrayEquals(Db.each(this::plus), Db.out(db, "r"), 1e-9);
    }

    @Test
    public void callWithColumnMapCopiesMappedColumns() throws Exception {
        // Through a driver that describes the INSERT with no result columns, as some drivers do.
        w.close();
        w = new DirectionalMovementIndicatorJDBC(Db.EMPTY_META_DATA_DRIVER, url, "sa", "", null);
        // The pair {1, 2} sends select column 2 (id) to INSERT parameter 1. The expected r values
        // show that id is then left out of the method's arguments, so the indicator still gets h,
        // l and c, and its result fills parameter 2.
        w.call("minusDirectionalIndicator", "SELECT h, id, l, c FROM win ORDER BY id",
                "INSERT INTO res(id, r) VALUES(?, ?)", new int[][] {{1, 2}});
        assertArrayEquals(new double[] {1, 2, 3}, Db.out(db, "id"), 0);
        assertArrayEquals(Db.each(this::minus), Db.out(db, "r"), 1e-9);
    }

    @Test
    public void callWithValuesWritesTheResult() throws Exception {
        // The arguments come from a Serializable array instead of a SELECT, so exactly one result
        // row is expected.
        w.call("plusDirectionalIndicator", new Serializable[] {Db.H, Db.L, Db.C}, "INSERT INTO res(r) VALUES(?)");
        assertArrayEquals(new double[] {d.plusDirectionalIndicator(Db.H, Db.L, Db.C)}, Db.out(db, "r"), 1e-9);
    }

    @Test
    public void callReturnsOneResultPerRow() throws Exception {
        Serializable[] r = w.call("minusDirectionalIndicator", HLC);
        assertArrayEquals(Db.each(this::minus), Db.doubles(r), 1e-9);
    }

    @Test
    public void separateConnectionsReadFromOneDatabaseAndWriteToTheOther() throws Exception {
        String url2 = Db.url();
        try (Connection db2 = Db.open(url2)) {
            DirectionalMovementIndicatorJDBC two = new DirectionalMovementIndicatorJDBC(Db.DRIVER, url, "sa", "",
                    null, Db.DRIVER, url2, "sa", "", null);
            two.call("plusDirectionalIndicator", HLC, "INSERT INTO res(r) VALUES(?)");
            two.close();
            assertArrayEquals(Db.each(this::plus), Db.out(db2, "r"), 1e-9);
            // The first database's res must stay empty, which shows the INSERT ran only on the
            // second connection.
            assertEquals(0, Db.out(db, "r").length);
        }
    }

    @Test
    public void closeHandsBackTheInstanceAndEndsTheConnection() throws Exception {
        DirectionalMovementIndicator inst = w.instance();
        assertNotNull(inst);
        assertSame(inst, w.close());
        assertNull(w.instance());
        // Once closed, any further call must fail with an SQLException.
        assertThrows(SQLException.class, () -> w.call("plusDirectionalIndicator", HLC));
    }

    @Test
    public void errors() throws Exception {
        DirectionalMovementIndicatorJDBCException e = assertThrows(DirectionalMovementIndicatorJDBCException.class,
                () -> new DirectionalMovementIndicatorJDBC("no.such.Driver", url, "sa", "", null));
        assertTrue(e.getMessage().startsWith("Could not find driver"));
        // three parameters, two columns
        assertThrows(DirectionalMovementIndicatorJDBCException.class,
                () -> w.oneSelect("plusDirectionalIndicator", "SELECT h, l FROM bars"));
        // a row whose arrays are NULL
        Db.exec(db, "INSERT INTO win(id) VALUES(4)");
        // The call reads every row of win, so the one NULL row added last is enough to make the
        // whole call throw.
        assertThrows(DirectionalMovementIndicatorJDBCException.class, () -> w.call("minusDirectionalIndicator", HLC));
    }
}
