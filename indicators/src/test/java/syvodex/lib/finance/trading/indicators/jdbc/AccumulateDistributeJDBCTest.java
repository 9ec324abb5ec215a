/*
 * Exercises AccumulateDistributeJDBC on fresh H2 in-memory databases built by Db: one call over
 * pivoted scalar rows, one call per row of array columns written to "res" or returned, copying of
 * mapped columns, literal arguments, separate read and write connections, closing, and failures.
 * Each expected value comes from calling AccumulateDistribute directly on the same numbers. Every
 * test gets its own database because Db.url numbers each URL anew.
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

import syvodex.lib.finance.trading.indicators.AccumulateDistribute;

public class AccumulateDistributeJDBCTest {
    /**
     * The method name passed to every wrapper call.
     */
    private static final String M = "accumulateDistribute";
    private final AccumulateDistribute a = new AccumulateDistribute();
    private final String url = Db.url();
    /**
     * Held open for the whole test so the in-memory database, and the rows the wrapper writes to
     * it, stay readable.
     */
    private Connection db;
    private AccumulateDistributeJDBC w;

    @Before
    public void open() throws Exception {
        db = Db.bars(url);
        w = new AccumulateDistributeJDBC(Db.DRIVER, url, "sa", "", null);
    }

    @After
    public void close() throws Exception {
        // The wrapper closes before the test's own connection, so that connection is the last one
        // left on the database.
        w.close();
        db.close();
    }

    /**
     * The expected result for row i of "win": the method applied to that row's four-bar windows of
     * h, l, c and v.
     */
    private double row(int i) {
        return a.accumulateDistribute(Db.win(Db.H, i), Db.win(Db.L, i), Db.win(Db.C, i), Db.win(Db.V, i));
    }

    @Test
    public void oneSelectPivotsAllRowsIntoOneCall() throws Exception {
        // The six rows of scalar columns become four six-element arrays passed in one call, so the
        // result equals the method on the full series.
        assertEquals(a.accumulateDistribute(Db.H, Db.L, Db.C, Db.V),
                (Double) w.oneSelect(M, "SELECT h, l, c, v FROM bars ORDER BY id"), 1e-9);
    }

    @Test
    public void callWritesOneResultPerRow() throws Exception {
        // Each of the three rows supplies four array arguments and yields one inserted row, in the
        // query's order.
        w.call(M, "SELECT h, l, c, v FROM win ORDER BY id", "INSERT INTO res(r) VALUES(?)");
        assertArrayEquals(Db.each(this::row), Db.out(db, "r"), 1e-9);
    }

    @Test
    public void callWithColumnMapCopiesMappedColumns() throws Exception {
        // Through a driver that describes the INSERT with no result columns, as some drivers do.
        w.close();
        w = new AccumulateDistributeJDBC(Db.EMPTY_META_DATA_DRIVER, url, "sa", "", null);
        // Each pair maps an INSERT parameter to a SELECT column: {1, 5} copies id, column 5, into
        // parameter 1 and the result fills the other parameter; the expected r values show that id
        // is not passed to the method.
        w.call(M, "SELECT h, l, c, v, id FROM win ORDER BY id", "INSERT INTO res(id, r) VALUES(?, ?)",
                new int[][] {{1, 5}});
        // The ids 1, 2 and 3 must come through exactly.
        assertArrayEquals(new double[] {1, 2, 3}, Db.out(db, "id"), 0);
        assertArrayEquals(Db.each(this::row), Db.out(db, "r"), 1e-9);
    }

    @Test
    public void callWithValuesWritesTheResult() throws Exception {
        // The four arrays are the arguments of a single call with no query, so exactly one row is
        // written.
        w.call(M, new Serializable[] {Db.H, Db.L, Db.C, Db.V}, "INSERT INTO res(r) VALUES(?)");
        assertArrayEquals(new double[] {a.accumulateDistribute(Db.H, Db.L, Db.C, Db.V)}, Db.out(db, "r"), 1e-9);
    }

    @Test
    public void callReturnsOneResultPerRow() throws Exception {
        // The per-row results are returned, one for each of the three rows, instead of being
        // inserted.
        Serializable[] r = w.call(M, "SELECT h, l, c, v FROM win ORDER BY id");
        assertArrayEquals(Db.each(this::row), Db.doubles(r), 1e-9);
    }

    @Test
    public void separateConnectionsReadFromOneDatabaseAndWriteToTheOther() throws Exception {
        String url2 = Db.url();
        // db2 stays open through the block so the second in-memory database keeps the wrapper's
        // rows until they are read.
        try (Connection db2 = Db.open(url2)) {
            AccumulateDistributeJDBC two =
                    new AccumulateDistributeJDBC(Db.DRIVER, url, "sa", "", null, Db.DRIVER, url2, "sa", "", null);
            two.call(M, "SELECT h, l, c, v FROM win ORDER BY id", "INSERT INTO res(r) VALUES(?)");
            two.close();
            assertArrayEquals(Db.each(this::row), Db.out(db2, "r"), 1e-9);
            // Nothing may reach the database that was read from.
            assertEquals(0, Db.out(db, "r").length);
        }
    }

    @Test
    public void closeHandsBackTheInstanceAndEndsTheConnection() throws Exception {
        AccumulateDistribute inst = w.instance();
        assertNotNull(inst);
        // close hands back the very instance it held and then drops it.
        assertSame(inst, w.close());
        assertNull(w.instance());
        // After close a call fails with a plain SQLException rather than the wrapper's exception.
        assertThrows(SQLException.class, () -> w.call(M, "SELECT h, l, c, v FROM win"));
    }

    @Test
    public void errors() throws Exception {
        AccumulateDistributeJDBCException e = assertThrows(AccumulateDistributeJDBCException.class,
                () -> new AccumulateDistributeJDBC("no.such.Driver", url, "sa", "", null));
        // A driver class that cannot be loaded fails in the constructor, with this message prefix.
        assertTrue(e.getMessage().startsWith("Could not find driver"));
        // four parameters, three columns
        assertThrows(AccumulateDistributeJDBCException.class, () -> w.oneSelect(M, "SELECT h, l, c FROM bars"));
        // a row whose arrays are NULL
        Db.exec(db, "INSERT INTO win(id) VALUES(4)");
        // The added fourth row sets only id, leaving its arrays NULL, so the per-row call throws
        // the wrapper's exception.
        assertThrows(AccumulateDistributeJDBCException.class, () -> w.call(M, "SELECT h, l, c, v FROM win ORDER BY id"));
    }
}
