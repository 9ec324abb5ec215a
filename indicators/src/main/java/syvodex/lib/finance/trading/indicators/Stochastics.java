package syvodex.lib.finance.trading.indicators;

import java.io.Serializable;

/**
 * This class estimates the Stochastic Oscillator (%K and %D) given the financial time series.<p>
 */
public class Stochastics implements Serializable{

    private StochasticsImplementation reference = null;

    /**
     * Default Stochastics's constructor
     */
    public Stochastics(){
        // Every public call is passed on to this one instance.
        reference = new StochasticsImplementation();
    }

    /**
     * Returns the Stochastic %K value given the arrays holding the high, low and close prices of a time serie.
     * @param highPrices holds the historical high prices, one per bar.
     * @param lowPrices holds the historical low prices, one per bar.
     * @param closePrices holds the historical close prices, one per bar.
     * @return the value of the %K, between 0 and 100.
     */
    public double stochasticK(double[] highPrices, double[] lowPrices, double[] closePrices){
        return reference.stochasticK(highPrices, lowPrices, closePrices);
    }
    /**
     * Returns the Stochastic %D value given the number of smoothing periods and the arrays holding the high, low and close prices of a time serie.
     * @param highPrices holds the historical high prices, one per bar.
     * @param lowPrices holds the historical low prices, one per bar.
     * @param closePrices holds the historical close prices, one per bar.
     * @param smoothingPeriods the number of %K values averaged, each taken over a window ending one bar earlier.
     * @return the value of the %D, between 0 and 100.
     */
    public double stochasticD(double[] highPrices, double[] lowPrices, double[] closePrices, int smoothingPeriods){
        return reference.stochasticD(highPrices, lowPrices, closePrices, smoothingPeriods);
    }

    private static class StochasticsImplementation implements Serializable{

        /**
         * Returns the Stochastic %K value given the arrays holding the high, low and close prices of a time serie.
         * @param highPrices holds the historical high prices, one per bar.
         * @param lowPrices holds the historical low prices, one per bar.
         * @param closePrices holds the historical close prices, one per bar.
         * @return the value of the %K, between 0 and 100.
         */
        public double stochasticK(double[] highPrices, double[] lowPrices, double[] closePrices) {
            checkPrices(highPrices, lowPrices, closePrices);

            // For H={5,6,7,8}, L={1,2,3,4}, C={3,5,4,7} this gives 100 × (7 − 1) / (8 − 1) ≈ 85.714.
            return windowK(highPrices, lowPrices, closePrices, 0, highPrices.length - 1);
        }

        /**
         * Returns the Stochastic %D value given the number of smoothing periods and the arrays holding the high, low and close prices of a time serie.
         * @param highPrices holds the historical high prices, one per bar.
         * @param lowPrices holds the historical low prices, one per bar.
         * @param closePrices holds the historical close prices, one per bar.
         * @param smoothingPeriods the number of %K values averaged, each taken over a window ending one bar earlier.
         * @return the value of the %D, between 0 and 100.
         */
        public double stochasticD(double[] highPrices, double[] lowPrices, double[] closePrices, int smoothingPeriods) {
            checkPrices(highPrices, lowPrices, closePrices);

            if(smoothingPeriods < 1 || smoothingPeriods > highPrices.length)
                throw new IllegalArgumentException("The number of smoothing periods must be between 1 and the number of prices.");

            // All windows have the same length, so the last one starts at the first bar. With one
            // smoothing period the %D equals the %K.
            int window = highPrices.length - smoothingPeriods + 1;
            double summation = 0;
            for(int end = highPrices.length - 1; end > highPrices.length - 1 - smoothingPeriods; end--)
                summation += windowK(highPrices, lowPrices, closePrices, end - window + 1, end);
            // For the series above with 2 periods the windows give 83.333 and 50, so this gives
            // ≈ 66.667.
            return summation / smoothingPeriods;
        }

        /**
         * Returns the %K value of the bars from first to last, both included.
         * @param highPrices holds the historical high prices, one per bar.
         * @param lowPrices holds the historical low prices, one per bar.
         * @param closePrices holds the historical close prices, one per bar.
         * @param first the index of the first bar of the window.
         * @param last the index of the last bar of the window.
         * @return the value of the %K of the window, between 0 and 100.
         */
        public double windowK(double[] highPrices, double[] lowPrices, double[] closePrices, int first, int last){
            double highest = highPrices[first];
            double lowest = lowPrices[first];
            for(int i = first + 1; i <= last; i++){
                highest = Math.max(highest, highPrices[i]);
                lowest = Math.min(lowest, lowPrices[i]);
            }
            // A window without range gives 50 rather than 0 / 0.
            if(highest - lowest == 0)
                return 50;
            return 100 * (closePrices[last] - lowest) / (highest - lowest);
        }

        /**
         * Rejects arrays that are empty or of different lengths.
         * @param highPrices holds the historical high prices, one per bar.
         * @param lowPrices holds the historical low prices, one per bar.
         * @param closePrices holds the historical close prices, one per bar.
         */
        public void checkPrices(double[] highPrices, double[] lowPrices, double[] closePrices){
            if(highPrices == null || highPrices.length == 0)
                throw new IllegalArgumentException("The array highPrices is empty.");
            if(lowPrices == null || lowPrices.length == 0)
                throw new IllegalArgumentException("The array lowPrices is empty.");
            if(closePrices == null || closePrices.length == 0)
                throw new IllegalArgumentException("The array closePrices is empty.");

            if(lowPrices.length != highPrices.length || closePrices.length != highPrices.length)
                throw new IllegalArgumentException("The arrays highPrices, lowPrices and closePrices must have the same length.");
        }
    }
}
