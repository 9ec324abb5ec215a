package syvodex.lib.finance.trading.indicators.jdbc;

/**
 * This exception is thrown by AroonJDBC when a driver, a connection, a query or a call of the Aroon class fails.<p>
 */
public class AroonJDBCException extends Exception{

    /**
     * Returns a new AroonJDBCException given the message describing the failure.
     * @param message the message describing the failure.
     */
    public AroonJDBCException(String message){
        super(message);
    }
}
