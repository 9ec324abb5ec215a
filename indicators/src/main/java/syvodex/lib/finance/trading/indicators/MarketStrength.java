package syvodex.lib.finance.trading.indicators;

import java.io.Serializable;

/**
 * This class estimates the Relative Strength Index given the financial time series.<p>
 */
public class MarketStrength implements Serializable{

    private MarketStrengthImplementation reference = null;

    /**
     * Default MarketStrength's constructor
     */
    public MarketStrength(){
        // Every public call is passed on to this one instance.
        reference = new MarketStrengthImplementation();
    }

    /**
     * Returns the Relative Strength Index value given the array holding the close prices of a time serie.
     * @param closePrices holds the historical close prices used to predict the future.
     * @return the value of the Relative Strength Index, between 0 and 100.
     */
    public double relativeStrengthIndex(double[] closePrices){
        return reference.relativeStrengthIndex(closePrices);
    }

    private static class MarketStrengthImplementation implements Serializable{

        /**
         * Returns the Relative Strength Index value given the array holding the close prices of a time serie.
         * @param closePrices holds the historical close prices used to predict the future.
         * @return the value of the Relative Strength Index, between 0 and 100.
         */
        public double relativeStrengthIndex(double[] closePrices) {
            if(closePrices == null || closePrices.length == 0)
                throw new IllegalArgumentException("The array closePrices is empty.");
            if(closePrices.length < 2)
                throw new IllegalArgumentException("The array closePrices must hold at least two prices.");

            double gains, losses;
            gains = losses = 0;
            for(int i = 1; i < closePrices.length; i++){
                double change = closePrices[i] - closePrices[i - 1];
                if(change > 0)
                    gains += change;
                else
                    losses -= change;
            }
            // A flat series is neither strong nor weak, so it gives 50 rather than 0 / 0. For
            // {1, 2, 1.5, 2.5} the rises sum to 2 and the falls to 0.5, so this gives 80.
            if(gains + losses == 0)
                return 50;
            return 100 * gains / (gains + losses);
        }
    }
}
