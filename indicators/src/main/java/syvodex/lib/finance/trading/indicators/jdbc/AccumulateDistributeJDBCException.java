package syvodex.lib.finance.trading.indicators.jdbc;

/**
 * This exception is thrown by AccumulateDistributeJDBC when a driver, a connection, a query or a call of the AccumulateDistribute class fails.<p>
 */
public class AccumulateDistributeJDBCException extends Exception{

    /**
     * Returns a new AccumulateDistributeJDBCException given the message describing the failure.
     * @param message the message describing the failure.
     */
    public AccumulateDistributeJDBCException(String message){
        super(message);
    }
}
