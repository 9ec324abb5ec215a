package syvodex.lib.finance.trading.indicators.jdbc;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import syvodex.lib.finance.trading.indicators.Aroon;

/**
 *  This class calls the methods of
 *  syvodex.lib.finance.trading.indicators.Aroon via reflection, reading
 *  the parameters from a JDBC query (the "provider") and, depending on the
 *  call, writing the results with another SQL statement (the "consumer").<P>
 *
 *  There are different types of calls to the syvodex.lib.finance.trading.indicators.Aroon class:
 *  <UL>
 *  <LI> <I>one select</I> reads all rows of a SQL select statement, collects
 *  array parameters over all rows and calls the method once, returning
 *  its result.
 *  <LI> <I>execution</I> executes the method for each row in the result
 *  set and writes the result with the consumer SQL string as a batch.
 *  Previous results in the consumer are not deleted.
 *  <LI> <I>Java-side storage</I> reads the provider data from a SQL select
 *  and returns the method's results as an array of serializable Java objects.
 *  <LI> <I>data-side storage</I> calls the method with given Java values
 *  and writes the result with the consumer SQL string.
 *  </UL>
 */
public class AroonJDBC {
	/**
	 *  The instance which we're working on.
	 */
	private Object instance = null;


	/**
	 *  This field specifies whether two different connections are used
	 *  for reading from and writing to the database. It is set depending
	 *  on the constructor that has been used.
	 */
	private boolean separateConnections = false;


	/**
	 *  The JDBC connections that this class reads from (input) and
	 *  writes to (output). Both may be the same connection.
	 */
	private Connection inputConnection;
	private Connection outputConnection;


	/**
	 *  The connection descriptors of the input (provider) connection.
	 */
	private String inputDriverName;
	private String inputURL;
	private String inputUser;
	private String inputPassword;
	private Properties inputInfo;


	/**
	 *  The connection descriptors of the output (consumer) connection.
	 */
	private String outputDriverName;
	private String outputURL;
	private String outputUser;
	private String outputPassword;
	private Properties outputInfo;

	/**
	 *  This array stores the methods of the class, sorted by number of
	 *  parameters in descending order. This array is filled in the constructor.
	 */
	private Method[] sortedMethods = null;

	/**
	 *  The constructor for the JDBC interface of the class syvodex.lib.finance.trading.indicators.Aroon
	 *  using separate connections for the provider and the consumer.
	 *  It loads the JDBC drivers specified in the parameter list, creates
	 *  the connections and instantiates the Aroon class.
	 *
	 *  @param  providerDriverName  the JDBC driver name for the provider database
	 *  @param  providerConnectionURL  the JDBC URL of the provider database
	 *  @param  providerUser  the provider database user name
	 *  @param  providerPassword  the provider password
	 *  @param  providerInfo  the connection properties (may be null)
	 *  @param  consumerDriverName  the JDBC driver name for the consumer database
	 *  @param  consumerConnectionURL  the JDBC URL of the consumer database
	 *  @param  consumerUser  the consumer database user name
	 *  @param  consumerPassword  the consumer password
	 *  @param  consumerInfo  the connection properties (may be null)
	 *  @exception  SQLException  declared for database errors
	 *  @exception  AroonJDBCException if the driver could not be found or
	 *  	instantiated, or any other error occurred while setting up
	 *  	the connections or the Aroon class.
	 */
	public AroonJDBC(String providerDriverName,
			String providerConnectionURL,
			String providerUser,
			String providerPassword,
			Properties providerInfo,
			String consumerDriverName,
			String consumerConnectionURL,
			String consumerUser,
			String consumerPassword,
			Properties consumerInfo)
	throws
	AroonJDBCException,
	SQLException {
		super();
		try {
			// Must be set before establishConnections, which branches on it.
			separateConnections = true;

			inputDriverName = providerDriverName;
			inputURL = providerConnectionURL;
			inputUser = providerUser;
			inputPassword = providerPassword;
			inputInfo = providerInfo;

			outputDriverName = consumerDriverName;
			outputURL = consumerConnectionURL;
			outputUser = consumerUser;
			outputPassword = consumerPassword;
			outputInfo = consumerInfo;

			// establish database connections
			establishConnections();

			// instantiate the Aroon class
			instance = new Aroon();

			// initialize the methods array
			sortedMethods = getSortedMethods();
		}
		catch (ClassNotFoundException ex) {
			// close already open connection if possible
			try {
				// With separate connections the provider connection may already be open when the
				// consumer driver is missing. If the failure came first, this field is null and
				// the NullPointerException is ignored.
				inputConnection.close();
			}
			catch (Exception ignored) {
			}
			throw new AroonJDBCException("Could not find driver." +
						     " Nested exception is: " +
						     ex.toString());
		}
		catch (InstantiationException ex) {
			// close already open connection if possible
			try {
				inputConnection.close();
			}
			catch (Exception ignored) {
			}
			throw
			new AroonJDBCException("Instantiation Exception occured while" +
					       "" +
					       " initializing the driver." +
					       " Driver doesn't implement" +
					       " zero-arg constructor?" +
					       " Nested exception is: " +
					       ex.toString());
		}
		catch (Throwable other) {
			// close already open connections if possible
			try {
				// This also receives the SQLException from connect, so callers get it as
				// AroonJDBCException, never as SQLException. Either connection field may still be
				// null.
				inputConnection.close();
			}
			catch (Exception ignored) {
			}
			try {
				outputConnection.close();
			}
			catch (Exception ignored) {
			}
			throw
			new AroonJDBCException("Error or exception caught while" +
					       " establishing JDBC connections" +
					       " with the Aroon class." +
					       " Nested exception is: " +
					       other.toString());
		}
	}

	/**
	 *  The constructor for the JDBC interface of the class syvodex.lib.finance.trading.indicators.Aroon.
	 *  It uses only one JDBC connection for both reading from the provider
	 *  and writing to the consumer.<P>
	 *
	 *  Besides setting up the database connection, this constructor also
	 *  instantiates the Aroon class which is used later.
	 *
	 *  @param  inOutDBDriver  the JDBC driver name for the database
	 *  	(provider and consumer)
	 *  @param  inOutDBURL the JDBC URL of the database (provider and consumer)
	 *  @param  inOutDBUser the database user name which is used with the database
	 *  	(provider and consumer)
	 *  @param  inOutDBPassword the user's password (provider and consumer)
	 *  @param  inOutDBInfo the connection properties (may be null)
	 *  	(provider and consumer)
	 *  @exception  SQLException  declared for database errors
	 *  @exception  AroonJDBCException if the driver could not be found or
	 *  	instantiated, or any other error occurred while setting up
	 *  	the connection or the Aroon class.
	 */
	public AroonJDBC(String inOutDBDriver,
			String inOutDBURL,
			String inOutDBUser,
			String inOutDBPassword,
			Properties inOutDBInfo)
	throws
	SQLException,
	AroonJDBCException {
		super();
		try {
			// Only the input descriptors are set; the output descriptors stay null in this mode.
			separateConnections = false;

			inputDriverName = inOutDBDriver;
			inputURL = inOutDBURL;
			inputUser = inOutDBUser;
			inputPassword = inOutDBPassword;
			inputInfo = inOutDBInfo;

			// establish database connection (input)
			establishConnections();

			// instantiate the Aroon class
			instance = new Aroon();

			// initialize the methods array
			sortedMethods = getSortedMethods();
		}
		catch (ClassNotFoundException ex) {
			// close already open connections if possible
			try {
				inputConnection.close();
			}
			catch (Exception ignored) {
			}
			throw new AroonJDBCException("Could not find driver." +
						     " Nested exception is: " +
						     ex.toString());
		}
		catch (InstantiationException ex) {
			// close already open connection if possible
			try {
				inputConnection.close();
			}
			catch (Exception ignored) {
			}
			throw
			new AroonJDBCException("Instantiation Exception occured while" +
					       " initializing the driver." +
					       " Driver doesn't implement" +
					       " zero-arg constructor?" +
					       " Nested exception is: " +
					       ex.toString());
		}
		catch (Throwable other) {
			// close already open connections if possible
			try {
				inputConnection.close();
			}
			catch (Exception ignored) {
			}
			throw
			new AroonJDBCException("Error or exception caught while" +
					       " establishing JDBC connections" +
					       " with the Aroon class." +
					       " Nested exception is: " +
					       other.toString());
		}

		// Reached only on success. establishConnections has already made both fields share one
		// connection.
		outputConnection = inputConnection;
	}

	/**
	 *  Returns the instance of syvodex.lib.finance.trading.indicators.Aroon
	 *  that this object uses.
	 * 
	 *  @return  the instance of syvodex.lib.finance.trading.indicators.Aroon for this JDBC connection
	 */
	public Aroon instance() {
		return (Aroon) this.instance;
	}

	/**
	 *  Closes the JDBC connections and releases the instance of
	 *  syvodex.lib.finance.trading.indicators.Aroon.
	 * 
	 *  @return  the instance of syvodex.lib.finance.trading.indicators.Aroon for this JDBC connection
	 */
	public Aroon close() {
		// close already open connection if possible
		try {
			inputConnection.close();
		}
		catch (Exception ignored) {
		}

		// With a shared connection this closes an already closed connection, which JDBC treats as
		// a no-op.
		try {
			outputConnection.close();
		}
		catch (Exception ignored) {
		}

		Aroon returns = (Aroon) this.instance;
		// Afterwards instance() returns null.
		this.instance = null;
		return returns;
	}

	/**
	 *  "one select" calls the method named methodName once with the data
	 *  of all rows returned by the inputQuery and returns its result.<P>
	 *
	 *  A method with no more parameters than the inputQuery has columns
	 *  is chosen. Scalar parameters are taken from the first row; array
	 *  parameters collect the values of their column over all rows.
	 *  A two-dimensional array parameter takes all columns that are not
	 *  used by the other parameters, one inner array per column. Only one
	 *  two-dimensional array parameter and no arrays of three or more
	 *  dimensions are supported.
	 * 
	 *  @param  methodName  the name of the method within syvodex.lib.finance.trading.indicators.Aroon which
	 *  	shall be called
	 *  @param  inputQuery  the SQL query to get the data from
	 *  @return  the method's return value
	 *  @exception  SQLException  if a database access error occurs
	 *  @exception  AroonJDBCException if there is no method with the given name
	 *  	and a compatible number of arguments, the query returned no rows,
	 *  	the parameters are not supported or the method call failed.
	 */
	public
	Object oneSelect(String methodName,
			 String inputQuery)
	throws
	SQLException,
	AroonJDBCException {
		ResultSet inputResultSet = null;
		Statement inputStmt = null;
		try {
			Object returns = null;

			inputStmt = inputConnection.createStatement();

			inputResultSet = inputStmt.executeQuery(inputQuery);

			ResultSetMetaData inMeta = inputResultSet.getMetaData();
			// The column count bounds which overloads can be used: a method may not take more
			// parameters than the query returns columns.
			int numColumns = inMeta.getColumnCount();

			int selectedIndex = -1;
			search_loop:
			for (int i=sortedMethods.length-1; i>=0; --i) {
				if ((sortedMethods[i].getName()
						.equals(methodName)) == false) {
					continue search_loop;
				}
				if (sortedMethods[i].getParameterTypes().length >
						numColumns) {
					// all subsequent methods will also be
					// larger so no need to continue search
					break search_loop;
				}

				// this method has no more parameters than
				// the JDBC select has columns so we can
				// use it.
				// Check whether there's exactly one
				// two-dimensional array parameter.
				Class[] theParamTypes = sortedMethods[i]
						.getParameterTypes();
				boolean foundOne = false;
				loop_class_contents:
				for (int j=0; j<theParamTypes.length; ++j) {
					// is it a two-dimensional array?
					if ((theParamTypes[j].isArray()) &&
							(theParamTypes[j]
							 .getComponentType()
							 .isArray()) &&
							(theParamTypes[j]
							 .getComponentType()
							 .getComponentType()
							 .isArray() == false)) {
						// A second two-dimensional array clears the flag. The method is still
						// remembered below, and if it stays selected it is rejected at the
						// parameter layout step.
						if (foundOne == false) {
							// set flag and continue
							// search
							foundOne = true;
						} else {
							// two was too much
							foundOne = false;
							break loop_class_contents;
						}
					}
				}
				// Each fitting method overwrites the previous one. Without an early break, the
				// pick is the overload with the most parameters that still fits.
				selectedIndex = i;
				if (foundOne) {
					// there was exactly one
					// two-dimensional array parameter
					break search_loop;
				} else {
					// remember this method but continue
					// searching for one with exactly one
					// two-dimensional array parameter
				}
			}
			if (selectedIndex < 0) {
				// take the first method with this name
				// and not too many parameters
				for (int j=0; j<sortedMethods.length; ++j) {
					if ((sortedMethods[j].getName().equals(
								methodName)) &&
							(sortedMethods[j]
							 .getParameterTypes()
							 .length <= numColumns)) {
						selectedIndex = j;
						break;
					}
				}
			}

			// if a method was found, we can process it.
			// Otherwise we have to throw an exception.
			if (selectedIndex >= 0) {
				Method selectedMethod =
					sortedMethods[selectedIndex];
				Class[] theParamTypes =
					selectedMethod.getParameterTypes();
				// A row is required even when every parameter is an array; an empty result set is
				// rejected instead of yielding empty arrays.
				int numParams = theParamTypes.length;

				// read the first row
				if (inputResultSet.next()) {
					// The two-dimensional array is
					// stored in an array of ArrayLists,
					// one per column. The other array
					// parameters are stored in one ArrayList
					// each. When the ArrayLists are
					// filled with all rows from
					// the result set, they are converted
					// to real Java arrays.

					// fromJDBC holds the first ResultSet
					// column of each parameter. The
					// indices of the one-dimensional array
					// parameters are collected in
					// "arrayParamList". If there is no
					// two-dimensional array parameter,
					// arrayPos and arrayLen stay -1.
					int arrayPos = -1;
					int arrayLen = -1;
					Class arrayType = null;
					int[] fromJDBC = new int[numParams];
					ArrayList arrayParamList =
						new ArrayList();
					int currColumn = 0;
					for (int p=0; p<numParams; ++p) {
						// Column numbers are 1-based. A scalar or one-dimensional array parameter
						// takes one column, and a two-dimensional array takes every column the
						// other parameters leave over.
						fromJDBC[p] = currColumn + 1;
						if (theParamTypes[p].isArray()) {
							if (theParamTypes[p]
									.getComponentType()
									.isArray()) {
								if (theParamTypes[p]
										.getComponentType()
										.getComponentType()
										.isArray()) {
									// three-dim+ arrays are
									// not supported yet.
									throw
									new AroonJDBCException("Parameter no. " +
											       (p+1) +
											       " is an array of three or more" +
											       " dimensions. This method will" +
											       " only work for method with" +
											       " up to two-dimension array" +
											       " parameters.");
								}
								if (arrayPos >= 0) {
									// there was already a
									// two-dimensional array
									throw
									new AroonJDBCException("This method cannot handle" +
											       " methods with more than one" +
											       " two-dimensional array parameters." +
											       " Parameters no. " +
											       (arrayPos+1) +
											       " and " +
											       (p+1) +
											       " are both two-dimensional arrays.");
								}
								// save position and size
								arrayPos = p;
								// Example: 5 columns and 3 parameters with the two-dimensional
								// array second. Parameter 1 reads column 1, the array reads
								// columns 2 to 4 (arrayLen 3), and parameter 3 reads column 5.
								currColumn += numColumns - numParams;
								// Without a two-dimensional array parameter, columns after the
								// last parameter are never read.
								arrayLen = numColumns - numParams+1;
								// Element type of the inner arrays, used to read each cell.
								arrayType = 
									theParamTypes[p].getComponentType().getComponentType();
							} else {
								arrayParamList.add(new Integer(p));
							}
						}
						++currColumn;
					}
					// 'arrayParamList' is turned into an int[]
					// with the indices of the
					// one-dimensional array parameters
					int[] arrayParams = new int[arrayParamList.size()];
					for (int i=0; i<arrayParamList.size(); ++i) {
						arrayParams[i] = ((Integer) arrayParamList.get(i)).intValue();
					}

					// These objects will become
					// the final parameters. Some
					// are overwritten later.
					Object[] parameters = new Object[numParams];
					for (int i=0; i<arrayParams.length; ++i) {
						parameters[arrayParams[i]] = new ArrayList();
					}

					// arrayPos is -1 if there is no
					// two-dimensional array parameter.
					if (arrayPos >= 0) {
						// one ArrayList per column
						Object arrayParam =
							Array.newInstance(ArrayList.class,
									  arrayLen);
						for (int i=arrayLen-1; i>=0; --i) {
							Array.set(arrayParam,
								  i,
								  new ArrayList());
						}
						parameters[arrayPos] = arrayParam;
					}

					// First row: scalars get their only value here. Later rows feed only the array
					// parameters, so scalar columns in those rows are ignored.
					for (int p=0; p<numParams; ++p) {
						int jdbcIdx = fromJDBC[p];

						if (theParamTypes[p].isArray()) {
							if (p == arrayPos) {
								// store in
								// 2-dim array.
								for (int i=0; i<arrayLen; ++i) {
									// get the "inner" arraylist
									((ArrayList) Array.get(parameters[p],
												i)).add(
														getByType(inputResultSet,
																  jdbcIdx+i,
																  arrayType));
								}
							} else {
								// "normal" array
								// handling
								((ArrayList) parameters[p]).add(getByType(inputResultSet,
												jdbcIdx,
												theParamTypes[p].getComponentType()));
							}
						} else {
							parameters[p] = getByType(inputResultSet,
										  jdbcIdx,
										  theParamTypes[p]);
						}
					}

					// The remaining rows only add to
					// the array parameters.
					while (inputResultSet.next()) {
						// this variable stores
						// whether we already dumped
						// the input array. 'true'
						// means it's done.
						boolean matrixRead = (arrayPos < 0);
						// The two-dimensional block is filled just before the first
						// one-dimensional array that follows it. This keeps each row's columns
						// read in ascending order, as on the first row.
						for (int i=0; i<arrayParams.length; ++i) {
							int p = arrayParams[i];
							if ((matrixRead == false) &&
								(arrayPos < p)) {
								// dump the input array
								int idx = fromJDBC[arrayPos];
								for (int j=0; j<arrayLen; ++j) {
									((ArrayList) Array.get(parameters[arrayPos],
											j)).add(
												getByType(inputResultSet,
														  idx+j,
														  arrayType));
								}
								matrixRead = true;
							}
							((ArrayList) parameters[p]).add(
									getByType(inputResultSet,
											  fromJDBC[p],
											  theParamTypes[p].getComponentType()));
						}
						// Also covers the case with no one-dimensional array parameters at all.
						if (matrixRead == false) {
							// the two-dimensional array
							// comes after all one-dimensional
							// array parameters.
							int idx = fromJDBC[arrayPos];
							for (int j=0; j<arrayLen; ++j) {
								((ArrayList) Array.get(parameters[arrayPos],
										j)).add(
												getByType(inputResultSet,
														  idx+j,
														  arrayType));
							}
							matrixRead = true;
						}
					}

					// Convert the ArrayLists of the
					// one-dimensional array parameters
					// to real Java arrays.
					for (int i=0; i<arrayParams.length; ++i) {
						int p = arrayParams[i];
						ArrayList theList = (ArrayList) parameters[p];
						// the entries in the list
						// are of the correct object
						// type so they can be added
						// without conversion here.
						Object arrayParam =
							Array.newInstance(theParamTypes[p].getComponentType(),
									  theList.size());
						// Array.set unboxes the wrapper objects from getByType into primitive
						// component arrays, such as Double into double[].
						for (int j=theList.size()-1; j>=0; --j) {
							Array.set(arrayParam,
								  j,
								  theList.get(j));
						}
						parameters[p] = arrayParam;
					}
					// convert the two-dimensional array too
					if (arrayPos >= 0) {
						Object arrayParam =
							Array.newInstance(theParamTypes[arrayPos].getComponentType(),
									  arrayLen);
						for (int i=0; i<arrayLen; ++i) {
							ArrayList theList = (ArrayList) Array.get(parameters[arrayPos], i);
							// the entries in the list
							// are of the correct object
							// type so they can be added
							// without conversion here.
							Object subArrayParam =
								Array.newInstance(theParamTypes[arrayPos].getComponentType().getComponentType(),
										  theList.size());
							for (int j=theList.size()-1; j>=0; --j) {
								Array.set(subArrayParam,
									  j,
									  theList.get(j));
							}
							Array.set(arrayParam,
								  i,
								  subArrayParam);
						}
						parameters[arrayPos] = arrayParam;
					}

					try {
						returns =
							selectedMethod.invoke(instance,
									      parameters);
					}
					catch (Exception ex) {
						throw new AroonJDBCException("Method " +
									     methodName +
									     " failed while invoking row no. " +
									     inputResultSet.getRow() +
									     ". Nested exception is " +
									     ex.toString());
					}

				} else {
					// the select statement didn't return
					// anything.
					throw
					new AroonJDBCException("The select statement didn't return" +
							       " any entries.");
				}
			} else {
				// there was no match, we must throw an
				// exception. The stmt and stream are
				// closed in the finally block.
				throw
				new AroonJDBCException("Method " +
						       methodName +
						       " of " +
						       numColumns +
						       " or less than " +
						       numColumns +
						       " parameters could not be found.");
			}

			// return the method's return value
			return returns;
		}
		finally {
			// Either reference may still be null if an earlier step threw; the
			// NullPointerException from close is ignored like any other close failure.
			try {
				inputStmt.close();
			}
			catch (Exception ignored) {
			}
			try {
				inputResultSet.close();
			}
			catch (Exception ignored) {
			}
		}
	}

	/**
	 *  Calls the method for each row returned by getQuery, the columns
	 *  being passed as parameters in order, and writes each result with
	 *  setQuery as a batch. If the setQuery has more than one parameter,
	 *  the method must return an array whose elements are set in order.
	 * 
	 *  @param  methodName  the name of the method which syvodex.lib.finance.trading.indicators.Aroon shall execute
	 *  @param  getQuery  a valid SQL SELECT statement string that returns all
	 *  	parameters which the methodName needs to work
	 *  @param  setQuery  a valid SQL statement string with parameters that
	 *  	receive the values returned by the methodName calls.
	 *  @exception  SQLException if a database access error occurs
	 *  @exception  AroonJDBCException if there is no method called
	 *  	methodName with a compatible number of parameters, the method
	 *  	failed or its result does not fit the setQuery.
	 */
	public void call(String methodName,
			 String getQuery,
			 String setQuery)
	throws SQLException, AroonJDBCException {
		Statement inputStmt = null;
		ResultSet inputResultSet = null;
		PreparedStatement outputStmt = null;
		try {
			Object returns = null;

			inputStmt = inputConnection.createStatement();

			inputResultSet = inputStmt.executeQuery(getQuery);
			int inNumCols =
				inputResultSet.getMetaData().getColumnCount();

			int selectedIndex = -1;
	search_loop:
			for (int i=0; i<sortedMethods.length; ++i) {
				if ((sortedMethods[i].getName()
						.equals(methodName)) &&
						(sortedMethods[i].getParameterTypes().length <= inNumCols)) {
					selectedIndex = i;
					break search_loop;
				}
			}

			if (selectedIndex != -1) {
				// Determine how many parameters the setQuery
				// expects. If the metadata is not available,
				// count the '?' characters in the string.
				outputStmt =
					outputConnection.prepareStatement(setQuery);
				int setParamCount = 1;
				try {
					setParamCount = outputStmt.getParameterMetaData().
							getParameterCount();
				}
				catch (Exception ignored) {
					// Fallback count of '?' characters. The spaces added at both ends guarantee text
					// tokens around the delimiters. For example, " insert into t values(?,?) " splits
					// into 5 tokens, and 5/2 gives 2.
					setParamCount = (new StringTokenizer(" " +
									     setQuery + " ",
									     "?",
									     true).
							 countTokens() / 2);
				}
				Method selectedMethod = sortedMethods[selectedIndex];
				Class[] theParamTypes = selectedMethod.getParameterTypes();
				int numParams = theParamTypes.length;

				while (inputResultSet.next()) {
					Object[] parameters = new Object[numParams];

					for (int p=0; p<numParams; ++p) {
						// Unlike oneSelect, an array parameter here is read from a single SQL ARRAY
						// column of the current row.
						parameters[p] =
							getByType(inputResultSet,
									  p+1,
									  theParamTypes[p]);
					}
					try {
						returns =
							selectedMethod.invoke(instance,
									      parameters);
					}
					catch (Exception ex) {
						throw new AroonJDBCException("Method " +
									     methodName +
									     " failed while invoking row " +
									     inputResultSet.getRow() +
									     ". Nested exception is " +
									     ex.toString());
					}
					// if returns is null, set all output columns to null.
					if (returns == null) {
						// A null result writes SQL NULL into every setQuery parameter.
						for (int i=1; i <= setParamCount; ++i) {
							outputStmt.setNull(i, Types.NULL);
						}
					} else if (setParamCount > 1) {
						// there are multiple IN values so
						// the return value must be an array.
						if (returns.getClass().isArray()) {
							// if there are fewer values than
							// IN parameters, then the call
							// is dropped with an AroonJDBCException.
							if (Array.getLength(returns) <
									setParamCount) {
								throw (new AroonJDBCException("Result of method " +
											      methodName +
											      " incompatible with output query on row " +
											      inputResultSet.getRow() +
											      " (array length and number of parameters do not match: " +
											      Array.getLength(returns) +
											      "<" +
											      setParamCount +
											      ")"));
							}
							for (int i=0; i<setParamCount; ++i) {
								// Array.get wraps primitive elements, so primitive arrays work here as
								// well.
								Object value = Array.get(returns, i);
								outputStmt.setObject(i+1, value);
							}
						} else {
							throw (new AroonJDBCException("Output query has multiple IN values" +
										      " but method " +
										      methodName +
										      " did not return an array on row " +
										      inputResultSet.getRow()));
						}
					} else {
						// With one parameter, the whole result is set as one value, even when it is an
						// array.
						outputStmt.setObject(1, returns);
					}
					// The rows only collect in the batch. Nothing is written unless every row's
					// invocation succeeds, because executeBatch runs only after the loop.
					outputStmt.addBatch();
				}

				// Closing the statement also closes its result set, which is fully read by now.
				inputStmt.close();

				outputStmt.executeBatch();
				outputStmt.close();
			} else {
				// there was no match, throw an exception
				throw new AroonJDBCException("Method " +
							     methodName +
							     " of " +
							     inNumCols +
							     " or less than " +
							     inNumCols +
							     " parameters could not be found.");
			}
		}
		finally {
			try { inputStmt.close(); } catch (Exception ignored) { }
			try { inputResultSet.close(); } catch (Exception ignored) { }
			try { outputStmt.close(); } catch (Exception ignored) { }
		}
	}

	/**
	 *  Like <A HREF="#call(java.lang.String, java.lang.String, java.lang.String)">call(methodName, getQuery, setQuery)</A>,
	 *  but some getQuery columns are copied directly into setQuery
	 *  parameters instead of being passed to the method.
	 * 
	 *  @param  methodName  the name of the method which syvodex.lib.finance.trading.indicators.Aroon shall execute
	 *  @param  getQuery  a valid SQL SELECT statement string that returns all
	 *  	parameters which the methodName needs to work
	 *  @param  setQuery  a valid SQL statement string with parameters that
	 *  	receive the values returned by the methodName calls.
	 *  @param  setQueryTranslation  which column from the setQuery maps
	 *  	to which column from the getQuery. setQueryTranslation is a two-
	 *  	dimensional int array where each row has two entries: The
	 *  	parameter number of the setQuery and the column number of the getQuery
	 *  	(both starting at 1). The mapped getQuery columns are not passed
	 *  	to the method; the remaining setQuery parameters receive the result.
	 *  	If null, the call without translation is used.
	 *  @exception  SQLException if a database access error occurs
	 *  @exception  AroonJDBCException if there is no method called
	 *  	methodName with a compatible number of parameters, the method
	 *  	failed or its result does not fit the setQuery.
	 */
	public void call(String methodName,
			 String getQuery,
			 String setQuery,
			 int[][] setQueryTranslation)
	throws SQLException, AroonJDBCException {
		Statement inputStmt = null;
		ResultSet inputResultSet = null;
		PreparedStatement outputStmt = null;
		try {
			// Without a translation, every column goes to the method and every setQuery parameter gets
			// the result.
			if (setQueryTranslation == null) {
				call(methodName, getQuery, setQuery);
				return;
			}
			Object returns = null;

			inputStmt = inputConnection.createStatement();

			inputResultSet = inputStmt.executeQuery(getQuery);
			int inNumCols =
				inputResultSet.getMetaData().getColumnCount();

			// The Vector unmappedColumns is filled with the getQuery column
			// offsets that are not mapped to setQuery columns by the
			// user. These columns are passed to the method.
			Vector unmappedColumns = new Vector();

			// Example: 4 getQuery columns and a translation of {{1, 1}} leave offsets {1, 2, 3}, so
			// the method receives columns 2, 3 and 4.
			for (int i=0; i<inNumCols; ++i) {
				unmappedColumns.add(new Integer(i));
			}
			for (int i=0; i<setQueryTranslation.length; ++i) {
				// the numbers are SQL column numbers, starting
				// with 1. We need array offsets, starting with 0 here.
				unmappedColumns.remove(new Integer(setQueryTranslation[i][1] -1));
			}
			// copy the vector to an array for quicker access
			// and easier handling
			int[] colsForCaller = new int[unmappedColumns.size()];
			for (int i=0; i<colsForCaller.length; ++i) {
				colsForCaller[i] = ((Integer) unmappedColumns.get(i)).intValue();
			}

			int selectedIndex = -1;
	search_loop:
			for (int i=0; i<sortedMethods.length; ++i) {
				if ((sortedMethods[i].getName()
						.equals(methodName)) &&
						((sortedMethods[i].getParameterTypes().length) <= (colsForCaller.length))) {
					selectedIndex = i;
					break search_loop;
				}
			}

			if (selectedIndex != -1) {
				// Determine how many parameters the setQuery
				// expects. If the metadata is not available,
				// count the '?' characters in the string.
				outputStmt =
					outputConnection.prepareStatement(setQuery);
				int setParamCount = 1;
				try {
					setParamCount = outputStmt.getParameterMetaData().
							getParameterCount();
				}
				catch (Exception ignored) {
					setParamCount = (new StringTokenizer(" " +
									     setQuery + " ",
									     "?",
									     true).
							 countTokens() / 2);
				}
				// collect the setQuery parameter offsets that are
				// not filled by the translation; these receive the
				// method's result.
				Vector unmappedParams = new Vector();
				for (int i=0; i<setParamCount; ++i) {
					unmappedParams.add(new Integer(i));
				}
				for (int i=0; i<setQueryTranslation.length; ++i) {
					// Same boxing reason as above: this removes the value, not the position.
					unmappedParams.remove(new Integer(setQueryTranslation[i][0] -1));
				}
				int[] resultParams = new int[unmappedParams.size()];
				for (int i=0; i<resultParams.length; ++i) {
					resultParams[i] = ((Integer) unmappedParams.get(i)).intValue();
				}

				Method selectedMethod = sortedMethods[selectedIndex];
				Class[] theParamTypes = selectedMethod.getParameterTypes();
				int numParams = theParamTypes.length;

				while (inputResultSet.next()) {
					Object[] parameters = new Object[numParams];

					for (int p=0; p<numParams; ++p) {
						parameters[p] =
							getByType(inputResultSet,
									  colsForCaller[p]+1,
									  theParamTypes[p]);
					}

					try {
						returns =
							selectedMethod.invoke(instance,
									      parameters);
					}
					catch (Exception ex) {
						throw new AroonJDBCException("Method " +
									     methodName +
									     " failed while invoking row " +
									     inputResultSet.getRow() +
									     ". Nested exception is " +
									     ex.toString());
					}
					// if returns is null, set all result columns to null.
					if (returns == null) {
						// Only the unmapped parameters are nulled; the translated ones are set below
						// on every row.
						for (int i=0; i<resultParams.length; ++i) {
							outputStmt.setNull(resultParams[i]+1,
									   Types.NULL);
						}
					} else if (resultParams.length > 1) {
						// there are multiple IN values so
						// the return value must be an array.
						if (returns.getClass().isArray()) {
							// if there are fewer values than
							// IN parameters, then the call
							// is dropped with an AroonJDBCException.
							if (Array.getLength(returns) <
									resultParams.length) {
								throw (new AroonJDBCException("Result of method " +
											      methodName +
											      " incompatible with output query on row " +
											      inputResultSet.getRow() +
											      " (array length and number of parameters do not match: " +
											      Array.getLength(returns) +
											      "<" +
											      resultParams.length +
											      ")"));
							}
							for (int i=0; i<resultParams.length; ++i) {
								Object value = Array.get(returns, i);
								outputStmt.setObject(resultParams[i]+1, value);
							}
						} else {
							throw (new AroonJDBCException("Output query has multiple IN values" +
										      " but method " +
										      methodName +
										      " did not return an array on row " +
										      inputResultSet.getRow()));
						}
					} else {
						outputStmt.setObject(resultParams[0]+1, returns);
					}
					// all setQuery columns except the ones specified
					// in setQueryTranslation are filled so now we
					// copy the values specified for them.
					for (int i=0; i<setQueryTranslation.length; ++i) {
						// The translation holds 1-based numbers and is used unchanged here, unlike the
						// offsets derived from it above.
						outputStmt.setObject(setQueryTranslation[i][0],
								     inputResultSet.getObject(setQueryTranslation[i][1]));
					}
					// As in the call without translation, nothing is written unless every row
					// succeeds.
					outputStmt.addBatch();
				}

				inputStmt.close();

				outputStmt.executeBatch();
				outputStmt.close();
			} else {
				// there was no match, throw an exception
				throw new AroonJDBCException("Method " +
							     methodName +
							     " of " +
							     inNumCols +
							     " or less than " +
							     inNumCols +
							     " parameters could not be found.");
			}
		}
		finally {
			try { inputStmt.close(); } catch (Exception ignored) { }
			try { inputResultSet.close(); } catch (Exception ignored) { }
			try { outputStmt.close(); } catch (Exception ignored) { }
		}
	}

	/**
	 *  Calls the method once with the given values and writes the result
	 *  with setQuery. If the setQuery has more than one parameter,
	 *  the method must return an array whose elements are set in order.
	 * 
	 *  @param  methodName  the name of the method which syvodex.lib.finance.trading.indicators.Aroon shall execute
	 *  @param  methodParams  the values that methodName shall be called with.
	 *  	If this parameter is null, an array with zero elements is assumed.
	 *  @param  setQuery  a valid SQL statement string with parameters that
	 *  	receive the values returned by the methodName call.
	 *  @exception  SQLException if a database access error occurs
	 *  @exception  AroonJDBCException if there is no method called
	 *  	methodName with a compatible number of parameters, the method
	 *  	failed or its result does not fit the setQuery.
	 */
	public void call(String methodName,
			 Serializable[] methodParams,
			 String setQuery)
	throws SQLException, AroonJDBCException {
		PreparedStatement outputStmt = null;
		try {
			Object returns = null;

			// A null argument list makes only parameterless overloads eligible.
			if (methodParams == null) {
				methodParams = new Serializable[0];
			}

			int selectedIndex = -1;
	search_loop:
			for (int i=0; i<sortedMethods.length; ++i) {
				if ((sortedMethods[i].getName()
						.equals(methodName)) &&
						((sortedMethods[i].getParameterTypes().length) <= (methodParams.length))) {
					selectedIndex = i;
					break search_loop;
				}
			}

			if (selectedIndex != -1) {
				// Determine how many parameters the setQuery
				// expects. If the metadata is not available,
				// count the '?' characters in the string.
				outputStmt =
					outputConnection.prepareStatement(setQuery);
				int setParamCount = 1;
				try {
					setParamCount = outputStmt.getParameterMetaData().
							getParameterCount();
				}
				catch (Exception ignored) {
					setParamCount = (new StringTokenizer(" " +
									     setQuery + " ",
									     "?",
									     true).
							 countTokens() / 2);
				}

				Method selectedMethod = sortedMethods[selectedIndex];
				Class[] theParamTypes = selectedMethod.getParameterTypes();
				int numParams = theParamTypes.length;

				Object[] parameters = new Object[numParams];
				for (int p=0; p<numParams; ++p) {
					// Only the first numParams values are passed, and any extra values are ignored.
					// Method.invoke unwraps wrapper objects for primitive parameters, and a type
					// mismatch fails inside the try below.
					parameters[p] = methodParams[p];
				}

				try {
					returns =
						selectedMethod.invoke(instance,
								      parameters);
				}
				catch (Exception ex) {
					throw new AroonJDBCException("Method " +
								     methodName +
								     " failed. Nested exception is " +
								     ex.toString());
				}
				// if returns is null, set all output columns to null.
				if (returns == null) {
					for (int i=1; i <= setParamCount; ++i) {
						outputStmt.setNull(i, Types.NULL);
					}
				} else if (setParamCount > 1) {
					// there are multiple IN values so
					// the return value must be an array.
					if (returns.getClass().isArray()) {
						// if there are fewer values than
						// IN parameters, then the call
						// is dropped with an AroonJDBCException.
						if (Array.getLength(returns) <
								setParamCount) {
							throw (new AroonJDBCException("Result of method " +
										      methodName +
										      " incompatible with output query (array length and number of parameters do not match: " +
										      Array.getLength(returns) +
										      "<" +
										      setParamCount +
										      ")"));
						}
						for (int i=0; i<setParamCount; ++i) {
							Object value = Array.get(returns, i);
							outputStmt.setObject(i+1, value);
						}
					} else {
						throw (new AroonJDBCException("Output query has multiple IN values" +
									      " but method " +
									      methodName +
									      " did not return an array"));
					}
				} else {
					outputStmt.setObject(1, returns);
				}
				// A single execution writes exactly one set of values.
				outputStmt.executeUpdate();

				outputStmt.close();
			} else {
				// there was no match, throw an exception
				throw new AroonJDBCException("Method " +
							     methodName +
							     " of " +
							     methodParams.length +
							     " or less than " +
							     methodParams.length +
							     " parameters could not be found.");
			}
		}
		finally {
			try { outputStmt.close(); } catch (Exception ignored) { }
		}
	}

	/**
	 *  Calls the method for each row returned by getQuery, the columns
	 *  being passed as parameters in order, and returns the results.
	 * 
	 *  @param  methodName  the name of the method which syvodex.lib.finance.trading.indicators.Aroon shall execute
	 *  @param  getQuery  a valid SQL SELECT statement string that returns all
	 *  	parameters which the methodName needs to work
	 *  @return  an array with the methodName's return value for each row
	 *  @exception  SQLException if a database access error occurs
	 *  @exception  AroonJDBCException if there is no method called
	 *  	methodName with a compatible number of parameters or
	 *  	the method failed.
	 */
	public Serializable[] call(String methodName,
				   String getQuery)
	throws SQLException, AroonJDBCException {
		Statement inputStmt = null;
		ResultSet inputResultSet = null;
		try {
			Object returns = null;

			inputStmt = inputConnection.createStatement();

			inputResultSet = inputStmt.executeQuery(getQuery);
			int inNumCols =
				inputResultSet.getMetaData().getColumnCount();

			int selectedIndex = -1;
	search_loop:
			for (int i=0; i<sortedMethods.length; ++i) {
				if ((sortedMethods[i].getName()
						.equals(methodName)) &&
						(sortedMethods[i].getParameterTypes().length <= inNumCols)) {
					selectedIndex = i;
					break search_loop;
				}
			}

			if (selectedIndex != -1) {
				Vector vReturns = new Vector();

				Method selectedMethod = sortedMethods[selectedIndex];
				Class[] theParamTypes = selectedMethod.getParameterTypes();
				int numParams = theParamTypes.length;

				// Zero rows produce an empty array, not an exception.
				while (inputResultSet.next()) {
					Object[] parameters = new Object[numParams];

					for (int p=0; p<numParams; ++p) {
						parameters[p] =
							getByType(inputResultSet,
									  p+1,
									  theParamTypes[p]);
					}
					try {
						returns =
							selectedMethod.invoke(instance,
									      parameters);
					}
					catch (Exception ex) {
						throw new AroonJDBCException("Method " +
									     methodName +
									     " failed while invoking row " +
									     inputResultSet.getRow() +
									     ". Nested exception is " +
									     ex.toString());
					}

					// Results keep row order, and null results are kept as null elements.
					vReturns.addElement(returns);
				}

				inputStmt.close();

				// A non-null result that is not Serializable makes toArray throw ArrayStoreException.
				// Boxed primitives and arrays of them are Serializable.
				return (Serializable[]) vReturns.toArray(new Serializable[0]);
			} else {
				// there was no match, throw an exception
				throw new AroonJDBCException("Method " +
							     methodName +
							     " of " +
							     inNumCols +
							     " or less than " +
							     inNumCols +
							     " parameters could not be found.");
			}
		}
		finally {
			try { inputStmt.close(); } catch (Exception ignored) { }
			try { inputResultSet.close(); } catch (Exception ignored) { }
		}
	}

	/**
	 *  Returns the declared methods of the instance's class, sorted
	 *  descending by number of parameters.
	 * 
	 *  @return  the Java reflection API's method objects for the class,
	 *  	with the methods with most parameters in the lower array offsets.
	 */
	private Method[] getSortedMethods() {
		// Only methods declared by Aroon itself are listed, private ones included; inherited
		// methods are never found by name. Arrays.sort on objects is stable, so overloads with
		// equal counts keep the order getDeclaredMethods gave them.
		Method[] theMethods = instance.getClass().getDeclaredMethods();

		Arrays.sort(theMethods,
			    new ParamCountComp());
		return theMethods;
	}

	/**
	 *  Loads the JDBC driver(s) and opens the connection(s) described
	 *  by the input and output fields. Without separate connections,
	 *  the output connection is the input connection.
	 * 
	 *  @exception  ClassNotFoundException  if the database driver class
	 *  	could not be found
	 *  @exception  SQLException  if the connection could not be established
	 */
	private void establishConnections()
	throws
	ClassNotFoundException,
	SQLException,
	InstantiationException,
	IllegalAccessException,
	ExceptionInInitializerError,
	SecurityException {
		// The separate branch reads all ten descriptor fields. The shared branch reads only the
		// input fields, so the output fields stay null there.
		if (separateConnections) {
			// Each driver class needs a public no-argument constructor. connect is called on that
			// instance directly rather than through DriverManager.
			Properties theProps;

			// establish connection to the "input" (provider)
			Driver theDriver = (Driver)
					Class.forName(inputDriverName).newInstance();
			if (inputInfo != null) {
				// The given Properties become defaults of a new object, so the user and password
				// set below never change the caller's object. When no info is given, all system
				// properties serve as defaults.
				theProps = new Properties(inputInfo);
			} else {
				theProps = new Properties(java.lang.System.getProperties());
			}
			// Properties rejects null values, so a null user or password throws
			// NullPointerException. In the constructors this surfaces as AroonJDBCException.
			theProps.setProperty("user", inputUser);
			theProps.setProperty("password", inputPassword);

			// Driver.connect returns null instead of throwing when the driver does not accept the
			// URL, so this field can end up null.
			inputConnection = theDriver.connect(inputURL, theProps);

			// establish DB connection to the "output" (consumer)
			theDriver = (Driver)
					Class.forName(outputDriverName).newInstance();
			if (outputInfo != null) {
				theProps = new Properties(outputInfo);
			} else {
				theProps = new Properties(java.lang.System.getProperties());
			}
			theProps.setProperty("user", outputUser);
			theProps.setProperty("password", outputPassword);
			outputConnection = theDriver.connect(outputURL, theProps);
		} else {
			Properties theProps;

			// establish DB connection to the common database
			Driver theDriver = (Driver)
					Class.forName(inputDriverName).newInstance();
			if (inputInfo != null) {
				theProps = new Properties(inputInfo);
			} else {
				theProps = new Properties(java.lang.System.getProperties());
			}
			theProps.setProperty("user", inputUser);
			theProps.setProperty("password", inputPassword);
			inputConnection = theDriver.connect(inputURL, theProps);

			// the same connection is used for output
			outputConnection = inputConnection;
		}
	}


	/**
	 *  Gets a value of the result set, according to the type.
	 * 
	 *  @param  rs  the ResultSet to get the data from (already at the
	 *  	required row)
	 *  @param  colNum  which column of the row to get, starts at 1
	 *  @param  objType  the Java type the value is needed as
	 *  @return  the read object
	 */
	private Object getByType(ResultSet rs,
				 int colNum,
				 Class objType)
	throws SQLException {
		if ((objType == byte.class) || (objType == Byte.class)) {
			// The primitive getters return 0 or false for SQL NULL, so null cells arrive as zero
			// or false, never as null.
			return new Byte(rs.getByte(colNum));
		} else if ((objType == short.class) || (objType == Short.class)) {
			return new Short(rs.getShort(colNum));
		} else if ((objType == int.class) || (objType == Integer.class)) {
			return new Integer(rs.getInt(colNum));
		} else if ((objType == long.class) || (objType == Long.class)) {
			return new Long(rs.getLong(colNum));
		} else if ((objType == float.class) || (objType == Float.class)) {
			return new Float(rs.getFloat(colNum));
		} else if ((objType == double.class) || (objType == Double.class)) {
			return new Double(rs.getDouble(colNum));
		} else if ((objType == boolean.class) || (objType == Boolean.class)) {
			return new Boolean(rs.getBoolean(colNum));
		} else if ((objType == char.class) || (objType ==  Character.class)) {
			// chars are the first character of the column's text, or 0 for NULL
			String text = rs.getString(colNum);
			return new Character(text == null || text.length() == 0 ? '\0' : text.charAt(0));
		} else if (objType.isArray()) {
			// SQL ARRAY column. The driver chooses the element type of the Java array it
			// returns (Double[] for a DOUBLE PRECISION ARRAY, for example), so the elements are
			// copied one by one into an array of the parameter's own type. Array.set unboxes
			// them for a primitive component type such as double[].
			java.sql.Array sqlArray = rs.getArray(colNum);
			// A NULL column gives a null parameter, which the method rejects.
			if (sqlArray == null) return null;
			Object elements = sqlArray.getArray();
			Object returns = Array.newInstance(objType.getComponentType(),
							   Array.getLength(elements));
			for (int i=Array.getLength(elements)-1; i>=0; --i) {
				Array.set(returns, i, Array.get(elements, i));
			}
			return returns;
		} else {
			// any other type
			return rs.getObject(colNum);
		}
	}

}

/**
 *  A Comparator class that compares two Java Method objects by number
 *  of parameters, sorting methods with more parameters first.
 *
 */
class ParamCountComp implements Comparator {

	/**
	 *  Compares two methods by their number of parameters.
	 * 
	 *  @param o1 the first method to be compared.
	 *  @param o2 the second method to be compared.
	 *  @return a negative integer, zero, or a positive integer as
	 *  	the first method has more, the same number of, or fewer
	 *  	parameters than the second one.
	 *  @exception ClassCastException if an object is not a Method.
	 */
	public int compare(Object o1, Object o2) throws ClassCastException {
		Method method1 = (Method) o1;
		Method method2 = (Method) o2;

		// Returns the second count minus the first, so methods with more parameters sort first.
		// For example, 3 parameters against 1 gives -2, and the 3-parameter method comes first.
		return -(method1.getParameterTypes().length) +
				(method2.getParameterTypes().length);
	}

}
