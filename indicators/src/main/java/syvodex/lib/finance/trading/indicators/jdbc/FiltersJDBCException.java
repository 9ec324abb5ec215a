package syvodex.lib.finance.trading.indicators.jdbc;

/**
 * This exception is thrown by FiltersJDBC when a driver, a connection, a query or a call of the Filters class fails.<p>
 */
public class FiltersJDBCException extends Exception{

    /**
     * Returns a new FiltersJDBCException given the message describing the failure.
     * @param message the message describing the failure.
     */
    public FiltersJDBCException(String message){
        super(message);
    }
}
