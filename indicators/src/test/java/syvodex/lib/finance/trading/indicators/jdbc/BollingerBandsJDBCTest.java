/*
 * Exercises BollingerBandsJDBC, whose methods take a price array and a scalar shift, on fresh H2
 * in-memory databases built by Db. The cases cover how a pivoting query treats the scalar column,
 * one call per row with each row's own shift, mapped column copying with the result placed in the
 * first parameter, literal arguments, separate read and write connections, closing and failures.
 * Expected values come from calling BollingerBands directly, on Db.win windows with shift i + 1
 * for row i of "win".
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

import syvodex.lib.finance.trading.indicators.BollingerBands;

public class BollingerBandsJDBCTest {
    private final BollingerBands b = new BollingerBands();
    private final String url = Db.url();
    /**
     * Closed only after the wrapper, so the in-memory database survives its writes.
     */
    private Connection db;
    private BollingerBandsJDBC w;

    @Before
    public void open() throws Exception {
        db = Db.bars(url);
        w = new BollingerBandsJDBC(Db.DRIVER, url, "sa", "", null);
    }

    @After
    public void close() throws Exception {
        w.close();
        db.close();
    }

    /** The lower band of row i of "win", whose shift k is i + 1. */
    private double lower(int i) {
        return b.bollingerBandsLower(Db.win(Db.C, i), i + 1);
    }

    @Test
    public void oneSelectPivotsAllRowsIntoOneCallWithTheFirstRowsScalar() throws Exception {
        // The c values of all six rows become one array while k, a scalar, comes from the first
        // row only, which holds 2, so the expected value uses shift 2 and the later k values 3 to
        // 7 are ignored.
        assertEquals(b.bollingerBandsLower(Db.C, 2),
                (Double) w.oneSelect("bollingerBandsLower", "SELECT c, k FROM bars ORDER BY id"), 1e-9);
    }

    @Test
    public void callWritesOneResultPerRow() throws Exception {
        // Each row passes its four-bar c window with its own k, 1 to 3, and one result is inserted
        // per row.
        w.call("bollingerBandsLower", "SELECT c, k FROM win ORDER BY id", "INSERT INTO res(r) VALUES(?)");
        assertArrayEquals(Db.each(this::lower), Db.out(db, "r"), 1e-9);
    }

    @Test
    public void callWithColumnMapCopiesMappedColumns() throws Exception {
        // Through a driver that describes the INSERT with no result columns, as some drivers do.
        w.close();
        w = new BollingerBandsJDBC(Db.EMPTY_META_DATA_DRIVER, url, "sa", "", null);
        // {2, 1} copies id, query column 1, into the second INSERT parameter, so the result goes
        // to the first; the expected r values show only c and k reach bollingerBandsHigher.
        w.call("bollingerBandsHigher", "SELECT id, c, k FROM win ORDER BY id", "INSERT INTO res(r, id) VALUES(?, ?)",
                new int[][] {{2, 1}});
        // The copied ids must arrive exactly as 1, 2 and 3.
        assertArrayEquals(new double[] {1, 2, 3}, Db.out(db, "id"), 0);
        assertArrayEquals(Db.each(i -> b.bollingerBandsHigher(Db.win(Db.C, i), i + 1)), Db.out(db, "r"), 1e-9);
    }

    @Test
    public void callWithValuesWritesTheResult() throws Exception {
        // The arguments mix the whole C array with a boxed shift of 1.5, in one call that writes
        // one row.
        w.call("bollingerBandsHigher", new Serializable[] {Db.C, 1.5}, "INSERT INTO res(r) VALUES(?)");
        assertArrayEquals(new double[] {b.bollingerBandsHigher(Db.C, 1.5)}, Db.out(db, "r"), 1e-9);
    }

    @Test
    public void callReturnsOneResultPerRow() throws Exception {
        // The per-row lower bands come back as an array instead of being inserted.
        Serializable[] r = w.call("bollingerBandsLower", "SELECT c, k FROM win ORDER BY id");
        assertArrayEquals(Db.each(this::lower), Db.doubles(r), 1e-9);
    }

    @Test
    public void separateConnectionsReadFromOneDatabaseAndWriteToTheOther() throws Exception {
        String url2 = Db.url();
        try (Connection db2 = Db.open(url2)) {
            BollingerBandsJDBC two =
                    new BollingerBandsJDBC(Db.DRIVER, url, "sa", "", null, Db.DRIVER, url2, "sa", "", null);
            two.call("bollingerBandsLower", "SELECT c, k FROM win ORDER BY id", "INSERT INTO res(r) VALUES(?)");
            two.close();
            // The results are in the second database, which db2 keeps alive until read.
            assertArrayEquals(Db.each(this::lower), Db.out(db2, "r"), 1e-9);
            // The reading database's "res" stays empty.
            assertEquals(0, Db.out(db, "r").length);
        }
    }

    @Test
    public void closeHandsBackTheInstanceAndEndsTheConnection() throws Exception {
        BollingerBands inst = w.instance();
        assertNotNull(inst);
        // close hands back the held instance, and instance() is null afterwards.
        assertSame(inst, w.close());
        assertNull(w.instance());
        // A call after close fails with plain SQLException rather than
        // BollingerBandsJDBCException.
        assertThrows(SQLException.class, () -> w.call("bollingerBandsLower", "SELECT c, k FROM win"));
    }

    @Test
    public void errors() throws Exception {
        BollingerBandsJDBCException e = assertThrows(BollingerBandsJDBCException.class,
                () -> new BollingerBandsJDBC("no.such.Driver", url, "sa", "", null));
        // An unknown driver class fails in the constructor with this message prefix.
        assertTrue(e.getMessage().startsWith("Could not find driver"));
        // two parameters, one column
        assertThrows(BollingerBandsJDBCException.class, () -> w.oneSelect("bollingerBandsLower", "SELECT c FROM bars"));
        // a row whose arrays are NULL
        Db.exec(db, "INSERT INTO win(id) VALUES(4)");
        // The added row sets only id, leaving c and k NULL, so the per-row call throws the
        // wrapper's exception.
        assertThrows(BollingerBandsJDBCException.class, () -> w.call("bollingerBandsLower", "SELECT c, k FROM win ORDER BY id"));
    }
}
