/*
 * Checks Aroon up and Aroon down on five prices, and that null, empty and one-price series raise
 * IllegalArgumentException.
 */
package syvodex.lib.finance.trading.indicators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class AroonTest {

    private final Aroon indicator = new Aroon();

    @Test
    public void aroonUpPlacesTheLatestHigh() {
        // The highest price, 5, sits at index 3 of indices 0 to 4, one bar before the end, and the
        // expected 75 equals 100 × 3 / 4.
        assertEquals(75, indicator.aroonUp(new double[] {1, 3, 2, 5, 4}), 0.001);
    }

    @Test
    public void aroonDownPlacesTheLatestLow() {
        // The lowest price, 1, is likewise at index 3 of 4, giving the same 75 from the other
        // side.
        assertEquals(75, indicator.aroonDown(new double[] {5, 3, 4, 1, 2}), 0.001);
    }

    @Test
    public void badInputIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> indicator.aroonUp(null));
        assertThrows(IllegalArgumentException.class, () -> indicator.aroonUp(new double[0]));
        assertThrows(IllegalArgumentException.class, () -> indicator.aroonUp(new double[] {1}));
        assertThrows(IllegalArgumentException.class, () -> indicator.aroonDown(null));
        assertThrows(IllegalArgumentException.class, () -> indicator.aroonDown(new double[0]));
        assertThrows(IllegalArgumentException.class, () -> indicator.aroonDown(new double[] {1}));
    }
}
