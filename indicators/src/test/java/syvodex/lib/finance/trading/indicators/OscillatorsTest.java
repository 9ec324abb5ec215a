/*
 * Checks momentum and rate of change on three prices, and that null, empty and one-price series,
 * plus a rate of change whose first price is zero, raise IllegalArgumentException.
 */
package syvodex.lib.finance.trading.indicators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class OscillatorsTest {

    private final Oscillators indicator = new Oscillators();

    @Test
    public void momentumIsLastLessFirst() {
        // The expected 2.5 is 12.5 - 10; the middle price 11 does not enter.
        assertEquals(2.5, indicator.momentum(new double[] {10, 11, 12.5}), 0.001);
    }

    @Test
    public void rateOfChangeIsAPercentageOfTheFirstPrice() {
        // The expected 25 equals 2.5 / 10 × 100, the momentum as a percentage of the first price.
        assertEquals(25, indicator.rateOfChange(new double[] {10, 11, 12.5}), 0.001);
    }

    @Test
    public void badInputIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> indicator.momentum(null));
        assertThrows(IllegalArgumentException.class, () -> indicator.momentum(new double[0]));
        assertThrows(IllegalArgumentException.class, () -> indicator.momentum(new double[] {10}));
        assertThrows(IllegalArgumentException.class, () -> indicator.rateOfChange(null));
        assertThrows(IllegalArgumentException.class, () -> indicator.rateOfChange(new double[0]));
        assertThrows(IllegalArgumentException.class, () -> indicator.rateOfChange(new double[] {10}));
        // The percentage is taken of the first price, so a first price of zero is rejected.
        assertThrows(IllegalArgumentException.class, () -> indicator.rateOfChange(new double[] {0, 1}));
    }
}
