/*
 * Checks FiltersJDBC against direct calls to Filters.filterRule, which takes a close-price array
 * and an integer percentage. Each test opens a database and a wrapper on the same url. Expected
 * values come from row, which applies the rule to each window with that row's own k. The results
 * are integers, so every comparison uses a tolerance of 0.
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

import syvodex.lib.finance.trading.indicators.Filters;

public class FiltersJDBCTest {
    /**
     * Every wrapper call in these tests goes through this one Filters method.
     */
    private static final String M = "filterRule";
    private final Filters f = new Filters();
    /**
     * JUnit 4 makes a new instance per test method, so each test evaluates this once and gets its
     * own url.
     */
    private final String url = Db.url();
    private Connection db;
    private FiltersJDBC w;

    @Before
    public void open() throws Exception {
        db = Db.bars(url);
        w = new FiltersJDBC(Db.DRIVER, url, "sa", "", null);
    }

    @After
    public void close() throws Exception {
        // Some tests close w before this runs, so this second close must not fail.
        w.close();
        db.close();
    }

    /** The filter rule on row i of "win", whose percentage k is i + 1. */
    private double row(int i) {
        return f.filterRule(Db.win(Db.C, i), i + 1);
    }

    @Test
    public void oneSelectPivotsAllRowsIntoOneCallWithTheFirstRowsScalar() throws Exception {
        // oneSelect joins the c values of all rows into one array, but k is a scalar, so only the
        // first row's value is used. The expected call therefore passes 2, and the result comes
        // back boxed as an Integer.
        assertEquals(Integer.valueOf(f.filterRule(Db.C, 2)), w.oneSelect(M, "SELECT c, k FROM bars ORDER BY id"));
    }

    @Test
    public void callWritesOneResultPerRow() throws Exception {
        w.call(M, "SELECT c, k FROM win ORDER BY id", "INSERT INTO res(r) VALUES(?)");
        assertArrayEquals(Db.each(this::row), Db.out(db, "r"), 0);
    }

    @Test
    public void callWithColumnMapCopiesMappedColumns() throws Exception {
        // Through a driver that describes the INSERT with no result columns, as some drivers do.
        w.close();
        w = new FiltersJDBC(Db.EMPTY_META_DATA_DRIVER, url, "sa", "", null);
        // The pair {2, 2} copies select column 2 (id) into INSERT parameter 2. The result goes to
        // parameter 1, and the rule still sees only c and k.
        w.call(M, "SELECT c, id, k FROM win ORDER BY id", "INSERT INTO res(r, id) VALUES(?, ?)",
                new int[][] {{2, 2}});
        assertArrayEquals(new double[] {1, 2, 3}, Db.out(db, "id"), 0);
        assertArrayEquals(Db.each(this::row), Db.out(db, "r"), 0);
    }

    @Test
    public void callWithValuesWritesTheResult() throws Exception {
        // The percentage is passed as the Double 5.0, while the direct call uses the int 5, so the
        // wrapper must turn the number into the method's int argument.
        w.call(M, new Serializable[] {Db.C, 5.0}, "INSERT INTO res(r) VALUES(?)");
        assertArrayEquals(new double[] {f.filterRule(Db.C, 5)}, Db.out(db, "r"), 0);
    }

    @Test
    public void callReturnsOneResultPerRow() throws Exception {
        Serializable[] r = w.call(M, "SELECT c, k FROM win ORDER BY id");
        assertArrayEquals(Db.each(this::row), Db.doubles(r), 0);
    }

    @Test
    public void separateConnectionsReadFromOneDatabaseAndWriteToTheOther() throws Exception {
        String url2 = Db.url();
        try (Connection db2 = Db.open(url2)) {
            FiltersJDBC two = new FiltersJDBC(Db.DRIVER, url, "sa", "", null, Db.DRIVER, url2, "sa", "", null);
            two.call(M, "SELECT c, k FROM win ORDER BY id", "INSERT INTO res(r) VALUES(?)");
            two.close();
            assertArrayEquals(Db.each(this::row), Db.out(db2, "r"), 0);
            // All writes went through url2, so the reading database's res must have no rows.
            assertEquals(0, Db.out(db, "r").length);
        }
    }

    @Test
    public void closeHandsBackTheInstanceAndEndsTheConnection() throws Exception {
        Filters inst = w.instance();
        assertNotNull(inst);
        assertSame(inst, w.close());
        assertNull(w.instance());
        // After close, any further call must fail with an SQLException.
        assertThrows(SQLException.class, () -> w.call(M, "SELECT c, k FROM win"));
    }

    @Test
    public void errors() throws Exception {
        FiltersJDBCException e = assertThrows(FiltersJDBCException.class,
                () -> new FiltersJDBC("no.such.Driver", url, "sa", "", null));
        assertTrue(e.getMessage().startsWith("Could not find driver"));
        // two parameters, one column
        assertThrows(FiltersJDBCException.class, () -> w.oneSelect(M, "SELECT c FROM bars"));
        // a row whose arrays are NULL
        Db.exec(db, "INSERT INTO win(id) VALUES(4)");
        // Row 4 has NULL c and k, so the call over the whole table must throw the wrapper's
        // exception.
        assertThrows(FiltersJDBCException.class, () -> w.call(M, "SELECT c, k FROM win ORDER BY id"));
    }
}
