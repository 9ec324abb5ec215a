package syvodex.lib.finance.trading.indicators.jdbc;

/**
 * This exception is thrown by OscillatorsJDBC when a driver, a connection, a query or a call of the Oscillators class fails.<p>
 */
public class OscillatorsJDBCException extends Exception{

    /**
     * Returns a new OscillatorsJDBCException given the message describing the failure.
     * @param message the message describing the failure.
     */
    public OscillatorsJDBCException(String message){
        super(message);
    }
}
