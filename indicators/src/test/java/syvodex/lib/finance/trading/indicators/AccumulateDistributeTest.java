/*
 * Checks that accumulation/distribution sums each bar's weighted volume over three bars, and that
 * null, empty or unequal-length inputs raise IllegalArgumentException.
 */
package syvodex.lib.finance.trading.indicators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class AccumulateDistributeTest {

    private final AccumulateDistribute indicator = new AccumulateDistribute();

    @Test
    public void accumulateDistributeSumsTheWeightedVolumes() {
        double[] high = {10, 12, 11}, low = {8, 9, 9}, close = {9, 11, 10.5}, volume = {100, 200, 300};
        // The expected 216.667 is the sum over bars of volume times ((c - l) - (h - c)) / (h - l):
        // 0 for the first bar, 200 / 3 for the second and 0.5 × 300 = 150 for the third.
        assertEquals(216.667, indicator.accumulateDistribute(high, low, close, volume), 0.001);
    }

    @Test
    public void badInputIsRejected() {
        final double[] one = {1};
        final double[] two = {1, 2};
        assertThrows(IllegalArgumentException.class, () -> indicator.accumulateDistribute(null, one, one, one));
        assertThrows(IllegalArgumentException.class, () -> indicator.accumulateDistribute(one, new double[0], one, one));
        assertThrows(IllegalArgumentException.class, () -> indicator.accumulateDistribute(one, one, one, null));
        assertThrows(IllegalArgumentException.class, () -> indicator.accumulateDistribute(one, one, two, one));
    }
}
