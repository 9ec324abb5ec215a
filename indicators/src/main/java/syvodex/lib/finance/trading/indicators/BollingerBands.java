package syvodex.lib.finance.trading.indicators;

import java.io.Serializable;

/**
 * This class estimates the Bollinger Bands given the finacial time series.<p>
 */
public class BollingerBands implements Serializable{

    private BollingerBandsImplementation reference = null;

    /**
     * Default BollingerBands's constructor
     */
    public BollingerBands(){
        // Every public call is passed on to this one instance.
        reference = new BollingerBandsImplementation();
    }

    /**
     * Returns the Bollinger Bands lower value given the number of standard deviations considered and the array holding a time serie.
     * @param historicalPrices holds the historical values used to predict the future.
     * @param standardDeviationShift the number of standard deviation shifts.
     * @return the value of the lower Bollinger Bands limit.
     */
    public double bollingerBandsLower(double[] historicalPrices, double standardDeviationShift){
        return reference.bollingerBandsLower(historicalPrices, standardDeviationShift);
    }
    /**
     * Returns the Bollinger Bands higher value given the number of standard deviations considered and the array holding a time serie.
     * @param historicalPrices holds the historical values used to predict the future.
     * @param standardDeviationShift the number of standard deviation shifts.
     * @return the value of the higher Bollinger Bands limit.
     */
    public double bollingerBandsHigher(double[] historicalPrices, double standardDeviationShift){
        return reference.bollingerBandsHigher(historicalPrices, standardDeviationShift);
    }

    private static class BollingerBandsImplementation implements Serializable{

        /**
         * Returns the Bollinger Bands lower value given the number of standard deviations considered and the array holding a time serie.
         * @param historicalPrices holds the historical values used to predict the future.
         * @param standardDeviationShift the number of standard deviation shifts.
         * @return the value of the lower Bollinger Bands limit.
         */
        public double bollingerBandsLower(double[] historicalPrices, double standardDeviationShift) {
            if(historicalPrices == null || historicalPrices.length == 0)
                throw new IllegalArgumentException("The array historicalPrices is empty.");

            // A shift of zero is accepted and makes both bands equal the average.
            if(standardDeviationShift < 0)
                throw new IllegalArgumentException("The number of standard deviations considered must be a positive number.");

            // For {1, 2, 3} with a shift of 2 this gives 2 − 2 × 0.816 ≈ 0.367. A one-element
            // array has zero deviation, so both bands equal that price.
            return simpleMovingAverage(historicalPrices) - (standardDeviationShift * sampleStdDeviation(historicalPrices));
        }

        /**
         * Returns the Bollinger Bands higher value given the number of standard deviations considered and the array holding a time serie.
         * @param historicalPrices holds the historical values used to predict the future.
         * @param standardDeviationShift the number of standard deviation shifts.
         * @return the value of the higher Bollinger Bands limit.
         */
        public double bollingerBandsHigher(double[] historicalPrices, double standardDeviationShift) {
            if(historicalPrices == null || historicalPrices.length == 0)
                throw new IllegalArgumentException("The array historicalPrices is empty.");

            if(standardDeviationShift < 0)
                throw new IllegalArgumentException("The number of standard deviation shifts must be positive.");

            // The average and deviation cover the whole array, so the caller picks the period by
            // how many prices it passes. For {1, 2, 3} with a shift of 2 this gives 2 + 2 × 0.816
            // ≈ 3.633.
            return simpleMovingAverage(historicalPrices) + (standardDeviationShift * sampleStdDeviation(historicalPrices));
        }

        /**
         * Returns the sample variance given the array holding the data set.
         * @param dataSet holds the data set.
         * @return the value holding the data set variance.
         */
        public double sampleVariance(double[] dataSet){
            if (dataSet == null)
                throw new IllegalArgumentException("The present data set is empty.");

            double addition, variance, mean;
            addition = variance = 0;
            for(int i = 0; i < dataSet.length; i++)
                addition += dataSet[i];
            // An empty array is not rejected here, so the mean and the result come out as NaN from
            // 0 / 0.
            mean = addition / dataSet.length;
            for(int i = 0; i < dataSet.length; i++)
                variance += Math.pow((dataSet[i] - mean), 2);
            // This divides by the element count, not by count minus one. For {1, 2, 3} the mean is
            // 2 and the squared deviations sum to 2, so the variance is 2 / 3 ≈ 0.667 and the
            // deviation ≈ 0.816.
            return variance / (dataSet.length);
        }

        /**
         * Returns the sample standard deviation given the array holding the data set.
         * @param dataSet holds the data set.
         * @return the sample standard deviation.
         */
        public double sampleStdDeviation(double[] dataSet){
            if (dataSet == null)
                throw new IllegalArgumentException("The present data data in empty.");

            return Math.sqrt(sampleVariance(dataSet));
        }

        /**
         * Returns the arithmetic mean (average) value given the array holding the data set.
         * @param dataSet holds the data set.
         * @return the arithmetic mean (average) value.
         */
        public double arithmeticMean(double dataSet[]){
            if (dataSet == null)
                throw new IllegalArgumentException("The present data set is empty.");

            double sum = 0;
            for(int i = 0; i < dataSet.length; i++)
                sum += dataSet[i];
            // An empty array gives NaN here rather than an exception.
            return sum / dataSet.length;

        }

        /**
         * Returns the simple moving average given an array holding a series of any values.
         * @param historicalPrices holds the historical values used to predict the future or a specified time series.
         * @return the simple moving average.
         */
        public double simpleMovingAverage(double[] historicalPrices){
            if (historicalPrices == null || historicalPrices.length == 0)
                throw new IllegalArgumentException("The array historicalPrice is empty.");
            double summation = 0;
            for(int i = 0; i < historicalPrices.length; i++)
                summation += historicalPrices[i];
            return summation / historicalPrices.length;
        }
    }
}
