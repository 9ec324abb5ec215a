package syvodex.lib.finance.trading.indicators.jdbc;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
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

import syvodex.lib.finance.trading.indicators.Stochastics;

/**
 * 
 * The StochasticsJDBC class encapsulates a JDBC connection to the Stochastics
 * class, which it creates and maintains.
 * <p>
 * The StochasticsJDBC class could be used both in a web interface and 
 * as a standalone application.<br>
 * 
 */

public class StochasticsJDBC {
	
	/**
	* Handle for connection to the JDBC driver
	*/
	private Connection inputConnection;

	/**
	* Handle for idle connection to the JDBC driver for possible creation of a separate output
        * connection to the datastore
	*/
	private Connection outputConnection;

	/**
	* The class being exercised
	*/
	private Object instance = null;

	/**
	* Separate connection for outputting query is requested
	*/
	private boolean separateConnections = false;

	/**
	* Attributes for the input and output connections
	*/
	private String inputDriverName;
	private String inputURL;
	private String inputUser;
	private String inputPassword;
	private Properties inputInfo;
	private String outputDriverName;
	private String outputURL;
	private String outputUser;
	private String outputPassword;
	private Properties outputInfo;

	/**
	* Method array sorted in reversed order of number of parameters
	*/
	private Method[] sortedMethods = null;

	/**
	* Constructor 
	*
	* Open connections to the driver
	* 
	* @param inputDriverName	reference to the jdbc driver for input query
	* @param inputURL			jdbc URL for obtaining input data
	* @param inputUser			user name on to which connect on the input connections
	* @param inputPassword		clear password for logging in on the input connection
	* @param inputInfo			any implementation specific property that needs to be passed to the driver
	* @param outputDriverName	reference to the jdbc driver for the database in output
	* @param outputURL			jdbc URL for inserting database
	* @param outputUser			user name to use for the output connection
	* @param outputPassword		clear password for logging in on the output connection
	* @param outputInfo			any implementation specific property that needs to be passed to the driver
	*
	* @exception StochasticsJDBCException thrown when the connections or the Stochastics instance cannot be set up
	* @exception SQLException thrown when an SQL error occurs
	*/
	public StochasticsJDBC (String inputDriverName, String inputURL, String inputUser,
		String inputPassword, Properties inputInfo, String outputDriverName,
		String outputURL, String outputUser, String outputPassword, Properties outputInfo) 
			throws StochasticsJDBCException, SQLException {
		try {
			// Must be set before establishConnections, which branches on it. The fields below must
			// also be set first, since it reads them.
			separateConnections = true;

			this.inputDriverName = inputDriverName;
			this.inputURL = inputURL;
			this.inputUser = inputUser;
			this.inputPassword = inputPassword;
			this.inputInfo = inputInfo;
			this.outputDriverName = outputDriverName;
			this.outputURL = outputURL;
			this.outputUser = outputUser;
			this.outputPassword = outputPassword;
			this.outputInfo = outputInfo;

			// Establish connection to the input driver	and output driver
			establishConnections();
			// Instantiating the class
			instance = new Stochastics();			
			// Generate the list of methods ordered by number of parameters
			sortedMethods = getSortedMethods();
		} catch (ClassNotFoundException e) {
			// The output driver is loaded only after the input connection opens, so at most the
			// input connection needs closing here.
			try {
				inputConnection.close();
			} catch (Exception ignored) {
			}
			throw new StochasticsJDBCException("Could not find driver. " + 
				"Nested exception is: " + e.toString());
		} catch (InstantiationException e) {
			try {
				inputConnection.close();
			} catch (Exception ignored) {
			}			
			throw new StochasticsJDBCException("Instantiation Exception occured " + 
				"while initializing the driver. Driver doesn't implement " + 
				"zero-arg constructor? Nested exception is: " + e.toString());			
		} catch (Throwable e) {
			// SQLException and every other failure end up here, so construction failures surface
			// only as StochasticsJDBCException. Either connection may still be null; the
			// NullPointerException from close is ignored.
			try {
				inputConnection.close();
			} catch (Exception ignored) {
			}
			try {
				outputConnection.close();
			} catch (Exception ignored) {
			}
			throw new StochasticsJDBCException("Error or exception caught while " + 
				"establishing JDBC connections with the Stochastics class. " + 
				"Nested exception is: " + e.toString());
		}
	}

	/**
	* Constructor 
	*
	* Open a connection to the driver
	* 
	* @param inputDriverName	reference to the jdbc driver for input query
	* @param inputURL			jdbc URL for obtaining input data
	* @param inputUser			user name on to which connect on the input connections
	* @param inputPassword		clear password for logging in on the input connection
	* @param inputInfo			any implementation specific property that needs to be passed to the driver
	* @exception StochasticsJDBCException thrown when the connection or the Stochastics instance cannot be set up
	* @exception SQLException thrown when an SQL error occurs
	*/
	public StochasticsJDBC (String inputDriverName, String inputURL, String inputUser,
		String inputPassword, Properties inputInfo) throws SQLException, StochasticsJDBCException {
		try {
			separateConnections = false;

			this.inputDriverName = inputDriverName;
			this.inputURL = inputURL;
			this.inputUser = inputUser;
			this.inputPassword = inputPassword;
			this.inputInfo = inputInfo;

			// Establish connection to the input driver	and output driver
			establishConnections();
			// Instantiating the class
			instance = new Stochastics();			
			// Generate the list of methods ordered by number of parameters
			sortedMethods = getSortedMethods();
		} catch (ClassNotFoundException e) {
			try {
				inputConnection.close();
			} catch (Exception ignored) {
			}			
			throw new StochasticsJDBCException("Could not find driver. " + 
				"Nested exception is: " + e.toString());
		} catch (InstantiationException e) {
			try {
				inputConnection.close();
			} catch (Exception ignored) {
			}			
			throw new StochasticsJDBCException("Instantiation Exception occured " + 
				"while initializing the driver. Driver doesn't implement zero-arg " + 
				"constructor? Nested exception is: " + e.toString());			
		} catch (Throwable e) {
			// In this mode outputConnection is either the input connection or still unset, so only
			// the input one is closed.
			try {
				inputConnection.close();
			} catch (Exception ignored) {
			}			
			throw new StochasticsJDBCException("Error or exception caught while " + 
				"establishing JDBC connections with the Stochastics class. " + 
				"Nested exception is: " + e.toString());
		}

		// Both fields point to one connection; establishConnections has already set this in this
		// mode.
		outputConnection = inputConnection;
	}

	/**
	* Get instance of the Stochastics class
	*/
	public Stochastics instance() {
		return (Stochastics)instance;
	}

	/**
	* Destructor 
	*
	* Close open connections established in the constructor
	* and release the Stochastics instance
	* 
	* @return					Instance of the Stochastics object
	*/
	public Stochastics close() {
		try {
			// In single-connection mode both fields hold one connection, so the second close acts
			// on a closed connection, which JDBC treats as a no-op.
			inputConnection.close();
		} catch (Exception ignored) {
		}

		try {
			outputConnection.close();
		} catch (Exception ignored) {
		}

		Stochastics oldInstance = (Stochastics) this.instance;
		// The instance is handed back to the caller and is no longer reachable from this object.
		this.instance = null;

		return oldInstance;
	}

	/** 
	* Perform a select on table of input data to call a method and returns the result
	* @param methodName		Name of the method to call
	* @param query			SQL query to get multiple input parameters
	* @return				Object resulting from the method
	* @exceptions           Throws StochasticsJDBCException and SQLException
	*/
	public Object oneSelect(String methodName, String query) throws SQLException, StochasticsJDBCException {
		Statement statement = null;
		ResultSet resultSet = null;

		try {

			statement = inputConnection.createStatement();

			resultSet = statement.executeQuery(query);

			int resultSetNumberOfColumns = resultSet.getMetaData().getColumnCount();

			int methodNumber = -1;

			// Lookup a method with few enough parameters, starting from the
			// fewest; stop at the first one taking exactly one two-dimensional
			// array, otherwise keep the last one that fits
			for (int i = sortedMethods.length; --i >=0 ;) {
				if (sortedMethods[i].getName().equals(methodName)) {
					if (sortedMethods[i].getParameterTypes().length <= 
						resultSetNumberOfColumns) {
						Class[] types = sortedMethods[i].getParameterTypes();
						boolean oneTwoDimensionArray = false;
						for (int j = 0; j < types.length; j++) {
							// oneTwoDimensionArray ends true only when exactly one parameter is a
							// plain two-dimensional array. A second one resets it and stops the
							// scan. Three-dimensional arrays are not counted.
							if (types[j].isArray() && types[j].getComponentType().isArray()) {
								if (!(types[j].getComponentType().getComponentType().isArray())) {
									if (oneTwoDimensionArray == false) {
										oneTwoDimensionArray = true;
									} else {
										oneTwoDimensionArray = false;
										break;
									}
								}
							}
						}
						// methodNumber keeps moving to methods with more parameters. When none has
						// a single two-dimensional parameter, the one with the most parameters
						// that fit wins.
						methodNumber = i;
						if (oneTwoDimensionArray) {
							break;
						}
					} else {
						// The method with the fewest parameters already has too many,
						// so no other one can fit.
						break;
					}
				}
			}
	
			// If no method was found, take the first one with few enough parameters
			if (methodNumber < 0) {
				for (int i = 0; i < sortedMethods.length; i++) {
					if (sortedMethods[i].getName().equals(methodName)) {
						if (sortedMethods[i].getParameterTypes().length <= 
							resultSetNumberOfColumns) {
							methodNumber = i;
							break;
						}
					}
				}
			}
	
			if (methodNumber >= 0) {
	
				Method method = sortedMethods[methodNumber];
	
				Class[] types = method.getParameterTypes();
				int numberOfParameters = types.length;
	
				// Go fetch the data to feed into the method and place them in the parameter array
				if (resultSet.next()) {
	
					// Index of arrays that will be multicolumn
					int keepTwoDimensionIndex = -1;
					int numberOfColumnsForArray = -1;
					Class arrayType = null;
	
					// Column index of each parameter
					int[] parameterColumn = new int[numberOfParameters];
	
					// Find the number of one-dimensional arrays
					ArrayList parameterIndexForOneDimensionArrays = new ArrayList();
	
					// i walks parameters and j walks columns. Without a two-dimensional parameter
					// they stay equal, and surplus columns are never read.
					for (int i = 0, j = 0; i < numberOfParameters; i++, j++) {
						parameterColumn[i] = j + 1;
						if (types[i].isArray()) {
							// Something not to be surpised here: getComponentType() applied to a
							// two-dimensional array will return a array definition;
							// getComponentType() applied twice will return the actual
							// component type. This is a good place to stop for!
							if (types[i].getComponentType().isArray()) {
								if (types[i].getComponentType().getComponentType().isArray()) {
									throw new StochasticsJDBCException("Parameter no. " + (i + 1) + 
										" is an array of three or more dimensions. This method " + 
										"will only work for method with up to " +
										"two-dimension array parameters.");
								} else {
									// Only one such parameter is allowed because it takes all
									// surplus columns, leaving none for a second.
									if (keepTwoDimensionIndex >= 0) {
										throw new StochasticsJDBCException("This method cannot handle " + 
											"methods with more than one two-dimensional array parameters. " + 
											"Parameters no. " + (keepTwoDimensionIndex + 1) + " and " + 
											(i + 1) + " are both two-dimensional arrays.");
									} else {
										// jump ahead j
										keepTwoDimensionIndex = i;
										// The two-dimensional parameter absorbs every surplus
										// column. With five columns and three parameters, the
										// middle one double[][], parameter 1 reads column 1.
										// Parameter 2 reads columns 2 to 4, making 5 - 3 + 1 = 3
										// inner arrays. j jumps by 2, so parameter 3 reads column
										// 5.
										j += resultSetNumberOfColumns - numberOfParameters;
										numberOfColumnsForArray = resultSetNumberOfColumns - numberOfParameters + 1;
										arrayType = types[i].getComponentType().getComponentType();
									}
								}
							} else {
								// An easy one this time: single-dimensional array
								parameterIndexForOneDimensionArrays.add(new Integer(i));
							}
						}
					}
	
					// Convert ArrayList to array
					int[] indexesOfOneDimensionArrays = new int[parameterIndexForOneDimensionArrays.size()];
					for (int i = 0; i < parameterIndexForOneDimensionArrays.size(); i++) {
						indexesOfOneDimensionArrays[i] = ((Integer)	parameterIndexForOneDimensionArrays.get(i)).
							intValue();
					}
	
					// Parameter array; array parameters are first collected
					// in lists
					Object[] arrayOfArrayLists = new Object[numberOfParameters];
	
					// Initialize the array of array
					for (int i = 0; i < indexesOfOneDimensionArrays.length; i++) {
						arrayOfArrayLists[indexesOfOneDimensionArrays[i]] = new ArrayList();
					}
	
					Object twoDimensionArrayObject = null;
					if (keepTwoDimensionIndex >= 0) {
						// Create the two-dimensionnal arrayList of arrayList
						twoDimensionArrayObject = Array.newInstance(
							ArrayList.class, numberOfColumnsForArray);
						// One list per absorbed column. Each list becomes one inner array, so the
						// parameter ends up indexed [column][row].
						for (int i = numberOfColumnsForArray; --i >= 0;) {
							Array.set(twoDimensionArrayObject, i, new ArrayList());
						}
						// Initialized the first-level ArrayList for the parameter
						// that will holds the two-dimensional array definition
						arrayOfArrayLists[keepTwoDimensionIndex] = twoDimensionArrayObject;
					}
	
					// Load the first row!
					for (int i = 0; i < numberOfParameters; i++) {
						// Scalar parameters take their value from the first row only; later rows
						// feed only the array parameters.
						int columnIndex = parameterColumn[i];
	
						// Catch arrays
						if (types[i].isArray()) {
							// This one is in the two-dimension array
							if (i == keepTwoDimensionIndex) {
								// Go set one level down of arrayList
								for (int j = 0; j < numberOfColumnsForArray; j++) {
									ArrayList tempAL = 
										(ArrayList) Array.get(
											arrayOfArrayLists[i], j);
									tempAL.add(
										getByType(resultSet, 
											columnIndex + j, arrayType));
								}
							} else {
								ArrayList arrayList = (ArrayList) arrayOfArrayLists[i];
								Class anArrayType = types[i].getComponentType();
								Object anObject = getByType(resultSet, columnIndex, anArrayType);
								arrayList.add(anObject);
							}
						} else {
							Object anObject = getByType(resultSet, columnIndex, types[i]);
							arrayOfArrayLists[i] = anObject;
						}
					}

					// Get the other records now
					while (resultSet.next()) {

						// Set once the two-dimension values of this row have been read
						boolean twoDimensionDone = keepTwoDimensionIndex < 0;

						for (int i = 0; i < indexesOfOneDimensionArrays.length; i++) {
	
							int columnIndex = parameterColumn[indexesOfOneDimensionArrays[i]];
	
							// Read the two-dimension values before the first
							// one-dimension array that follows them
							if (twoDimensionDone == false) {
								
								// Get the keepTwoDimension values
								if (keepTwoDimensionIndex < indexesOfOneDimensionArrays[i]) {
									// Reading these columns here, before the one-dimensional
									// column to their right, keeps each row read left to right, as
									// the JDBC ResultSet contract advises for portability.
									int twoDimensionColumnIndex = parameterColumn[keepTwoDimensionIndex];
									for (int j = 0; j < numberOfColumnsForArray; j++) {
										ArrayList tempAL = 
											(ArrayList) Array.get(
											arrayOfArrayLists[keepTwoDimensionIndex], j);
										tempAL.add(getByType(resultSet, 
											twoDimensionColumnIndex + j, arrayType));
									}	
									
									// Set flag to prevent doing it again
									twoDimensionDone = true;
								}
	
							}
		
							ArrayList arrayList = (ArrayList) arrayOfArrayLists[indexesOfOneDimensionArrays[i]];
							Class anArrayType = types[indexesOfOneDimensionArrays[i]].getComponentType();
							Object anObject = getByType(resultSet, columnIndex, anArrayType);
							arrayList.add(anObject);						
						}
	
						// Read the two-dimension values if no one-dimension array follows them
						if (twoDimensionDone == false) {
							// Reached when every one-dimensional array lies left of the
							// two-dimensional one, so its columns are the last read in the row.
							int columnIndex = parameterColumn[keepTwoDimensionIndex];
							for (int j = 0; j < numberOfColumnsForArray; j++) {
								ArrayList tempAL = 
									(ArrayList) Array.get(
									arrayOfArrayLists[keepTwoDimensionIndex], j);
								tempAL.add(getByType(resultSet, columnIndex + j, arrayType));
							}								
						}
					}
	
					// One-dimension arrays for which we need to put values
					for (int i = 0; i < indexesOfOneDimensionArrays.length; i++) {
						// integer index of parameter to be converted from list to array
						int index = indexesOfOneDimensionArrays[i];

						// the ArrayList that will be converted
						ArrayList container = (ArrayList) arrayOfArrayLists[index];
						// The array that will hold the value
						Object anArrayObject = Array.newInstance(types[index].getComponentType(), 
							container.size());
						int j;
						for (j = container.size(); --j >= 0;) {
							// Array.set unwraps the boxed values from getByType when the component
							// type is primitive.
							Array.set(anArrayObject, j, container.get(j));
						}
						// Substitute the array in the parameter array
						arrayOfArrayLists[index] = anArrayObject;
					}
	
					// Exact same thing for for the two-dimension stuff
					if (keepTwoDimensionIndex >= 0) {
						// Construct the array now
						Object anArrayObject = Array.newInstance(types[keepTwoDimensionIndex].
							getComponentType(), numberOfColumnsForArray);
						for (int j = 0; j < numberOfColumnsForArray; j++) {
							ArrayList container = 
								(ArrayList) Array.get(arrayOfArrayLists[keepTwoDimensionIndex], j);
							Object anotherArrayObject = Array.newInstance(
								types[keepTwoDimensionIndex].getComponentType().getComponentType(), 
									container.size());
							int k;
							for (k = container.size(); --k >= 0;) {
								Array.set(anotherArrayObject, k, container.get(k));
							}
							// Set the other array in the array of arrays
							Array.set(anArrayObject, j, anotherArrayObject);
						}
						// Now, substitute the array in the parameter array
						arrayOfArrayLists[keepTwoDimensionIndex] = anArrayObject;
					}
	
					// Now invoke the damn method
					Object returnObject = null;
					try {
						returnObject = method.invoke(instance, arrayOfArrayLists);
					} catch (Exception e) {
						throw new StochasticsJDBCException("Method " + methodName + 
							" failed while invoking row no. " + resultSet.getRow() + 
							". Nested exception is " + e.toString());					
					}
	
					// Return the result of the method
					return returnObject;
	
				} else {
					// An empty select is an error rather than a null result.
					throw new StochasticsJDBCException("The select statement didn't return any entries.");
				}
	
			} else {
				throw new StochasticsJDBCException("Method " + methodName + " of " + 
					resultSetNumberOfColumns + " or less than " + 
					resultSetNumberOfColumns + " parameters could not be found.");
			}

		} finally {
			// Release the statement and the result set
			try { statement.close(); } catch (Exception ignored) { }
			try { resultSet.close(); } catch (Exception ignored) { }
		}
	}

	/** 
	* Perform a select on table of input data to call a method and output the result
	* to the specified database table.
	* @param methodName		Name of the method to call
	* @param query			SQL query to get multiple input parameters
	* @param outputQuery	INSERT query to output data in the database
	* @exceptions           Throws StochasticsJDBCException and SQLException
	*/
	public void call(String methodName, String query, String outputQuery) 
		throws SQLException, StochasticsJDBCException {
		Statement statement = null;
		ResultSet resultSet = null;
		PreparedStatement outputStatement = null;
		try {


			statement = inputConnection.createStatement();
			resultSet = statement.executeQuery(query);
		
			int resultSetNumberOfColumns = resultSet.getMetaData().getColumnCount();

			// Look up the method with the most parameters that fit the columns
			int methodNumber = -1;

			// Scanning from index 0, the first match is the overload with the most parameters not
			// exceeding the column count. Column i+1 feeds parameter i, and extra columns are ignored.
			for (int i = 0; i < sortedMethods.length; i++) {
				if (sortedMethods[i].getName().equals(methodName)) {
					if (sortedMethods[i].getParameterTypes().length <= 
						resultSetNumberOfColumns) {
						methodNumber = i;
						break;
					}
				}
			}

			if (methodNumber != -1) {
				// Open the statement for inserting output data
				outputStatement = 
					outputConnection.prepareStatement(outputQuery);

				int numberOfOutputValues = 1;
				try {
					// Any failure here, such as a driver without parameter metadata, falls back to
					// counting placeholders below.
					numberOfOutputValues = outputStatement.getParameterMetaData().
						getParameterCount();
				} catch (Exception e) {
					// The JDBC connector used doesn't support metadata
					// select based on the number of question mark
					StringTokenizer st = new StringTokenizer(" " + outputQuery + " ", "?",
						true);
					// Padding with spaces makes the text start and end with a non-delimiter token, so
					// n placeholders give 2n + 1 tokens. "INSERT INTO t VALUES (?, ?)" gives 5 tokens,
					// and 5 / 2 = 2. Question marks inside literals are counted too.
					numberOfOutputValues = st.countTokens()/2;
				}

				Method method = sortedMethods[methodNumber];

				Class[] types = method.getParameterTypes();
				int numberOfParameters = types.length;

				while (resultSet.next()) {

					Object[] parameters = new Object[numberOfParameters];

					for(int i = 0; i < numberOfParameters; i++) {
						parameters[i] = getByType(resultSet, i+1, types[i]);
					}

					Object returnValue = null;

					try {
						returnValue = method.invoke(instance, parameters);
					} catch (Exception e) {
						throw new StochasticsJDBCException("Method " + methodName + 
							" failed while invoking row " + resultSet.getRow() + 
							". Nested exception is " + e.toString());					
					}

					// A null result binds SQL NULL to every placeholder.
					if (returnValue == null) {
						for (int i = 1; i <= numberOfOutputValues; i++) {
							outputStatement.setNull(i, Types.NULL); 
						}
					} else if (numberOfOutputValues > 1) {
						// In such case the output return value of the method
						// must be array with at least as many element
						if (returnValue.getClass().isArray()) {
							// Only the first numberOfOutputValues elements are bound; extra elements
							// are ignored.
							if (Array.getLength(returnValue) >= numberOfOutputValues) {
								for (int i = 0; i < numberOfOutputValues; i++) {
									outputStatement.setObject(i+1, Array.get(returnValue, i));
								}
							} else {
								throw new StochasticsJDBCException("Result of method " + methodName + 
									" incompatible with output query on row " + resultSet.getRow() + 
									" (array length and number of parameters do not match: " + 
									Array.getLength(returnValue) + "<" + numberOfOutputValues + ")");	
							}
						} else {
							throw new StochasticsJDBCException("Output query has multiple IN values " +
								"but method " + methodName + " did not return an array on row " +
								resultSet.getRow());
						}
					} else {
						// Single output value
						outputStatement.setObject(1, returnValue);
					}

					outputStatement.addBatch();
				}

				// Closing the Statement also closes its ResultSet.
				statement.close();

				// Nothing is inserted until every row has been read and invoked. An exception thrown
				// earlier leaves the batch unexecuted.
				outputStatement.executeBatch();
				outputStatement.close();

			} else {
				throw new StochasticsJDBCException("Method " + methodName + " of " + 
	            	resultSetNumberOfColumns + " or less than " + 
	                resultSetNumberOfColumns + " parameters could not be found.");
	        }
		} finally {
			try { statement.close(); } catch (Exception ignored) { }
			try { resultSet.close(); } catch (Exception ignored) { }
			try { outputStatement.close(); } catch (Exception ignored) { }
		}
	}	

	/** 
	* Perform a select on table of input data to call a method and output the result
	* to the specified database table.
	* The call method populates a output table on the output connection
	* with some columns from the select statement on the input connection.
	* 
	* @param methodName		Name of the method to call
	* @param query			SQL query to get multiple input parameters
	* @param outputQuery	INSERT query to output data in the database
	* @param columnMap		Two-dimensional array containing mapping between the column of the 
	*                       first SELECT query and the column of the second table to populate
	* 
	* @exceptions           Throws StochasticsJDBCException and SQLException
	*/
	public void call(String methodName, String query, String outputQuery, int[][] columnMap) 
		throws SQLException, StochasticsJDBCException {
		Statement statement = null;
		ResultSet resultSet = null;
		PreparedStatement outputStatement = null;
		try {

			if (columnMap == null) {
				// Refer to the previous call method without parameter
				call(methodName, query, outputQuery);
				return;
			}


			statement = inputConnection.createStatement();
			resultSet = statement.executeQuery(query);
		
			int resultSetNumberOfColumns = resultSet.getMetaData().getColumnCount();

			// Each columnMap row is {output placeholder, input column}, both 1-based. Input columns
			// named for pass-through are dropped here, and the remaining columns, in order, become the
			// method arguments. With four columns and columnMap {{1, 1}}, the method receives columns
			// 2, 3 and 4.
			Vector allColumnVector = new Vector();
			for (int i = 0; i < resultSetNumberOfColumns; i++) {
				allColumnVector.add(new Integer(i));
			}

			for (int i = 0; i < columnMap.length; i++) {
				// Boxing to Integer makes this call Vector.remove(Object), which removes by value. An
				// int argument would call remove(int) and remove by position instead.
				allColumnVector.remove(new Integer(columnMap[i][1]-1));
			}

			int inputNumberOfColumns = allColumnVector.size();
			int[] inputColumns = new int[inputNumberOfColumns];
			for (int i = 0; i < inputNumberOfColumns; i++) {
				inputColumns[i] = ((Integer) allColumnVector.get(i)).intValue();
			}

			// Look up the method with the most parameters that fit the columns
			int methodNumber = -1;

			for (int i = 0; i < sortedMethods.length; i++) {
				if (sortedMethods[i].getName().equals(methodName)) {
					if (sortedMethods[i].getParameterTypes().length <= 
						inputNumberOfColumns) {
						methodNumber = i;
						break;
					}
				}
			}

			if (methodNumber != -1) {
				// Open the statement for inserting output data
				outputStatement = 
					outputConnection.prepareStatement(outputQuery);

				int numberOfOutputValues = 1;
				try {
					numberOfOutputValues = outputStatement.getParameterMetaData().
						getParameterCount();
				} catch (Exception e) {
					// The JDBC connector used doesn't support metadata
					// select based on the number of question mark
					StringTokenizer st = new StringTokenizer(" " + outputQuery + " ", "?",
						true);
					numberOfOutputValues = st.countTokens()/2;
				}

				// Vector of output columns, i.e. excluding those which simply pass the
				// value
				Vector outputVector = new Vector();
				for (int i = 0; i < numberOfOutputValues; i++) {
					outputVector.add(new Integer(i));
				}
	
				for (int i = 0; i < columnMap.length; i++) {
					// Removed by value, as above. For an INSERT with three placeholders and columnMap
					// {{1, 1}}, placeholder 1 is passed through and outputColumns becomes {1, 2}, so
					// result elements 0 and 1 go to placeholders 2 and 3.
					outputVector.remove(new Integer(columnMap[i][0]-1));
				}

				numberOfOutputValues = outputVector.size();
				int[] outputColumns = new int[numberOfOutputValues];
				for (int i = 0; i < numberOfOutputValues; i++) {
					outputColumns[i] = ((Integer) outputVector.get(i)).intValue();
				}

				Method method = sortedMethods[methodNumber];

				Class[] types = method.getParameterTypes();
				int numberOfParameters = types.length;

				while (resultSet.next()) {

					Object[] parameters = new Object[numberOfParameters];

					for(int i = 0; i < numberOfParameters; i++) {
						// inputColumns holds the 0-based indices of the columns not passed through;
						// parameter i reads the i-th of them.
						parameters[i] = getByType(resultSet, inputColumns[i]+1, types[i]);
					}

					Object returnValue = null;

					try {
						returnValue = method.invoke(instance, parameters);
					} catch (Exception e) {
						throw new StochasticsJDBCException("Method " + methodName + 
							" failed while invoking row " + resultSet.getRow() + 
							". Nested exception is " + e.toString());					
					}

					if (returnValue == null) {
						for (int i = 0; i < numberOfOutputValues; i++) {
							// Only the result placeholders are set to NULL here; the mapped ones are
							// filled below.
							outputStatement.setNull(outputColumns[i]+1, Types.NULL); 
						}
					} else if (numberOfOutputValues > 1) {
						// In such case the output return value of the method
						// must be array with at least as many element
						if (returnValue.getClass().isArray()) {
							if (Array.getLength(returnValue) >= numberOfOutputValues) {
								for (int i = 0; i < numberOfOutputValues; i++) {
									outputStatement.setObject(outputColumns[i]+1, Array.get(returnValue, i));
								}
							} else {
								throw new StochasticsJDBCException("Result of method " + methodName + 
									" incompatible with output query on row " + resultSet.getRow() + 
									" (array length and number of parameters do not match: " + 
									Array.getLength(returnValue) + "<" + numberOfOutputValues + ")");	
							}
						} else {
							throw new StochasticsJDBCException("Output query has multiple IN values " +
								"but method " + methodName + " did not return an array on row " +
								resultSet.getRow());
						}
					} else {
						// Single output value
						outputStatement.setObject(outputColumns[0]+1, returnValue);
					}

					// Map the columns
					// Note that this column points to the input data table,
					// not to the outputColumns
					for (int i = 0; i < columnMap.length; i++) {
						// Indices are used 1-based as given. They are set after the results, so each
						// mapped placeholder gets this row's input value even when the result was
						// null.
						outputStatement.setObject(columnMap[i][0], 
							resultSet.getObject(columnMap[i][1]));
					}

					outputStatement.addBatch();
				}

				statement.close();

				outputStatement.executeBatch();
				outputStatement.close();

			} else {
				throw new StochasticsJDBCException("Method " + methodName + " of " + 
	            	resultSetNumberOfColumns + " or less than " + 
	                resultSetNumberOfColumns + " parameters could not be found.");
	        }
		} finally {
			try { statement.close(); } catch (Exception ignored) { }
			try { resultSet.close(); } catch (Exception ignored) { }
			try { outputStatement.close(); } catch (Exception ignored) { }
		}
	}

	/** 
	* Call a method with specific arguments and output the result
	* to the specified database table.
	* @param methodName		Name of the method to call
	* @param arguments		Object[] of arguments for its method, this parameter could also be null
	* @param outputQuery	INSERT query to output data in the database
	* @exceptions           Throws StochasticsJDBCException and SQLException
	*/
	public void call(String methodName, Serializable[] arguments, String outputQuery) 
		throws SQLException, StochasticsJDBCException {
		PreparedStatement statement = null;
		try {


			// A null argument list is treated as empty, so only zero-parameter methods can match.
			if (arguments == null) {
				arguments = new Serializable[0];
			}

			int numberOfArguments = arguments.length;
		
			// Look up the method with the most parameters that fit the arguments
			int methodNumber = -1;

			for (int i = 0; i < sortedMethods.length; i++) {
				if (sortedMethods[i].getName().equals(methodName)) {
					if (sortedMethods[i].getParameterTypes().length <= 
						numberOfArguments) {
						methodNumber = i;
						break;
					}
				}
			}

			if (methodNumber != -1) {
				// Open the statement for inserting output data
				statement = outputConnection.prepareStatement(outputQuery);

				int numberOfOutputValues = 1;
				try {
					numberOfOutputValues = statement.getParameterMetaData().
						getParameterCount();
				} catch (Exception e) {
					// The JDBC connector used doesn't support metadata
					// select based on the number of question mark
					StringTokenizer st = new StringTokenizer(" " + outputQuery + " ", "?",
						true);
					numberOfOutputValues = st.countTokens()/2;
				}

				Method method = sortedMethods[methodNumber];

				Class[] types = method.getParameterTypes();

				Object returnValue = null;

				// Create an array of arguments adjusted to the method call
				Object[] parameters = new Object[types.length];
				for (int i = 0; i < parameters.length; i++) {
					// The lookup guarantees at least as many arguments as parameters. Arguments past
					// the chosen method's parameter count are dropped.
					parameters[i] = arguments[i];
				}

				try {
					returnValue = method.invoke(instance, parameters);
				} catch (Exception e) {
					throw new StochasticsJDBCException("Method " + methodName + 
						" failed. Nested exception is " + e.toString());					
				}

				if (returnValue == null) {
					for (int i = 1; i <= numberOfOutputValues; i++) {
						statement.setNull(i, Types.NULL); 
					}
				} else if (numberOfOutputValues > 1) {
					// In such case the output return value of the method
					// must be array with at least as many element
					if (returnValue.getClass().isArray()) {
						if (Array.getLength(returnValue) >= numberOfOutputValues) {
							for (int i = 0; i < numberOfOutputValues; i++) {
								statement.setObject(i+1, Array.get(returnValue, i));
							}
						} else {
							throw new StochasticsJDBCException("Result of method " + methodName + 
								" incompatible with output query (array length and number of parameters do not match: " + 
								Array.getLength(returnValue) + "<" + numberOfOutputValues + ")");	
						}
					} else {
						throw new StochasticsJDBCException("Output query has multiple IN values " +
							"but method " + methodName + " did not return an array");
					}
				} else {
					// Single output value
					statement.setObject(1, returnValue);
				}

				// Exactly one row is written per call.
				statement.executeUpdate();

				statement.close();

			} else {
				throw new StochasticsJDBCException("Method " + methodName + " of " + 
	            	numberOfArguments + " or less than " + 
	                numberOfArguments + " parameters could not be found.");
	        }
		} finally {
			try { statement.close(); } catch (Exception ignored) { }
		}
	}	

	/** 
	* Perform a select on table of input data to call a method and returns the results
	* as Serializable objects
	* @param methodName		Name of the method to call
	* @param query			SQL query to get multiple input parameters
	* @return				Results of the method, one per row
	* @exceptions			Throws StochasticsJDBCException and SQLException
	*/
	public Serializable[] call(String methodName, String query) 
		throws SQLException, StochasticsJDBCException {
		Statement statement = null;
		ResultSet resultSet = null;
		try {


			statement = inputConnection.createStatement();
			resultSet = statement.executeQuery(query);
		
			int resultSetNumberOfColumns = resultSet.getMetaData().getColumnCount();

			// Look up the method with the most parameters that fit the columns
			int methodNumber = -1;

			for (int i = 0; i < sortedMethods.length; i++) {
				if (sortedMethods[i].getName().equals(methodName)) {
					if (sortedMethods[i].getParameterTypes().length <= 
						resultSetNumberOfColumns) {
						methodNumber = i;
						break;
					}
				}
			}

			if (methodNumber != -1) {
				Vector outputVector = new Vector();

				Method method = sortedMethods[methodNumber];

				Class[] types = method.getParameterTypes();
				int numberOfParameters = types.length;

				while (resultSet.next()) {

					Object[] parameters = new Object[numberOfParameters];

					for(int i = 0; i < numberOfParameters; i++) {
						parameters[i] = getByType(resultSet, i+1, types[i]);
					}

					Object returnValue = null;

					try {
						returnValue = method.invoke(instance, parameters);
					} catch (Exception e) {
						throw new StochasticsJDBCException("Method " + methodName + 
							" failed while invoking row " + resultSet.getRow() + 
							". Nested exception is " + e.toString());					
					}

					outputVector.addElement(returnValue);
				}

				statement.close();

				// One entry per row, in row order, null where the method returned null. A non-null
				// result that is not Serializable makes toArray throw ArrayStoreException.
				return (Serializable[]) outputVector.toArray(new Serializable[0]);

			} else {
				throw new StochasticsJDBCException("Method " + methodName + " of " + 
	            	resultSetNumberOfColumns + " or less than " + 
	                resultSetNumberOfColumns + " parameters could not be found.");
	        }
		} finally {
			try { statement.close(); } catch (Exception ignored) { }
			try { resultSet.close(); } catch (Exception ignored) { }
		}
	}

	/** 
	*  Returns an array of all the methods declared by the class
	*  of the instance, sorted in decreasing number of parameters.
	* @return Method[]	Array of methods
	*/
	private Method[] getSortedMethods() {
		// Lists the methods declared by Stochastics itself, including private and static ones, and
		// none that it inherits.
		Method[] definedMethods = instance.getClass().getDeclaredMethods();
		Arrays.sort(definedMethods, new Comparator() {
			public int compare(Object a, Object b) {
				// Returns b's count minus a's count, so the array runs from most to fewest
				// parameters. Arrays.sort on objects is stable, so overloads with equal counts
				// keep the order getDeclaredMethods gave, which the platform does not specify.
				// Overloads are never told apart by parameter type.
				return -((Method) a).getParameterTypes().length + 
					((Method) b).getParameterTypes().length;
			}
		});
		return definedMethods;
	}

	// Establish connection to the input driver	and output driver
	private void establishConnections() throws ClassNotFoundException, 
		SQLException, InstantiationException, IllegalAccessException, 
		ExceptionInInitializerError, SecurityException {
		
		if (separateConnections) {
			// The driver is instantiated directly rather than found through DriverManager, so its
			// class needs an accessible no-argument constructor.
			Driver driver = (Driver) Class.forName(inputDriverName).newInstance();
	
			Properties info = null;
			if (this.inputInfo != null) {
				// The caller's Properties become defaults of a new object, so setting user and
				// password below never changes them. Properties rejects null values, so user and
				// password must not be null.
				info = new Properties(this.inputInfo);
			} else {
				// Without driver properties, system properties serve as defaults the driver can
				// look up.
				info = new Properties(System.getProperties());
			}
			info.setProperty("user", inputUser);
			info.setProperty("password", inputPassword);
	
			// Driver.connect returns null when the driver does not accept the URL, which leaves
			// the connection null.
			inputConnection = driver.connect(inputURL, info);
	
			Driver outputDriver = (Driver) Class.forName(outputDriverName).newInstance();
	
			Properties outputProperties = null;
			if (this.outputInfo != null) {
				outputProperties = new Properties(this.outputInfo);
			} else {
				outputProperties = new Properties(System.getProperties());
			}
			outputProperties.setProperty("user", outputUser);
			outputProperties.setProperty("password", outputPassword);
	
			outputConnection = outputDriver.connect(outputURL, outputProperties);
		} else {
			// Establish connection to the input driver	and output driver
			Driver driver = (Driver) Class.forName(inputDriverName).newInstance();
	
			Properties info = null;
			if (this.inputInfo != null) {
				info = new Properties(this.inputInfo);
			} else {
				info = new Properties(System.getProperties());
			}
			info.setProperty("user", inputUser);
			info.setProperty("password", inputPassword);
	
			inputConnection = driver.connect(inputURL, info);
			// In single-connection mode output shares the input connection, so closing one closes
			// both.
			outputConnection = inputConnection;			
		}
	}

	// Read a column of res as the given type
	private Object getByType(ResultSet res, int columnIndex, Class type) 
		throws SQLException {
		
		// Primitive and wrapper types alike are read through the primitive getter, so a SQL NULL
		// becomes 0 or false, never null.
		if ((type == byte.class) || (type == Byte.class)) {
			return new Byte(res.getByte(columnIndex));
		} else if ((type == short.class) || (type == Short.class)) {
			return new Short(res.getShort(columnIndex));
		} else if ((type == int.class) || (type == Integer.class)) {
			return new Integer(res.getInt(columnIndex));
		} else if ((type == long.class) || (type == Long.class)) {
			return new Long(res.getLong(columnIndex));
		} else if ((type == float.class) || (type == Float.class)) {
			return new Float(res.getFloat(columnIndex));
		} else if ((type == double.class) || (type == Double.class)) {
			return new Double(res.getDouble(columnIndex));
		} else if ((type == boolean.class) || (type == Boolean.class)) {
			return new Boolean(res.getBoolean(columnIndex));
		} else if ((type == char.class) || (type == Character.class)) {
			String text = res.getString(columnIndex);
			return new Character(text == null || text.length() == 0 ? '\0' : text.charAt(0));
		} else {
			if (type.isArray()) {
				// Array parameters are read from a SQL ARRAY column. The driver chooses the
				// element type of its Java array (Double[] for DOUBLE PRECISION ARRAY, say), so the
				// elements are copied one by one into an array of the parameter's own type, which
				// Array.set unboxes for a primitive component type.
				java.sql.Array sqlArray = res.getArray(columnIndex);
				// A NULL column gives a null parameter, which the method rejects.
				if (sqlArray == null) return null;
				Object elements = sqlArray.getArray();
				Object anArrayObject = Array.newInstance(type.getComponentType(),
					Array.getLength(elements));
				for (int j = Array.getLength(elements); --j >= 0;) {
					Array.set(anArrayObject, j, Array.get(elements, j));
				}
				return anArrayObject;
			} else {
				return res.getObject(columnIndex);
			}
		}
	}

}
