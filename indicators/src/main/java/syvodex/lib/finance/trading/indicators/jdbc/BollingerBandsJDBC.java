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

import syvodex.lib.finance.trading.indicators.BollingerBands;

public class BollingerBandsJDBC {
	
	/**
	* The input JDBC connection to a database.
	*/
	private Connection inputConnection;
	
	/**
	* The output JDBC connection to a database.
	*/
	private Connection outputConnection;
	
	/**
	* Holds a BollingerBands object.
	*/
	private Object instance = null;
	
	/**
	* States if separate connections are used for input and output (called 
	* non-interactive mode). Standalone mode is assumed per default.
	*/
	private boolean separateConnections = false;
	
	/**
	* Used for establishing the input connection in non- and standalone operation mode.
	*/
	private String inputDriverName; 
	
	/**
	* Used for establishing the input connection in non- and standalone operation mode.
	*/
	private String inputURL; 
	
	/**
	* Used for establishing the input connection in non- and standalone operation mode.
	*/
	private String inputUser; 
	
	/**
	* Used for establishing the input connection in non- and standalone operation mode.
	*/
	private String inputPassword;
	
	/**
	* Used for establishing the input connection in non- and standalone operation mode.
	*/
	private Properties inputInfo;
	
	/**
	* Used to establish the output connection in non-interactive mode.
	*/
	private String outputDriverName; 
	
	/**
	* Used to establish the output connection in non-interactive mode.
	*/
	private String outputURL; 
	
	/**
	* Used to establish the output connection in non-interactive mode.
	*/
	private String outputUser; 
	
	/**
	* Used to establish the output connection in non-interactive mode.
	*/
	private String outputPassword; 
	
	/**
	* Used to establish the output connection in non-interactive mode.
	*/
	private Properties outputInfo;
	
	/**
	* The methods of the BollingerBands object, sorted by descending number of parameters.
	*/
	private Method[] sortedMethods = null;
	
	/**
	* Creates a BollingerBandsJDBC object to run in <I>non-interactive</I> mode 
	* with a BollingerBands object. A non-interactive mode makes the class use 
	* separate connections for input statements passed to the oneSelect() and the call() 
	* methods and for output prepared statements passed to the call() methods.  
	* <P>
	* Example:
	* For an Oracle database installed on the machine "<I>server</I>", with name 
	* "<I>DBNAME</I>", listening at port 1521 the input connection can be set up as.
	* <pre>
	* 	String 	inputDriverName = "oracle.jdbc.driver.OracleDriver",
	* 			inputURL = "jdbc:oracle:thin:@server:1521:DBNAME",
	* 			inputUser = "inputUserName",
	* 			inputPassword = "inputUserPassword",
	* 			outputDriverName = "oracle.jdbc.driver.OracleDriver",
	* 			outputURL = "jdbc:oracle:thin:@server:1521:DBNAME",
	* 			outputUser = "outputUserName",
	* 			outputPassword = "outputUserPassword";
	* 
	* 	BollingerBandsJDBC jdbcBollingerBands = new BollingerBandsJDBC(
	* 		inputDriverName, 
	* 		inputURL, 
	* 		inputUser, 
	* 		inputPassword, 
	* 		null,
	* 		outputDriverName, 
	* 		outputURL, 
	* 		outputUser, 
	* 		outputPassword, 
	* 		null);
	* </pre>
	* <P>
	* In the above example null values are passed for the Properties objects. 
	* Alternatively a Properties object identical to this pattern:
	* <pre>
	* 	Properties info = new Properties();
	* 	info.setProperty("propertyName", "propertyValue");
	* 	info.setProperty("remarksReporting", "true");
	* </pre>
	* can be passed to the constructor. For available property names see any JDBC 
	* connectivity driver's documentation.
	* @param	inputDriverName	The name of the driver to be loaded. Its class must 
	* 					implement the java.sql.Driver interface and also 
	* 					provide a zero-argument constructor.
	* @param	inputURL	JDBC URL of the input connection. The driver should return 
	* 						"appropriate" subset connection for this URL.
	* @param	inputUser	Database user.
	* @param	inputPassword	Database password.
	* @param	inputInfo	Additional connection properties, or null.
	* @param	outputDriverName	The name of the driver to be loaded. Its class 
	*						must implement the java.sql.Driver interface and also 
	*						provide a zero-argument constructor.
	* @param	outputURL 	JDBC URL of the output connection. The driver should 
	* 						return "appropriate" subset connection for this URL.
	* @param	outputUser	Database user.
	* @param	outputPassword	Database password.
	* @param	outputInfo	Additional connection properties, or null.
	* @exception	BollingerBandsJDBCException Thrown in case 
	* 								of an unclassified error.
	* @exception	java.sql.SQLException Thrown in case of an error occuring 
	* 								while operating on the db.
	*/
	public BollingerBandsJDBC(
		String 		inputDriverName,
		String 		inputURL, 
		String 		inputUser,
		String 		inputPassword,
		Properties 	inputInfo,
		String		outputDriverName,
		String 		outputURL, 
		String 		outputUser,
		String 		outputPassword,
		Properties 	outputInfo) throws BollingerBandsJDBCException, SQLException {
		
		try {
			// Must be set before establishConnections(), which branches on it to open one or two
			// connections.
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
			
			// The establishConnections() method is invoked to first establish the 
			// connection before instantiating the class.
			establishConnections();
			
			// Created only after the connections are open; a failure here is handled by the
			// Throwable branch, which closes them.
			this.instance = new BollingerBands();
			this.sortedMethods = getSortedMethods();
    		
		}
		catch (ClassNotFoundException f) {
			// Throw exception messages
			// Attempt to close any connections established
			try {
				// These failures come from loading a driver, which happens before the output
				// connection is opened, so only the input connection can be open. When the input
				// driver itself failed, the connection is null and the resulting exception is
				// swallowed.
				this.inputConnection.close();
			}
			catch (Exception e) {
				// The inputConnection could not be closed
			}
			
			throw new BollingerBandsJDBCException(
				"Could not find driver. Nested exception is: "+
				f.toString());
		}
		catch (java.lang.InstantiationException m) {
			// Throw exception messages
			// Attempt to close any connections established
			try {
				this.inputConnection.close();
			}
			catch (Exception e) {
				// The inputConnection could not be closed
			}
			
			throw new BollingerBandsJDBCException(
				"Instantiation Exception occured while initializing "+
				"the driver. Driver doesn't implement zero-arg constructor? "+
				"Nested exception is: "+m.toString());
		}
		catch (Throwable n) {						
			// Throw exception messages
			// Attempt to close any connections established
			try {
				// This path can follow a successful connection of both sides, for example when
				// creating the BollingerBands object fails, so both connections are closed.
				// SQLException from connect() also lands here and is rethrown wrapped.
				this.inputConnection.close();
			}
			catch (Exception e) {
				// The inputConnection could not be closed
			}
			try {
				this.outputConnection.close();
			}
			catch (Exception e) {
				// The outputConnection could not be closed
			}
		
			throw new BollingerBandsJDBCException(
				"Error or exception caught while establishing JDBC connections with "+
				"the BollingerBands class. Nested exception is: "+n.toString());
		}
	}
	
	/**
	* Creates a BollingerBandsJDBC object to run in <I>standalone</I> mode with a 
	* BollingerBands object. A standalone mode makes the class use one connection 
	* for input statements passed to the oneSelect() and the call() methods and for 
	* output prepared statements passed to the call() methods.
	* <P>
	* Example:
	* For an Oracle database installed on the machine "<I>server</I>", with name 
	* "<I>DBNAME</I>", listening at port 1521 the input connection can be set up as.
	* <pre>
	* 	String 	inputDriverName = "oracle.jdbc.driver.OracleDriver",
	* 			inputURL = "jdbc:oracle:thin:@server:1521:DBNAME",
	* 			inputUser = "inputUserName",
	* 			inputPassword = "inputUserPassword";
	* 
	* 	BollingerBandsJDBC jdbcBollingerBands = new BollingerBandsJDBC(
	* 		inputDriverName, 
	* 		inputURL, 
	* 		inputUser, 
	* 		inputPassword, 
	* 		null);
	* </pre>
	* <P>
	* In the above example null values are passed for the Properties object. 
	* Alternatively a Properties object identical to this pattern:
	* <pre>
	* 	Properties inputInfo = new Properties();
	* 	inputInfo.setProperty("propertyName", "propertyValue");
	* 	inputInfo.setProperty("remarksReporting", "true");
	* </pre>
	* can be passed to the constructor. For available property names see any JDBC 
	* connectivity driver's documentation.
	* @param	inputDriverName	The name of the driver to be loaded. Its class must 
	* 					implement the java.sql.Driver interface and also 
	* 					provide a zero-argument constructor.
	* @param	inputURL	JDBC URL of the input connection. The driver should return 
	* 						"appropriate" subset connection for this URL.
	* @param	inputUser	Database user.
	* @param	inputPassword	Database password.
	* @param	inputInfo	Additional connection properties, or null.
	* @exception	BollingerBandsJDBCException Thrown in case of 
	* 								an unclassified error.
	* @exception	java.sql.SQLException Thrown in case of an error occuring while
	* 								operating on the db.
	*/
	public BollingerBandsJDBC(
		String 		inputDriverName,
		String 		inputURL, 
		String 		inputUser,
		String 		inputPassword,
		Properties 	inputInfo) throws java.sql.SQLException, BollingerBandsJDBCException {
	
		try {
			separateConnections = false;

			this.inputDriverName = inputDriverName;
			this.inputURL = inputURL;
			this.inputUser = inputUser;
			this.inputPassword = inputPassword;
			this.inputInfo = inputInfo;
			
			establishConnections();
			
			this.instance = new BollingerBands();
			this.sortedMethods = getSortedMethods();
		}
		catch (ClassNotFoundException f) {
			// Throw exception messages
			// Attempt to close any connections established
			try {
				this.inputConnection.close();
			}
			catch (Exception e) {
				// The inputConnection could not be closed
			}
			throw new BollingerBandsJDBCException(
				"Could not find driver. Nested exception is: "+
				f.toString());
		}
		catch (java.lang.InstantiationException m) {			
			// Throw exception messages
			// Attempt to close any connections established
			try {
				this.inputConnection.close();
			}
			catch (Exception e) {
				// The inputConnection could not be closed
			}
			throw new BollingerBandsJDBCException(
				"Instantiation Exception occured while initializing "+
				"the driver. Driver doesn't implement zero-arg constructor? "+
				"Nested exception is: "+
				m.toString());
		}		
		catch (Throwable n) {			
			// Throw exception messages
			// Attempt to close any connections established
			try {
				// Only one connection exists in this mode.
				this.inputConnection.close();
			}
			catch (Exception e) {
				// The inputConnection could not be closed
			}

			throw new BollingerBandsJDBCException(
				"Error or exception caught while establishing JDBC connections with "+
				"the BollingerBands class. Nested exception is: "+
				n.toString());
		}
		// Reached only when construction succeeded; establishConnections() has already made both
		// fields refer to the same connection.
		this.outputConnection = this.inputConnection;
	}
	
	/**
	 * Exposes the BollingerBands object embedded in this BollingerBandsJDBC.
	 */
	public BollingerBands instance() {
		// Returns null after close().
		return (BollingerBands) this.instance;
	}

	/**
	* Closes the connections and removes the references to the instantiated objects. 
	* One should always call close() to close database connections and make sure 
	* the java garbage collection will clean up the BollingerBandsJDBC object.
	*/
	public BollingerBands close() {
		// In standalone mode both fields refer to one connection, and JDBC defines closing an
		// already closed Connection as having no effect. Failures are swallowed so the embedded
		// object is always released.
		try {
			this.inputConnection.close();
		}
		catch (Exception e) {
			// The inputConnection could not be closed
		}
		try {
			this.outputConnection.close();			
		}
		catch (Exception e) {
			// The outputConnection could not be closed
		}
		// After close() the embedded object is handed to the caller and instance() returns null.
		BollingerBands bb = (BollingerBands) this.instance;
		this.instance = null;
		return bb; 
	}
	
	/**
	* Taking a query as input parameter, a class method is called and the 
	* result of this method is then the return value of the oneSelect() method. 
	* One-dimensional array parameters collect one value from every selected 
	* row; at most one two-dimensional array parameter may span several columns.
	* <P>
	* For an explanation of the constructors in this class see documentation for 
	* the class constructor, the call() method.
	* @param inputQuery The query which selects the input parameters to the class method.
	* @param methodName The name of the class method to invoke.
	* @return Returns the result of the selected BollingerBands method.
	* @exception BollingerBandsJDBCException Thrown in case of 
	* 														an unclassified error.
	* @exception java.sql.SQLException Thrown in case of an error occurring while 
	* 														operating on the db.
	*/
	public Object oneSelect(String methodName, String inputQuery) 
		throws SQLException, BollingerBandsJDBCException {

		Statement inputStatement = null;
		ResultSet inputResultSet = null;
		try {			
			Object returned = null;
			
			// Fetch input values from the db
			inputStatement = this.inputConnection.createStatement();
			inputResultSet = inputStatement.executeQuery(inputQuery);
		
			// Get database meta data in order to determine number of columns to retrieve
			ResultSetMetaData inputMetaData = inputResultSet.getMetaData();
			// The column count bounds the overloads considered and, when a matrix is present,
			// decides how many columns it spans.
			int columns = inputMetaData.getColumnCount();
					
			// Find a fitting method to call, starting with the fewest parameters
			// and stopping at the first one with more parameters than input columns.
			// A method with exactly one matrix (array of array objects) parameter 
			// ends the search; otherwise the last fitting method examined is kept.
			int methodIndex = -1;
			// Walks the descending order backwards, so overloads are met in ascending parameter
			// count. Because of that order, the first same-named overload with more parameters
			// than columns means no later one fits, which is why the loop breaks there.
			for (int i=this.sortedMethods.length; --i >= 0; ) {
				if (this.sortedMethods[i].getName().equals(methodName)) {
					if (this.sortedMethods[i].getParameterTypes().length <= columns) {
						Class[] params = this.sortedMethods[i].getParameterTypes();
						boolean matrix = false;
						for (int pos=0; pos<params.length; pos++) { 
							// Counts only exactly two-dimensional parameters. One such parameter
							// marks the method as taking a matrix; a second one clears the mark,
							// so methods with two or more matrices never end the search early.
							if (params[pos].isArray() && 
								params[pos].getComponentType().isArray() && 
								!params[pos].getComponentType().getComponentType().isArray()) { // The array is a two-dimensional array (not an array of arrays with three or more dimensions)
								if (matrix) {
									matrix = false;
									break;
								}
								else {
									matrix = true;
									continue;
								}
							}
						}
						
						// Every fitting overload overwrites the choice. Without a matrix method,
						// the one with the most parameters that fit wins. The first one-matrix
						// method found ends the search, even if larger overloads also fit.
						methodIndex = i;
						if (matrix) {
							break;
						}
					}
					else
						break;
				}
			}
			if (methodIndex < 0) {
				for (int i=0; i<this.sortedMethods.length; i++) {
					if (this.sortedMethods[i].getName().equals(methodName)) {
						if (this.sortedMethods[i].getParameterTypes().length <= columns) {
							methodIndex = i;
							break;
						}
					}
				}
			}
			
			if (methodIndex >= 0) {
				Method method = this.sortedMethods[methodIndex];
				
				Class[] paramTypes = method.getParameterTypes();
				int params = paramTypes.length;
				
				// The first row fills every parameter. Scalar parameters take their values from
				// this row only; later rows feed just the array parameters.
				if (inputResultSet.next()) {
					
					int matrixArray = -1, // The parameter number of the two-dimensional array - if any
						matrixColumns = -1; // The number of columns represented by the two-dimensional array
					Class matrixParamType = null; // The class of the dimension of the matrix which actually represents data
					int[] columnIndex = new int[params];

					// This array contains all array parameters in order to keep track of how many and which ones should contain the filling
					ArrayList inputArrays = new ArrayList();
					
					// Fetch the column index for each entry in the column and set the object type
					for (int i=0, column=0; i<params; i++, column++) {
						// Column numbers are 1-based as JDBC requires. Without a matrix, each
						// parameter reads the column at its own position and columns beyond the
						// parameter count are ignored.
						columnIndex[i] = column+1;
						
						// If the parameter is an array, a special handling may apply
						if (paramTypes[i].isArray()) {
							// A one-dimensional parameter reads a single column and gathers one
							// value per row.
							if (!paramTypes[i].getComponentType().isArray()) {	
								// If the parameter is an one-dimensional array initialize an ArrayList to receive all values for this parameter
								inputArrays.add(new Integer(i));
							}
							else {	
								// Arrays of three or more dimensions are not supported
								if (paramTypes[i].getComponentType().getComponentType().isArray()) {
									throw new BollingerBandsJDBCException(
											"Parameter no. "+(i+1)+" is an array of three or more dimensions. "+
											"This method will only work for method with up to two-dimension array parameters.");
								}
								
								// If the parameter is an array occupying multiple columns from the input query
								if (matrixArray >= 0) {
									throw new BollingerBandsJDBCException(
											"This method cannot handle methods with more than one two-dimensional array "+
											"parameters. Parameters no. "+(matrixArray+1)+" and "+(i+1)+" are both two-dimensional arrays.");
								}
								else {
									matrixArray = i;
									// Widens the matrix so the remaining parameters still fit the
									// remaining columns: it spans columns - params + 1 columns.
									// Example: 5 columns, 3 parameters, matrix second: the first
									// parameter reads column 1, the matrix reads columns 2 to 4
									// and the third parameter reads column 5.
									column = column + (columns-params);
									matrixColumns = columns - params + 1;
									matrixParamType = (paramTypes[i].getComponentType()).getComponentType();
								}
							}
						}
					}

					// Determine the one-dimension (java-type) arrays
					int[] inputArrayArray = new int[inputArrays.size()];
					for (int i=0; i < inputArrays.size(); i++)
						inputArrayArray[i] = ((Integer) inputArrays.get(i)).intValue();
					
					// Pre-fill the object-array which is to be passed as one parameters into the method
					Object[] input = new Object[params];
					
					// The ArrayList structures for the one-dimension (java-type) arrays are pre-filled
					for (int i=0; i < inputArrayArray.length; i++)
						input[inputArrayArray[i]] = new ArrayList();
					
					// An array of ArrayList instances, one for each column spanned by the two-dimensional (java-type) matrix
					Object matrixRows = null;
					if (matrixArray >= 0) {
						// One list per spanned column; each later row appends one value to every
						// list.
						matrixRows = Array.newInstance(ArrayList.class, matrixColumns);
						for (int i=matrixColumns; --i >= 0; ) {
							Array.set(matrixRows, i, new ArrayList());
						}
						input[matrixArray] = matrixRows;
					}						
					
					for (int i=0; i < params; i++) {
						int column = columnIndex[i];
	
						// In case the parameter actually represents an array (one-dimensional), fetch the first value in from the result set and insert into the structure 
						if (paramTypes[i].isArray()) {
							if (i == matrixArray) {
								for (int k=0; k<matrixColumns; k++)	{
									((ArrayList) Array.get(input[i], k)).add(
										getByType(inputResultSet, column+k, matrixParamType));
								}
							}
							else
								((ArrayList) input[i]).add(
									getByType(inputResultSet, column, paramTypes[i].getComponentType()));
						}
						else {
							input[i] = 
								getByType(inputResultSet, column, paramTypes[i]);
						}
					}
							
					while (inputResultSet.next()) {
						// With no matrix the flag starts true, so only the one-dimensional arrays
						// are extended.
						boolean matrixDone = (matrixArray < 0);
						for (int j=0; j < inputArrayArray.length; j++) {
							int i = inputArrayArray[j];
							int column = columnIndex[i];
							
							// Adds the matrix values just before the first array parameter that
							// follows the matrix, so within each row the columns are read in
							// ascending order.
							if (!matrixDone && (matrixArray < i)) {
								// If a matrix is to be created it should be created before postfixing the parameter, which follows it (position-wise) in the method's parameters  
								for (int k=0; k<matrixColumns; k++)	{
									((ArrayList) Array.get(input[matrixArray], k)).add(
										getByType(inputResultSet, columnIndex[matrixArray]+k, matrixParamType));
								}
								matrixDone = true;
							}
									
							((ArrayList) input[i]).add(
								getByType(inputResultSet, column, paramTypes[i].getComponentType()));
						}
						
						// If a matrix is to be created but has not yet done so 
						if (!matrixDone) {
							// If a matrix is to be created, add this last row of data 
							int column = columnIndex[matrixArray];
							
							// Reached when no one-dimensional array follows the matrix, including
							// when there are none at all.
							for (int k=0; k<matrixColumns; k++)	{
								((ArrayList) Array.get(input[matrixArray], k)).add(
									getByType(inputResultSet, column+k, matrixParamType));
							}							
						}
					}
					
					// Convert all pre-filled one-dimensional (java-type) arrays to typed arrays so as to be used as parameters in the method
					for (int j=0; j<inputArrayArray.length; j++) {
						int i = inputArrayArray[j];						
						ArrayList alTemp = (ArrayList) input[i];
						
						Object oa = Array.newInstance(
								paramTypes[i].getComponentType(), alTemp.size());
					
						// Copy the collected elements into the typed array
						for (int k = alTemp.size(); --k >= 0; ) {
							// Array.set unwraps the wrapper returned by getByType into a primitive
							// element when the parameter is, for example, double[]. The wrapper
							// type must therefore match the component type.
							Array.set(oa, k, alTemp.get(k));
						}
						
						input[i] = oa;
					}
					
					// Convert the ArrayList instances to a two-dimensional typed array
					if (matrixArray >= 0) {
						// The outer index of the built matrix is the spanned column and the inner
						// index is the row. For example, 3 spanned columns over 10 rows give an
						// array of length 3 whose elements each have length 10.
						Object o2da = Array.newInstance(
								paramTypes[matrixArray].getComponentType(), matrixColumns);
						for (int i=0; i<matrixColumns; i++) {
							ArrayList alTemp = (ArrayList) Array.get(input[matrixArray], i);
							Object oa = Array.newInstance(
									paramTypes[matrixArray].getComponentType().getComponentType(), alTemp.size());
							
							// Copy the collected elements into the typed array
							for (int k = alTemp.size(); --k >= 0; ) {
								Array.set(oa, k, alTemp.get(k));
							}
							Array.set(o2da, i, oa);
						}
						input[matrixArray] = o2da;
					}
		
					try {
						// Invoke the method
						returned = method.invoke(this.instance, input);
					}
					catch (Exception e) {
						throw new BollingerBandsJDBCException(
								"Method "+methodName+" failed while invoking row no. "+
								""+inputResultSet.getRow()+". Nested exception is "+e.toString());
					}							
				}
				else
					throw new BollingerBandsJDBCException(
							"The select statement didn't return any entries.");					
					
				return returned;
			}
			else {
				throw new BollingerBandsJDBCException(
							"Method "+methodName+" of "+columns+" or less than "+columns+" parameters "+
							"could not be found.");					
			}		
		}
		finally {
			// A null statement or result set, left by a failure in createStatement or
			// executeQuery, raises an exception that is swallowed here, so the original exception
			// still propagates.
			try { inputStatement.close(); } catch (Exception ex) {};
			try { inputResultSet.close(); } catch (Exception ex) {};			
		}
	}

	/**
	* Invokes a BollingerBands class method with the values selected from the 
	* input query as parameters and uses the result of this method to insert into 
	* the output query leaving the columns with unspecified indexes blank.
	* <P>
	* For an explanation of the constructors in this class see documentation for 
	* the class constructor, the call() method.
	* @param inputQuery Selects the input values to the class method
	* @param outputQuery States into which table the result of the selected class method should be inserted 
	* @param methodName The name of the class method to be invoked
	* @exception BollingerBandsJDBCException Thrown in 
	* case of an unclassified error.
	* @exception java.sql.SQLException Thrown in case of an error occuring 
	* while operating on the db.
	*/
	public void call(String methodName, String inputQuery, String outputQuery) 
		throws java.sql.SQLException, BollingerBandsJDBCException {
		Statement inputStatement = null;
		ResultSet inputResultSet = null;
		PreparedStatement outputPreparedStatement = null;
		try {
		
			Object returned = null;
		
			// Fetch input values from the db
			inputStatement = this.inputConnection.createStatement();
			inputResultSet = inputStatement.executeQuery(inputQuery);

			// Get database meta data in order to determine number of columns to retrieve
			ResultSetMetaData inputMetaData = inputResultSet.getMetaData();
			int columns = inputMetaData.getColumnCount();

			// Find a fitting method to call
			// (a method with number of parameters equal to or less than the 
			// number of input columns)
			int methodIndex = -1;
			// The first match in the descending order is the overload with the most parameters that
			// does not exceed the column count.
			for (int i=0; i<this.sortedMethods.length; i++) {
				if (this.sortedMethods[i].getName().equals(methodName)) {
					if (this.sortedMethods[i].getParameterTypes().length <= columns) {
						methodIndex = i;
						break;
					}
				}
			}
		
			if (methodIndex != -1) {
			
				outputPreparedStatement = this.outputConnection.prepareStatement(outputQuery);
						
				// Prepare update statement
				int outColumns;
			
				// If getParameterMetaData() fails to provide the number of parameters, it is 
				// counted from the '?' markers in the output query.
				try { 
					outColumns = outputPreparedStatement.getParameterMetaData().getParameterCount();
				}
				catch (Exception e) { // getParameterMetaData() method failed
					// Determine number of arguments to be passed
					outColumns = new StringTokenizer(" "+outputQuery+" ", "?", true).countTokens()/2;
				}
			
				Method method = this.sortedMethods[methodIndex];
			
				Class[] paramTypes = method.getParameterTypes();
				int params = paramTypes.length;

				// Each input row yields one invocation and one batched output row. Nothing is executed
				// until executeBatch() after the last row, so a failure on any row sends no output
				// rows.
				while (inputResultSet.next()) {
			
					// Set input values for the method from the input query
					Object[] input = new Object[params];
					for (int i=0; i<params; i++) {
						// Parameters read columns 1 to params in order; any further columns are
						// ignored.
						input[i] = getByType(inputResultSet, i+1, paramTypes[i]);
					}
				
					try {
						// Invoke the method
						returned = method.invoke(this.instance, input);
					}
					catch (Exception e) {
						throw new BollingerBandsJDBCException(
								"Method "+methodName+" failed while invoking row "+
								""+inputResultSet.getRow()+". Nested exception is "+e.toString());
					}
				
				
					// Set output values for the methods return values for the output query
					if (returned == null) {
						// A null result writes SQL NULL into every output parameter of the row.
						for (int outputParam=1; outputParam<=outColumns; outputParam++) {
							outputPreparedStatement.setNull(outputParam, Types.NULL);
						}
					}
					else {
						// With several output parameters, the result must be an array of at least that
						// length, and elements beyond it are dropped. With one parameter, the whole
						// result is bound even when it is an array.
						if (outColumns > 1) {
							if (returned.getClass().isArray()) {
								if (Array.getLength(returned) >= outColumns) {
									for (int outputParam=1; outputParam<=outColumns; outputParam++) {
										Object element = Array.get(returned, outputParam-1);
										outputPreparedStatement.setObject(outputParam, element);
									}
								}
								else {
									throw new BollingerBandsJDBCException(
											"Result of method "+methodName+" incompatible with "+
											"output query on row "+inputResultSet.getRow()+" "+
											"(array length and number of parameters do not match: "+
											""+Array.getLength(returned)+"<"+outColumns+")");
								}
							}
							else {
								throw new BollingerBandsJDBCException(
										"Output query has multiple IN values but method "+methodName+" "+
										"did not return an array on row "+inputResultSet.getRow());
							}							
						}
						else {
							outputPreparedStatement.setObject(1, returned);
						}
					}
					outputPreparedStatement.addBatch();
				}
				inputStatement.close();
				outputPreparedStatement.executeBatch();
				outputPreparedStatement.close();
			}
			else {
					throw new BollingerBandsJDBCException(
								"Method "+methodName+" of "+columns+" or less than "+columns+" parameters "+
								"could not be found.");					
			}
		}
		finally {
			try { inputStatement.close(); } catch (Exception ex) {};
			try { inputResultSet.close(); } catch (Exception ex) {};
			try { outputPreparedStatement.close(); } catch (Exception ex) {};
		}
	}

	/**
	* Invokes a BollingerBands class method with the values selected from the 
	* input query as parameters and uses the result of this method to insert into 
	* the output query and completes the output query with the values from the 
	* input query defined by pairs of column numbers (starting with column no. 1).
	* <P>
	* Each pair {outputParameter, inputColumn} copies the value of the input 
	* column unchanged into the output parameter. The mapped input columns are 
	* not passed to the method, and the result of the method fills the output 
	* parameters which are not mapped.
	* <P>
	* For an explanation of the constructors in this class see documentation for 
	* the class constructor, the call() method.
	* 
	* @param inputQuery Selects the input values to the class method
	* @param outputQuery States into which table the result of the selected class method should be inserted 
	* @param methodName The name of the class method to be invoked
	* @param columnMap Pairs of output parameter and input column numbers whose values are copied directly
	* @exception BollingerBandsJDBCException Thrown in 
	* case of an unclassified error.
	* @exception java.sql.SQLException Thrown in case of an error occuring 
	* while operating on the db.
	*/
	public void call(String methodName, String inputQuery, String outputQuery, int[][] columnMap) 
		throws java.sql.SQLException, BollingerBandsJDBCException {
		Statement inputStatement = null;
		ResultSet inputResultSet = null;
		PreparedStatement outputPreparedStatement = null;
		try {

			if (columnMap == null) {
				call(methodName, inputQuery, outputQuery);
			}
			else {
			
				Object returned = null;
			
				// Fetch input values from the db
				inputStatement = this.inputConnection.createStatement();
				inputResultSet = inputStatement.executeQuery(inputQuery);
	
				// Get database meta data in order to determine number of columns to retrieve
				ResultSetMetaData inputMetaData = inputResultSet.getMetaData();
				int columns = inputMetaData.getColumnCount();
	
				Vector inputColumnsVector = new Vector();
				for (int i=0; i<columns; i++)
					inputColumnsVector.add(new Integer(i));
				
				// Removes the mapped input columns, converted to 0-based, from those passed to the
				// method. Vector.remove(Object) removes the first equal element only, so a repeated or
				// out-of-range column number has no further effect.
				for (int i=0; i<columnMap.length; i++)
					inputColumnsVector.remove(new Integer(columnMap[i][1]-1));
				
				// Example: 4 input columns and columnMap {{1, 1}} leave input columns 2, 3 and 4 for
				// the method, while input column 1 is copied into output parameter 1.
				int inputColumnsLength = inputColumnsVector.size();
			
				int[] inputColumns = new int[inputColumnsLength];
				for (int i=0; i<inputColumnsLength; i++)
					inputColumns[i] = ((Integer) inputColumnsVector.get(i)).intValue();
									
				// Find a fitting method to call
				// (a method with number of parameters equal to or less than the 
				// number of input columns)
				int methodIndex = -1;
				for (int i=0; i<this.sortedMethods.length; i++) {
					if (this.sortedMethods[i].getName().equals(methodName)) {
						// Fit is measured against the unmapped input columns only.
						if (this.sortedMethods[i].getParameterTypes().length <= inputColumnsLength) {
							methodIndex = i;
							break;
						}
					}
				}
			
				if (methodIndex != -1) {
				
				
					outputPreparedStatement = this.outputConnection.prepareStatement(outputQuery);
							
					// Prepare update statement
					int outColumns;
				
					// If getParameterMetaData() fails to provide the number of parameters, it is 
					// counted from the '?' markers in the output query.
					try { 
						outColumns = outputPreparedStatement.getParameterMetaData().getParameterCount();
					}
					catch (Exception e) { // getParameterMetaData() method failed
						// Determine number of arguments to be passed
						outColumns = new StringTokenizer(" "+outputQuery+" ", "?", true).countTokens()/2;
					}
				
					Vector outputColumnsVector = new Vector();
					for (int i=0; i<outColumns; i++)
						outputColumnsVector.add(new Integer(i));
					
					// Mapped output parameters are excluded from those the result fills. The remaining
					// ones receive the result elements in ascending parameter order.
					for (int i=0; i<columnMap.length; i++)
						outputColumnsVector.remove(new Integer(columnMap[i][0]-1));
					
					int outputColumnsLength = outputColumnsVector.size();
				
					int[] outputColumnNumbers = new int[outputColumnsLength];
					for (int i=0; i<outputColumnsLength; i++)
						outputColumnNumbers[i] = ((Integer) outputColumnsVector.get(i)).intValue();
									
					Method method = this.sortedMethods[methodIndex];
				
					Class[] paramTypes = method.getParameterTypes();
					int params = paramTypes.length;
				
					while (inputResultSet.next()) {
				
						// Set input values for the method from the input query
						Object[] input = new Object[params];
						for (int i=0; i<params; i++) {
							// inputColumns holds 0-based numbers, hence the + 1.
							input[i] = getByType(inputResultSet, inputColumns[i]+1, paramTypes[i]);
						}
					
						try {
							// Invoke the method
							returned = method.invoke(this.instance, input);
						}
						catch (Exception e) {
							throw new BollingerBandsJDBCException(
									"Method "+methodName+" failed while invoking row "+
									""+inputResultSet.getRow()+". Nested exception is "+e.toString());
						}
					
					
						if (returned == null) {
							for (int i=0; i<outputColumnsLength; i++)
								outputPreparedStatement.setNull(outputColumnNumbers[i]+1, Types.NULL);
						}
						else {
							if (outputColumnsLength > 1) {
								if (returned.getClass().isArray()) {
									if (Array.getLength(returned) >= outputColumnsLength) {
										for (int i=0; i<outputColumnsLength; i++) {
											Object element = Array.get(returned, i);
											outputPreparedStatement.setObject(outputColumnNumbers[i]+1, element);
										}
									}
									else {
										throw new BollingerBandsJDBCException(
												"Result of method "+methodName+" incompatible with "+
												"output query on row "+inputResultSet.getRow()+" "+
												"(array length and number of parameters do not match: "+
												""+Array.getLength(returned)+"<"+outputColumnsLength+")");
									}
								}
								else {
									throw new BollingerBandsJDBCException(
											"Output query has multiple IN values but method "+methodName+" "+
											"did not return an array on row "+inputResultSet.getRow());
								}							
							}
							else {
								// A single unmapped output parameter receives the whole result.
								outputPreparedStatement.setObject(outputColumnNumbers[0]+1, returned);
							}
						}					
					
						// Mapped values are bound after the result, using the 1-based numbers from
						// columnMap unchanged.
						for (int i=0; i<columnMap.length; i++) {
							outputPreparedStatement.setObject(
									columnMap[i][0], inputResultSet.getObject(columnMap[i][1]));
						}
						outputPreparedStatement.addBatch();
					}
					inputStatement.close();
		
					outputPreparedStatement.executeBatch();

					outputPreparedStatement.close();
				}
				else {
						throw new BollingerBandsJDBCException(
									"Method "+methodName+" of "+columns+" or less than "+columns+" parameters "+
									"could not be found.");					
				}			
			}
		}
		finally {
			try { inputStatement.close(); } catch (Exception ex) {};
			try { inputResultSet.close(); } catch (Exception ex) {};
			try { outputPreparedStatement.close(); } catch (Exception ex) {};
		}
	}

	
	/**
	* Invokes a BollingerBands class method with the specified values as 
	* parameters and uses the result of this method to insert into the output 
	* query. The values set for the call() method are interpreted to fetch the 
	* best matching method in the BollingerBands class. In order to use call() 
	* with no extra parameters an empty Serializable[] object (new Serializable[0]) as 
	* inputValues parameter.
	* <P>
	* For an explanation of the constructors in this class see documentation for 
	* the class constructor, the call() method.
	* 
	* @param methodName The name of the class method to be invoked
	* @param inputValues Input values to the class method
	* @param outputQuery States into which table the result of the selected class method should be inserted 
	* @exception BollingerBandsJDBCException Thrown in 
	* case of an unclassified error.
	* @exception java.sql.SQLException Thrown in case of an error occuring 
	* while operating on the db.
	*/
	public void call(String methodName, Serializable[] inputValues, String outputQuery) 
			throws java.sql.SQLException, BollingerBandsJDBCException {
		PreparedStatement outputPreparedStatement = null;
		try {

			Object returned = null;
		
			// A null array is treated as no values, so only overloads without parameters can match.
			if (inputValues == null)
				inputValues = new Serializable[0];
		
			// Find a fitting method to call
			// (a method with number of parameters equal to or less than the 
			// number of input values)
			int methodIndex = -1;
			for (int i=0; i<this.sortedMethods.length; i++) {
				if (this.sortedMethods[i].getName().equals(methodName)) {
					if (this.sortedMethods[i].getParameterTypes().length <= inputValues.length) {
						methodIndex = i;
						break;
					}
				}
			}
		
			if (methodIndex != -1) {
			
				outputPreparedStatement = this.outputConnection.prepareStatement(outputQuery);
						
				// Prepare update statement
				int outColumns;
			
				// If getParameterMetaData() fails to provide the number of parameters, it is 
				// counted from the '?' markers in the output query.
				try { 
					outColumns = outputPreparedStatement.getParameterMetaData().getParameterCount();
				}
				catch (Exception e) { // getParameterMetaData() method failed
					// Determine number of arguments to be passed
					outColumns = new StringTokenizer(" "+outputQuery+" ", "?", true).countTokens()/2;
				}
			
				Method method = this.sortedMethods[methodIndex];
			
				Class[] paramTypes = method.getParameterTypes();
					
				// Set input values for the method from the given values
				Object[] input = new Object[paramTypes.length];
				// Only the first paramTypes.length values are passed and extra values are ignored.
				// Values are passed as given, without conversion, so they must suit the method's
				// parameter types.
				for (int i=0; i<paramTypes.length; i++) {
					input[i] = inputValues[i];
				}
			
				try {
					// Invoke the method
					returned = method.invoke(this.instance, input);
				}
				catch (Exception e) {
					throw new BollingerBandsJDBCException(
							"Method "+methodName+" failed. Nested exception is "+e.toString());
				}
			
			
				if (returned == null) {
					for (int i=1; i<=outColumns; i++) {
						outputPreparedStatement.setNull(i, Types.NULL);
					}
				}
				else {
					if (outColumns > 1) {
						if (returned.getClass().isArray()) {
							if (Array.getLength(returned) >= outColumns) {
								for (int i=0; i<outColumns; i++) {
									Object element = Array.get(returned, i);
									outputPreparedStatement.setObject(i+1, element);
								}
							}
							else {
								throw new BollingerBandsJDBCException(
										"Result of method "+methodName+" incompatible with "+
										"output query (array length and number of parameters do not match: "+
										""+Array.getLength(returned)+"<"+outColumns+")");
							}
						}
						else {
							throw new BollingerBandsJDBCException(
									"Output query has multiple IN values but method "+methodName+" "+
									"did not return an array");
						}							
					}
					else {
						outputPreparedStatement.setObject(1, returned);
					}
				}
								
				// A single update rather than a batch, since this variant invokes the method once.
				outputPreparedStatement.executeUpdate();
				outputPreparedStatement.close();
			}
			else {
					throw new BollingerBandsJDBCException(
								"Method "+methodName+" of "+inputValues.length+" or less than "+inputValues.length+" parameters "+
								"could not be found.");	
			}
		}
		finally {
			try { outputPreparedStatement.close(); } catch (Exception ex) {};
		}
	}

	/**
	* Taking a query as parameter a class method is called and the result of this method is then the return value of the call() method.
	* <P>
	* For an explanation of the constructors in this class see documentation for 
	* the class constructor, the call() method.
	* 
	* @param inputQuery The query which selects the input values to the class method
	* @param methodName The name of the class method to be invoked
	* @exception BollingerBandsJDBCException Thrown in 
	* case of an unclassified error.
	* @exception java.sql.SQLException Thrown in case of an error occuring 
	* while operating on the db.
	*/
	public Serializable[] call(String methodName, String inputQuery) 
		throws java.sql.SQLException, BollingerBandsJDBCException {
		Statement inputStatement = null;
		ResultSet inputResultSet = null;
		try {

			Object returned = null;
		
			// Fetch input values from the db
			inputStatement = this.inputConnection.createStatement();
			inputResultSet = inputStatement.executeQuery(inputQuery);

			// Get database meta data in order to determine number of columns to retrieve
			ResultSetMetaData inputMetaData = inputResultSet.getMetaData();
			int columns = inputMetaData.getColumnCount();

			// Find a fitting method to call
			// (a method with number of parameters equal to or less than the 
			// number of input columns)
			int methodIndex = -1;
			for (int i=0; i<this.sortedMethods.length; i++) {
				if (this.sortedMethods[i].getName().equals(methodName)) {
					if (this.sortedMethods[i].getParameterTypes().length <= columns) {
						methodIndex = i;
						break;
					}
				}
			}
		
			if (methodIndex != -1) {
			
				Vector returnedValues = new Vector();
						
				Method method = this.sortedMethods[methodIndex];
			
				Class[] paramTypes = method.getParameterTypes();
				int params = paramTypes.length;

				while (inputResultSet.next()) {
			
					// Set input values for the method from the input query
					Object[] input = new Object[params];
					for (int i=0; i<params; i++) {
						input[i] = getByType(inputResultSet, i+1, paramTypes[i]);
					}
				
					try {
						// Invoke the method
						returned = method.invoke(this.instance, input);
					}
					catch (Exception e) {
						throw new BollingerBandsJDBCException(
								"Method "+methodName+" failed while invoking row "+
								""+inputResultSet.getRow()+". Nested exception is "+e.toString());
					}
				
				
					returnedValues.addElement(returned);
				}
				inputStatement.close();
			
				// The array holds one entry per input row in row order. Each result must be
				// Serializable or null, otherwise toArray throws ArrayStoreException.
				return (Serializable[]) returnedValues.toArray(new Serializable[0]);
			}
			else {
					throw new BollingerBandsJDBCException(
								"Method "+methodName+" of "+columns+" or less than "+columns+" parameters "+
								"could not be found.");					
			}
		}
		finally {
			try { inputStatement.close(); } catch (Exception ex) {};
			try { inputResultSet.close(); } catch (Exception ex) {};
		}
	}
	
	/**
	* Returns the methods of the instance handled by this object in reverse 
	* sorted order regarding number of parameters.
	*/
	private Method[] getSortedMethods() {
		// getDeclaredMethods() lists only methods declared by BollingerBands itself, not inherited
		// ones.
		Method[] sortedMethods = this.instance.getClass().getDeclaredMethods();

		// Sort the method array by descending number of parameters. Sorting 
		// the methods for how many parameters they take will help equalling the 
		// number of variables taken from the select statement to the method.
		Arrays.sort(sortedMethods, new Comparator() {
			// Returns the second method's parameter count minus the first's, so methods with more
			// parameters sort first. The call() variants scan from the front and take the first
			// fit, which is the overload with the most parameters not exceeding the available
			// values. oneSelect() scans from the back to meet the smallest overloads first.
			public int compare(Object o1, Object o2) {
				return -(((Method) o1).getParameterTypes()).length + 
				((Method) o2).getParameterTypes().length;
			}
		});
		
		return sortedMethods;
	}
	
	/**
	* Loads the drivers and establishes the connections at construction time.
	*/
	private void establishConnections() throws ClassNotFoundException, 
												SQLException, 
												InstantiationException,
												IllegalAccessException,
												ExceptionInInitializerError,
												SecurityException {
		// Connect to the data source and retrieve a connection		
		if (this.separateConnections) {
			// The driver is instantiated directly and asked for the connection, so it need not be
			// registered with DriverManager.
			Driver inputDriver = (Driver) Class.forName(this.inputDriverName).newInstance();
			
			Properties connInfo;
			// The caller's Properties, or the system properties, become defaults of a new object,
			// so setting user and password below never changes them.
			if (this.inputInfo != null)
				connInfo = new Properties(this.inputInfo);
			else			
				connInfo = new Properties(System.getProperties());

			// Properties rejects null values, so user and password must not be null.
			connInfo.setProperty("user", this.inputUser);
			connInfo.setProperty("password", this.inputPassword);

			this.inputConnection = inputDriver.connect(
				this.inputURL, connInfo);

			Driver outputDriver = (Driver) Class.forName(this.outputDriverName).newInstance();

			if (this.outputInfo != null)
				connInfo = new Properties(this.outputInfo);
			else			
				connInfo = new Properties(System.getProperties());

			connInfo.setProperty("user", this.outputUser);
			connInfo.setProperty("password", this.outputPassword);					
			
			this.outputConnection = outputDriver.connect(
				this.outputURL, connInfo);
		}
		else {
			Driver inputDriver = (Driver) Class.forName(this.inputDriverName).newInstance();
			
			Properties connInfo;
			if (this.inputInfo != null)
				connInfo = new Properties(this.inputInfo);
			else			
				connInfo = new Properties(System.getProperties());

			connInfo.setProperty("user", this.inputUser);
			connInfo.setProperty("password", this.inputPassword);

			this.inputConnection = inputDriver.connect(
				this.inputURL, connInfo);

			this.outputConnection = this.inputConnection;
		}			
	}

/**
*  Retrieves the value of the designated column in the current row of this 
*  ResultSet object as an object of the specified type. This method will 
*  work for the following type mappings:
*
*                              // JDBC Type
*  byte.class
*  Byte.class                  // TINYINT
*  short.class
*  Short.class                 // SMALLINT
*  int.class
*  Integer.class               // INTEGER
*  long.class
*  Long.class                  // BIGINT
*  float.class
*  Float.class                 // REAL
*  double.class
*  Double.class                // DOUBLE
*  boolean.class
*  Boolean.class               // BIT
*  char.class
*  Character.class             // first character of getString(),
*                              // or 0 for NULL
*  array classes               // ARRAY
*  Object.class                // all other JDBC types
*  
*  
* @params  rs    A ResultSet from wich a value is retrieved
* @params  columnIndex    The column number which column's value we
*                         want to retrieve.
* @params  type    Instances of this class are used to differ 
*                  the method call.
* @return  According to the specified type, an object representing the
*          retrieved value is returned.
*/
private Object getByType(ResultSet rs, int columnIndex, Class type) 
												throws SQLException  
{
  // Primitive and wrapper types share one branch. The JDBC getters return 0 or false for SQL NULL,
  // so numeric and boolean parameters never receive null.
  if(type == byte.class || type == Byte.class){
    return new Byte(rs.getByte(columnIndex));
  }
  else if(type == short.class || type == Short.class){
    return new Short(rs.getShort(columnIndex));
  }
  else if(type == int.class || type == Integer.class){
    return new Integer(rs.getInt(columnIndex));
  }
  else if(type == long.class || type == Long.class){
    return new Long(rs.getLong(columnIndex));
  }
  else if(type == float.class || type == Float.class){
    return new Float(rs.getFloat(columnIndex));
  }
  else if(type == double.class || type == Double.class){
    return new Double(rs.getDouble(columnIndex));
  }
  else if(type == boolean.class || type == Boolean.class){
    return new Boolean(rs.getBoolean(columnIndex));
  }
  else if(type == char.class || type == Character.class){
    // char and Character get the first character of the column's text, or 0 for NULL.
    String text = rs.getString(columnIndex);
    return new Character(text == null || text.length() == 0 ? '\0' : text.charAt(0));
  }
  else if (type.isArray()) {
  	// The driver chooses the element type of the SQL ARRAY's Java array (Double[] for
  	// DOUBLE PRECISION ARRAY, say), so the elements are copied one by one into an array of
  	// the parameter's own type. Array.set unboxes them for a primitive component type.
  	java.sql.Array sqlArray = rs.getArray(columnIndex);
  	// A NULL column gives a null parameter, which the method rejects.
  	if (sqlArray == null) return null;
  	Object elements = sqlArray.getArray();
  	Object array = Array.newInstance(type.getComponentType(), Array.getLength(elements));
  	for (int i = Array.getLength(elements); --i >= 0; )
  		Array.set(array, i, Array.get(elements, i));
  	return array;
  }
  // Array types are read above from the contents of an SQL ARRAY. Every other type, including
  // String, is read with getObject and passed on as the driver returns it.
  return rs.getObject(columnIndex);
}
	
}
