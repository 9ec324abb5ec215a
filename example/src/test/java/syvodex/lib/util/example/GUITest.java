/*
 * Starts GUI on BollingerBandsQuestionAnswer, waits for the page it writes into GUI.buffer, then
 * checks both band results, the call line and the table rows.
 */
package syvodex.lib.util.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import syvodex.lib.finance.trading.indicators.BollingerBands;

public class GUITest {

    @Test
    public void pageShowsBothBollingerResultsAndTheCall() throws Exception {
        GUI.main(new String[] {BollingerBandsQuestionAnswer.class.getName()});
        // Polls every 50 ms until the page ends with the closing body and html tags or 20 seconds
        // pass; on timeout the assertions run on whatever text is there.
        long end = System.currentTimeMillis() + 20000;
        while (!GUI.buffer.toString().endsWith("</body></html>") && System.currentTimeMillis() < end) Thread.sleep(50);
        String page = GUI.buffer.toString();
        BollingerBands bands = new BollingerBands();
        double lower = bands.bollingerBandsLower(ConsoleTest.PRICES, 2);
        double higher = bands.bollingerBandsHigher(ConsoleTest.PRICES, 2);
        // shown cut to four decimals
        assertTrue(page, page.contains("color='blue'>" + (long) (10000 * lower) / 10000. + "<"));
        assertTrue(page, page.contains("color='blue'>" + (long) (10000 * higher) / 10000. + "<"));
        assertTrue(page, page.contains("double lowerBand = instanceOfBollingerBands.bollingerBandsLower("));
        // every row is closed, the remark's too
        assertEquals(page, page.split("<tr>", -1).length, page.split("</tr>", -1).length);
    }
}
