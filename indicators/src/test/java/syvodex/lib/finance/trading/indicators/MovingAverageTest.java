/*
 * Checks the simple and exponential moving averages of four prices, and that null or empty input
 * raises IllegalArgumentException for each.
 */
package syvodex.lib.finance.trading.indicators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class MovingAverageTest {

    private final MovingAverage indicator = new MovingAverage();

    @Test
    public void simpleMovingAverageIsTheMean() {
        // The expected 2.5 is (1 + 2 + 3 + 4) / 4.
        assertEquals(2.5, indicator.simpleMovingAverage(new double[] {1, 2, 3, 4}), 0.001);
    }

    @Test
    public void exponentialMovingAverageSmoothsFromTheFirstPrice() {
        // With weight 2 / (4 + 1) = 0.4 and a start at 1, the average runs 1.4, 2.04, then 2.04 +
        // 0.4 × 1.96 = 2.824.
        assertEquals(2.824, indicator.exponentialMovingAverage(new double[] {1, 2, 3, 4}), 0.001);
    }

    @Test
    public void badInputIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> indicator.simpleMovingAverage(null));
        assertThrows(IllegalArgumentException.class, () -> indicator.simpleMovingAverage(new double[0]));
        assertThrows(IllegalArgumentException.class, () -> indicator.exponentialMovingAverage(null));
        assertThrows(IllegalArgumentException.class, () -> indicator.exponentialMovingAverage(new double[0]));
    }
}
