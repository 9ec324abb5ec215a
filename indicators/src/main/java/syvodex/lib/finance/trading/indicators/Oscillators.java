package syvodex.lib.finance.trading.indicators;

import java.io.Serializable;

/**
 * This class estimates the Momentum and the Rate of Change oscillators given the financial time series.<p>
 */
public class Oscillators implements Serializable{

    private OscillatorsImplementation reference = null;

    /**
     * Default Oscillators's constructor
     */
    public Oscillators(){
        // Every public call is passed on to this one instance.
        reference = new OscillatorsImplementation();
    }

    /**
     * Returns the Momentum value given the array holding a time serie.
     * @param historicalPrices holds the historical values used to predict the future.
     * @return the difference between the last and the first price.
     */
    public double momentum(double[] historicalPrices){
        return reference.momentum(historicalPrices);
    }
    /**
     * Returns the Rate of Change value given the array holding a time serie.
     * @param historicalPrices holds the historical values used to predict the future.
     * @return the change from the first to the last price, as a percentage of the first price.
     */
    public double rateOfChange(double[] historicalPrices){
        return reference.rateOfChange(historicalPrices);
    }

    private static class OscillatorsImplementation implements Serializable{

        /**
         * Returns the Momentum value given the array holding a time serie.
         * @param historicalPrices holds the historical values used to predict the future.
         * @return the difference between the last and the first price.
         */
        public double momentum(double[] historicalPrices) {
            if(historicalPrices == null || historicalPrices.length == 0)
                throw new IllegalArgumentException("The array historicalPrices is empty.");
            if(historicalPrices.length < 2)
                throw new IllegalArgumentException("The array historicalPrices must hold at least two prices.");

            // For {10, 11, 12.5} this gives 2.5.
            return historicalPrices[historicalPrices.length - 1] - historicalPrices[0];
        }

        /**
         * Returns the Rate of Change value given the array holding a time serie.
         * @param historicalPrices holds the historical values used to predict the future.
         * @return the change from the first to the last price, as a percentage of the first price.
         */
        public double rateOfChange(double[] historicalPrices) {
            if(historicalPrices == null || historicalPrices.length == 0)
                throw new IllegalArgumentException("The array historicalPrices is empty.");
            if(historicalPrices.length < 2)
                throw new IllegalArgumentException("The array historicalPrices must hold at least two prices.");

            if(historicalPrices[0] == 0)
                throw new IllegalArgumentException("The first price of the array historicalPrices must not be zero.");

            // For {10, 11, 12.5} this gives 100 × 2.5 / 10 = 25.
            return 100 * (historicalPrices[historicalPrices.length - 1] - historicalPrices[0]) / historicalPrices[0];
        }
    }
}
