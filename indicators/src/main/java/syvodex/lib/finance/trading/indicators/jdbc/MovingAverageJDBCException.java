package syvodex.lib.finance.trading.indicators.jdbc;

/**
 * This exception is thrown by MovingAverageJDBC when a driver, a connection, a query or a call of the MovingAverage class fails.<p>
 */
public class MovingAverageJDBCException extends Exception{

    /**
     * Returns a new MovingAverageJDBCException given the message describing the failure.
     * @param message the message describing the failure.
     */
    public MovingAverageJDBCException(String message){
        super(message);
    }
}
