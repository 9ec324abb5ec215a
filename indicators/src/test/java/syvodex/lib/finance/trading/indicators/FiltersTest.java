/*
 * Checks the signal of the percent filter rule, -1, 1 or 0, on short price series with a 5 percent
 * filter, and that null or empty prices and a negative filter raise IllegalArgumentException.
 */
package syvodex.lib.finance.trading.indicators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class FiltersTest {

    private final Filters indicator = new Filters();

    @Test
    public void filterRuleFollowsTheSignals() {
        // After rising to 106 the price falls to 100, about 5.7 percent below the peak, and the
        // expected signal is -1.
        assertEquals(-1, indicator.filterRule(new double[] {100, 104, 106, 100, 95}, 5));
        // From the low of 95 the price rises to 100, about 5.3 percent, and the expected signal
        // turns to 1.
        assertEquals(1, indicator.filterRule(new double[] {100, 104, 106, 100, 95, 100}, 5));
        // No move between 99 and 101 reaches 5 percent, so no signal is expected.
        assertEquals(0, indicator.filterRule(new double[] {100, 101, 99}, 5));
    }

    @Test
    public void badInputIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> indicator.filterRule(null, 5));
        assertThrows(IllegalArgumentException.class, () -> indicator.filterRule(new double[0], 5));
        assertThrows(IllegalArgumentException.class, () -> indicator.filterRule(new double[] {100, 104}, -1));
    }
}
