/*
 * Checks the stochastic %K and %D on one shared four-bar series, and that null, empty or
 * unequal-length arrays and a window count of 0 or above the bar count raise
 * IllegalArgumentException.
 */
package syvodex.lib.finance.trading.indicators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class StochasticsTest {

    private final Stochastics indicator = new Stochastics();

    /**
     * The lowest low, 1, is on the first bar and the highest high, 8, on the last.
     */
    private final double[] high = {5, 6, 7, 8};
    private final double[] low = {1, 2, 3, 4};
    private final double[] close = {3, 5, 4, 7};

    @Test
    public void stochasticKPlacesTheLastClose() {
        // The expected 85.714 equals 100 × (7 - 1) / (8 - 1), taken over all four bars.
        assertEquals(85.714, indicator.stochasticK(high, low, close), 0.001);
    }

    @Test
    public void stochasticDAveragesTheLastWindows() {
        // With 2, %K is taken over the two three-bar windows ending at the last two bars: 100 × (4
        // - 1) / (7 - 1) = 50 and 100 × (7 - 2) / (8 - 2) ≈ 83.333, whose mean is 66.667.
        assertEquals(66.667, indicator.stochasticD(high, low, close, 2), 0.001);
    }

    @Test
    public void badInputIsRejected() {
        final double[] two = {1, 2};
        assertThrows(IllegalArgumentException.class, () -> indicator.stochasticK(null, low, close));
        assertThrows(IllegalArgumentException.class, () -> indicator.stochasticK(high, new double[0], close));
        assertThrows(IllegalArgumentException.class, () -> indicator.stochasticK(high, low, two));
        assertThrows(IllegalArgumentException.class, () -> indicator.stochasticD(high, low, null, 2));
        assertThrows(IllegalArgumentException.class, () -> indicator.stochasticD(two, low, close, 2));
        assertThrows(IllegalArgumentException.class, () -> indicator.stochasticD(high, low, close, 0));
        // Five windows cannot be taken from four bars.
        assertThrows(IllegalArgumentException.class, () -> indicator.stochasticD(high, low, close, 5));
    }
}
