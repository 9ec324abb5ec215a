package syvodex.lib.finance.trading.indicators.jdbc;

/**
 * This exception is thrown by BollingerBandsJDBC when a driver, a connection, a query or a call of the BollingerBands class fails.<p>
 */
public class BollingerBandsJDBCException extends Exception{

    /**
     * Returns a new BollingerBandsJDBCException given the message describing the failure.
     * @param message the message describing the failure.
     */
    public BollingerBandsJDBCException(String message){
        super(message);
    }
}
