/*
 * Checks how far the last price lies from the mean in standard deviations, and that null or empty
 * input raises IllegalArgumentException.
 */
package syvodex.lib.finance.trading.indicators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class MeanReversionTest {

    private final MeanReversion indicator = new MeanReversion();

    @Test
    public void meanReversionMeasuresTheLastPriceInDeviations() {
        // The mean is 2 and the last price 3 lies 1 above it; dividing by the population deviation
        // sqrt(2 / 3) ≈ 0.8165 gives 1.2247.
        assertEquals(1.2247, indicator.meanReversion(new double[] {1, 2, 3}), 0.0001);
    }

    @Test
    public void badInputIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> indicator.meanReversion(null));
        assertThrows(IllegalArgumentException.class, () -> indicator.meanReversion(new double[0]));
    }
}
