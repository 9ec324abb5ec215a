/*
 * Checks MovingAverageJDBC against direct MovingAverage calls on the same close-price arrays. The
 * exponential and simple averages are each tested both through the wrapper and directly. Each test
 * gets a database and a wrapper on one url, and after the test the wrapper is closed before the
 * connection. Expected values come from ema or from inline lambdas over each window. They are
 * compared within 1e-9 to results written to res or returned by the wrapper.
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

import syvodex.lib.finance.trading.indicators.MovingAverage;

public class MovingAverageJDBCTest {
    private final MovingAverage m = new MovingAverage();
    /**
     * JUnit 4 makes a new instance for every test method, so each test gets its own url.
     */
    private final String url = Db.url();
    private Connection db;
    private MovingAverageJDBC w;

    @Before
    public void open() throws Exception {
        db = Db.bars(url);
        w = new MovingAverageJDBC(Db.DRIVER, url, "sa", "", null);
    }

    @After
    public void close() throws Exception {
        // Some tests have already closed w, so this second close must be harmless.
        w.close();
        db.close();
    }

    /**
     * Expected exponential average of the window at row i, used by the insert, return and
     * two-database tests.
     */
    private double ema(int i) {
        return m.exponentialMovingAverage(Db.win(Db.C, i));
    }

    @Test
    public void oneSelectPivotsAllRowsIntoOneCall() throws Exception {
        // All rows of bars must be pivoted into one c array and passed in a single call.
        assertEquals(m.exponentialMovingAverage(Db.C),
                (Double) w.oneSelect("exponentialMovingAverage", "SELECT c FROM bars ORDER BY id"), 1e-9);
    }

    @Test
    public void callWritesOneResultPerRow() throws Exception {
        w.call("exponentialMovingAverage", "SELECT c FROM win ORDER BY id", "INSERT INTO res(r) VALUES(?)");
        assertArrayEquals(Db.each(this::ema), Db.out(db, "r"), 1e-9);
    }

    @Test
    public void callWithColumnMapCopiesMappedColumns() throws Exception {
        // Through a driver that describes the INSERT with no result columns, as some drivers do.
        w.close();
        w = new MovingAverageJDBC(Db.EMPTY_META_DATA_DRIVER, url, "sa", "", null);
        // Here id is the first select column and the first INSERT column is r, so the pair {2, 1}
        // sends column 1 to parameter 2. The average of c then fills parameter 1.
        w.call("simpleMovingAverage", "SELECT id, c FROM win ORDER BY id", "INSERT INTO res(r, id) VALUES(?, ?)",
                new int[][] {{2, 1}});
        assertArrayEquals(new double[] {1, 2, 3}, Db.out(db, "id"), 0);
        // This test calls simpleMovingAverage, not the exponential one, so its expected values are
        // built inline instead of through ema.
        assertArrayEquals(Db.each(i -> m.simpleMovingAverage(Db.win(Db.C, i))), Db.out(db, "r"), 1e-9);
    }

    @Test
    public void callWithValuesWritesTheResult() throws Exception {
        // A single array argument replaces the SELECT, so one result row is expected.
        w.call("simpleMovingAverage", new Serializable[] {Db.C}, "INSERT INTO res(r) VALUES(?)");
        assertArrayEquals(new double[] {m.simpleMovingAverage(Db.C)}, Db.out(db, "r"), 1e-9);
    }

    @Test
    public void callReturnsOneResultPerRow() throws Exception {
        Serializable[] r = w.call("exponentialMovingAverage", "SELECT c FROM win ORDER BY id");
        assertArrayEquals(Db.each(this::ema), Db.doubles(r), 1e-9);
    }

    @Test
    public void separateConnectionsReadFromOneDatabaseAndWriteToTheOther() throws Exception {
        String url2 = Db.url();
        try (Connection db2 = Db.open(url2)) {
            MovingAverageJDBC two =
                    new MovingAverageJDBC(Db.DRIVER, url, "sa", "", null, Db.DRIVER, url2, "sa", "", null);
            two.call("exponentialMovingAverage", "SELECT c FROM win ORDER BY id", "INSERT INTO res(r) VALUES(?)");
            two.close();
            assertArrayEquals(Db.each(this::ema), Db.out(db2, "r"), 1e-9);
            // The reading database must not receive any of the rows written through url2.
            assertEquals(0, Db.out(db, "r").length);
        }
    }

    @Test
    public void closeHandsBackTheInstanceAndEndsTheConnection() throws Exception {
        MovingAverage inst = w.instance();
        assertNotNull(inst);
        assertSame(inst, w.close());
        assertNull(w.instance());
        // Once closed, any call must fail with an SQLException.
        assertThrows(SQLException.class, () -> w.call("simpleMovingAverage", "SELECT c FROM win"));
    }

    @Test
    public void errors() throws Exception {
        MovingAverageJDBCException e = assertThrows(MovingAverageJDBCException.class,
                () -> new MovingAverageJDBC("no.such.Driver", url, "sa", "", null));
        assertTrue(e.getMessage().startsWith("Could not find driver"));
        // Naming weightedMovingAverage over the one-column SELECT must raise
        // MovingAverageJDBCException.
        assertThrows(MovingAverageJDBCException.class, () -> w.oneSelect("weightedMovingAverage", "SELECT c FROM bars"));
        // a row whose arrays are NULL
        Db.exec(db, "INSERT INTO win(id) VALUES(4)");
        // Row 4 has a NULL c, so the call over all of win must throw.
        assertThrows(MovingAverageJDBCException.class, () -> w.call("exponentialMovingAverage", "SELECT c FROM win ORDER BY id"));
    }
}
