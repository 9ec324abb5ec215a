/*
 * Checks the relative strength index on four prices, and that null, empty and one-price input
 * raise IllegalArgumentException.
 */
package syvodex.lib.finance.trading.indicators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class MarketStrengthTest {

    private final MarketStrength indicator = new MarketStrength();

    @Test
    public void relativeStrengthIndexWeighsRisesAgainstFalls() {
        // The rises are 1 and 1 and the fall is 0.5, and the expected 80 equals 100 × 2 / (2 +
        // 0.5).
        assertEquals(80, indicator.relativeStrengthIndex(new double[] {1, 2, 1.5, 2.5}), 0.001);
    }

    @Test
    public void badInputIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> indicator.relativeStrengthIndex(null));
        assertThrows(IllegalArgumentException.class, () -> indicator.relativeStrengthIndex(new double[0]));
        assertThrows(IllegalArgumentException.class, () -> indicator.relativeStrengthIndex(new double[] {1}));
    }
}
