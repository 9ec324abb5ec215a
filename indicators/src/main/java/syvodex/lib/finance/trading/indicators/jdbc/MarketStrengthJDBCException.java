package syvodex.lib.finance.trading.indicators.jdbc;

/**
 * This exception is thrown by MarketStrengthJDBC when a driver, a connection, a query or a call of the MarketStrength class fails.<p>
 */
public class MarketStrengthJDBCException extends Exception{

    /**
     * Returns a new MarketStrengthJDBCException given the message describing the failure.
     * @param message the message describing the failure.
     */
    public MarketStrengthJDBCException(String message){
        super(message);
    }
}
