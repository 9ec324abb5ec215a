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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import syvodex.lib.finance.trading.indicators.Oscillators;

/**
 * A JDBC class for the Oscillators class. This class uses reflection and reads methods from
 * the Oscillators class, calls them and sends the results to a database.
 * <p>
 * The input and output queries might be the same, in case the user wants to read/modify/write
 * from/into the database.
 */
public class OscillatorsJDBC
{
	// The JDBC connections to use. They might be the same
	private Connection inputConnection,outputConnection;
	// An instantiation of the Oscillators class 
	private Object instance=null;
	// This variable is false if we use a single connection for input and output connections
	private boolean separateConnections=false;
	// Parameters (if the constructor with 5 parameters is called)
	private String inputDriverName,inputURL,inputUser,inputPassword;
	private Properties inputInfo;
	// Parameters (if the constructor with 10 parameters is called)
	private String outputDriverName,outputURL,outputUser,outputPassword;
	private Properties outputInfo;
	// All the methods of the class, sorted by the length of their parameters list
	private Method[] sortedMethods=null;

/**
 * Constructor for using two connections, one for input, and one for output.
 * @exception OscillatorsJDBCException on error
 * @exception SQLException on error
 */
	public OscillatorsJDBC(String inputDriverName,String inputURL,String inputUser,
                               String inputPassword,Properties inputInfo,
                               String outputDriverName,String outputURL,String outputUser,
                               String outputPassword,Properties outputInfo)
                                                throws OscillatorsJDBCException,SQLException {
		// Every failure, including a SQLException from connect, is caught below and rethrown as
		// OscillatorsJDBCException. The Oscillators instance must exist before getSortedMethods
		// runs, because that method reads its class.
		try {
			// Two connections, one for input, the other for output
			separateConnections=true;
			// Keep the parameters in class attributes
			this.inputDriverName=inputDriverName;
			this.inputURL=inputURL;
			this.inputUser=inputUser;
			this.inputPassword=inputPassword;
			this.inputInfo=inputInfo;
			this.outputDriverName=outputDriverName;
			this.outputURL=outputURL;
			this.outputUser=outputUser;
			this.outputPassword=outputPassword;
			this.outputInfo=outputInfo;
			// Establish the connections
			establishConnections();
			// and create an instance of the Oscillators class
			instance=new Oscillators();
			// Get the sorted methods of the Oscillators class
			sortedMethods=getSortedMethods();
		} catch(ClassNotFoundException e) {
                    // A connection that was never opened is null here; the NullPointerException
                    // from close is swallowed. The cause survives only as text in the new message.
                    try { inputConnection.close(); } catch(Exception f) { }
		    throw new OscillatorsJDBCException("Could not find driver. Nested exception is: "+e.toString());
                } catch(InstantiationException e) {
                    try { inputConnection.close(); } catch(Exception f) { }
                    throw new OscillatorsJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: "+e.toString());
                } catch(Throwable e) {
		    // With separate connections, either one may already be open when the error happens, so
		    // both are closed.
		    try { inputConnection.close(); } catch(Exception f) { }
                    try { outputConnection.close(); } catch (Exception f) { }
		    throw new OscillatorsJDBCException("Error or exception caught while establishing JDBC connections with the Oscillators class. Nested exception is: "+e.toString());
		}

	}

/**
 * Constructor for using a single database connection for both input and output.
 * @exception OscillatorsJDBCException on error
 * @exception SQLException on error
 */
	public OscillatorsJDBC(String inputDriverName,String inputURL,String inputUser,
                               String inputPassword,Properties inputInfo)
                                                throws SQLException,OscillatorsJDBCException {
		try {
			// A single input/output connection
			separateConnections=false;
			// Keep the parameters in class attributes
			this.inputDriverName=inputDriverName;
			this.inputURL=inputURL;
			this.inputUser=inputUser;
			this.inputPassword=inputPassword;
			this.inputInfo=inputInfo;
			// Establish the connections
			establishConnections();
			// and create an instance of the Oscillators class
			instance=new Oscillators();
			// Get the sorted methods of the Oscillators class
			sortedMethods=getSortedMethods();
		} catch(ClassNotFoundException e) {
                    try { inputConnection.close(); } catch(Exception f) { }
		    throw new OscillatorsJDBCException("Could not find driver. Nested exception is: "+e.toString());
                } catch(InstantiationException e) {
                    try { inputConnection.close(); } catch(Exception f) { }
                    throw new OscillatorsJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: "+e.toString());
                } catch(Throwable e) {
                    try { inputConnection.close(); } catch(Exception f) { }
                    throw new OscillatorsJDBCException("Error or exception caught while establishing JDBC connections with the Oscillators class. Nested exception is: "+e.toString());
                }
		outputConnection=inputConnection;
	}

/**
 * Returns the instance of the Oscillators class
 */
	public Oscillators instance() {
		// This returns null after close().
		return (Oscillators)instance;
	}

/**
 * Closes the connections to the database. After this it's not possible to execute any
 * other methods of the class. Returns the Oscillators instance, i.e. the same object
 * instance() returned.
 */
	public Oscillators close() {
		try {
			// With a single connection both fields refer to the same object. Closing it a second
			// time is ignored, and any exception is discarded anyway.
			inputConnection.close();
		} catch(Exception e) { }
		try {
			outputConnection.close();
		} catch(Exception e) { }
		// Clearing the field makes instance() return null afterwards. Later calls on instance
		// methods then fail inside invoke.
		Oscillators instance=(Oscillators)this.instance;
		this.instance=null;
		return instance;
	}

/**
 * Calls a function that processes the input query row-by-row, and it lets it
 * return a single value. This methods determines the parameters to pass to the
 * method according to the number of columns in the select statement. Using the biggest
 * matching method with parameters less than or equal to the number of columns in
 * the select statement, if more than one values are returned for a parameter, then
 * an array of values is constructed and the array is given to the method.
 * No results are written to the database.
 *
 * @param  methodName     the name of the method to call
 * @param  query          the select statement
 *
 * @exception OscillatorsJDBCException on a illegal use of the method
 * @exception SQLException on an SQL error
 */
	public Object oneSelect(String methodName,String query)
                                                throws SQLException,OscillatorsJDBCException {
		// These start as null so the finally block can run even if createStatement throws. The
		// resulting NullPointerException is swallowed there.
		Statement stmt=null;
		ResultSet inputResultSet=null;

		try {
			Object result=null;

			// The select statement to extract the data from
			stmt=inputConnection.createStatement();

			// Execute the query
			inputResultSet=stmt.executeQuery(query);

			// Find the metadata of the resultset
			ResultSetMetaData inputMetaData=inputResultSet.getMetaData();
			
			// Find how many columns are in it
			int numberOfColumns=inputMetaData.getColumnCount();

			// Find the method we want according to the parameters (methods with parameters
			// less than or equal to the number of columns in the select statement, checked
			// from the fewest parameters upwards; the last one checked is kept, and a method
			// with exactly one two-dimensional array parameter is taken at once)
			int methodToCall=-1;
			for(int i=sortedMethods.length; --i>=0; ) {
				if(!sortedMethods[i].getName().equals(methodName))
					continue;
				// Scanning from the end of the array visits methods with a growing number of
				// parameters, because the array is sorted longest first. The first same-named
				// method that is too long therefore ends the search.
				if(sortedMethods[i].getParameterTypes().length>numberOfColumns)
					break;
				// See if the method has exactly one two-dimensional array parameter
				Class[] p=sortedMethods[i].getParameterTypes();
				boolean gotFirstTwoDim=false;
				for(int j=0; j<p.length; j++) {
					if(!p[j].isArray())
						continue;
					if(!p[j].getComponentType().isArray())
						continue;
					// Arrays of three or more dimensions are not counted here. They are rejected
					// later, when columns are assigned to parameters.
					if(p[j].getComponentType().getComponentType().isArray())
						continue;
					// A second two-dimensional parameter clears the flag again. Such a method is
					// still remembered as a candidate, but it does not end the search.
					if(!gotFirstTwoDim) {
						gotFirstTwoDim=true;
						continue;
					}
					// Second two-dimensional array parameter found, stop checking
					gotFirstTwoDim=false;
					break;
				}
				// Each fitting method is remembered as it is met, so a later, longer one replaces
				// it. Only a method with exactly one two-dimensional parameter stops the scan at
				// once.
				methodToCall=i;
				// OK it's the one we want to use
				if(gotFirstTwoDim)
					break;

			}
			// If no suitable method was found keep looking for the method we want, not
			// caring about two-dimensional array parameters
			if(methodToCall<0) {
				// Find the one with the largest number of parameters
				for(int i=0; i<sortedMethods.length; i++) {
					if(sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length<=numberOfColumns) {
						methodToCall=i;
						break;
					}
				}
			}

			if(methodToCall>=0) {
				// Get the method we want to call
				Method methodObj=sortedMethods[methodToCall];

				// Get the types of it's parameters
				Class[] parameterTypes=methodObj.getParameterTypes();
				int numberOfMethodParams=parameterTypes.length;

				// Run the select statement
				if(inputResultSet.next()) {

                                        // Determine the columns that go to each parameter
        				int[] parametersToColumns=new int[numberOfMethodParams];

                                        // Determine if there are any two-dimensional array parameters in the method,
                                        // and keep the index of the parameter, the size of the array, and the type
                                        // of the elements
                                        int twoDimensionalArrayIndex=-1;
                                        int twoDimensionalArraySize=-1;
                                        Class twoDimensionalArrayElementType=null;

                                        ArrayList singleDimensionalArrayIndexes=new ArrayList();

                                        // Assign the columns to the parameters
                                        int counter=0;
                                        // Columns are 1-based and handed out in parameter order. A
                                        // two-dimensional parameter takes every column the other
                                        // parameters leave over. For example, with 5 columns and a
                                        // method (double[], double[][], double), parameter 1 reads
                                        // column 1, the block reads columns 2 to 4 (size 5-3+1=3),
                                        // and parameter 3 reads column 5.
                                        for(int j=0; j<numberOfMethodParams; j++) {
                                            parametersToColumns[j]=counter+1;
                                            if(parameterTypes[j].isArray()) {
                                                if(parameterTypes[j].getComponentType().isArray()) {
                                                    if(parameterTypes[j].getComponentType().getComponentType().isArray())
                                                        throw new OscillatorsJDBCException("Parameter no. "+(j+1)+" is an array of three or more dimensions. This method will only work for method with up to two-dimension array parameters.");
                                                    if(twoDimensionalArrayIndex>=0)
                                                        throw new OscillatorsJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. "+(twoDimensionalArrayIndex+1)+" and "+(j+1)+" are both two-dimensional arrays.");
                                                    // Found a two-dimensional array parameter
                                                    twoDimensionalArrayIndex=j;
                                                    // Set up the input columns
                                                    counter+=(numberOfColumns-numberOfMethodParams);
                                                    // Give it the same number of elements as the rest of the columns
                                                    twoDimensionalArraySize=numberOfColumns-numberOfMethodParams+1;
                                                    twoDimensionalArrayElementType=parameterTypes[j].getComponentType().getComponentType();
                                                } else {
    						    // An array of single-dimensional parameter found
                                                    singleDimensionalArrayIndexes.add(new Integer(j));
                                                }
                                            }
                                            counter++;
                                        }

                                        // Make a list of arrays of single-dimensional array arguments
                                        int[] singleDimensionalArrays=new int[singleDimensionalArrayIndexes.size()];
                                        for(int j=0; j<singleDimensionalArrayIndexes.size(); j++)
                                            singleDimensionalArrays[j]=((Integer)singleDimensionalArrayIndexes.get(j)).intValue();

                                        // Process the first row, setting up any arrays needed as parameters

                                        // Create an array for each of the single-dimensional array elements
                                        Object[] methodArguments=new Object[numberOfMethodParams];
                                        // Each one-dimensional array parameter collects one value
                                        // per row from its single column.
                                        for(int j=0; j<singleDimensionalArrays.length; j++)
                                            methodArguments[singleDimensionalArrays[j]]=new ArrayList();

                                        // Initialize two-dimensional array, if any
                                        if(twoDimensionalArrayIndex>=0) {
                                            // There is one list per column of the block. After
                                            // the conversion below the first index selects the column and the
                                            // second the row; for example, 3 columns over 10 rows
                                            // give a [3][10] array.
                                            Object arrays=Array.newInstance(ArrayList.class,twoDimensionalArraySize);
                                            for(int j=twoDimensionalArraySize; --j>=0; )
                                                Array.set(arrays,j,new ArrayList());
                                            // Keep the arrays in the method's arguments
                                            methodArguments[twoDimensionalArrayIndex]=arrays;
                                        }

                                        // Put the values of the first row to the parameters
                                        for(int j=0; j<numberOfMethodParams; j++) {

    						int currentColumn=parametersToColumns[j];

                                                // If the value goes to more than one parameters then add it to an array
						if(parameterTypes[j].isArray()) {
                                                    if(j==twoDimensionalArrayIndex) {
                                                        // Inner list k takes column currentColumn+k.
                                                        for(int k=0; k<twoDimensionalArraySize; k++) {
                                                            ArrayList arr=(ArrayList)Array.get(methodArguments[j],k);
    							    arr.add(getByType(inputResultSet,currentColumn+k,twoDimensionalArrayElementType));
                                                        }
                                                    } else
                                                        ((ArrayList)methodArguments[j]).add(getByType(inputResultSet,currentColumn,parameterTypes[j].getComponentType()));
                                                    continue;
                                                }

    						// A single value goes to the jth parameter
                                                methodArguments[j]=getByType(inputResultSet,currentColumn,parameterTypes[j]);
                                        }

                                        // Process the rest of the rows, appending any arrays needed as parameters

					while(inputResultSet.next()) {
                                                // Append the values of this row to the array parameters
                                                boolean twoDSet=(twoDimensionalArrayIndex<0);
                                                for(int j=0; j<singleDimensionalArrays.length; j++) {

                                                    // Find the column this parameter maps to
                                                    int singleDimensionalArrayIndex=singleDimensionalArrays[j];
                                                    int currentColumn=parametersToColumns[singleDimensionalArrayIndex];

                                                    // If we got to the two-dimensional array parameter set it now (if we haven't already)
                                                    if(!twoDSet && twoDimensionalArrayIndex<singleDimensionalArrayIndex) {
                                                        int twoDColumn=parametersToColumns[twoDimensionalArrayIndex];
                                                        for(int k=0; k<twoDimensionalArraySize; k++) {
                                                            ArrayList arr=(ArrayList)Array.get(methodArguments[twoDimensionalArrayIndex],k);
    							    arr.add(getByType(inputResultSet,twoDColumn+k,twoDimensionalArrayElementType));
                                                        }
                                                        twoDSet=true;
                                                    }

                                                    // More than one values go to the jth member of the array
                                                    ((ArrayList)methodArguments[singleDimensionalArrayIndex]).add(getByType(inputResultSet,currentColumn,parameterTypes[singleDimensionalArrayIndex].getComponentType()));
                                                }
                                                if(!twoDSet) {
                                                    int currentColumn=parametersToColumns[twoDimensionalArrayIndex];

                                                    for(int k=0; k<twoDimensionalArraySize; k++) {
                                                        ArrayList arr=(ArrayList)Array.get(methodArguments[twoDimensionalArrayIndex],k);
    							arr.add(getByType(inputResultSet,currentColumn+k,twoDimensionalArrayElementType));
                                                    }
                                                    twoDSet=true;
                                                }
					}

					// Make the array parameters actual java Objects

					// If we got more than one values for any of the parameters in the process above,
					// then we made those parameters an ArrayList of the values. Convert it now
					// to a real array
					for(int j=0; j<singleDimensionalArrays.length; j++) {
                                            // Array.set unboxes the wrappers that getByType
                                            // produced into primitive arrays, so the element types
                                            // have to agree.
                                            int jdx=singleDimensionalArrays[j];
                                            ArrayList l=(ArrayList)methodArguments[jdx];
                                            // Make array for this argument
                                            Object arr=Array.newInstance(parameterTypes[jdx].getComponentType(),l.size());
                                            // Put each one of the elements to the array
                                            for(int k=l.size(); --k>=0; )
                                                Array.set(arr,k,l.get(k));
                                            // Keep it in the arguments
                                            methodArguments[jdx]=arr;
                                        }
                                        if(twoDimensionalArrayIndex>=0) {
                                            // This is the outer array of the parameter's type, for
                                            // example double[size][] for double[][].
                                            Object arr=Array.newInstance(parameterTypes[twoDimensionalArrayIndex].getComponentType(),twoDimensionalArraySize);
                                            // Put each one of the elements from the ArrayList to the real array
                                            for(int j=0; j<twoDimensionalArraySize; j++) {
                                                ArrayList l=(ArrayList)Array.get(methodArguments[twoDimensionalArrayIndex],j);
						// Make array for this parameter
                                                Object a=Array.newInstance(parameterTypes[twoDimensionalArrayIndex].getComponentType().getComponentType(),l.size());
                                                // Put each one of the elements to the array
						for(int k=l.size(); --k>=0; )
                                                    Array.set(a,k,l.get(k));
						// Keep the array at the jth position of the array
                                                Array.set(arr,j,a);
                                            }
                                            // Keep the array in the method's arguments
                                            methodArguments[twoDimensionalArrayIndex]=arr;
					}

					try {
				                // An exception thrown by Oscillators, or a mismatch in argument
				                // types, is wrapped here. A void method yields null.
				                result=methodObj.invoke(instance,methodArguments);
					} catch(Exception e) {
					throw new OscillatorsJDBCException("Method "+methodName+" failed while invoking row no. "+inputResultSet.getRow()+". Nested exception is "+e.toString());
					}

				} else {
					// Nothing is invoked for an empty result set.
					throw new OscillatorsJDBCException("The select statement didn't return any entries.");
				}
			} else {
				throw new OscillatorsJDBCException("Method "+methodName+" of "+numberOfColumns+" or less than "+numberOfColumns+" parameters could not be found.");
			}
			return result;

		} finally {
			// In case of an (internal Oscillators) exception, let's not leak cursors
            try { stmt.close(); } catch(Exception e) { }
			try { inputResultSet.close(); } catch(Exception e) { }
		}
	}


	/**
	 * Calls a function, providing as parameters the values of the input query,
	 * and storing the result to the database.
	 *
	 * @param  methodName     the name of the method to call
	 * @param  query          the select statement
	 * @param  updateQuery    the update statement (should have as many parameters as many
	 *                        the members of the return array if the method returns a one-dimensional array)
	 *
	 * @exception OscillatorsJDBCException on a illegal use of the method
	 * @exception SQLException on an SQL error
	 */
	public void call(String methodName,String query,String updateQuery) throws SQLException,OscillatorsJDBCException {
		Statement stmt=null;
		ResultSet inputResultSet=null;
		PreparedStatement updateStatement=null;
		try {
			Object result=null;

			// The select statement to extract the data from
			stmt=inputConnection.createStatement();

			// Execute the query
			inputResultSet=stmt.executeQuery(query);

			// Find the metadata of the resultset
			ResultSetMetaData inputMetaData=inputResultSet.getMetaData();
		
			// Find how many columns are in it
			int numberOfColumns=inputMetaData.getColumnCount();
		
			// Find the method we want according to the number of columns in the select statement
			int methodToCall=-1;
			// Because sortedMethods is ordered longest first, the first match has the most parameters
			// that still fit. Parameter j reads column j+1, and extra columns are ignored. For
			// example, with 5 columns and overloads of 3 and 6 parameters, the 3-parameter one is used
			// and columns 4 and 5 go unread.
			for(int i=0; i<sortedMethods.length; i++) {
				if(sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length<=numberOfColumns) {
					methodToCall=i;
					break;
				}
			}

			if(methodToCall!=-1) {
				// Get the "Statement" to execute the "update" statement
				updateStatement=outputConnection.prepareStatement(updateQuery);
				// Find the parameter metadata
				int numberOfUpdateParameters;
				try {
					numberOfUpdateParameters=updateStatement.getParameterMetaData().getParameterCount();
				} catch (Exception e) {
					// The counting fallback runs when the driver cannot describe the statement. Padding with
					// spaces means k separate '?' give 2k+1 tokens. For example, " INSERT INTO t
					// VALUES(?,?) " splits into 5 tokens, and 5/2=2. Every '?' is counted, including
					// one inside a quoted literal.
					StringTokenizer tokenizer=new StringTokenizer(" "+updateQuery+" ","?",true);
					numberOfUpdateParameters=tokenizer.countTokens()/2;
				}
			
				// Get the method we want to call
				Method methodObj=sortedMethods[methodToCall];
				// Get the types of it's parameters
				Class[] parameterTypes=methodObj.getParameterTypes();
				// Updates are only batched inside the loop. executeBatch runs once, after every row
				// has been read.
				int numberOfMethodParams=parameterTypes.length;

				// Run the select statement
			    while(inputResultSet.next()) {
				// Calculate the parameters of it that the method wants
				Object[] arguments=new Object[numberOfMethodParams];
	                     	result=null;
				for(int j=0; j<numberOfMethodParams; j++)
					arguments[j]=getByType(inputResultSet,j+1,parameterTypes[j]);
				// Call API function
				try {
					result=methodObj.invoke(instance,arguments);
				} catch(Exception e) {
					throw new OscillatorsJDBCException("Method "+methodName+" failed while invoking row "+inputResultSet.getRow()+". Nested exception is "+e.toString());
				}
				// Keep the result into the database
				if(result==null) {
					// The method returned null
					for(int j=1; j<=numberOfUpdateParameters; j++)
						updateStatement.setNull(j,java.sql.Types.NULL);
				} else {
					// The method didn't return null, let's either let java handle it or make
					// an array from it
					if(numberOfUpdateParameters>1) {
						// A longer array is accepted, and its extra elements are ignored. With one
						// update parameter or fewer, the result, even an array, is bound as a single
						// object.
						if(!result.getClass().isArray()) {
							throw new OscillatorsJDBCException("Output query has multiple IN values but method "+methodName+" did not return an array on row "+inputResultSet.getRow());
						} else {
							if(Array.getLength(result)<numberOfUpdateParameters) {
								throw new OscillatorsJDBCException("Result of method "+methodName+" incompatible with output query on row "+inputResultSet.getRow()+" (array length and number of parameters do not match: "+Array.getLength(result)+"<"+numberOfUpdateParameters+")");
							}
							// The result is an array, and we have a big enough array to keep all
							// the values, set a parameter for each of them
							for(int j=0; j<numberOfUpdateParameters; j++)
								updateStatement.setObject(j+1,Array.get(result,j));
						}	
					} else {
						// The result is not an array, so make the method return one parameter,
						// don't care about the result being an array or not
						updateStatement.setObject(1,result);
					}
				}
				// Schedule updates in a batch
				updateStatement.addBatch();
			    }
			    // Close the cursor of the select statement
				stmt.close();
				// Process the updates that were scheduled
				updateStatement.executeBatch();
				// Close the update statement
				updateStatement.close();
			
			} else {
				throw new OscillatorsJDBCException("Method "+methodName+" of "+numberOfColumns+" or less than "+numberOfColumns+" parameters could not be found.");
			}
		} finally {
			try { stmt.close(); } catch(Exception e) { }
			try { inputResultSet.close(); } catch(Exception e) { }
			try { updateStatement.close(); } catch(Exception e) { }
		}
	}


	/** 
	 * Calls a function, providing as parameters the values of the input query,
	 * and storing the result to the database, also getting values from the input query,
	 * based on the mapping
	 *
	 * @param  methodName       the name of the method to call
	 * @param  query            the select statement
	 * @param  updateQuery      the update statement
	 * @param  inputToOutput    an array with the mapping
	 *
	 * @exception OscillatorsJDBCException on a illegal use of the method
	 * @exception SQLException on an SQL error
	 */
	public void call(String methodName,String query,String updateQuery,int[][] inputToOutput) throws SQLException,OscillatorsJDBCException {
		Statement stmt=null;
		ResultSet inputResultSet=null;
		PreparedStatement updateStatement=null;
		try {
			// Just call call() if inputToOutput is null 
			if(inputToOutput==null) {
				// A null mapping behaves exactly like the three-argument call.
				call(methodName,query,updateQuery);
				return;
			}
			// Each inputToOutput row is {update parameter, input column}, both 1-based. Mapped input
			// columns are copied straight through, and the method reads only the columns left over.
			// For example, with 4 columns, 3 update parameters and the mapping {{1,1}}, columns 2 to 4
			// feed the method, its result fills parameters 2 and 3, and column 1 fills parameter 1.
			Object result=null;
			// The select statement to extract the data from
			stmt=inputConnection.createStatement();
		
			// Execute the query
			inputResultSet=stmt.executeQuery(query);
			// Find it's metadata
			ResultSetMetaData inputMetaData=inputResultSet.getMetaData();
			// Find how many columns it has
			int numberOfColumns=inputMetaData.getColumnCount();
			// Make a list of the "left-over" columns: the ones that the inputToOutput
			// parameter doesn't say to map directly to the output
			Vector leftOverColumnsV=new Vector();
			// Add all column numbers to the vector
			for(int j=0; j<numberOfColumns; j++)
				leftOverColumnsV.add(new Integer(j));
			// Remove the ones that the mapping uses
			for(int j=0; j<inputToOutput.length; j++)
				leftOverColumnsV.remove(new Integer(inputToOutput[j][1]-1));

			// Make an array from the vector
			int numberOfLeftOverColumns=leftOverColumnsV.size();
			// Vector.remove(Object) removes by equality, so a repeated or out-of-range mapping entry
			// removes nothing. The left-over indexes stay 0-based and ascending.
			int[] leftOverColumns=new int[numberOfLeftOverColumns];
			for(int j=0; j<numberOfLeftOverColumns; j++)
				leftOverColumns[j]=((Integer)leftOverColumnsV.get(j)).intValue();
		
			// Find the method we want according to the number of non-mapped columns in the select statement
			int methodToCall=-1;
			for(int i=0; i<sortedMethods.length; i++) {
				// The method is chosen by the number of unmapped columns, not by the total column
				// count.
				if(sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length<=numberOfLeftOverColumns) {
					methodToCall=i;
					break;
				}
			}

			if(methodToCall!=-1) {
				// Get the "Statement" to execute the "update" statement
				updateStatement=outputConnection.prepareStatement(updateQuery);
				// Find the parameter metadata
				int numberOfUpdateParameters;
				try {
					numberOfUpdateParameters=updateStatement.getParameterMetaData().getParameterCount();
				} catch (Exception e) {
					StringTokenizer tokenizer=new StringTokenizer(" "+updateQuery+" ","?",true);
					numberOfUpdateParameters=tokenizer.countTokens()/2;
				}
				// Make a list of the "left-over" columns: the ones that the inputToOutput
				// parameter doesn't say to map directly to the output
				Vector leftOverUpdateColumnsV=new Vector();
				// Add all column numbers to the vector
				for(int j=0; j<numberOfUpdateParameters; j++)
					leftOverUpdateColumnsV.add(new Integer(j));
				// Remove the ones that the mapping uses
				for(int j=0; j<inputToOutput.length; j++) 
					leftOverUpdateColumnsV.remove(new Integer(inputToOutput[j][0]-1));
				// Make an array from the left-over columns vector
				int numberOfLeftOverUpdateColumns=leftOverUpdateColumnsV.size();
				int[] leftOverUpdateColumns=new int[numberOfLeftOverUpdateColumns];
				for(int j=0; j<numberOfLeftOverUpdateColumns; j++)
					leftOverUpdateColumns[j]=((Integer)leftOverUpdateColumnsV.get(j)).intValue();

				// Get the method we want to call
				Method methodObj=sortedMethods[methodToCall];
				// Get the types of it's parameters
				Class[] parameterTypes=methodObj.getParameterTypes();
				int numberOfMethodParams=parameterTypes.length;

				// Run the select statement
			    	while(inputResultSet.next()) {
					// Calculate the parameters of it that the method wants
					Object[] arguments=new Object[numberOfMethodParams];
		                     	result=null;
					for(int j=0; j<numberOfMethodParams; j++)
						arguments[j]=getByType(inputResultSet,leftOverColumns[j]+1,parameterTypes[j]);
					// Call API function
					try {
						result=methodObj.invoke(instance,arguments);
					} catch(Exception e) {
						throw new OscillatorsJDBCException("Method "+methodName+" failed while invoking row "+inputResultSet.getRow()+". Nested exception is "+e.toString());
					}
					// Keep the result into the database
					if(result==null) {
						// The method returned null
						for(int j=0; j<numberOfLeftOverUpdateColumns; j++)
							updateStatement.setNull(leftOverUpdateColumns[j]+1,java.sql.Types.NULL);
					} else {
						// Result values go, in ascending order, to the update parameters the mapping
						// does not name.
						if(numberOfLeftOverUpdateColumns>1) {
							if(!result.getClass().isArray()) {
								throw new OscillatorsJDBCException("Output query has multiple IN values but method "+methodName+" did not return an array on row "+inputResultSet.getRow());
							} else {
								if(Array.getLength(result)<numberOfLeftOverUpdateColumns) {
									throw new OscillatorsJDBCException("Result of method "+methodName+" incompatible with output query on row "+inputResultSet.getRow()+" (array length and number of parameters do not match: "+Array.getLength(result)+"<"+numberOfLeftOverUpdateColumns+")");
								}
								// The result is an array and we have a big enough array to keep all
								// the values, set a parameter for each of them
								for(int j=0; j<numberOfLeftOverUpdateColumns; j++)
									updateStatement.setObject(leftOverUpdateColumns[j]+1,Array.get(result,j));
							}	
						} else {
							// The mapped input columns are then copied with getObject, not getByType,
							// into the parameters the mapping names.
							updateStatement.setObject(leftOverUpdateColumns[0]+1,result);
						}
					}
					// Set the transferred values
					for(int j=0; j<inputToOutput.length; j++)
						updateStatement.setObject(inputToOutput[j][0],inputResultSet.getObject(inputToOutput[j][1]));
					// Schedule updates in a batch
					updateStatement.addBatch();
				}
			    	// Close the cursor of the select statement
				stmt.close();
				// Process the updates that were scheduled
				updateStatement.executeBatch();
				// Close the update statement
				updateStatement.close();
			} else {
				throw new OscillatorsJDBCException("Method "+methodName+" of "+numberOfColumns+" or less than "+numberOfColumns+" parameters could not be found.");
			}
		} finally {
			try { stmt.close(); } catch(Exception e) { }
			try { inputResultSet.close(); } catch(Exception e) { }
			try { updateStatement.close(); } catch(Exception e) { }
		}
	}


	/**
	 * Calls a function, providing as parameters the provided values, and storing the
	 * result to the database.
	 *
	 * @param  methodName    the method to be called
	 * @param  inputs        the parameters for the method
	 * @param  updateQuery   the update statement
	 *
	 * @exception OscillatorsJDBCException on a illegal use of the method
	 * @exception SQLException on an SQL error
	 */
	public void call(String methodName,Serializable[] inputs,String updateQuery) throws SQLException,OscillatorsJDBCException {
		PreparedStatement updateStatement=null;
		try {
			// Inputs are passed as given, with no type conversion, and only as many as the chosen
			// method takes. A null array matches only methods without parameters.
			Object result=null;
			// If inputs is null, use an empty array instead
			if(inputs==null)
				inputs=new Serializable[0];
			// Find the method we want according to the number of parameters provided
			int methodToCall=-1;
			for(int i=0; i<sortedMethods.length; i++) {
				if(sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length<=inputs.length) {
					methodToCall=i;
					break;
				}
			}
			if(methodToCall!=-1) {
				// Get the "Statement" to execute the "update" statement
				updateStatement=outputConnection.prepareStatement(updateQuery);
				// Find the parameter metadata
				int numberOfUpdateParameters;
				try {
					numberOfUpdateParameters=updateStatement.getParameterMetaData().getParameterCount();
				} catch (Exception e) {
					StringTokenizer tokenizer=new StringTokenizer(" "+updateQuery+" ","?",true);
					numberOfUpdateParameters=tokenizer.countTokens()/2;
				}
				// Get the method we want to call
				Method methodObj=sortedMethods[methodToCall];
				// Get the types of it's parameters
				Class[] parameterTypes=methodObj.getParameterTypes();
				// Calculate the parameters of it that the method wants
				Object[] arguments=new Object[parameterTypes.length];
				result=null;
				// invoke unboxes wrappers for primitive parameters. A type mismatch raises
				// IllegalArgumentException, which is wrapped below.
				for(int j=0; j<parameterTypes.length; j++)
					arguments[j]=inputs[j];
				// Call API function
				try {
					result=methodObj.invoke(instance,arguments);
				} catch(Exception e) {
					throw new OscillatorsJDBCException("Method "+methodName+" failed. Nested exception is "+e.toString());
				}
				// Keep the result into the database
				if(result==null) {
					// The method returned null
					for(int j=1; j<=numberOfUpdateParameters; j++)
						updateStatement.setNull(j,java.sql.Types.NULL);
				} else {
					// The method didn't return null, let's either let java handle it or make
					// an array from it
					if(numberOfUpdateParameters>1) {
						if(!result.getClass().isArray()) {
							throw new OscillatorsJDBCException("Output query has multiple IN values but method "+methodName+" did not return an array");
						} else {
							if(Array.getLength(result)<numberOfUpdateParameters) {
								throw new OscillatorsJDBCException("Result of method "+methodName+" incompatible with output query (array length and number of parameters do not match: "+Array.getLength(result)+"<"+numberOfUpdateParameters+")");
							}
							// The result is an array, and we have a big enough array to keep all
							// the values, set a parameter for each of them
							for(int j=0; j<numberOfUpdateParameters; j++)
									updateStatement.setObject(j+1,Array.get(result,j));
						}	
					} else {
						// The result is not an array, so make the method return one parameter,
						// don't care about the result being an array or not
						updateStatement.setObject(1,result);
					}
				}
				// Execute the update
				updateStatement.executeUpdate();
				// Close the update statement
				updateStatement.close();
			} else {
				throw new OscillatorsJDBCException("Method "+methodName+" of "+inputs.length+" or less than "+inputs.length+" parameters could not be found.");
			}

		} finally {
			try { updateStatement.close(); } catch(Exception e) { }
		}
	}

	/**
	 * Calls a function and returns the result
	 *
	 * @param  methodName     the name of the method to call
	 * @param  query          the select statement
	 *
	 * @exception OscillatorsJDBCException on a illegal use of the method
	 * @exception SQLException on an SQL error
	 */
	public Serializable[] call(String methodName,String query) throws SQLException,OscillatorsJDBCException {
		Statement stmt=null;
		ResultSet inputResultSet=null;
		try {
			Object result=null;
			// The select statement to extract the data from
			stmt=inputConnection.createStatement();

			// Execute the query
			inputResultSet=stmt.executeQuery(query);

			// Find the metadata of the resultset
			ResultSetMetaData inputMetaData=inputResultSet.getMetaData();
		
			// Find how many columns are in it
			int numberOfColumns=inputMetaData.getColumnCount();
		
			// Find the method we want according to the number of columns in the select statement
			int methodToCall=-1;
			for(int i=0; i<sortedMethods.length; i++) {
				if(sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length<=numberOfColumns) {
					methodToCall=i;
					break;
				}
			}

			if(methodToCall!=-1) {
				Vector results=new Vector();
				// Get the method we want to call
				Method methodObj=sortedMethods[methodToCall];
				// Get the types of it's parameters
				Class[] parameterTypes=methodObj.getParameterTypes();
				int numberOfMethodParams=parameterTypes.length;

				// Run the select statement
			    while(inputResultSet.next()) {
			    	// Calculate the parameters of it that the method wants
					Object[] arguments=new Object[numberOfMethodParams];
	                     	result=null;
					for(int j=0; j<numberOfMethodParams; j++)
						arguments[j]=getByType(inputResultSet,j+1,parameterTypes[j]);
					// Call API function
					try {
						result=methodObj.invoke(instance,arguments);
					} catch(Exception e) {
						throw new OscillatorsJDBCException("Method "+methodName+" failed while invoking row "+inputResultSet.getRow()+". Nested exception is "+e.toString());
					}
					results.addElement(result);
				}
			    // Close the cursor of the select statement
				stmt.close();
				// There is one element per row, null where the method returned null or is void. Each
				// result must be Serializable or the copy throws ArrayStoreException. An empty result
				// set gives an empty array.
				return (Serializable[])results.toArray(new Serializable[0]);
			} else {
				throw new OscillatorsJDBCException("Method "+methodName+" of "+numberOfColumns+" or less than "+numberOfColumns+" parameters could not be found.");
			}
		} finally {
			try { stmt.close(); } catch(Exception e) { }
			try { inputResultSet.close(); } catch(Exception e) { }
		}
	}


	// Returns all methods of the class, sorted by the number of their parameters
	private Method[] getSortedMethods() {
		// Get the methods of this class
        Method[] m=instance.getClass().getDeclaredMethods();
        // Sorts the methods of the class by the number of their parameters
        Arrays.sort(m,new Comparator() {
			public int compare(Object o1,Object o2) {
				// Long method signatures go first
				int i=((Method)o1).getParameterTypes().length;
				int j=((Method)o2).getParameterTypes().length;
				// The result is descending by parameter count, so index 0 holds the longest
				// signature. Counts are at most 255, so the subtraction cannot overflow.
				// Arrays.sort on objects is stable, so methods of equal length keep the order of
				// getDeclaredMethods, which is not specified.
				return -i+j;
			}
		});
		return m;
	}

	// This function establishes the JDBC connection to the database
	private void establishConnections() throws ClassNotFoundException,SQLException,
                                                InstantiationException,IllegalAccessException,
                                                ExceptionInInitializerError,SecurityException {
                if(separateConnections) {
                    // Load the input driver
                    // The driver is instantiated and asked directly, not through DriverManager, so
                    // it needs no registration. Driver.connect returns null for a URL the driver
                    // does not accept.
                    Driver d=(Driver)Class.forName(inputDriverName).newInstance();
                    // Set the properties of the connection
                    Properties connectionProperties;
                    if(inputInfo!=null) {
                        // The caller's Properties serve only as defaults. User and password are
                        // stored in this new object, so the caller's object is not changed.
                        connectionProperties=new Properties(inputInfo);
                    } else {
                        connectionProperties=new Properties(System.getProperties());
                    }
                    // A null user or password makes setProperty throw NullPointerException. The
                    // constructors report that as OscillatorsJDBCException.
                    connectionProperties.setProperty("user",inputUser);
                    connectionProperties.setProperty("password",inputPassword);
                    // Create the connection
                    inputConnection=d.connect(inputURL,connectionProperties);
                    // Load the output driver
                    d=null;
                    d=(Driver)Class.forName(outputDriverName).newInstance();
                    // Set the properties of the connection
                    if(outputInfo!=null) {
                        connectionProperties=new Properties(outputInfo);
                    } else {
                        connectionProperties=new Properties(System.getProperties());
                    }
                    connectionProperties.setProperty("user",outputUser);
                    connectionProperties.setProperty("password",outputPassword);
                    // Create the connection
                    outputConnection=d.connect(outputURL,connectionProperties);
                } else {
                    // A single connection to have both input and output to the database
                    Driver d=(Driver)Class.forName(inputDriverName).newInstance();
                    // Set the properties of the connection
                    Properties connectionProperties;
                    if(inputInfo!=null)
                        connectionProperties=new Properties(inputInfo);
                    else
                        connectionProperties=new Properties(System.getProperties());
                    connectionProperties.setProperty("user",inputUser);
                    connectionProperties.setProperty("password",inputPassword);
                    // Create the connection
                    inputConnection=d.connect(inputURL,connectionProperties);
                    // Same connection for output
                    outputConnection=inputConnection;
                }		
	}

	// For the class of the object, it returns the one of the ResultSet's getXXX()
	// methods appropriate for this type of data
	private Object getByType(ResultSet r,int i,Class c) throws SQLException {

		// Primitive and wrapper parameter types are read the same way. An SQL NULL arrives as 0 or
		// false, because the getXXX methods return those for NULL. Only the final getObject branch
		// can yield null. An array type expects an SQL ARRAY column.
		if(c==byte.class || c==Byte.class)
			return new Byte(r.getByte(i));

		else if(c==short.class || c==Short.class)
			return new Short(r.getShort(i));

		else if(c==int.class || c==Integer.class)
			return new Integer(r.getInt(i));

		else if(c==long.class || c==Long.class)
			return new Long(r.getLong(i));

		else if(c==float.class || c==Float.class)
			return new Float(r.getFloat(i));

		else if(c==double.class || c==Double.class)
			return new Double(r.getDouble(i));

		else if(c==boolean.class || c==Boolean.class)
			return new Boolean(r.getBoolean(i));

		else if(c==char.class || c==Character.class) {
			String text=r.getString(i);
			return new Character(text==null || text.length()==0 ? '\0' : text.charAt(0));
		}

		else if(c.isArray()) {
			// The driver chooses the element type of the SQL ARRAY's Java array (Double[] for
			// DOUBLE PRECISION ARRAY, say), so the elements are copied one by one into an array
			// of the parameter's own type. Array.set unboxes them for a primitive component type.
			java.sql.Array sqlArray=r.getArray(i);
			// A NULL column gives a null parameter, which the method rejects.
			if(sqlArray==null) return null;
			Object elements=sqlArray.getArray();
			Object arr=Array.newInstance(c.getComponentType(),Array.getLength(elements));
			for(int k=Array.getLength(elements); --k>=0; )
				Array.set(arr,k,Array.get(elements,k));
			return arr;
		}

		else 
			return r.getObject(i);
	}
}
