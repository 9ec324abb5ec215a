package syvodex.lib.finance.trading.indicators;

import java.io.Serializable;

/**
 * This class estimates the Aroon Up and Aroon Down indicators given the financial time series.<p>
 */
public class Aroon implements Serializable{

    private AroonImplementation reference = null;

    /**
     * Default Aroon's constructor
     */
    public Aroon(){
        // Every public call is passed on to this one instance.
        reference = new AroonImplementation();
    }

    /**
     * Returns the Aroon Up value given the array holding the high prices of a time serie.
     * @param highPrices holds the historical high prices used to predict the future.
     * @return the value of the Aroon Up indicator, between 0 and 100.
     */
    public double aroonUp(double[] highPrices){
        return reference.aroonUp(highPrices);
    }
    /**
     * Returns the Aroon Down value given the array holding the low prices of a time serie.
     * @param lowPrices holds the historical low prices used to predict the future.
     * @return the value of the Aroon Down indicator, between 0 and 100.
     */
    public double aroonDown(double[] lowPrices){
        return reference.aroonDown(lowPrices);
    }

    private static class AroonImplementation implements Serializable{

        /**
         * Returns the Aroon Up value given the array holding the high prices of a time serie.
         * @param highPrices holds the historical high prices used to predict the future.
         * @return the value of the Aroon Up indicator, between 0 and 100.
         */
        public double aroonUp(double[] highPrices) {
            if(highPrices == null || highPrices.length == 0)
                throw new IllegalArgumentException("The array highPrices is empty.");
            if(highPrices.length < 2)
                throw new IllegalArgumentException("The array highPrices must hold at least two prices.");

            // The latest of equal highs counts, so >= rather than >.
            int highest = 0;
            for(int i = 1; i < highPrices.length; i++)
                if(highPrices[i] >= highPrices[highest])
                    highest = i;
            // 100 when the high is the last price, 0 when it is the first. For {1, 3, 2, 5, 4}
            // the high is at index 3 of 4, so this gives 75.
            return 100.0 * highest / (highPrices.length - 1);
        }

        /**
         * Returns the Aroon Down value given the array holding the low prices of a time serie.
         * @param lowPrices holds the historical low prices used to predict the future.
         * @return the value of the Aroon Down indicator, between 0 and 100.
         */
        public double aroonDown(double[] lowPrices) {
            if(lowPrices == null || lowPrices.length == 0)
                throw new IllegalArgumentException("The array lowPrices is empty.");
            if(lowPrices.length < 2)
                throw new IllegalArgumentException("The array lowPrices must hold at least two prices.");

            // The latest of equal lows counts, so <= rather than <.
            int lowest = 0;
            for(int i = 1; i < lowPrices.length; i++)
                if(lowPrices[i] <= lowPrices[lowest])
                    lowest = i;
            // For {5, 3, 4, 1, 2} the low is at index 3 of 4, so this gives 75.
            return 100.0 * lowest / (lowPrices.length - 1);
        }
    }
}
