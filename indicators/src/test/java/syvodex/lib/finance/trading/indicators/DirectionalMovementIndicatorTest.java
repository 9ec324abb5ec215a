/*
 * Checks the plus and minus directional indicators on one shared four-bar series, and that null,
 * empty, unequal-length and single-bar inputs raise IllegalArgumentException.
 */
package syvodex.lib.finance.trading.indicators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class DirectionalMovementIndicatorTest {

    private final DirectionalMovementIndicator indicator = new DirectionalMovementIndicator();

    /**
     * Over the three moves from bar to bar, the upward moves give +DM of 1, 1 and 0 and the
     * downward moves give -DM of 0, 0 and 0.5, while each true range is 1.5, summing to 4.5.
     */
    private final double[] high = {10, 11, 12, 11.5};
    private final double[] low = {9, 9.5, 10.5, 10};
    private final double[] close = {9.5, 10.5, 11.5, 10.5};

    @Test
    public void plusDirectionalIndicatorOfTheSeries() {
        // The expected 44.444 equals 100 × (1 + 1) / 4.5.
        assertEquals(44.444, indicator.plusDirectionalIndicator(high, low, close), 0.001);
    }

    @Test
    public void minusDirectionalIndicatorOfTheSeries() {
        // The expected 11.111 equals 100 × 0.5 / 4.5.
        assertEquals(11.111, indicator.minusDirectionalIndicator(high, low, close), 0.001);
    }

    @Test
    public void badInputIsRejected() {
        final double[] one = {1};
        final double[] two = {1, 2};
        final double[] three = {1, 2, 3};
        assertThrows(IllegalArgumentException.class, () -> indicator.plusDirectionalIndicator(null, two, two));
        assertThrows(IllegalArgumentException.class, () -> indicator.plusDirectionalIndicator(two, new double[0], two));
        assertThrows(IllegalArgumentException.class, () -> indicator.plusDirectionalIndicator(two, two, three));
        // A single bar is rejected even with equal lengths.
        assertThrows(IllegalArgumentException.class, () -> indicator.plusDirectionalIndicator(one, one, one));
        assertThrows(IllegalArgumentException.class, () -> indicator.minusDirectionalIndicator(two, two, null));
        assertThrows(IllegalArgumentException.class, () -> indicator.minusDirectionalIndicator(three, two, two));
        assertThrows(IllegalArgumentException.class, () -> indicator.minusDirectionalIndicator(one, one, one));
    }
}
