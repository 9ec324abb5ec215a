package syvodex.lib.finance.trading.indicators.jdbc;

/**
 * This exception is thrown by DirectionalMovementIndicatorJDBC when a driver, a connection, a query or a call of the DirectionalMovementIndicator class fails.<p>
 */
public class DirectionalMovementIndicatorJDBCException extends Exception{

    /**
     * Returns a new DirectionalMovementIndicatorJDBCException given the message describing the failure.
     * @param message the message describing the failure.
     */
    public DirectionalMovementIndicatorJDBCException(String message){
        super(message);
    }
}
