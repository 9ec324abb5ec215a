package syvodex.lib.finance.trading.indicators.jdbc;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import syvodex.lib.finance.trading.indicators.Filters;

/**
 * Defines a JDBC wrapper around the syvodex.lib.finance.trading.indicators.Filters
 * class enabling the applications of its methods on relational data without
 * extracting them or before knowing exactly which methods should be applied.
 *
 * The FiltersJDBCException class usually wraps the errors occurring on this
 * level of processing (in contrast to the more simple JDBC/Java errors such
 * as SQL connection failures).
 *
 * The method "oneSelect" only returns the result of the indicator method,
 * "call" with an output query writes the results with a prepared statement.
 */
public class FiltersJDBC{
  /**
   * outputConnection is the same object as inputConnection when only one connection is configured.
   */
  private Connection inputConnection, outputConnection;
  private Object instance = null;        // the instance of the wrapped class.
  private boolean separateConnections = false;
	private String inputDriverName, inputURL, inputUser, inputPassword; 
	private Properties inputInfo;
  private String outputDriverName, outputURL, outputUser, outputPassword;
  private Properties outputInfo;
  private Method sortedMethods[] = null;

  /**
   * Default constructor to open handlers with a JDBC repository.
   * Use this constructor if the connections for the input and output queries
   * will be different.
   * @param  inputDriverName       The name of a JDBC driver to connect to the
   *                               input query's database.
   * @param  inputURL              The URL for the JDBC driver to connect to
   *                               the database.
   * @param  inputUser             The username for the JDBC driver to connect
   *                               to the database.
   * @param  inputPassword         The password for the JDBC driver to connect
   *                               to the database.
   * @param  inputInfo             The Java Properties collection holding
   *                               additional arguments for the JDBC driver to
   *                               connect to the database.
   * @param  outputDriverName       The name of a JDBC driver to connect to the
   *                               output query's database.
   * @param  outputURL              The URL for the JDBC driver to connect to
   *                               the database.
   * @param  outputUser             The username for the JDBC driver to connect
   *                               to the database.
   * @param  outputPassword         The password for the JDBC driver to connect
   *                               to the database.
   * @param  outputInfo             The Java Properties collection holding
   *                               additional arguments for the JDBC driver to
   *                               connect to the database.
	 * @throws FiltersJDBCException A problem occurred while starting the wrapped instance of Filters.
   * @throws SQLException         An error has occurred connecting to the
   *                              database using the JDBC driver with name given.
   */
  public FiltersJDBC(String inputDriverName, String inputURL, String inputUser,
                     String inputPassword, Properties inputInfo, String
                     outputDriverName, String outputURL, String outputUser,
                     String outputPassword, Properties outputInfo) throws
                     FiltersJDBCException, SQLException {
    try {
      // set the params
      this.separateConnections = true;
      this.inputDriverName = inputDriverName; this.inputURL = inputURL;
      this.inputUser = inputUser; this.inputPassword = inputPassword;
      this.inputInfo = inputInfo;
      this.outputDriverName = outputDriverName; this.outputURL = outputURL;
      this.outputUser = outputUser; this.outputPassword = outputPassword;
      this.outputInfo = outputInfo;

      // initialize the connections and "Filters" instance.
      this.establishConnections();
      this.instance = new Filters();
      // sortedMethods has to be built after instance exists, because it reflects on the class of
      // instance.
      sortedMethods = getSortedMethods();
    }
    catch (ClassNotFoundException exc) {
      // inputConnection is still null if loading or instantiating the input driver failed. The
      // NullPointerException from close is then swallowed.
      try {
        inputConnection.close();
      }
      catch (Exception xc) {}
      throw new FiltersJDBCException("Could not find driver. Nested exception is: " + exc.toString());
    }
    catch (InstantiationException exc) {
      try {
        inputConnection.close();
      }
      catch (Exception xc) {}
      throw new FiltersJDBCException("Instantiation Exception occured while initializing the driver. " +
        "Driver doesn't implement zero-arg constructor? Nested exception is: " + exc.toString());
    }
    catch (Throwable exc) {
      try {
        inputConnection.close();
      }
      catch (Exception xc) {}
      try {
        outputConnection.close();
      }
      catch (Exception xc) {}

      throw new FiltersJDBCException("Error or exception caught while establishing JDBC " +
        "connections with the Filters class. Nested exception is: " + exc.toString());
    }
  }

  /**
   * Alternative constructor of FiltersJDBC using same connection
   * (for input and output queries) to the database.
   *
   * @param  inputDriverName       The name of a JDBC driver to connect to the
   *                               input query's database.
   * @param  inputURL              The URL for the JDBC driver to connect to
   *                               the database.
   * @param  inputUser             The username for the JDBC driver to connect
   *                               to the database.
   * @param  inputPassword         The password for the JDBC driver to connect
   *                               to the database.
   * @param  inputInfo             The Java Properties collection holding
   *                               additional arguments for the JDBC driver to
   *                               connect to the database.
	 * @throws FiltersJDBCException A problem occurred while starting the wrapped instance of Filters.
   * @throws SQLException         An error has occurred connecting to the
   *                              database using the JDBC driver with name given.
   */
  public FiltersJDBC(String inputDriverName, String inputURL, String inputUser,
                      String inputPassword, Properties inputInfo) throws SQLException, FiltersJDBCException {
    try {
      // set the params
      this.separateConnections = false;
      this.inputDriverName = inputDriverName; this.inputURL = inputURL;
      this.inputUser = inputUser; this.inputPassword = inputPassword;
      this.inputInfo = inputInfo;

      // initialize the connections and "Filters" instance.
      this.establishConnections();
      this.instance = new Filters();
      sortedMethods = getSortedMethods();
    }
    catch (ClassNotFoundException exc) {
      // inputConnection is null when the driver class was not found, and the resulting
      // NullPointerException is swallowed.
      try {
        inputConnection.close();
      }
      catch (Exception xc) {}

      throw new FiltersJDBCException("Could not find driver. Nested exception is: "
        + exc.toString());
    }
    catch (InstantiationException exc) {
      try {
        inputConnection.close();
      }
      catch (Exception xc) {}

      throw new FiltersJDBCException("Instantiation Exception occured while initializing" +
        " the driver. Driver doesn't implement zero-arg constructor? Nested" +
        " exception is: " + exc.toString());
    }
    catch (Throwable exc) {
      // SQLException from connecting also ends up here, wrapped as FiltersJDBCException.
      try {
        inputConnection.close();
      }
      catch (Exception xc) {}

      throw new FiltersJDBCException("Error or exception caught while establishing JDBC connections with the Filters" +
        " class. Nested exception is: " + exc.toString());
    }
    // The output connection is the same object as the input connection, as already set in
    // establishConnections.
    outputConnection = inputConnection;
  }

  /**
   * Returns the underlying object "Filters" that is wrapped into this
   * interface.
   * @return the underlying object "Filters" that is wrapped into this
   * interface.
   */
  public Filters instance() {
    return (Filters) this.instance;
  }

  /**
   * Closes the underlying Filters managed object's reference (eliminates
   * any further accesses to it) and permits its garbage collection. In
   * addition, closes any JDBC connections.
   * @return     Returns the underlying class of the wrapped object.
   */
  public Filters close() {
    // In single-connection mode both fields hold the same connection. Closing it a second time is
    // a no-op under JDBC, and any failure is swallowed anyway.
    try {
      inputConnection.close();
    }
    catch (Exception exc) {}
    try {
      outputConnection.close();
    }
    catch (Exception exc) {}

    Filters filters = (Filters) instance;
    // After this, the connections are closed and no target instance remains, so any later call
    // fails.
    this.instance = null;
    return filters;    // memory marking: permit garbage collector to do its work
  }

  /**
   * Applies the requested Filters indicator method on a JDBC query
   * and returns the function's output. This method is only responsible
   * for returning the result of the function and not modifying any JDBC data.
   * The JDBC statement should be only one SELECT statement. Scalar parameters
   * are taken from the first row, array parameters are collected from all rows.
   *
   * @param  methodName Name of the underlying Filters instance's method to be
   *                     called.
   * @param  query A select query.
   * @return Objectified (scalar or array) result of the underlying
   *         Filters instance.
   * @throws SQLException         An error has occurred accessing
   *                              the database using the JDBC driver with name
   *                              given.
   *
   * @throws FiltersJDBCException Some JDBC or Java reflection error or
   *                              exception occurred.
   */
  public Object oneSelect(String methodName, String query)
                                 throws SQLException, FiltersJDBCException {
    Statement inputStatement = null;
    ResultSet inputResult = null;
    try {
      Object result = null;

      inputStatement = inputConnection.createStatement();
      inputResult = inputStatement.executeQuery(query);
      // The column count fixes how many parameters a candidate overload may have.
      int columnCount = inputResult.getMetaData().getColumnCount();    // get the columns beforehand

      Method suitableMethod = null; int methodIndex = -1;
      // ensure that if there is a matching method that can cope
      // with array of arrays that will be favoured.
      for (int i = sortedMethods.length; --i >= 0; ) {
        if (sortedMethods[i].getName().equals(methodName)) {
          if (sortedMethods[i].getParameterTypes().length > columnCount) {
            break;
          }
          // else search for an array parameter and break
          Class parameters[] = sortedMethods[i].getParameterTypes();
          boolean foundTwoDim = false;
          for (int j = 0; j < parameters.length; j++) {
            // foundTwoDim ends true only when exactly one parameter is a plain two-dimensional
            // array. A second one resets it and rules the overload out.
            if (parameters[j].isArray() && parameters[j].getComponentType().isArray()
              && !parameters[j].getComponentType().getComponentType().isArray()) {
              if (!foundTwoDim) {
                foundTwoDim = true;
              }
              else {
                foundTwoDim = false;
                break;
              }
            }
          }
          if (foundTwoDim) {
            methodIndex = i;
            break;
          }
        }
      }

      if (methodIndex >= 0) {
        suitableMethod = sortedMethods[methodIndex];
      }
      else {
      	// Without a two-dimensional overload, the first match in descending order is the overload
      	// with the most parameters that still fit the column count. Columns past its parameter
      	// count are ignored.
      	for (int i = 0; i < sortedMethods.length; i++) {
          if (sortedMethods[i].getName().equals(methodName)
          && sortedMethods[i].getParameterTypes().length <= columnCount) {
            suitableMethod = sortedMethods[i];
            break;
          }
        }
      }

      if (suitableMethod != null) {
        Class parameters[] = suitableMethod.getParameterTypes();
        int methodParametersCount = parameters.length;

        // The first row is consumed here. A query that returns no rows is rejected further down.
        boolean success = inputResult.next();
        if (success) {
          int indexOfTwoDim = -1, numberOfTwoDim= -1;
          Class twoDimType = null;
          int parameterColumns[] = new int[methodParametersCount];
          ArrayList arrayParameterList = new ArrayList();

          for (int j = 0, k = 0; j < methodParametersCount; j++, k++) {
            // parameterColumns[j] is the 1-based column of parameter j. Without a two-dimensional parameter
            // it is simply j + 1.
            parameterColumns[j] = k+1; // initialize parameter columns
            if (parameters[j].isArray()) {
              if (parameters[j].getComponentType().isArray()) {   // e.g. double[][]
                if (parameters[j].getComponentType().getComponentType().isArray()) {
                  throw new FiltersJDBCException("Parameter no. " + (j+1) +
                    " is an array of three or more dimensions. This method will only work" +
                    " for method with up to two-dimension array parameters.");
                }
                else if (indexOfTwoDim >= 0) {
                  throw new FiltersJDBCException("This method cannot handle methods with more" +
                    " than one two-dimensional array parameters. Parameters no. " + (indexOfTwoDim+1) +
                    " and " + (j+1) + " are both two-dimensional arrays.");
                }
                else {
                  indexOfTwoDim = j;
                  // The two-dimensional parameter takes every column that no other parameter
                  // claims. With six columns and a method (double[] a, double[][] b, int c), a
                  // reads column 1 and b spans columns 2 to 5 (6 - 3 + 1 = 4 columns). c is
                  // shifted to column 6. When the column count equals the parameter count, b spans
                  // a single column.
                  k += columnCount - methodParametersCount;
                  numberOfTwoDim =  columnCount - methodParametersCount + 1;
                  twoDimType = parameters[j].getComponentType().getComponentType();
                }
              }
              else {
                // Each one-dimensional parameter collects one value per row from its own column.
                arrayParameterList.add(new Integer(j));
              }
            }
            // else do nothing.
          }

          int arrayParameters[] = new int[arrayParameterList.size()];
          for (int j = 0; j < arrayParameterList.size(); j++) {
            arrayParameters[j] = ((Integer) arrayParameterList.get(j)).intValue();
          }

          Object arrayBuilder[] = new Object[methodParametersCount];
          // initializes the array data columns.
          for (int j = 0; j < arrayParameters.length; j++) {
            arrayBuilder[arrayParameters[j]] = new ArrayList();
          }

          if (indexOfTwoDim >= 0) {
            // creates two-dimension array of ArrayList.
            Object twoDimLists = Array.newInstance(ArrayList.class, numberOfTwoDim);
            for (int j = numberOfTwoDim; --j >= 0; ) {
              Array.set(twoDimLists, j, new ArrayList());
            }
            arrayBuilder[indexOfTwoDim] = twoDimLists;
          }

          // Process first row can collect any possible records
          // in collector arrays.
          for (int j = 0; j < methodParametersCount;j++) {
            // Scalar parameters are read only here, so they always come from the first row. Later
            // rows only feed array parameters.
            int column = parameterColumns[j];
            if (parameters[j].isArray()) {
              if (j == indexOfTwoDim) {
                for (int c = 0; c < numberOfTwoDim; c++) {
                  ((ArrayList) Array.get(arrayBuilder[j], c)).add(
                  this.getByType(inputResult, column+c, twoDimType));
                }
              }
              else {
                ((ArrayList) arrayBuilder[j]).add(this.
                getByType(inputResult, column, parameters[j].getComponentType()));
              }
            }
            else {
              arrayBuilder[j] = this.
              getByType(inputResult, column, parameters[j]);
            }
          }

          // Process the rest of the rows and collect
          // array information at the same time. Initialization phase is over.
          // E.g. we have the first two parameters arrays and the last scalar:
          // the set of nested if's below just give out the best
          // way to access our needed columns.
          while (inputResult.next()) {            // get the rest succesive records
            // a set of rows of a set of specific columns
            boolean twoDimDone = (indexOfTwoDim < 0);
            for (int k = 0; k < arrayParameters.length; k++) {
              int i = arrayParameters[k];
              int r = parameterColumns[i];
              // The two-dimensional columns are read just before the first one-dimensional array
              // lying to their right. This keeps each row fetched in ascending column order.
              // twoDimDone records that this row's two-dimensional columns are done.
              if (!twoDimDone  && indexOfTwoDim < i) {
                for (int c = 0; c < numberOfTwoDim; c++) {
                  ((ArrayList) Array.get(arrayBuilder[indexOfTwoDim], c)).add(
                  this.getByType(inputResult, parameterColumns[indexOfTwoDim]+c, twoDimType));
                }
                twoDimDone = true;
              }
              ((ArrayList) arrayBuilder[i]).add(
              this.getByType(inputResult, r, parameters[i].getComponentType()));
            }
            // a last set of rows of the two-dimensional array that spans over the columns.
            if (!twoDimDone) {
              int r = parameterColumns[indexOfTwoDim];
              for (int c = 0; c < numberOfTwoDim; c++) {
                ((ArrayList) Array.get(arrayBuilder[indexOfTwoDim], c)).add(
                this.getByType(inputResult, r+c, twoDimType));
              }
              twoDimDone = true;
            }
          }

          // Transform the ArrayList's to real arrays that the method
          // wants
          for (int j = 0; j < arrayParameters.length; j++) {
            int i = arrayParameters[j];
            ArrayList theList = (ArrayList) arrayBuilder[i];
            // Array.set unwraps the boxed values from getByType into the component type, widening
            // where allowed, e.g. Integer into double[]. A value that cannot be converted raises
            // IllegalArgumentException.
            Object dataArray = Array.newInstance(parameters[i].getComponentType(),
                                                theList.size());
            for (int c = theList.size(); --c >= 0; ) {
              Array.set(dataArray, c, theList.get(c) );
            }
            arrayBuilder[i] = dataArray;
          }

          // create the array that will hold our ArrayList predecessor.
          if (indexOfTwoDim >= 0) {
            // The result is shaped [spanned column][row]. For example, four spanned columns over
            // ten rows give a 4 x 10 array whose first inner array is the leftmost spanned column
            // down all rows.
            Object dataArray = Array.newInstance(
                                          parameters[indexOfTwoDim].getComponentType(),
                                          numberOfTwoDim);
            for (int c = 0; c < numberOfTwoDim; c++) {
              ArrayList theList = (ArrayList) Array.get(arrayBuilder[indexOfTwoDim], c);
              Object innerArray = Array.newInstance(
                                          parameters[indexOfTwoDim].getComponentType().getComponentType(),
                                          theList.size());
              for (int t = theList.size() ; --t >= 0; ) {
                Array.set(innerArray, t, theList.get(t));
              }
              Array.set(dataArray, c, innerArray);
            }
            arrayBuilder[indexOfTwoDim] = dataArray;
          }

          // arrayBuilder now holds the final arguments in parameter order.
          try {
            // Reflection failures and exceptions thrown inside the indicator are both rethrown as
            // FiltersJDBCException.
            result = suitableMethod.invoke(instance, arrayBuilder);
          }
          catch (Exception exc) {
            throw new FiltersJDBCException("Method " + methodName + " failed while invoking row no. "
              + inputResult.getRow() + ". Nested exception is " + exc.toString());
          }
        }
        else {
          // An empty result set is reported as an error rather than returned as null.
          throw new FiltersJDBCException("The select statement didn't return any entries.");
        }
      }
      else {
        throw new FiltersJDBCException("Method " + methodName + " of " + columnCount + " or less than "
          + columnCount + " parameters could not be found." );
      }

      return result;
    }
    finally {
      // The statement or result set is null if creating or executing the query failed. The
      // exception from closing it is swallowed so the original one propagates.
      try {
        inputStatement.close();
      }
      catch (Exception exc) {}  // e.g., multiple close.

      try {
        inputResult.close();
      }
      catch (Exception exc) {}
    }
  }

  /**
   * This methods is very useful for most of the "column-transforming"
   * indicators.
   *
   * Applies the requested Filters indicator method on each row of a JDBC
   * query. The SELECT query (its structure) is
   * expected to map exactly (column-wise) with the desired input of the
   * underlying indicator method.
   * The output of the above method will be written by the output query
   * once for each input record.
   * The JDBC statement should be only one SELECT statement and its resultset
   * can be more than one rows.
   *
   * @param  methodName                  Name of the underlying Filters instance
   *                                     method to be called.
   * @param  query                       A select query that returns all
   *                                     columns typed exactly same as the given
   *                                     method's parameters.
   *
   * @param  outputQuery                 A prepared output query that will
   *                                     store the output of the indicator. The most
   *                                     common case is an update statement.
   *
   * @throws SQLException                An error has occurred accessing
   *                                     the database using the JDBC driver
   *                                     with name given.
   * @throws FiltersJDBCException        Some JDBC or Java reflection error
   *                                     or exception occurred.
   */
  public void call(String methodName, String query, String outputQuery)
                                          throws SQLException, FiltersJDBCException {
    Statement inputStatement = null;
    ResultSet inputResult = null;
    PreparedStatement outputStatement = null;
    try {
      Object result = null;

      inputStatement = inputConnection.createStatement();
      inputResult = inputStatement.executeQuery(query);
      int columnCount = inputResult.getMetaData().getColumnCount();    // get the columns beforehand

     	boolean seekIsDone = false;
    	int methodIndex = -1;
    	// Because sortedMethods is in descending parameter order, the first match is the overload with
    	// the most parameters not exceeding the column count. Columns past the parameter count are
    	// ignored.
    	for (int i = 0; i < sortedMethods.length; i++) {
        if (sortedMethods[i].getName().equals(methodName)
        && sortedMethods[i].getParameterTypes().length <= columnCount) {
          methodIndex = i;
          seekIsDone = true;
          break;
        }
      }

      if (seekIsDone) {
        outputStatement = outputConnection.prepareStatement(outputQuery);
        int outputColumnCount = 1;
        try {
          // ParameterMetaData counts the IN parameters. A driver that does not support it throws,
          // which leads to the fallback count.
          outputColumnCount = outputStatement.getParameterMetaData().getParameterCount();
        }
        catch (Exception exc) {     // fall back to counting the '?' placeholders
          // Padding with spaces keeps a text token at both ends, so n separated '?' marks give 2n +
          // 1 tokens and the division yields n. For example, " a ? b ? c " gives 5 tokens, hence 2
          // placeholders.
          StringTokenizer counter = new StringTokenizer(" " + outputQuery + " ", "?", true);
          outputColumnCount =  counter.countTokens()/2;
        }

        Method method = sortedMethods[methodIndex];
        Class parameters[] = method.getParameterTypes();
        int methodParametersCount = parameters.length;

        while (inputResult.next()) {
          Object actualParameters[] = new Object[methodParametersCount];
          result = null;

          // Parameter k is read from column k + 1 and converted to the parameter's declared type.
          for (int k = 0; k < methodParametersCount; k++) {
            actualParameters[k] = this.getByType(inputResult, k+1, parameters[k]);
          }

          try {
            result = method.invoke(instance, actualParameters);
          }
          catch (Exception exc) {
            throw new FiltersJDBCException("Method " + methodName + " failed while invoking row "
              + inputResult.getRow() + ". Nested exception is " + exc.toString());
          }

          // A null result writes SQL NULL into every placeholder, so the row is still batched.
          if (result == null) {
            for (int j = 1; j <= outputColumnCount; j++) {
              outputStatement.setNull(j, Types.NULL);
            }
          }
          else if (outputColumnCount > 1) {
            // Several placeholders need an array result at least as long as the placeholder count.
            // Surplus elements are ignored.
            if (result.getClass().isArray()) {
              if (Array.getLength(result) >= outputColumnCount) {
                for (int j = 0; j < outputColumnCount; j++) {
                  outputStatement.setObject(j+1, Array.get(result,j));
                }
              }
              else {
                throw new FiltersJDBCException("Result of method " + methodName +
                  " incompatible with output query on row " + inputResult.getRow() +
                  " (array length and number of parameters do not match: "
                  + Array.getLength(result) + "<" + outputColumnCount + ")");
              }
            }
            else {
              throw new FiltersJDBCException("Output query has multiple IN values but method " +
                methodName + " did not return an array on row " + inputResult.getRow());
            }
          }
          else {
            // With a single placeholder the result is bound unchanged, even when it is an array.
            outputStatement.setObject(1, result);
          }
          outputStatement.addBatch();
        }
        inputStatement.close();
        // Rows are only batched inside the loop, so nothing reaches the output until every input row
        // has been processed without error.
        outputStatement.executeBatch();
        outputStatement.close();
      }
      else {
         throw new FiltersJDBCException("Method " + methodName + " of " + columnCount + " or less than "
          + columnCount + " parameters could not be found." );
      }
    }
    finally {
      try { inputStatement.close(); } catch (Exception exc) {}
      try { inputResult.close(); } catch (Exception exc) {}
      try { outputStatement.close(); } catch (Exception exc) {}
    }
  }



  /**
   * This methods is very useful for most of the "column-transforming"
   * indicators.
   *
   * Applies the requested Filters indicator method on each row of a JDBC
   * query. The columns of the query that are not named in the column map are
   * passed to the underlying indicator method.
   * The output of the above method will be written by the output query
   * once for each input record, together with the mapped input columns.
   * The JDBC statement should be only one SELECT statement and its resultset
   * can be more than one rows.
   *
   * @param  methodName                  Name of the underlying Filters instance
   *                                     method to be called.
   * @param  query                       A select query that returns all
   *                                     columns typed exactly same as the given
   *                                     method's parameters.
   *
   * @param  outputQuery                 A prepared output query that will
   *                                     store the output of the indicator. The most
   *                                     common case is an update statement.
   * @param  columnMap                   A map that describes the relationship
   *                                     of the query columns to the outputQuery columns.
   *                                     The first column of each row in this matrix defines which
   *                                     column of the outputQuery will be related to the corresponding
   *                                     column (defined by the second column in this matrix) of the given
   *                                     query.
   *
   * @throws SQLException                An error has occurred accessing
   *                                     the database using the JDBC driver
   *                                     with name given.
   * @throws FiltersJDBCException        Some JDBC or Java reflection error
   *                                     or exception occurred.
   */
  public void call(String methodName, String query, String outputQuery, int columnMap[][])
                                          throws SQLException, FiltersJDBCException {
    Statement inputStatement = null;
    ResultSet inputResult = null;
    PreparedStatement outputStatement = null;
    try {
      // A null columnMap behaves exactly like the call without a column map.
      if (columnMap == null) this.call(methodName, query, outputQuery);
      else {
        Object result = null;

        inputStatement = inputConnection.createStatement();
        inputResult = inputStatement.executeQuery(query);
        int inputColumnCount = inputResult.getMetaData().getColumnCount();    // get the columns beforehand

        // find input column map (these only are for the method since the rest will be copied).
        Vector valueMap = new Vector();
        for (int i = 0; i < inputColumnCount; i++) {
          valueMap.add(new Integer(i));
        }
        for (int i = 0; i < columnMap.length; i++) {
          // remove receives an Integer object, so it removes by value, not by position. A source
          // that is out of range or repeated removes nothing. With five input columns and columnMap
          // {{1, 1}, {4, 5}}, input columns 2, 3 and 4 go to the method.
          valueMap.remove(new Integer(columnMap[i][1]-1));
        }
        int methodColumnCount = valueMap.size();

        int methodColumnMap[] = new int[methodColumnCount];
        for (int i = 0; i < methodColumnCount; i++) {
          methodColumnMap[i] = ((Integer) valueMap.get(i)).intValue();
        }

      	boolean seekIsDone = false;
    	  int methodIndex = -1;
    	  for (int i = 0; i < sortedMethods.length; i++) {
          if (sortedMethods[i].getName().equals(methodName)
          && sortedMethods[i].getParameterTypes().length <= methodColumnCount) {
            methodIndex = i;
            seekIsDone = true;
            break;
          }
        }

        if (seekIsDone) {
          outputStatement = outputConnection.prepareStatement(outputQuery);
          int outputColumnCount = 1;
          try {
            outputColumnCount = outputStatement.getParameterMetaData().getParameterCount();
          }
          catch (Exception exc) {     // fall back to counting the '?' placeholders
            StringTokenizer counter = new StringTokenizer(" " + outputQuery + " ", "?", true);
            outputColumnCount =  counter.countTokens()/2;
          }

          // find column map (from which values will be transferred from input
          // to output and which will be skipped for the method)
          valueMap = new Vector();
          for (int i = 0; i < outputColumnCount; i++) {
            valueMap.add(new Integer(i));
          }
          for (int i = 0; i < columnMap.length; i++) {
            // Placeholders not used as a target (first entry) receive the method result. With four
            // placeholders and the map above, placeholders 2 and 3 take the result.
            valueMap.remove(new Integer(columnMap[i][0]-1));
          }
          int methodOutputColumnCount = valueMap.size();
          int methodOutputColumnMap[] = new int[methodOutputColumnCount];
          for (int i = 0; i < methodOutputColumnCount; i++) {
            methodOutputColumnMap[i] = ((Integer) valueMap.get(i)).intValue();
          }

          Method method = sortedMethods[methodIndex];
          Class parameters[] = method.getParameterTypes();
          int methodParametersCount = parameters.length;

          while (inputResult.next()) {
            Object actualParameters[] = new Object[methodParametersCount];
            result = null;

            for (int k = 0; k < methodParametersCount; k++) {
              // methodColumnMap holds 0-based indexes, so 1 is added to get the JDBC column.
              actualParameters[k] = this.getByType(inputResult, methodColumnMap[k]+1, parameters[k]);
            }

            try {
              result = method.invoke(instance, actualParameters);
            }
            catch (Exception exc) {
              throw new FiltersJDBCException("Method " + methodName + " failed while invoking row "
                + inputResult.getRow() + ". Nested exception is " + exc.toString());
            }

            if (result == null) {
              // Only the result placeholders are set to NULL here. The mapped placeholders are
              // filled from the input row below.
              for (int j = 0; j < methodOutputColumnCount; j++) {
                outputStatement.setNull(methodOutputColumnMap[j]+1, Types.NULL);
              }
            }
            else if (methodOutputColumnCount > 1) {
              if (result.getClass().isArray()) {
                if (Array.getLength(result) >= methodOutputColumnCount) {
                  for (int j = 0; j < methodOutputColumnCount; j++) {
                    outputStatement.setObject(methodOutputColumnMap[j]+1, Array.get(result,j));
                  }
                }
                else {
                  throw new FiltersJDBCException("Result of method " + methodName +
                    " incompatible with output query on row " + inputResult.getRow() +
                    " (array length and number of parameters do not match: "
                    + Array.getLength(result) + "<" + methodOutputColumnCount + ")");
                }
              }
              else {
                throw new FiltersJDBCException("Output query has multiple IN values but method " +
                  methodName + " did not return an array on row " + inputResult.getRow());
              }
            }
            else {
              // A single result goes to the lowest unmapped placeholder.
              outputStatement.setObject(methodOutputColumnMap[0]+1, result);
            }

            // transfer extra values from input query to output query.
            for (int i = 0; i < columnMap.length; i++) {
              // Both columnMap entries are already 1-based, so they are used without adjustment.
              // Values are copied as the driver returns them.
              outputStatement.setObject(columnMap[i][0], inputResult.getObject(columnMap[i][1]));
            }

            outputStatement.addBatch();
          }

          inputStatement.close();
          outputStatement.executeBatch();
          outputStatement.close();
        }

        else {
           throw new FiltersJDBCException("Method " + methodName + " of " + inputColumnCount + " or less than "
            + inputColumnCount + " parameters could not be found." );
        }
      }
    }
    finally {
      try { inputStatement.close(); } catch (Exception exc) {}
      try { inputResult.close(); } catch (Exception exc) {}
      try { outputStatement.close(); } catch (Exception exc) {}
    }
  }

  /**
   * Applies the requested Filters indicator method on an array  -- the arguments
   *
   * @param  methodName                  Name of the underlying Filters instance
   *                                     method to be called.
   * @param  arguments                   The arguments of the above method.
   * @param  outputQuery                 A prepared output query that will
   *                                     store the output of the indicator. The most
   *                                     common case is an update statement.
   * @throws SQLException                An error has occurred accessing
   *                                     the database using the JDBC driver
   *                                     with name given.
   * @throws FiltersJDBCException        Some JDBC or Java reflection error
   *                                     or exception occurred.
   */
  public void call(String methodName, Serializable[] arguments, String outputQuery)
                                          throws SQLException, FiltersJDBCException {
    PreparedStatement outputStatement = null;
    try {
      Object result = null;
      // A null argument array is treated as empty, which only matches zero-parameter overloads.
      if (arguments == null) {
        arguments = new Serializable[0];
      }

      int methodIndex = -1;
      // This picks the overload with the most parameters not exceeding the argument count. Trailing
      // arguments beyond its parameter count are ignored.
      for (int i = 0; i < sortedMethods.length; i++) {
        if (sortedMethods[i].getName().equals(methodName)
        && sortedMethods[i].getParameterTypes().length <= arguments.length) {
          methodIndex = i;
          break;
        }
      }

      if (methodIndex != -1) {
        outputStatement = outputConnection.prepareStatement(outputQuery);
        int outputColumnCount = 1;
        try {
          outputColumnCount = outputStatement.getParameterMetaData().getParameterCount();
        }
        catch (Exception exc) {     // fall back to counting the '?' placeholders
          StringTokenizer counter = new StringTokenizer(" " + outputQuery + " ", "?", true);
          outputColumnCount =  counter.countTokens()/2;
        }

        Method method = sortedMethods[methodIndex];
        Class parameters[] = method.getParameterTypes();

        result = null;
        Object actualParameters[] = new Object[parameters.length];
        for (int j = 0; j < parameters.length; j++) {
          // Arguments are passed as given. Reflection unwraps boxed values for primitive parameters,
          // and a type mismatch surfaces as a wrapped IllegalArgumentException.
          actualParameters[j] = arguments[j];
        }
        try {
          result = method.invoke(instance, actualParameters);
        }
        catch (Exception exc) {
          throw new FiltersJDBCException("Method " + methodName + " failed. Nested exception is "
          + exc.toString());
        }
        if (result == null) {
          for (int j = 1; j <= outputColumnCount; j++) {
            outputStatement.setNull(j, Types.NULL);
          }
        }
        else if (outputColumnCount > 1) {
          if (result.getClass().isArray()) {
            if (Array.getLength(result) >= outputColumnCount) {
              for (int j = 0; j < outputColumnCount; j++) {
                outputStatement.setObject(j+1, Array.get(result,j));
              }
            }
            else {
              throw new FiltersJDBCException("Result of method " + methodName +
                " incompatible with output query (array length and number of parameters do not match: "
                + Array.getLength(result) + "<" + outputColumnCount + ")");
            }
          }
          else {
            throw new FiltersJDBCException("Output query has multiple IN values but method " +
                methodName + " did not return an array");
          }
        }
        else {
          outputStatement.setObject(1, result);
        }

        // The output statement runs exactly once, since there is a single set of arguments.
        outputStatement.executeUpdate();
        outputStatement.close();
      }
      else {
        throw new FiltersJDBCException("Method " + methodName + " of " + arguments.length + " or less than "
          + arguments.length + " parameters could not be found." );
      }
    }
    finally {
      try { outputStatement.close(); } catch (Exception exc) {}
    }
  }

  /**
   * A useful method that applies the requested Filters indicator method
   * on a JDBC query and returns the function's output without modifying
   * any JDBC data.
   * @param  methodName                  Name of the underlying Filters instance
   *                                     method to be called.
   * @param  query                       A select query that returns all
   *                                     columns typed exactly same as the given
   *                                     method's parameters.
   * @return                             The results of the method, one per row.
   * @throws SQLException                An error has occurred accessing
   *                                     the database using the JDBC driver
   *                                     with name given.
   * @throws FiltersJDBCException        Some JDBC or Java reflection error
   *                                     or exception occurred.
   */
  public Serializable[] call(String methodName, String query)
                                throws SQLException, FiltersJDBCException {
    Statement inputStatement = null;
    ResultSet inputResult = null;
    try {
      Object result = null;

      inputStatement = inputConnection.createStatement();
      inputResult = inputStatement.executeQuery(query);
      int columnCount = inputResult.getMetaData().getColumnCount();    // get the columns beforehand

     	boolean seekIsDone = false;
    	int methodIndex = -1;
    	for (int i = 0; i < sortedMethods.length; i++) {
        if (sortedMethods[i].getName().equals(methodName)
        && sortedMethods[i].getParameterTypes().length <= columnCount) {
          methodIndex = i;
          seekIsDone = true;
          break;
        }
      }

      if (seekIsDone) {
    		Vector newData = new Vector();

          Method method = sortedMethods[methodIndex];
          Class parameters[] = method.getParameterTypes();
          int methodParametersCount = parameters.length;

          while (inputResult.next()) {
            Object actualParameters[] = new Object[methodParametersCount];
            result = null;

            for (int k = 0; k < methodParametersCount; k++) {
              actualParameters[k] = this.getByType(inputResult, k+1, parameters[k]);
            }

            try {
              result = method.invoke(instance, actualParameters);
            }
            catch (Exception exc) {
              throw new FiltersJDBCException("Method " + methodName + " failed while invoking row "
                + inputResult.getRow() + ". Nested exception is " + exc.toString());
            }

            // A null result is kept as a null element, so the returned array has one entry per input
            // row.
            newData.addElement(result);
          }
          inputStatement.close();

          // Storing into a Serializable[] throws ArrayStoreException if any result is not
          // Serializable. Boxed primitives and arrays are Serializable.
          return (Serializable[]) newData.toArray(new Serializable[0]);
      }

      else {
        throw new FiltersJDBCException("Method " + methodName + " of " + columnCount + " or less than "
          + columnCount + " parameters could not be found." );
      }
    }
    finally {
      try { inputStatement.close(); } catch (Exception exc) {}
      try { inputResult.close(); } catch (Exception exc) {}
    }
  }


  // sort on descending number of parameters.
  private Method[] getSortedMethods() {
    // getDeclaredMethods includes non-public methods of Filters and excludes inherited ones.
    // Invoking a non-public one fails with IllegalAccessException, which the callers wrap as
    // FiltersJDBCException.
    Method[] methods = instance.getClass().getDeclaredMethods();    // fetch all needed methods.
    // Arrays.sort keeps equal elements in order, but getDeclaredMethods returns methods in no
    // particular order. Which of two same-arity overloads is tried first is therefore not fixed.
    Arrays.sort(methods, new Comparator() {
      public int compare(Object a0, Object a1) {
        // Parameter counts are at most 255, so this subtraction cannot overflow.
        return -((Method) a0).getParameterTypes().length +
               ((Method) a1).getParameterTypes().length;
      }
    });
    return methods;
  }

  // Initialize the drivers with their own properties or the system
  // properties as defaults.
  private void establishConnections() throws ClassNotFoundException,
                                            SQLException, InstantiationException,
                                            IllegalAccessException, ExceptionInInitializerError,
                                            SecurityException {
    if (this.separateConnections) {
      Properties properties = null;
      // The driver is instantiated and asked to connect directly, so it need not be registered
      // with DriverManager. Driver.connect returns null when the driver does not accept the URL.
      java.sql.Driver inputJDBCDriverInstance = (java.sql.Driver)
                                       Class.forName(inputDriverName).newInstance();
      // The given properties, or the system properties, serve only as defaults, so user and
      // password set below take precedence. A null user or password makes setProperty throw
      // NullPointerException, which the constructors report as FiltersJDBCException.
      if (inputInfo != null) properties = new Properties(inputInfo);
      else properties = new Properties(System.getProperties());
      properties.setProperty("user", inputUser); properties.setProperty("password", inputPassword);
      inputConnection = inputJDBCDriverInstance.connect(inputURL, properties);

      java.sql.Driver outputJDBCDriverInstance = (java.sql.Driver)
                                       Class.forName(outputDriverName).newInstance();
      if (outputInfo != null) properties = new Properties(outputInfo);
      else properties = new Properties(System.getProperties());
      properties.setProperty("user", outputUser); properties.setProperty("password", outputPassword);
      outputConnection = outputJDBCDriverInstance.connect(outputURL, properties);
    }
    else {
      Properties properties = null;
      java.sql.Driver inputJDBCDriverInstance = (java.sql.Driver)
                                       Class.forName(inputDriverName).newInstance();
      if (inputInfo != null) properties = new Properties(inputInfo);
      else properties = new Properties(System.getProperties());
      properties.setProperty("user", inputUser); properties.setProperty("password", inputPassword);
      inputConnection = inputJDBCDriverInstance.connect(inputURL, properties);

      // One connection serves both roles, so closing either field closes both.
      outputConnection = inputConnection;
    }
  }

  private Object getByType(ResultSet result, int index, Class type)
                           throws SQLException {
    // The primitive getters return 0 or false for SQL NULL, so NULL cells reach the indicator as
    // zero values.
    if (type == byte.class || type == Byte.class) {
      return new Byte(result.getByte(index));
    }
    else if (type == short.class || type == Short.class) {
      return new Short(result.getShort(index));
    }
    else if (type == int.class || type == Integer.class) {
      return new Integer(result.getInt(index));
    }
    else if (type == long.class || type == Long.class) {
      return new Long(result.getLong(index));
    }
    else if (type == float.class || type == Float.class) {
      return new Float(result.getFloat(index));
    }
    else if (type == double.class || type == Double.class) {
      return new Double(result.getDouble(index));
    }
    else if (type == boolean.class || type == Boolean.class) {
      return new Boolean(result.getBoolean(index));
    }
    else if (type == char.class || type == Character.class) {
      String text = result.getString(index);  // characters are the first of the column's text
      return new Character(text == null || text.length() == 0 ? '\0' : text.charAt(0));
    }
    else if (type.isArray()) {
      // SQL ARRAY columns are converted with java.sql.Array.getArray, whose element type the
      // driver chooses (Double[] for DOUBLE PRECISION ARRAY, say). The elements are therefore
      // copied one by one into an array of the parameter's own type; Array.set unboxes them for a
      // primitive component type.
      java.sql.Array sqlArray = result.getArray(index);
      // A NULL column gives a null parameter, which the method rejects.
      if (sqlArray == null) return null;
      Object elements = sqlArray.getArray();
      Object dataArray = Array.newInstance(type.getComponentType(), Array.getLength(elements));
      for (int c = Array.getLength(elements); --c >= 0; ) {
        Array.set(dataArray, c, Array.get(elements, c));
      }
      return dataArray;
    }
    else {            // any other class is taken as the driver returns it
      return result.getObject(index);
    }
  }
}
