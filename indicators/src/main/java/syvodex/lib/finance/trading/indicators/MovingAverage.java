package syvodex.lib.finance.trading.indicators;

import java.io.Serializable;

/**
 * This class estimates the simple and the exponential Moving Averages given the financial time series.<p>
 */
public class MovingAverage implements Serializable{

    private MovingAverageImplementation reference = null;

    /**
     * Default MovingAverage's constructor
     */
    public MovingAverage(){
        // Every public call is passed on to this one instance.
        reference = new MovingAverageImplementation();
    }

    /**
     * Returns the simple moving average given the array holding a time serie.
     * @param historicalPrices holds the historical values used to predict the future.
     * @return the value of the simple moving average.
     */
    public double simpleMovingAverage(double[] historicalPrices){
        return reference.simpleMovingAverage(historicalPrices);
    }
    /**
     * Returns the exponential moving average given the array holding a time serie.
     * @param historicalPrices holds the historical values used to predict the future.
     * @return the value of the exponential moving average.
     */
    public double exponentialMovingAverage(double[] historicalPrices){
        return reference.exponentialMovingAverage(historicalPrices);
    }

    private static class MovingAverageImplementation implements Serializable{

        /**
         * Returns the simple moving average given the array holding a time serie.
         * @param historicalPrices holds the historical values used to predict the future.
         * @return the value of the simple moving average.
         */
        public double simpleMovingAverage(double[] historicalPrices) {
            if(historicalPrices == null || historicalPrices.length == 0)
                throw new IllegalArgumentException("The array historicalPrices is empty.");

            double summation = 0;
            for(int i = 0; i < historicalPrices.length; i++)
                summation += historicalPrices[i];
            // For {1, 2, 3, 4} this gives 2.5.
            return summation / historicalPrices.length;
        }

        /**
         * Returns the exponential moving average given the array holding a time serie.
         * @param historicalPrices holds the historical values used to predict the future.
         * @return the value of the exponential moving average.
         */
        public double exponentialMovingAverage(double[] historicalPrices) {
            if(historicalPrices == null || historicalPrices.length == 0)
                throw new IllegalArgumentException("The array historicalPrices is empty.");

            // The smoothing factor follows from the period, which is the whole array.
            double alpha = 2.0 / (historicalPrices.length + 1);
            double average = historicalPrices[0];
            for(int i = 1; i < historicalPrices.length; i++)
                average = alpha * historicalPrices[i] + (1 - alpha) * average;
            // For {1, 2, 3, 4} alpha is 0.4 and the average runs 1, 1.4, 2.04, 2.824.
            return average;
        }
    }
}
