package syvodex.lib.finance.trading.indicators;

import java.io.Serializable;

/**
 * This class estimates the Mean Reversion given the financial time series.<p>
 */
public class MeanReversion implements Serializable{

    private MeanReversionImplementation reference = null;

    /**
     * Default MeanReversion's constructor
     */
    public MeanReversion(){
        // Every public call is passed on to this one instance.
        reference = new MeanReversionImplementation();
    }

    /**
     * Returns the Mean Reversion value, the distance of the last price from the average in standard deviations, given the array holding a time serie.
     * @param historicalPrices holds the historical values used to predict the future.
     * @return the number of standard deviations the last price lies above (positive) or below (negative) the average.
     */
    public double meanReversion(double[] historicalPrices){
        return reference.meanReversion(historicalPrices);
    }

    private static class MeanReversionImplementation implements Serializable{

        /**
         * Returns the Mean Reversion value, the distance of the last price from the average in standard deviations, given the array holding a time serie.
         * @param historicalPrices holds the historical values used to predict the future.
         * @return the number of standard deviations the last price lies above (positive) or below (negative) the average.
         */
        public double meanReversion(double[] historicalPrices) {
            if(historicalPrices == null || historicalPrices.length == 0)
                throw new IllegalArgumentException("The array historicalPrices is empty.");

            double mean = 0;
            for(int i = 0; i < historicalPrices.length; i++)
                mean += historicalPrices[i];
            mean = mean / historicalPrices.length;

            // The deviation divides by the element count, as BollingerBands' does.
            double variance = 0;
            for(int i = 0; i < historicalPrices.length; i++)
                variance += Math.pow((historicalPrices[i] - mean), 2);
            double deviation = Math.sqrt(variance / historicalPrices.length);

            // A flat series (or a single price) has no deviation and gives 0 rather than 0 / 0.
            // For {1, 2, 3} this gives (3 − 2) / 0.816 ≈ 1.2247.
            if(deviation == 0)
                return 0;
            return (historicalPrices[historicalPrices.length - 1] - mean) / deviation;
        }
    }
}
