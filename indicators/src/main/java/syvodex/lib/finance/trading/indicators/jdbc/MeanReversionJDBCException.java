package syvodex.lib.finance.trading.indicators.jdbc;

/**
 * This exception is thrown by MeanReversionJDBC when a driver, a connection, a query or a call of the MeanReversion class fails.<p>
 */
public class MeanReversionJDBCException extends Exception{

    /**
     * Returns a new MeanReversionJDBCException given the message describing the failure.
     * @param message the message describing the failure.
     */
    public MeanReversionJDBCException(String message){
        super(message);
    }
}
