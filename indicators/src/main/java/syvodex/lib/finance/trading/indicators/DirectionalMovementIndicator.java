package syvodex.lib.finance.trading.indicators;

import java.io.Serializable;

/**
 * This class estimates the Directional Movement Indicators (+DI and -DI) given the financial time series.<p>
 */
public class DirectionalMovementIndicator implements Serializable{

    private DirectionalMovementIndicatorImplementation reference = null;

    /**
     * Default DirectionalMovementIndicator's constructor
     */
    public DirectionalMovementIndicator(){
        // Every public call is passed on to this one instance.
        reference = new DirectionalMovementIndicatorImplementation();
    }

    /**
     * Returns the Plus Directional Indicator (+DI) value given the arrays holding the high, low and close prices of a time serie.
     * @param highPrices holds the historical high prices, one per bar.
     * @param lowPrices holds the historical low prices, one per bar.
     * @param closePrices holds the historical close prices, one per bar.
     * @return the value of the +DI over the whole period, between 0 and 100.
     */
    public double plusDirectionalIndicator(double[] highPrices, double[] lowPrices, double[] closePrices){
        return reference.plusDirectionalIndicator(highPrices, lowPrices, closePrices);
    }
    /**
     * Returns the Minus Directional Indicator (-DI) value given the arrays holding the high, low and close prices of a time serie.
     * @param highPrices holds the historical high prices, one per bar.
     * @param lowPrices holds the historical low prices, one per bar.
     * @param closePrices holds the historical close prices, one per bar.
     * @return the value of the -DI over the whole period, between 0 and 100.
     */
    public double minusDirectionalIndicator(double[] highPrices, double[] lowPrices, double[] closePrices){
        return reference.minusDirectionalIndicator(highPrices, lowPrices, closePrices);
    }

    private static class DirectionalMovementIndicatorImplementation implements Serializable{

        /**
         * Returns the Plus Directional Indicator (+DI) value given the arrays holding the high, low and close prices of a time serie.
         * @param highPrices holds the historical high prices, one per bar.
         * @param lowPrices holds the historical low prices, one per bar.
         * @param closePrices holds the historical close prices, one per bar.
         * @return the value of the +DI over the whole period, between 0 and 100.
         */
        public double plusDirectionalIndicator(double[] highPrices, double[] lowPrices, double[] closePrices) {
            checkPrices(highPrices, lowPrices, closePrices);

            double plusMovement, trueRange;
            plusMovement = trueRange = 0;
            for(int t = 1; t < highPrices.length; t++){
                double up = highPrices[t] - highPrices[t - 1];
                double down = lowPrices[t - 1] - lowPrices[t];
                if(up > down && up > 0)
                    plusMovement += up;
                trueRange += trueRange(highPrices, lowPrices, closePrices, t);
            }
            // A series without any range gives 0 rather than 0 / 0. For H={10,11,12,11.5},
            // L={9,9.5,10.5,10}, C={9.5,10.5,11.5,10.5} the +DM sum to 2 and the true ranges to 4.5,
            // so this gives ≈ 44.444.
            if(trueRange == 0)
                return 0;
            return 100 * plusMovement / trueRange;
        }

        /**
         * Returns the Minus Directional Indicator (-DI) value given the arrays holding the high, low and close prices of a time serie.
         * @param highPrices holds the historical high prices, one per bar.
         * @param lowPrices holds the historical low prices, one per bar.
         * @param closePrices holds the historical close prices, one per bar.
         * @return the value of the -DI over the whole period, between 0 and 100.
         */
        public double minusDirectionalIndicator(double[] highPrices, double[] lowPrices, double[] closePrices) {
            checkPrices(highPrices, lowPrices, closePrices);

            double minusMovement, trueRange;
            minusMovement = trueRange = 0;
            for(int t = 1; t < highPrices.length; t++){
                double up = highPrices[t] - highPrices[t - 1];
                double down = lowPrices[t - 1] - lowPrices[t];
                if(down > up && down > 0)
                    minusMovement += down;
                trueRange += trueRange(highPrices, lowPrices, closePrices, t);
            }
            // For the series above the -DM sum to 0.5, so this gives ≈ 11.111.
            if(trueRange == 0)
                return 0;
            return 100 * minusMovement / trueRange;
        }

        /**
         * Returns the true range of the bar t given the arrays holding the high, low and close prices.
         * @param highPrices holds the historical high prices, one per bar.
         * @param lowPrices holds the historical low prices, one per bar.
         * @param closePrices holds the historical close prices, one per bar.
         * @param t the index of the bar, at least 1.
         * @return the greatest of the bar's range and its distances to the previous close.
         */
        public double trueRange(double[] highPrices, double[] lowPrices, double[] closePrices, int t){
            double range = highPrices[t] - lowPrices[t];
            range = Math.max(range, Math.abs(highPrices[t] - closePrices[t - 1]));
            return Math.max(range, Math.abs(lowPrices[t] - closePrices[t - 1]));
        }

        /**
         * Rejects arrays that are empty, of different lengths or shorter than two bars.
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

            // Every movement compares a bar with the one before it.
            if(highPrices.length < 2)
                throw new IllegalArgumentException("The arrays highPrices, lowPrices and closePrices must hold at least two bars.");
        }
    }
}
