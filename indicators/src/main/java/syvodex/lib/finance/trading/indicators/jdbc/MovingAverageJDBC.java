package syvodex.lib.finance.trading.indicators.jdbc;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import syvodex.lib.finance.trading.indicators.MovingAverage;

/**
 * This class can connect to a database and run a number of MovingAverage methods 
 * with the values retrieved from that same database.
 */
public class MovingAverageJDBC
{
	private Connection inputConnection;
	private Connection outputConnection;
	private Object instance=null;
	
	/**
	 * Read by establishConnections to decide whether one or two connections are opened. When it is
	 * false, outputConnection is the same object as inputConnection.
	 */
	private boolean separateConnections=false;
	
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
	private Method[] sortedMethods=null;

	/**
	 * The standard constructor. Creates a new instance of the MovingAverage class
	 * with two different JDBC connections attached, one for reading data and one for 
	 * writing the result back.
	 * This method allows for all possible JDBC drivers and URLs.
	 * @param inputDriverName The name of the input driver, for example 
	 * "sun.jdbc.odbc.JdbcOdbcDriver".
	 * @param inputURL The URL of the input database, for example 
	 * "jdbc:odbc:jdbc:MY_ODBC_ENTRY".
	 * @param inputUser The user to connect to the input database as.
	 * @param inputPassword The password to connect to the input database with.<br>
	 * <strong>NOTE</strong>: For some drivers, the password can be part of the URL, in which
	 * case the password can be "". In this method, the password needs to be correct as well. 
	 * @param inputInfo Any additional parameters needed to start the JDBC connection, for
	 * example properties specific to the JDBC driver like SID in an ORACLE connection.
	 * @param outputDriverName The name of the target driver, for example 
	 * "sun.jdbc.odbc.JdbcOdbcDriver".
	 * @param outputURL The URL of the output database, for example 
	 * "jdbc:odbc:jdbc:SOME_OTHER_ODBC_ENTRY".
	 * @param outputUser The user to connect to the target database as.
	 * @param outputPassword The password to connect to the target database with. 
	 * <strong>NOTE</strong>: For some drivers, the password can be part of the URL, in which
	 * case the password can be "". In this method, the password needs to be correct as well. 
	 * @param outputInfo Any additional parameters needed to start the JDBC connection, for
	 * example properties specific to the JDBC driver like SID in an ORACLE connection.
	 * @throws MovingAverageJDBCException If the driver could not be found, or if any of the
	 * database connections could not be established.
	 * @throws SQLException Declared for database errors.
	 */
	public MovingAverageJDBC(String inputDriverName,
							 String inputURL,
							 String inputUser,
							 String inputPassword,
							 Properties inputInfo,
							 
							 String outputDriverName,
							 String outputURL,
							 String outputUser,
							 String outputPassword,
							 Properties outputInfo) throws MovingAverageJDBCException, SQLException
	{	try
		{	separateConnections=true;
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
			
			// Reads the fields assigned above, including separateConnections, so these assignments
			// must come first.
			establishConnections();
			instance=new MovingAverage();
			sortedMethods=getSortedMethods();
		}
		catch(java.lang.ClassNotFoundException cnfe)
		{	try
			{	inputConnection.close();
			}
			catch(Exception e) {}
			// Close failures are swallowed so that this exception is the one reported. This
			// includes a null connection when connect was never reached.
			throw new MovingAverageJDBCException("Could not find driver. Nested exception is: "+cnfe.toString());
		}
		catch(java.lang.InstantiationException ie)
		{	try
			{	inputConnection.close();
			}
			catch(Exception e) {}
			throw new MovingAverageJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: "+ie.toString());
		}
		catch(Throwable e)
		{	try
			{	inputConnection.close();
			}
			catch(Exception ee) {}
			try
			{	outputConnection.close();
			}
			catch(Exception ee) {}
			// Every other failure, including SQLException, is wrapped here. Callers therefore only
			// see MovingAverageJDBCException from construction.
			throw new MovingAverageJDBCException("Error or exception caught while establishing JDBC connections with the MovingAverage class. Nested exception is: "+e.toString());
		}
	}
	
	/**
	 * A reduced version of the standard constructor. Creates a new instance of the MovingAverage class
	 * with one JDBC connection attached, which is used both for reading data and for 
	 * writing the result back.
	 * This method allows for all possible JDBC drivers and URLs.
	 * @param inputDriverName The name of the input driver, for example 
	 * "sun.jdbc.odbc.JdbcOdbcDriver".
	 * @param inputURL The URL of the input database, for example 
	 * "jdbc:odbc:jdbc:MY_ODBC_ENTRY".
	 * @param inputUser The user to connect to the input database as.
	 * @param inputPassword The password to connect to the input database with.<br>
	 * <strong>NOTE</strong>: For some drivers, the password can be part of the URL, in which
	 * case the password can be "". In this method, the password needs to be correct as well. 
	 * @param inputInfo Any additional parameters needed to start the JDBC connection, for
	 * example properties specific to the JDBC driver like SID in an ORACLE connection.
	 * @throws SQLException Declared for database errors.
	 * @throws MovingAverageJDBCException If the MovingAverage instance and JDBC connections 
	 * could not be initialized successfully, for example because the JDBC driver could not be found.
	 */
	public MovingAverageJDBC(String inputDriverName,
							 String inputURL,
							 String inputUser,
							 String inputPassword,
							 Properties inputInfo) throws SQLException, MovingAverageJDBCException
	{	try
		{	separateConnections=false;
			this.inputDriverName=inputDriverName;
			this.inputURL=inputURL;
			this.inputUser=inputUser;
			this.inputPassword=inputPassword;
			this.inputInfo=inputInfo;
			
			establishConnections();
			instance=new MovingAverage();
			sortedMethods=getSortedMethods();
		}
		catch(java.lang.ClassNotFoundException cnfe)
		{	try
			{	inputConnection.close();
			}
			catch(Exception e) {}
			throw new MovingAverageJDBCException("Could not find driver. Nested exception is: "+cnfe.toString());
		}
		catch(java.lang.InstantiationException ie)
		{	try
			{	inputConnection.close();
			}
			catch(Exception e) {}
			throw new MovingAverageJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: "+ie.toString());
		}
		catch(Throwable e)
		{	try
			{	inputConnection.close();
			}
			catch(Exception ee) {}
			throw new MovingAverageJDBCException("Error or exception caught while establishing JDBC connections with the MovingAverage class. Nested exception is: "+e.toString());
		}
		// Same aliasing as in establishConnections. close() then closes one connection twice, and
		// JDBC treats a second close as a no-op.
		outputConnection=inputConnection;
	}

	/**
	 * Tests whether the instance has already been closed or not.
	 * @return The current instance, or null if the instance has already been closed with the
	 * close() method.
	 */
	public MovingAverage instance()
	{	return (MovingAverage) instance;
	}
	
	/**
	 * Closes the MovingAverageJDBC instance, the input and the output connections. Returns the
	 * MovingAverage instance for other purposes. After this method has been called, this 
	 * instance is no longer usable.
	 */
	public MovingAverage close()
	{	try
		{	inputConnection.close();
		}
		catch(Exception ee) {}
		try
		{	outputConnection.close();
		}
		catch(Exception ee) {}
		MovingAverage instance=(MovingAverage) this.instance;
		// After this, instance() returns null and the connections are closed, so the other methods
		// can no longer be used.
		this.instance=null;
		return instance;
	}
	
	/**
	 * Runs the input query once and invokes the named MovingAverage method a single time with
	 * the values of all returned rows. Array parameters receive the column values of every row,
	 * a two-dimensional array parameter may take up several columns.
	 * @param methodName The name of the MovingAverage method that will be invoked.
	 * @param query The input query with the arguments.
	 * @return The result of the MovingAverage method.
	 */
	public Object oneSelect(
				String methodName,
				String query) throws SQLException, MovingAverageJDBCException
	{	// Variables declared outside the try-clause so that they can be closed in a finally clause
		Statement stmt=null;
		ResultSet rset=null;

		int selected;
		
		try
		{	stmt=inputConnection.createStatement();
			
			rset=stmt.executeQuery(query);
			int columnCount=rset.getMetaData().getColumnCount();
			
			selected=-1;
			// Walks from the end of the descending list, so methods are seen in ascending order of
			// parameter count. Each match that fits the column count replaces the previous choice,
			// so the largest fitting overload wins. The exception is a method with exactly one
			// two-dimensional array parameter, which is taken as soon as it is met.
			findMethod: for(int i=sortedMethods.length; --i>=0; )
			{	if(!sortedMethods[i].getName().equals(methodName))
					continue findMethod;
				if(sortedMethods[i].getParameterTypes().length>columnCount)
				{	// Invalid method
					break findMethod;	// Can stop at this point, since the list is sorted in descending order of parameters
				}
				
				// Test whether this is a higher order array or not
				boolean found2ndOrderArray=false;
				Class[] parameterTypes=sortedMethods[i].getParameterTypes();
				testFor2ndOrderArray: for(int j=0; j<parameterTypes.length; ++j)
				{	if(!parameterTypes[j].isArray()) continue testFor2ndOrderArray;
					if(!parameterTypes[j].getComponentType().isArray()) continue testFor2ndOrderArray;
					if(parameterTypes[j].getComponentType().getComponentType().isArray()) continue testFor2ndOrderArray;	// 3rd-order array
					// The first two-dimensional parameter sets the flag. A second one clears it
					// and stops the scan, so methods with two such parameters are not preferred.
					if(!found2ndOrderArray)
					{	found2ndOrderArray=true;
						continue testFor2ndOrderArray;
					}
					else
						found2ndOrderArray=false;
					break testFor2ndOrderArray;
				}
				selected=i;
				if(found2ndOrderArray) 
					break findMethod;
				else
					continue findMethod;
			}
			
			if(selected<0)
			{	// Fall back to the first method with at most columnCount parameters
				findMethod: for(int i=0; i<sortedMethods.length; ++i)
				{	if(!sortedMethods[i].getName().equals(methodName))
						continue findMethod;
					if(sortedMethods[i].getParameterTypes().length>columnCount)
						continue findMethod;
					selected=i;
					break findMethod;
				}
			}

			if(selected<0)
			{	throw new MovingAverageJDBCException("Method "+methodName+" of "+columnCount+" or less than "+columnCount+" parameters could not be found.");
			}
			
			Method method=sortedMethods[selected];
			Class[] parameterTypes=method.getParameterTypes();
			int parameterCount=parameterTypes.length;
			
			Object result=null;
			if(rset.next())
			{	Object[] parameters;
				
				int index2Dimensional=-1;
				int index2DNumElements=-1;
				Class index2DArrayType=null;
				int[] parameterIndex;
				{	// Parameters may have different indices....
					parameterIndex=new int[parameterCount];
					ArrayList singleDimensionArrays=new ArrayList();
					int index=0;
					for(int i=0; i<parameterCount; ++i)
					{	parameterIndex[i]=index+1;
						if(parameterTypes[i].isArray())
						{	if(parameterTypes[i].getComponentType().isArray())
							{	if(parameterTypes[i].getComponentType().getComponentType().isArray())
								{	throw new MovingAverageJDBCException("Parameter no. "+(i+1)+" is an array of three or more dimensions. This method will only work for method with up to two-dimension array parameters.");
								}
								else
								{	if(index2Dimensional>=0)
									{	throw new MovingAverageJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. "+(index2Dimensional+1)+" and "+(i+1)+" are both two-dimensional arrays.");
									}
									else
									{	index2Dimensional=i;
										// A two-dimensional parameter takes
										// columnCount-parameterCount+1 consecutive columns, so
										// every parameter after it shifts right by the extra
										// amount. For example, a method (double[] a, double[][] b,
										// int c) on a 5-column query maps a to column 1, b to
										// columns 2 to 4 (5-3+1 = 3 columns) and c to column 5.
										index+=columnCount-parameterCount;
										
										index2DNumElements=(columnCount-parameterCount)+1;
										index2DArrayType=parameterTypes[i].getComponentType().getComponentType();
									}
								}
							}
							else
							{	singleDimensionArrays.add(new Integer(i));
							}
						}
						++index;
					}
					int[] singleArrays=new int[singleDimensionArrays.size()];
					for(int i=0; i<singleDimensionArrays.size(); ++i)
					{	singleArrays[i]=((Integer) singleDimensionArrays.get(i)).intValue();
					}
					parameters=new Object[parameterCount];
					for(int i=0; i<singleArrays.length; ++i)
					{	parameters[singleArrays[i]]=new ArrayList();
					}
					// Each of the two-dimensional columns gets its own list while rows are read.
					// Typed arrays are built only afterwards, once the row count is known.
					if(index2Dimensional>=0)
					{	Object array=java.lang.reflect.Array.newInstance(ArrayList.class, index2DNumElements);
						for(int j=index2DNumElements; --j>=0; )
						{	java.lang.reflect.Array.set(array, j, new ArrayList());
						}
						parameters[index2Dimensional]=array;
					}
					
					// First (special) row
					for(int i=0; i<parameterCount; ++i)
					{	int column=parameterIndex[i];
						if(parameterTypes[i].isArray())
						{	if(i==index2Dimensional)
							{	for(int j=0; j<index2DNumElements; ++j)
								{	((ArrayList) java.lang.reflect.Array.get(parameters[i], j)).add(getByType(rset, column+j, index2DArrayType));
								}
							}
							else
							{	((ArrayList) parameters[i]).add(getByType(rset, column, parameterTypes[i].getComponentType()));
							}
						}
						else
						{	parameters[i]=getByType(rset, column, parameterTypes[i]);		
						}
					}
					
					// Later rows feed only the array parameters. The scalar columns of these rows
					// are never read.
					while(rset.next())
					{	boolean done2DArray=index2Dimensional<0;
						
						for(int i=0; i<singleArrays.length; ++i)
						{	int j=singleArrays[i];
							int column=parameterIndex[j];
							
							if(!done2DArray)
							{	if(index2Dimensional<j)
								{	for(int k=0; k<index2DNumElements; ++k)
									{	((ArrayList) java.lang.reflect.Array.get(parameters[index2Dimensional], k)).add(getByType(rset, parameterIndex[index2Dimensional]+k, index2DArrayType));
									}
									done2DArray=true;
								}
							}
							
							((ArrayList) parameters[j]).add(getByType(rset, column, parameterTypes[j].getComponentType()));
						}
						
						if(!done2DArray)	// Index2Dimensional is higher than all other single-dimension array indices. Fill remainder of 2D array
						{	int column=parameterIndex[index2Dimensional];
							for(int k=0; k<index2DNumElements; ++k)
							{	((ArrayList) java.lang.reflect.Array.get(parameters[index2Dimensional], k)).add(getByType(rset, column+k, index2DArrayType));
							}
						}
					}
					
					for(int i=0; i<singleArrays.length; ++i)	// Change ArrayList parameters to arrays in a separate step
					{	int j=singleArrays[i];
						ArrayList list=(ArrayList) parameters[j];
						// Array.set unwraps the boxed values from getByType into the element type,
						// so primitive arrays such as double[] can be filled.
						Object array=java.lang.reflect.Array.newInstance(parameterTypes[j].getComponentType(), list.size());
						for(int k=list.size(); --k>=0; )
						{	java.lang.reflect.Array.set(array, k, list.get(k));
						}
						parameters[j]=array;
					}
					
					if(index2Dimensional>=0)
					{	Object array2D=java.lang.reflect.Array.newInstance(parameterTypes[index2Dimensional].getComponentType(), index2DNumElements);
						for(int i=0; i<index2DNumElements; ++i)
						{	ArrayList list=(ArrayList) java.lang.reflect.Array.get(parameters[index2Dimensional], i);
							Object array=java.lang.reflect.Array.newInstance(parameterTypes[index2Dimensional].getComponentType().getComponentType(), list.size());
							for(int k=list.size(); --k>=0; )
							{	java.lang.reflect.Array.set(array, k, list.get(k));
							}
							java.lang.reflect.Array.set(array2D, i, array);
						}
						parameters[index2Dimensional]=array2D;
					}
				}
				
				try
				{	result=method.invoke(instance, parameters);
				}
				catch(Exception ex)
				{	throw new MovingAverageJDBCException("Method "+methodName+" failed while invoking row no. "+rset.getRow()+". Nested exception is "+ex.toString());
				}
			}
			else
			{	throw new MovingAverageJDBCException("The select statement didn't return any entries.");
			}
			return result;
		}
		finally
		{	// Make sure that all resources have been closed before returning
			// Under JDBC, closing the statement also closes its result set, so the second close
			// has no further effect. Either object may be null if creation failed, and the
			// resulting exception is swallowed.
			try
			{	stmt.close();
			}
			catch(Exception ee) {}
			try
			{	rset.close();
			}
			catch(Exception ee) {}
		}
	}
	
	/**
	 * Calls all applicable MovingAverage methods with the input parameters from the
	 * inputQuery, and writes the result into the output table with the output
	 * parameters.
	 * If there is no result, the null value will be inserted into the output table.
	 * If the result is an array and the output query has two or more parameters,
	 * then each array member is inserted into the respective column of the output query.
	 * If the result is an array and the output query has only one parameter, then 
	 * the array is inserted into that column, without breaking it up into multiple rows.
	 * @param methodName The name of the MovingAverage method that will be invoked for every entry.
	 * @param inputQuery The input query with the arguments.
	 * @param outputQuery A description of columns that will be written to the output table, for which
	 * a PreparedStatement will be created.
	 * @throws SQLException If the statement could not be created properly, or if an error occurred
	 * while processing the input table (the processing of the output query will not be done until 
	 * all inputs have been processed)
	 * @throws MovingAverageJDBCException If the method could not be found, or if the data 
	 * inserted into the output table does not match the number of fields in the output query, 
	 * or if any other exception occurred while invoking the method.
	 */
	public void call(
				String methodName,
				String inputQuery,
				String outputQuery) throws SQLException, MovingAverageJDBCException
	{	Statement stmt=null;
		ResultSet rset=null;
		PreparedStatement pstmt=null;
		try
		{	Object result;
		
			stmt=inputConnection.createStatement();
		
			rset=stmt.executeQuery(inputQuery);
			int columnCount=rset.getMetaData().getColumnCount();
		
			Method method;
		
			int selected=-1;
			// Picks the first match in descending order, which is the overload with the most
			// parameters not exceeding the column count. Parameters are read from columns 1 to
			// parameterCount, and any later columns are ignored.
			findMethod: for(int i=0; i<sortedMethods.length; ++i)
			{	if(!sortedMethods[i].getName().equals(methodName))
					continue findMethod;
				if(sortedMethods[i].getParameterTypes().length>columnCount)
					continue findMethod;
				selected=i;
				break findMethod;
			}
		
			if(selected!=-1)
			{	pstmt=outputConnection.prepareStatement(outputQuery);
				int numOutputParams;
				try
				{	numOutputParams=pstmt.getParameterMetaData().getParameterCount();
				}
				catch(Exception e)
				{	numOutputParams=new StringTokenizer(" "+outputQuery+" ", "?", true).countTokens()/2;
				}
			
				method=sortedMethods[selected];
				Class[] parameterTypes=method.getParameterTypes();
				int parameterCount=parameterTypes.length;
			
				while(rset.next())
				{	Object[] parameters=new Object[parameterCount];
				
					result=null;
				
					for(int i=0; i<parameterCount; ++i)
					{	parameters[i]=getByType(rset, i+1, parameterTypes[i]);
					}
				
					try
					{	result=method.invoke(instance, parameters);
					}
					catch(Exception ex)
					{	throw new MovingAverageJDBCException("Method "+methodName+" failed while invoking row "+rset.getRow()+". Nested exception is "+ex.toString());
					}
				
					if(result==null)
					{	for(int i=1; i<=numOutputParams; ++i)
						{	pstmt.setNull(i, Types.NULL);
						}
					}
					else if(numOutputParams>1)
					{	if(!result.getClass().isArray())
						{	throw new MovingAverageJDBCException("Output query has multiple IN values but method "+methodName+" did not return an array on row "+rset.getRow());
						}
						// A longer array is accepted, and the elements past numOutputParams are
						// dropped.
						if(java.lang.reflect.Array.getLength(result)<numOutputParams)
						{	throw new MovingAverageJDBCException("Result of method "+methodName+" incompatible with output query on row "+rset.getRow()+" (array length and number of parameters do not match: "+java.lang.reflect.Array.getLength(result)+"<"+numOutputParams+")");
						}
						for(int i=0; i<numOutputParams; ++i)
						{	pstmt.setObject(i+1, java.lang.reflect.Array.get(result, i));
						}
					}
					else
					{	pstmt.setObject(1, result);
					}
				
					pstmt.addBatch();
				}
				stmt.close();
			
				// Rows are only batched inside the loop. An exception on any row leaves before this
				// point, so nothing from this call is written through pstmt.
				pstmt.executeBatch();
				pstmt.close();
			}
			else
			{	throw new MovingAverageJDBCException("Method "+methodName+" of "+columnCount+" or less than "+columnCount+" parameters could not be found.");
			}
		}
		finally
		{	try
			{	stmt.close();
			}
			catch(Exception ee) {}
			try
			{	rset.close();
			}
			catch(Exception ee) {}
			try
			{	pstmt.close();
			}
			catch(Exception ee) {}
		}
	}
	
	/**
	 * Calls all applicable MovingAverage methods with the input parameters from the
	 * inputQuery, and writes the result into the output table with the output
	 * parameters.
	 * If there is no result, the null value will be inserted into the output table.
	 * If the result is an array and the output query has two or more parameters that are not
	 * covered by the outputMap, then each array member is inserted into the respective column
	 * of the output query.
	 * If the result is an array and the output query has only one such parameter, then 
	 * the array is inserted into that column, without breaking it up into multiple rows.
	 * @param methodName The name of the MovingAverage method that will be invoked for every entry.
	 * Input parameters are typically retrieved from the input query in the order in which they appear
	 * in the result set.
	 * @param inputQuery The input query with the arguments.
	 * @param outputQuery A description of columns that will be written to the output table, for which
	 * a PreparedStatement will be created.
	 * @param outputMap Optional transfer map of parameter indices and column indices. To retrieve
	 * parameters from the inputQuery that are not going to be passed down to the MovingAverage
	 * method, but the values of which need to be included in the outputQuery. The method will
	 * match parameter values from the result set of the inputQuery to values of the parameters in 
	 * the outputQuery, and copy the data over. For example if the input query is 
	 * "SELECT ID, VALUE FROM SOURCE ORDER BY TIME" and the output query is
	 * "INSERT INTO TARGET(TOKEN, RESULT) VALUES(?,?)", then an outputMap of new int[][]{{1,1}}
	 * passes only VALUE to the method and copies the values from the ID column to the TOKEN
	 * column in the newly inserted rows.
	 * <p>
	 * The outputMap is an nx2 array with n&lt;=total_number_of_output_values and every entry 
	 * <strong>must</strong> have the following format:<br>
	 * map[i][0], the output query parameter in which to write the value;<br> 
	 * map[i][1], the input query column from which to read the value.
	 * <p>
	 * @throws SQLException If the statement could not be created properly, or if an error occurred
	 * while processing the input table (the processing of the output query will not be done until 
	 * all inputs have been processed)
	 * @throws MovingAverageJDBCException If the method could not be found, or if the data 
	 * inserted into the output table does not match the number of fields in the output query, 
	 * or if any other exception occurred while invoking the method.
	 */
	public void call(
				String methodName,
				String inputQuery,
				String outputQuery,
				int[][] outputMap) throws SQLException, MovingAverageJDBCException
	{	Statement stmt=null;
		ResultSet rset=null;
		PreparedStatement pstmt=null;
		try
		{	Object result;
		
			if(outputMap==null)
			{	call(methodName, inputQuery, outputQuery);
			}
			else
			{	stmt=inputConnection.createStatement();
			
				rset=stmt.executeQuery(inputQuery);
				int columnCount=rset.getMetaData().getColumnCount();
			
				Method method;
			
				Vector tmpIndices=new Vector();
				for(int i=0; i<columnCount; ++i)
				{	tmpIndices.add(new Integer(i));
				}
				// Column numbers in the map are 1-based. Removing by value drops nothing for
				// out-of-range or repeated entries. The remaining columns, in ascending order, become
				// the method parameters, so in the documented example (ID, VALUE with map {{1,1}})
				// only VALUE, column 2, is passed.
				for(int i=0; i<outputMap.length; ++i)
				{	tmpIndices.remove(new Integer(outputMap[i][1]-1));
				}
				int numInputColumns=tmpIndices.size();
				int[] inputIndices=new int[numInputColumns];	
				for(int i=0; i<numInputColumns; ++i)
				{	inputIndices[i]=((Integer) tmpIndices.get(i)).intValue();
				}
			
				int selected=-1;
				findMethod: for(int i=0; i<sortedMethods.length; ++i)
				{	if(!sortedMethods[i].getName().equals(methodName))
						continue findMethod;
					// Selection is checked against the columns left after the mapped ones are removed,
					// not against the full column count.
					if(sortedMethods[i].getParameterTypes().length>numInputColumns)
						continue findMethod;
					selected=i;
					break findMethod;
				}
			
				if(selected!=-1)
				{	pstmt=outputConnection.prepareStatement(outputQuery);
					int numOutputColumns;
					try
					{	numOutputColumns=pstmt.getParameterMetaData().getParameterCount();
					}
					catch(Exception e)
					{	numOutputColumns=new StringTokenizer(" "+outputQuery+" ", "?", true).countTokens()/2;
					}
			
					tmpIndices=new Vector();
					for(int i=0; i<numOutputColumns; ++i)
					{	tmpIndices.add(new Integer(i));
					}
					// Likewise for output parameters: the unmapped ones, in ascending order, receive
					// the result. In the example, parameter 1 is mapped, so the result goes to
					// parameter 2.
					for(int i=0; i<outputMap.length; ++i)
					{	tmpIndices.remove(new Integer(outputMap[i][0]-1));
					}
					int numOutputParams=tmpIndices.size();
					int[] outputIndices=new int[numOutputParams];
					for(int i=0; i<numOutputParams; ++i)
					{	outputIndices[i]=((Integer) tmpIndices.get(i)).intValue();
					}
				
					method=sortedMethods[selected];
					Class[] parameterTypes=method.getParameterTypes();
					int parameterCount=parameterTypes.length;
				
					while(rset.next())
					{	Object[] parameters=new Object[parameterCount];
					
						result=null;
				
						// Get method parameters
						for(int i=0; i<parameterCount; ++i)
						{	parameters[i]=getByType(rset, inputIndices[i]+1, parameterTypes[i]);
						}
				
						try
						{	result=method.invoke(instance, parameters);
						}
						catch(Exception ex)
						{	throw new MovingAverageJDBCException("Method "+methodName+" failed while invoking row "+rset.getRow()+". Nested exception is "+ex.toString());
						}
				
						if(result==null)
						{	for(int i=0; i<numOutputParams; ++i)
							{	pstmt.setNull(outputIndices[i]+1, Types.NULL);
							}
						}
						else if(numOutputParams>1)
						{	if(!result.getClass().isArray())
							{	throw new MovingAverageJDBCException("Output query has multiple IN values but method "+methodName+" did not return an array on row "+rset.getRow());
							}
							if(java.lang.reflect.Array.getLength(result)<numOutputParams)
							{	throw new MovingAverageJDBCException("Result of method "+methodName+" incompatible with output query on row "+rset.getRow()+" (array length and number of parameters do not match: "+java.lang.reflect.Array.getLength(result)+"<"+numOutputParams+")");
							}
							for(int i=0; i<numOutputParams; ++i)
							{	pstmt.setObject(outputIndices[i]+1, java.lang.reflect.Array.get(result, i));
							}
						}
						else
						{	pstmt.setObject(outputIndices[0]+1, result);
						}
				
						// Get parameters for transfer map
						for(int i=0; i<outputMap.length; ++i)
						{	pstmt.setObject(outputMap[i][0], rset.getObject(outputMap[i][1]));
						}
				
						// The mapped values were set just above with getObject from the current row,
						// using map[i][0] directly as the 1-based parameter index.
						pstmt.addBatch();
					}
					stmt.close();
			
					pstmt.executeBatch();
					pstmt.close();
				}
				else
				{	throw new MovingAverageJDBCException("Method "+methodName+" of "+columnCount+" or less than "+columnCount+" parameters could not be found.");
				}
			}
		}
		finally
		{	try
			{	stmt.close();
			}
			catch(Exception ee) {}
			try
			{	rset.close();
			}
			catch(Exception ee) {}
			try
			{	pstmt.close();
			}
			catch(Exception ee) {}
		}
	}

	/**
	 * Calls the named MovingAverage method once with the parameters given and writes the return value of the
	 * method into the output table with the query given. This call does not read any values from the
	 * input connection.
	 * @param methodName The name of the MovingAverage method that will be invoked.
	 * @param params The array of parameters to be passed on to the method. There must be one parameter
	 * for every declared parameter in the method. 
	 * @param outputQuery A description of columns that will be written to the output table, for which
	 * a PreparedStatement will be created.
	 * @throws SQLException If the statement could not be created properly.
	 * @throws MovingAverageJDBCException If the method could not be found, or if the data 
	 * inserted into the output table does not match the number of fields in the output query, 
	 * or if any other exception occurred while invoking the method.
	 */
	public void call(
				String methodName,
				Serializable[] params,
				String outputQuery) throws SQLException, MovingAverageJDBCException
	{	PreparedStatement pstmt=null;
		try
		{	Object result;
		
			// With a null params array, only zero-parameter methods can match.
			if(params==null) params=new Serializable[0];
		
			int selected=-1;
			findMethod: for(int i=0; i<sortedMethods.length; ++i)
			{	if(!sortedMethods[i].getName().equals(methodName))
					continue findMethod;
				if(sortedMethods[i].getParameterTypes().length>params.length)
					continue findMethod;
				selected=i;
				break findMethod;
			}
		
			if(selected!=-1)
			{	pstmt=outputConnection.prepareStatement(outputQuery);
				int numOutputParams;
				try
				{	numOutputParams=pstmt.getParameterMetaData().getParameterCount();
				}
				catch(Exception e)
				{	numOutputParams=new StringTokenizer(" "+outputQuery+" ", "?", true).countTokens()/2;
				}
			
				Method method=sortedMethods[selected];
				Class[] parameterTypes=method.getParameterTypes();
			
				result=null;
				
				// Get method parameters
				Object[] parameters=new Object[parameterTypes.length];
				// Only the first parameterTypes.length values are passed, and any extra values are
				// ignored.
				for(int i=0; i<parameterTypes.length; ++i)
				{	parameters[i]=params[i];
				}
				
				try
				{	result=method.invoke(instance, parameters);
				}
				catch(Exception ex)
				{	throw new MovingAverageJDBCException("Method "+methodName+" failed. Nested exception is "+ex.toString());
				}
				
				if(result==null)
				{	for(int i=1; i<=numOutputParams; ++i)
					{	pstmt.setNull(i, Types.NULL);
					}
				}
				else if(numOutputParams>1)
				{	if(!result.getClass().isArray())
					{	throw new MovingAverageJDBCException("Output query has multiple IN values but method "+methodName+" did not return an array");
					}
					if(java.lang.reflect.Array.getLength(result)<numOutputParams)
					{	throw new MovingAverageJDBCException("Result of method "+methodName+" incompatible with output query (array length and number of parameters do not match: "+java.lang.reflect.Array.getLength(result)+"<"+numOutputParams+")");
					}
					for(int i=0; i<numOutputParams; ++i)
					{	pstmt.setObject(i+1, java.lang.reflect.Array.get(result, i));
					}
				}
				else
				{	pstmt.setObject(1, result);
				}
				
				// There is a single invocation, so one executeUpdate is used instead of a batch.
				pstmt.executeUpdate();
				pstmt.close();
			}
			else
			{	throw new MovingAverageJDBCException("Method "+methodName+" of "+params.length+" or less than "+params.length+" parameters could not be found.");
			}
		}
		finally
		{	try
			{	pstmt.close();
			}
			catch(Exception ee) {}
		}
	}
	
	/**
	 * Call the named method with the parameters given and return the result. If the method 
	 * returns an array for every set of parameters in the query, the resulting Serializable
	 * will contain a two-dimensional array with the first dimension being the array.
	 * @param methodName The name of the MovingAverage method that will be invoked for every entry.
	 * Input parameters are typically retrieved from the input query in the order in which they appear
	 * in the result set.
	 * @param query The input query with the arguments.
	 * @return The array of return values of all invocations.
	 * @throws SQLException If the statement could not be created properly, or if an error occurred
	 * while processing the input table.
	 * @throws MovingAverageJDBCException If the method could not be found, or if any other exception
	 * occurred while invoking the method.
	 */
	public Serializable[] call(
				String methodName,
				String query) throws SQLException, MovingAverageJDBCException
	{	Statement stmt=null;
		ResultSet rset=null;
		try
		{	Object result;
		
			stmt=inputConnection.createStatement();
		
			rset=stmt.executeQuery(query);
			int columnCount=rset.getMetaData().getColumnCount();
		
			Method method;
		
			int selected=-1;
			findMethod: for(int i=0; i<sortedMethods.length; ++i)
			{	if(!sortedMethods[i].getName().equals(methodName))
					continue findMethod;
				if(sortedMethods[i].getParameterTypes().length>columnCount)
					continue findMethod;
				selected=i;
				break findMethod;
			}
		
			if(selected!=-1)
			{	Vector results=new Vector();
			
				method=sortedMethods[selected];
				Class[] parameterTypes=method.getParameterTypes();
				int parameterCount=parameterTypes.length;
			
				while(rset.next())
				{	Object[] parameters=new Object[parameterCount];
				
					result=null;
				
					for(int i=0; i<parameterCount; ++i)
					{	parameters[i]=getByType(rset, i+1, parameterTypes[i]);
					}
				
					try
					{	result=method.invoke(instance, parameters);
					}
					catch(Exception ex)
					{	throw new MovingAverageJDBCException("Method "+methodName+" failed while invoking row "+rset.getRow()+". Nested exception is "+ex.toString());
					}
				
					// Adds one element per row, null where the method returned null. An empty result
					// set gives an empty array, and a method returning an array gives an array of
					// arrays.
					results.addElement(result);
				}
				stmt.close();
			
				return (Serializable[]) results.toArray(new Serializable[0]);
			}
			else
			{	throw new MovingAverageJDBCException("Method "+methodName+" of "+columnCount+" or less than "+columnCount+" parameters could not be found.");
			}
		}
		finally
		{	try
			{	stmt.close();
			}
			catch(Exception ee) {}
			try
			{	rset.close();
			}
			catch(Exception ee) {}
		}
	}

	private Method[] getSortedMethods()
	{	Method[] methods=instance.getClass().getDeclaredMethods();
		
		// Descending order of the number of parameters
		java.util.Arrays.sort(methods, new Comparator()
									   {	public int compare(Object m1, Object m2)
									   	{	int n1=((Method) m1).getParameterTypes().length;
									   		int n2=((Method) m2).getParameterTypes().length;
									   		
									   		// The result is negative when m1 has more parameters,
									   		// which puts m1 first. Parameter counts are small, so
									   		// the subtraction cannot overflow.
									   		return -n1+n2;
									   	}
									   });
		return methods;
	}
	
	private void establishConnections() throws ClassNotFoundException, SQLException, InstantiationException, IllegalAccessException, ExceptionInInitializerError, SecurityException
	{	if(separateConnections)
		{
			// The driver class is instantiated and asked for a connection directly, so it does not
			// need to be registered with DriverManager.
			Driver driver=(Driver) Class.forName(inputDriverName).newInstance();
			Properties properties;
			if(inputInfo!=null)
				properties=new Properties(inputInfo);
			else
				properties=new Properties(System.getProperties());
			properties.setProperty("user", this.inputUser);
			properties.setProperty("password", this.inputPassword);
			this.inputConnection=driver.connect(this.inputURL, properties);
	
			driver=(Driver) Class.forName(outputDriverName).newInstance();
			if(outputInfo!=null)
				properties=new Properties(outputInfo);
			else
				properties=new Properties(System.getProperties());
			properties.setProperty("user", this.outputUser);
			properties.setProperty("password", this.outputPassword);
			this.outputConnection=driver.connect(this.outputURL, properties);
		}
		else
		{	Driver driver=(Driver) Class.forName(inputDriverName).newInstance();
			Properties properties;
			if(inputInfo!=null)
				properties=new Properties(inputInfo);
			else
				properties=new Properties(System.getProperties());
			properties.setProperty("user", this.inputUser);
			properties.setProperty("password", this.inputPassword);
			this.inputConnection=driver.connect(this.inputURL, properties);
			this.outputConnection=this.inputConnection;
		}
	}
	
	/**
	 * Maps a column to a boxed value of the requested type. The primitive getters return 0 or
	 * false for SQL NULL, so a NULL cell reaches the method as zero rather than null. Only the
	 * getObject branch can yield null.
	 */
	private Object getByType(ResultSet rset, int index, Class type) throws SQLException
	{	Object obj=null;
	
		if(type==byte.class || type==Byte.class)
		{	obj=new Byte(rset.getByte(index));
		}
		else if(type==short.class || type==Short.class)
		{	obj=new Short(rset.getShort(index));
		}
		else if(type==int.class || type==Integer.class)
		{	obj=new Integer(rset.getInt(index));
		}
		else if(type==long.class || type==Long.class)
		{	obj=new Long(rset.getLong(index));
		}
		else if(type==float.class || type==Float.class)
		{	obj=new Float(rset.getFloat(index));
		}
		else if(type==double.class || type==Double.class)
		{	obj=new Double(rset.getDouble(index));
		}
		else if(type==boolean.class || type==Boolean.class)
		{	obj=new Boolean(rset.getBoolean(index));
		}
		else if(type==char.class || type==Character.class)
		{	String text=rset.getString(index);
			obj=new Character(text==null || text.length()==0 ? '\0' : text.charAt(0));
		}
		else if(type.isArray())
		{	// The driver chooses the element type of the SQL ARRAY's Java array (Double[] for
			// DOUBLE PRECISION ARRAY, say), so the elements are copied one by one into an array
			// of the parameter's own type. Array.set unboxes them for a primitive component type.
			java.sql.Array sqlArray=rset.getArray(index);
			// A NULL column gives a null parameter, which the method rejects.
			if(sqlArray==null) return null;
			Object elements=sqlArray.getArray();
			obj=java.lang.reflect.Array.newInstance(type.getComponentType(), java.lang.reflect.Array.getLength(elements));
			for(int k=java.lang.reflect.Array.getLength(elements); --k>=0; )
			{	java.lang.reflect.Array.set(obj, k, java.lang.reflect.Array.get(elements, k));
			}
		}
		else
		{	// Assume in all other cases that type is Object, String or a class 
			// such as java.util.Date, java.sql.Date, etc
			obj=rset.getObject(index);
		}
	
		return obj;
	}
}
