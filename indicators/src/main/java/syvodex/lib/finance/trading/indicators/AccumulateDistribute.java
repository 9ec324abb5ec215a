package syvodex.lib.finance.trading.indicators;

import java.io.Serializable;

/**
 * This class estimates the Accumulation/Distribution line given the financial time series.<p>
 */
public class AccumulateDistribute implements Serializable{

    private AccumulateDistributeImplementation reference = null;

    /**
     * Default AccumulateDistribute's constructor
     */
    public AccumulateDistribute(){
        // Every public call is passed on to this one instance.
        reference = new AccumulateDistributeImplementation();
    }

    /**
     * Returns the Accumulation/Distribution value given the arrays holding the high, low and close prices and the volumes of a time serie.
     * @param highPrices holds the historical high prices, one per bar.
     * @param lowPrices holds the historical low prices, one per bar.
     * @param closePrices holds the historical close prices, one per bar.
     * @param volumes holds the historical volumes, one per bar.
     * @return the value of the Accumulation/Distribution line over the whole period.
     */
    public double accumulateDistribute(double[] highPrices, double[] lowPrices, double[] closePrices, double[] volumes){
        return reference.accumulateDistribute(highPrices, lowPrices, closePrices, volumes);
    }

    private static class AccumulateDistributeImplementation implements Serializable{

        /**
         * Returns the Accumulation/Distribution value given the arrays holding the high, low and close prices and the volumes of a time serie.
         * @param highPrices holds the historical high prices, one per bar.
         * @param lowPrices holds the historical low prices, one per bar.
         * @param closePrices holds the historical close prices, one per bar.
         * @param volumes holds the historical volumes, one per bar.
         * @return the value of the Accumulation/Distribution line over the whole period.
         */
        public double accumulateDistribute(double[] highPrices, double[] lowPrices, double[] closePrices, double[] volumes) {
            if(highPrices == null || highPrices.length == 0)
                throw new IllegalArgumentException("The array highPrices is empty.");
            if(lowPrices == null || lowPrices.length == 0)
                throw new IllegalArgumentException("The array lowPrices is empty.");
            if(closePrices == null || closePrices.length == 0)
                throw new IllegalArgumentException("The array closePrices is empty.");
            if(volumes == null || volumes.length == 0)
                throw new IllegalArgumentException("The array volumes is empty.");

            if(lowPrices.length != highPrices.length || closePrices.length != highPrices.length || volumes.length != highPrices.length)
                throw new IllegalArgumentException("The arrays highPrices, lowPrices, closePrices and volumes must have the same length.");

            double accumulation = 0;
            for(int i = 0; i < highPrices.length; i++){
                double range = highPrices[i] - lowPrices[i];
                // A bar without range carries no information on where the close lies, so it adds
                // nothing instead of dividing by zero.
                if(range == 0)
                    continue;
                // The close location value runs from -1 (close at the low) to +1 (close at the
                // high). For H={10,12,11}, L={8,9,9}, C={9,11,10.5}, V={100,200,300} the bars add
                // 0, 66.667 and 150, so the result is ≈ 216.667.
                accumulation += ((closePrices[i] - lowPrices[i]) - (highPrices[i] - closePrices[i])) / range * volumes[i];
            }
            return accumulation;
        }
    }
}
