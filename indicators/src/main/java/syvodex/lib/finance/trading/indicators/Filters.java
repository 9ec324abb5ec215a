package syvodex.lib.finance.trading.indicators;

import java.io.Serializable;

/**
 * This class estimates the position of the filter rule given the financial time series.<p>
 */
public class Filters implements Serializable{

    private FiltersImplementation reference = null;

    /**
     * Default Filters's constructor
     */
    public Filters(){
        // Every public call is passed on to this one instance.
        reference = new FiltersImplementation();
    }

    /**
     * Returns the position of the filter rule after the last price given the filter percentage and the array holding a time serie.
     * @param historicalPrices holds the historical values used to predict the future.
     * @param filterPercentage the percentage a price must move away from the last low or high to change the position.
     * @return the position after the last price: 1 (long), -1 (short) or 0 (no signal yet).
     */
    public int filterRule(double[] historicalPrices, double filterPercentage){
        return reference.filterRule(historicalPrices, filterPercentage);
    }

    private static class FiltersImplementation implements Serializable{

        /**
         * Returns the position of the filter rule after the last price given the filter percentage and the array holding a time serie.
         * @param historicalPrices holds the historical values used to predict the future.
         * @param filterPercentage the percentage a price must move away from the last low or high to change the position.
         * @return the position after the last price: 1 (long), -1 (short) or 0 (no signal yet).
         */
        public int filterRule(double[] historicalPrices, double filterPercentage) {
            if(historicalPrices == null || historicalPrices.length == 0)
                throw new IllegalArgumentException("The array historicalPrices is empty.");

            // A percentage of zero is accepted and makes every move change the position.
            if(filterPercentage < 0)
                throw new IllegalArgumentException("The filter percentage must be a positive number.");

            int position = 0;
            double low, high;
            low = high = historicalPrices[0];
            for(int i = 1; i < historicalPrices.length; i++){
                double price = historicalPrices[i];
                if(position <= 0 && price >= low * (1 + filterPercentage / 100)){
                    // A rise of the percentage above the low buys; the high is followed from here.
                    position = 1;
                    high = price;
                }
                else if(position >= 0 && price <= high * (1 - filterPercentage / 100)){
                    // A fall of the percentage below the high sells; the low is followed from here.
                    position = -1;
                    low = price;
                }
                else{
                    high = Math.max(high, price);
                    low = Math.min(low, price);
                }
            }
            // For {100, 104, 106, 100, 95} with 5 the rule buys at 106 and sells at 100, so this
            // gives -1; a further 100 is 5% above the low of 95 and gives 1.
            return position;
        }
    }
}
