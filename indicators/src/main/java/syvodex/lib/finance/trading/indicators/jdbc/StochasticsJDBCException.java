package syvodex.lib.finance.trading.indicators.jdbc;

/**
 * This exception is thrown by StochasticsJDBC when a driver, a connection, a query or a call of the Stochastics class fails.<p>
 */
public class StochasticsJDBCException extends Exception{

    /**
     * Returns a new StochasticsJDBCException given the message describing the failure.
     * @param message the message describing the failure.
     */
    public StochasticsJDBCException(String message){
        super(message);
    }
}
