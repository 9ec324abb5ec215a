/*
 * Runs Console on BollingerBandsQuestionAnswer with standard output captured, and checks that each
 * answer text is followed by its band as BollingerBands computes it.
 */
package syvodex.lib.util.example;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import syvodex.lib.finance.trading.indicators.BollingerBands;

public class ConsoleTest {
    /**
     * The same prices as the example's text; GUITest reads them too.
     */
    static final double[] PRICES = {20.5, 21.0, 21.4, 20.9, 21.8, 22.3, 22.1, 21.7, 22.6, 23.0};

    @Test
    public void listsBothBollingerResults() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            Console.main(new String[] {BollingerBandsQuestionAnswer.class.getName()});
        } finally {
            System.setOut(old);
        }
        String listing = out.toString();
        BollingerBands bands = new BollingerBands();
        // Here the result appears at full precision after the answer and a line break, not cut to
        // four decimals.
        assertTrue(listing, listing.contains("The lower Bollinger Band is: \n" + bands.bollingerBandsLower(PRICES, 2)));
        assertTrue(listing, listing.contains("The higher Bollinger Band is: \n" + bands.bollingerBandsHigher(PRICES, 2)));
    }
}
