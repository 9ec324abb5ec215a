/*
 * Exercises AroonJDBC on fresh H2 in-memory databases built by Db, through one-method-argument
 * queries: pivoting all highs into one call, one call per row of array columns, mapped column
 * copying, literal arguments, separate read and write connections, closing, and failures. Expected
 * values are computed by calling Aroon directly on the same data, using Db.win for the four-bar
 * window each "win" row holds.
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

import syvodex.lib.finance.trading.indicators.Aroon;

public class AroonJDBCTest {
    private final Aroon a = new Aroon();
    private final String url = Db.url();
    /**
     * Kept open until after the wrapper closes, so the in-memory database outlives the wrapper's
     * writes.
     */
    private Connection db;
    private AroonJDBC w;

    @Before
    public void open() throws Exception {
        db = Db.bars(url);
        w = new AroonJDBC(Db.DRIVER, url, "sa", "", null);
    }

    @After
    public void close() throws Exception {
        w.close();
        db.close();
    }

    @Test
    public void oneSelectPivotsAllRowsIntoOneCall() throws Exception {
        // Only h is selected, so the six highs become one array and the result equals aroonUp on
        // all of H.
        assertEquals(a.aroonUp(Db.H), (Double) w.oneSelect("aroonUp", "SELECT h FROM bars ORDER BY id"), 1e-9);
    }

    @Test
    public void callWritesOneResultPerRow() throws Exception {
        // Row i carries the highs of bars i + 1 to i + 4, giving three inserted results.
        w.call("aroonUp", "SELECT h FROM win ORDER BY id", "INSERT INTO res(r) VALUES(?)");
        assertArrayEquals(Db.each(i -> a.aroonUp(Db.win(Db.H, i))), Db.out(db, "r"), 1e-9);
    }

    @Test
    public void callWithColumnMapCopiesMappedColumns() throws Exception {
        // Through a driver that describes the INSERT with no result columns, as some drivers do.
        w.close();
        w = new AroonJDBC(Db.EMPTY_META_DATA_DRIVER, url, "sa", "", null);
        // {1, 2} copies id, column 2 of the query, into the first INSERT parameter; the expected r
        // values show only l reaches aroonDown, with its result in the second parameter.
        w.call("aroonDown", "SELECT l, id FROM win ORDER BY id", "INSERT INTO res(id, r) VALUES(?, ?)",
                new int[][] {{1, 2}});
        // The copied ids must arrive unchanged, as 1, 2 and 3.
        assertArrayEquals(new double[] {1, 2, 3}, Db.out(db, "id"), 0);
        assertArrayEquals(Db.each(i -> a.aroonDown(Db.win(Db.L, i))), Db.out(db, "r"), 1e-9);
    }

    @Test
    public void callWithValuesWritesTheResult() throws Exception {
        // The whole L array is the one argument, giving a single result row.
        w.call("aroonDown", new Serializable[] {Db.L}, "INSERT INTO res(r) VALUES(?)");
        assertArrayEquals(new double[] {a.aroonDown(Db.L)}, Db.out(db, "r"), 1e-9);
    }

    @Test
    public void callReturnsOneResultPerRow() throws Exception {
        // The same per-row results come back as an array instead of being inserted.
        Serializable[] r = w.call("aroonDown", "SELECT l FROM win ORDER BY id");
        assertArrayEquals(Db.each(i -> a.aroonDown(Db.win(Db.L, i))), Db.doubles(r), 1e-9);
    }

    @Test
    public void separateConnectionsReadFromOneDatabaseAndWriteToTheOther() throws Exception {
        String url2 = Db.url();
        try (Connection db2 = Db.open(url2)) {
            // Reads from url and writes to url2, each through its own connection.
            AroonJDBC two = new AroonJDBC(Db.DRIVER, url, "sa", "", null, Db.DRIVER, url2, "sa", "", null);
            two.call("aroonUp", "SELECT h FROM win ORDER BY id", "INSERT INTO res(r) VALUES(?)");
            two.close();
            // The results land in the second database while db2 keeps it open.
            assertArrayEquals(Db.each(i -> a.aroonUp(Db.win(Db.H, i))), Db.out(db2, "r"), 1e-9);
            // The reading database's "res" stays empty.
            assertEquals(0, Db.out(db, "r").length);
        }
    }

    @Test
    public void closeHandsBackTheInstanceAndEndsTheConnection() throws Exception {
        Aroon inst = w.instance();
        assertNotNull(inst);
        // close returns the instance it held, after which instance() gives null.
        assertSame(inst, w.close());
        assertNull(w.instance());
        // A call after close fails with SQLException, not AroonJDBCException.
        assertThrows(SQLException.class, () -> w.call("aroonUp", "SELECT h FROM win"));
    }

    @Test
    public void errors() throws Exception {
        AroonJDBCException e = assertThrows(AroonJDBCException.class,
                () -> new AroonJDBC("no.such.Driver", url, "sa", "", null));
        // An unknown driver class fails in the constructor with this message prefix.
        assertTrue(e.getMessage().startsWith("Could not find driver"));
        // A method name that Aroon lacks is reported with the wrapper's exception.
        assertThrows(AroonJDBCException.class, () -> w.oneSelect("aroonSideways", "SELECT h FROM bars"));
        // a row whose arrays are NULL
        Db.exec(db, "INSERT INTO win(id) VALUES(4)");
        // The added row sets only id, so its l array is NULL and the per-row call throws the
        // wrapper's exception.
        assertThrows(AroonJDBCException.class, () -> w.call("aroonDown", "SELECT l FROM win ORDER BY id"));
    }
}
