package syvodex.lib.finance.trading.indicators.jdbc;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

import syvodex.lib.finance.trading.indicators.MarketStrength;

/**
 * Runs MarketStrength methods chosen by name on values read with a select query, and writes the
 * results through a prepared statement on a second or shared connection.
 */
public class MarketStrengthJDBC{

	private Connection inputConnection;
	private Connection outputConnection;
	private Object instance = null;       // the object being addressed
	private boolean separateConnections = false;
	private String  inputDriverName;   // jdbc driver class
	private String  inputURL;               // jdbc url of db
	private String  inputUser;         // username
	private String  inputPassword;     // password
	private java.util.Properties inputInfo;
	private String  outputDriverName;   // jdbc driver class
	private String  outputURL;               // jdbc url of db
	private String  outputUser;         // username
	private String  outputPassword;     // password
	private java.util.Properties outputInfo;
	private Method[] sortedMethods = null;

	/**
	 * Opens separate input and output connections. On failure the input connection is closed, and
	 * for errors other than a missing or uninstantiable driver the output connection is closed
	 * too.
	 */
	public MarketStrengthJDBC(
    String inputDriverName,
    String inputURL,
    String inputUser,
    String inputPassword,
    java.util.Properties inputInfo,
    String outputDriverName,
    String outputURL,
    String outputUser,
    String outputPassword,
    java.util.Properties outputInfo
	)
	throws MarketStrengthJDBCException, SQLException{
		try {
			// Must be set before establishConnections, which branches on it.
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
			establishConnections();
			instance = new MarketStrength();
			sortedMethods = getSortedMethods();
		}
		catch (java.lang.ClassNotFoundException e) {
			// inputConnection may still be null here; the resulting NullPointerException is
			// swallowed like any close failure.
			try { inputConnection.close(); }
			catch (Exception ex) {}
			throw new MarketStrengthJDBCException("Could not find driver. Nested exception is: " + e.toString());
		}
		catch (InstantiationException e) {
			try { inputConnection.close(); }
			catch (Exception ex) {}
			throw new MarketStrengthJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: " + e.toString());
		}
		catch (Throwable e) {
			try { inputConnection.close(); }
			catch (Exception ex) {}
			try { outputConnection.close(); }
			catch (Exception ex) {}
			throw new MarketStrengthJDBCException("Error or exception caught while establishing JDBC connections with the MarketStrength class. Nested exception is: " + e.toString());
		}
	}

	/**
	 * Opens one connection used for both reading and writing.
	 */
	public MarketStrengthJDBC(
    String driverName,
    String url,
    String user,
    String password,
    java.util.Properties info
	)
	throws SQLException, MarketStrengthJDBCException{
		try {
			separateConnections = false;
			inputDriverName = driverName;
			inputURL = url;
			inputUser = user;
			inputPassword = password;
			inputInfo = info;
			establishConnections();
			instance = new MarketStrength();
			sortedMethods = getSortedMethods();
		}
		catch (java.lang.ClassNotFoundException e) {
			try { inputConnection.close(); }
			catch (Exception ex) {}
			throw new MarketStrengthJDBCException("Could not find driver. Nested exception is: " + e.toString());
		}
		catch (InstantiationException e) {
			try { inputConnection.close(); }
			catch (Exception ex) {}
			throw new MarketStrengthJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: " + e.toString());
		}
		catch (Throwable e) {
			try { inputConnection.close(); }
			catch (Exception ex) {}
			throw new MarketStrengthJDBCException("Error or exception caught while establishing JDBC connections with the MarketStrength class. Nested exception is: " + e.toString());
		}
		// With one connection, output statements run on the input connection.
		outputConnection = inputConnection;
	}

	public MarketStrength instance(){
		return (MarketStrength) instance;
	}

	/**
	 * Returns the computation object and clears it, so instance() returns null afterwards. With a
	 * shared connection the second close hits an already closed Connection, which JDBC treats as a
	 * no-op.
	 */
	public MarketStrength close(){
		try { inputConnection.close(); }
		catch (Exception e) {}
		try { outputConnection.close(); }
		catch (Exception e) {}
		MarketStrength result = (MarketStrength) instance;
		instance = null;
		return result;
	}

	/**
	 * Invokes the overload once with the whole result set. Scalar parameters take the first row,
	 * one-dimensional arrays take one column over all rows, and a two-dimensional parameter takes
	 * the surplus columns over all rows. An empty result or no fitting overload throws.
	 */
	public Object oneSelect(String methodName, String selectQuery)
	throws SQLException, MarketStrengthJDBCException{
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			statement = inputConnection.createStatement();
			resultSet = statement.executeQuery(selectQuery);
			int columnCount = resultSet.getMetaData().getColumnCount();

			// look for a method with the same name of on with fewer parameters
			int validMethodIndex = -1;
			boolean validMethodFound = false;
			// Walks from the fewest parameters up. A method with exactly one two-dimensional array
			// parameter ends the search; otherwise the last one kept is the overload with the most
			// parameters not above the column count.
			for (int i = sortedMethods.length; --i>=0 && !validMethodFound; ){
				if (sortedMethods[i].getName().equals(methodName)){
					// Methods are visited from the fewest parameters up, so once one has too many
					// parameters, none of the remaining ones can fit either.
					if (sortedMethods[i].getParameterTypes().length > columnCount) break;
					validMethodIndex = i;
					// a method is preferred if it has exactly one two-dimensional array parameter.
					Class[] parameterTypes = sortedMethods[i].getParameterTypes();
					boolean oneMatrix = false;
					for (int j = 0; j < parameterTypes.length; j++){
						if (parameterTypes[j].isArray() && parameterTypes[j].getComponentType().isArray() && !parameterTypes[j].getComponentType().getComponentType().isArray()) 
							if (oneMatrix) {
								oneMatrix = false; // second matching parameter... not ok.
								break;
							}
							else oneMatrix = true; // first matching parameter
					}
					if (oneMatrix) validMethodFound = true;
				}
			}
			// otherwise fall back to the first matching method with few enough parameters
			if (validMethodIndex == -1){
				// Visits the overloads with the most parameters first and takes the first one that
				// fits.
				for (int i = 0; i < sortedMethods.length; i++){
					if (sortedMethods[i].getName().equals(methodName)){
						if (sortedMethods[i].getParameterTypes().length <= columnCount) {
							validMethodIndex = i;
							break;
						}
					}
				}
			}
			if (validMethodIndex >= 0){
				// found a method (that's sorted highest), now populate the parameters and invoke it.
				Method invoker = sortedMethods[validMethodIndex];
				Class[] parameterTypes = invoker.getParameterTypes();
				int numParameters = parameterTypes.length;
				if (resultSet.next()){
					int matrixParameterIndex = -1;
					int matrixColumnCount = -1;
					int databaseIndex = 0;
					Class matrixElementType = null;
					int[] databaseIndices = new int[numParameters];
					java.util.ArrayList arrayIndices = new java.util.ArrayList();
					// go through each parameter and do the appropriete switch
					for (int i = 0; i < numParameters; i++){
						// JDBC columns are 1-based. This records the first column each parameter
						// reads.
						databaseIndices[i] = databaseIndex+1;
						if (parameterTypes[i].isArray()){
							// up to two-dimension arrays can be passed. One-dimension array parameters collect one column over all rows.
							if (parameterTypes[i].getComponentType().isArray()){
								if (!parameterTypes[i].getComponentType().getComponentType().isArray() ){
									if (matrixParameterIndex < 0){
										matrixParameterIndex = i;
										// The single two-dimensional parameter absorbs every
										// surplus column. For example, with 5 columns and
										// parameters (double[], double[][], int), the matrix spans
										// 5-3+1 = 3 columns, so the parameters read column 1,
										// columns 2 to 4, and column 5.
										databaseIndex += columnCount-numParameters;
										matrixColumnCount = columnCount-numParameters+1;
										matrixElementType = parameterTypes[i].getComponentType().getComponentType();
									}
									else throw new MarketStrengthJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. " + (matrixParameterIndex+1) + " and " + (i+1) + " are both two-dimensional arrays.");
								}
								else throw new MarketStrengthJDBCException("Parameter no. " + (i+1) + " is an array of three or more dimensions. This method will only work for method with up to two-dimension array parameters.");
							}
							else arrayIndices.add(new Integer(i));
						}
						databaseIndex++;
					}
					// Until the conversion below, array slots hold ArrayList accumulators, and the
					// matrix slot holds an ArrayList[] with one list per column.
					Object[] methodParams = new Object[numParameters];
					int[] arrayIndicesArray = new int[arrayIndices.size()];
					for (int i = 0; i < arrayIndices.size(); i++) arrayIndicesArray[i] = ((Integer) arrayIndices.get(i)).intValue();
					for (int i = 0; i < arrayIndicesArray.length; i++) methodParams[arrayIndicesArray[i]] = new java.util.ArrayList();
					if (matrixParameterIndex >= 0){
						Object matrixParam = java.lang.reflect.Array.newInstance(java.util.ArrayList.class, matrixColumnCount);
						for (int i = matrixColumnCount; --i>=0; java.lang.reflect.Array.set(matrixParam, i, new java.util.ArrayList()));
						methodParams[matrixParameterIndex] = matrixParam;
					}
					// first, go through params and translate basic values. For array values create an ArrayList
					// and store the values in them. Create arrays for any array parameters and store the first values there.
					for (int i = 0; i < numParameters; i++){
						int index = databaseIndices[i];
						if (parameterTypes[i].isArray()){
							if (i == matrixParameterIndex){
								for (int j = 0; j < matrixColumnCount; j++){
									((java.util.ArrayList) java.lang.reflect.Array.get(methodParams[i], j)).add(getByType(resultSet, index+j, matrixElementType));
								}
							}
							else ((java.util.ArrayList) methodParams[i]).add(getByType(resultSet, index, parameterTypes[i].getComponentType()));
						}
						else methodParams[i] = getByType(resultSet, index, parameterTypes[i]);
					}
					// while more values available, add them to the arrays, the two-dimensional
					// parameter in its place among the one-dimensional ones.
					while (resultSet.next()){
						// Each row's columns are read strictly left to right, since JDBC only
						// promises portable reads in increasing column order. The matrix columns
						// are read just before the first one-dimensional parameter to their right,
						// or after all of them. Scalar parameters keep their first-row value.
						boolean arrayParameterHandled = matrixParameterIndex < 0;
						for (int i = 0; i < arrayIndicesArray.length; i++){
							int index = arrayIndicesArray[i];
							int databaseIdx = databaseIndices[index];
							if (!arrayParameterHandled && matrixParameterIndex < index){
								int matrixIdx = databaseIndices[matrixParameterIndex];
								for (int j = 0; j < matrixColumnCount; j++){
									((java.util.ArrayList) java.lang.reflect.Array.get(methodParams[matrixParameterIndex], j)).add(getByType(resultSet, matrixIdx+j, matrixElementType));
								}
								arrayParameterHandled = true;
							}
							((java.util.ArrayList) methodParams[index]).add( getByType(resultSet, databaseIdx,parameterTypes[index].getComponentType()));
						}
						if (!arrayParameterHandled){
							int databaseIdx = databaseIndices[matrixParameterIndex];
							for (int j = 0; j < matrixColumnCount; j++){
								((java.util.ArrayList) java.lang.reflect.Array.get(methodParams[matrixParameterIndex], j)).add(getByType(resultSet, databaseIdx+j, matrixElementType));
							}
						}
					}

					// set each array parameter separately
					for (int i = 0; i < arrayIndicesArray.length; i++){
						int index = arrayIndicesArray[i];
						java.util.ArrayList vector = (java.util.ArrayList) methodParams[index];
						// Array.set unwraps each wrapper into a primitive element when the
						// component type is primitive.
						Object actualParam = java.lang.reflect.Array.newInstance(parameterTypes[index].getComponentType(), vector.size());
						for (int j = vector.size(); --j>=0; java.lang.reflect.Array.set(actualParam, j, vector.get(j)));
						methodParams[index] = actualParam;
					}
					// now figure out if there was a two-dim array parameter
					if (matrixParameterIndex >= 0){
						// The outer index is the column and the inner index the result row, so 3
						// matrix columns over 10 rows give a 3 by 10 array.
						Object actualParam = java.lang.reflect.Array.newInstance(parameterTypes[matrixParameterIndex].getComponentType(), matrixColumnCount);
						for (int i = 0; i < matrixColumnCount; i++){
							java.util.ArrayList vector = (java.util.ArrayList) java.lang.reflect.Array.get(methodParams[matrixParameterIndex], i);
							Object rowParam = java.lang.reflect.Array.newInstance(parameterTypes[matrixParameterIndex].getComponentType().getComponentType(), vector.size());
							for (int j = vector.size(); --j>=0; java.lang.reflect.Array.set(rowParam, j, vector.get(j)));
							java.lang.reflect.Array.set(actualParam, i, rowParam);
						}
						methodParams[matrixParameterIndex] = actualParam;
					}
					// get the return value
					try{
						// Scalars come from the first row, while arrays hold every row.
						return invoker.invoke(instance, methodParams);
					}catch (Exception ex){
						throw new MarketStrengthJDBCException("Method " + methodName + " failed while invoking row no. " + resultSet.getRow() + ". Nested exception is " + ex.toString());
					}
				}
				else throw new MarketStrengthJDBCException("The select statement didn't return any entries.");
			}
			else throw new MarketStrengthJDBCException("Method " + methodName + " of " + columnCount + " or less than " + columnCount + " parameters could not be found.");
		}finally{
			// Each close is guarded on its own, so a null statement or a failing close does not
			// skip the other. Closing the statement also closes its result set.
			try{ statement.close(); }catch(Exception e){}
			try{ resultSet.close(); }catch(Exception e){}
		}
	}

	/**
	 * Invokes the method once per select row and adds one batch entry of outputQuery per row, with
	 * the result bound to its parameters.
	 */
	public void call(String methodName, String selectQuery, String outputQuery)
	throws SQLException, MarketStrengthJDBCException{
		Statement statement = null;
		ResultSet resultSet = null;
		PreparedStatement stmt = null;
		try {
			statement = inputConnection.createStatement();
			resultSet = statement.executeQuery(selectQuery);
			int columnCount = resultSet.getMetaData().getColumnCount();

			// look for a method with the same name of on with less parameters
			int validMethodIndex = -1;
			// sortedMethods lists the most parameters first, so this picks the largest overload that
			// fits. Parameter i reads column i+1, and extra columns are ignored.
			for (int i = 0; i < sortedMethods.length; i++){
				if (sortedMethods[i].getName().equals(methodName)){
					if (sortedMethods[i].getParameterTypes().length <= columnCount) {
						validMethodIndex = i;
						break;
					}
				}
			}
			if (validMethodIndex != -1){
				stmt = outputConnection.prepareStatement(outputQuery);
				int outputParameterCount = 1;
				try{
					// The parameter count of the statement's parameter metadata is taken when the
					// driver supplies it. An unsupported call falls to the catch.
					java.sql.ParameterMetaData metaData = stmt.getParameterMetaData(); 
					outputParameterCount = metaData.getParameterCount();
				}
				// without metadata, count the '?' placeholders instead.
				catch (Exception ex){
					// Padding with spaces puts text tokens around the '?' marks, so n placeholders
					// give 2n or 2n+1 tokens and integer division gives n. ' INSERT INTO t VALUES (?,
					// ?) ' yields 5 tokens, and 5/2 = 2.
					java.util.StringTokenizer tokens = new java.util.StringTokenizer(" " + outputQuery + " ", "?", true);
					outputParameterCount = tokens.countTokens() / 2;
				}
				// found a method (that's sorted highest), pass the parameters
				Method invoker = sortedMethods[validMethodIndex];
				Class[] parameterTypes = invoker.getParameterTypes();
				int numParameters = parameterTypes.length;
				Object[] methodParams = null;
				while (resultSet.next()){
					methodParams = new Object[numParameters];
					for (int i = 0; i < methodParams.length; i++){
						methodParams[i] = getByType(resultSet, i+1, parameterTypes[i]);
					}
					Object result = null;
					try{
						result = invoker.invoke(instance, methodParams);
					}catch (Exception ex){
						throw new MarketStrengthJDBCException("Method " + methodName + " failed while invoking row " + resultSet.getRow() + ". Nested exception is " + ex.toString());
					}
					if (result == null){
						// set nulls for all output parameters.
						for (int i = 1; i <= outputParameterCount; i++){
							// Every output parameter is set, so a null result still yields a complete
							// batch entry.
							stmt.setNull(i, java.sql.Types.NULL);
						}
					}
					else{
						if (outputParameterCount > 1){
							// make sure it's an array
							if (result.getClass().isArray()){
								// Array elements beyond the parameter count are ignored.
								if (java.lang.reflect.Array.getLength(result) >= outputParameterCount){
									for (int i = 0; i < outputParameterCount; i++){
										stmt.setObject(i+1, java.lang.reflect.Array.get(result, i));
									}
								}
								else throw new MarketStrengthJDBCException("Result of method " + methodName + " incompatible with output query on row " + resultSet.getRow() + " (array length and number of parameters do not match: " + java.lang.reflect.Array.getLength(result) + "<" + outputParameterCount + ")");
							}
							else throw new MarketStrengthJDBCException("Output query has multiple IN values but method " + methodName + " did not return an array on row " + resultSet.getRow());
						}
						else{
							// With one output parameter the result is bound as it is, even if it is an
							// array.
							stmt.setObject(1, result);
						}
					}
					// Rows accumulate in one batch, which is executed once after the select is
					// exhausted. An empty select runs an empty batch.
					stmt.addBatch();
				}
				statement.close();
				stmt.executeBatch();
				stmt.close();
			}
			else throw new MarketStrengthJDBCException("Method " + methodName + " of " + columnCount + " or less than " + columnCount + " parameters could not be found.");
		}finally{
			try{ statement.close(); }catch(Exception e){}
			try{ resultSet.close(); }catch(Exception e){}
			try{ stmt.close(); }catch(Exception e){}
		}
	}
		
	public void call(String methodName, String selectQuery, String outputQuery, int[][] columnMap)
	throws SQLException, MarketStrengthJDBCException{
		Statement statement = null;
		ResultSet resultSet = null;
		PreparedStatement stmt = null;
		try {
			// Without a column map, every select column is a method parameter.
			if (columnMap == null){
				call(methodName, selectQuery, outputQuery);
				return;
			}
			statement = inputConnection.createStatement();
			resultSet = statement.executeQuery(selectQuery);
			int columnCount = resultSet.getMetaData().getColumnCount();

			// find out which columns are parameters
			java.util.Vector paramColumns = new java.util.Vector();
			for (int i = 0; i < columnCount; i++) paramColumns.add(new Integer(i));
			for (int i = 0; i < columnMap.length; i++){
				// Boxing to Integer makes Vector.remove act by value, not by position. columnMap[i]
				// is {output parameter, select column}, both 1-based. A column that is out of range or
				// already removed changes nothing.
				paramColumns.remove(new Integer(columnMap[i][1]-1));
			}

			// convert to an array
			int[] parameterColumns = new int[paramColumns.size()];
			for (int i = 0; i < parameterColumns.length; i++){
				parameterColumns[i] = ((Integer) paramColumns.get(i)).intValue();
			}

			// look for a method with the same name of on with less parameters
			int validMethodIndex = -1;
			for (int i = 0; i < sortedMethods.length; i++){
				if (sortedMethods[i].getName().equals(methodName)){
					if (sortedMethods[i].getParameterTypes().length <= parameterColumns.length) {
						validMethodIndex = i;
						break;
					}
				}
			}
			if (validMethodIndex != -1){
				stmt = outputConnection.prepareStatement(outputQuery);
				int outputParameterCount = 1;
				try{
					java.sql.ParameterMetaData metaData = stmt.getParameterMetaData(); 
					outputParameterCount = metaData.getParameterCount();
				}
				// without metadata, count the '?' placeholders instead.
				catch (Exception ex){
					java.util.StringTokenizer tokens = new java.util.StringTokenizer(" " + outputQuery + " ", "?", true);
					outputParameterCount = tokens.countTokens() / 2;
				}

				// find out which output columns take results
				java.util.Vector outputColumns = new java.util.Vector();
				// For example, with outputQuery 'INSERT INTO r(id, v) VALUES (?, ?)', select 'id, price'
				// and columnMap {{1, 1}}, the method gets only price, parameter 1 takes id, and the
				// result goes to parameter 2.
				for (int i = 0; i < outputParameterCount; i++) outputColumns.add(new Integer(i));
				for (int i = 0; i < columnMap.length; i++){
					outputColumns.remove(new Integer(columnMap[i][0]-1));
				}

				// convert to an array
				int[] outputParamColumns = new int[outputColumns.size()];
				for (int i = 0; i < outputParamColumns.length; i++){
					outputParamColumns[i] = ((Integer) outputColumns.get(i)).intValue();
				}

				// found a method (that's sorted highest), pass the parameters
				Method invoker = sortedMethods[validMethodIndex];
				Class[] parameterTypes = invoker.getParameterTypes();
				int numParameters = parameterTypes.length;
				Object[] methodParams = null;
				while (resultSet.next()){
					methodParams = new Object[numParameters];
					for (int i = 0; i < methodParams.length; i++){
						// parameterColumns skips the mapped columns, so method parameter i reads
						// the i-th remaining column.
						methodParams[i] = getByType(resultSet, parameterColumns[i]+1, parameterTypes[i]);
					}
					Object result = null;
					try{
						result = invoker.invoke(instance, methodParams);
					}catch (Exception ex){
						throw new MarketStrengthJDBCException("Method " + methodName + " failed while invoking row " + resultSet.getRow() + ". Nested exception is " + ex.toString());
					}
					if (result == null){
						// set nulls for all result parameters.
						for (int i = 0; i < outputParamColumns.length; i++){
							stmt.setNull(outputParamColumns[i]+1, java.sql.Types.NULL);
						}
					}
					else{
						if (outputParamColumns.length > 1){
							// make sure it's an array
							if (result.getClass().isArray()){
								if (java.lang.reflect.Array.getLength(result) >= outputParamColumns.length){
									for (int i = 0; i < outputParamColumns.length; i++){
										stmt.setObject(outputParamColumns[i]+1, java.lang.reflect.Array.get(result, i));
									}
								}
								else throw new MarketStrengthJDBCException("Result of method " + methodName + " incompatible with output query on row " + resultSet.getRow() + " (array length and number of parameters do not match: " + java.lang.reflect.Array.getLength(result) + "<" + outputParamColumns.length + ")");
							}
							else throw new MarketStrengthJDBCException("Output query has multiple IN values but method " + methodName + " did not return an array on row " + resultSet.getRow());
						}
						else{
							stmt.setObject(outputParamColumns[0]+1, result);
						}
					}
					// set mapped columns
					for (int i = 0; i < columnMap.length; i++){
						// Set after the results. These positions were removed from outputParamColumns,
						// so mapped columns and results never share a parameter.
						stmt.setObject(columnMap[i][0], resultSet.getObject(columnMap[i][1]));
					}
					stmt.addBatch();
				}
				statement.close();
				stmt.executeBatch();
				stmt.close();
			}
			else throw new MarketStrengthJDBCException("Method " + methodName + " of " + columnCount + " or less than " + columnCount + " parameters could not be found.");
		}finally{
			try{ statement.close(); }catch(Exception e){}
			try{ resultSet.close(); }catch(Exception e){}
			try{ stmt.close(); }catch(Exception e){}
		}
	}

	public void call(String methodName, Serializable[] parameters, String updateStatement)	throws SQLException, MarketStrengthJDBCException{
		PreparedStatement stmt = null;
		try {
			// A null array counts as no arguments, so only overloads without parameters match.
			if (parameters == null) parameters = new Serializable[0];

			// look for a method with the same name of on with less parameters
			int validMethodIndex = -1;
			for (int i = 0; i < sortedMethods.length; i++){
				if (sortedMethods[i].getName().equals(methodName)){
					if (sortedMethods[i].getParameterTypes().length <= parameters.length) {
						validMethodIndex = i;
						break;
					}
				}
			}
			if (validMethodIndex != -1){
				stmt = outputConnection.prepareStatement(updateStatement);
				int outputParameterCount = 1;
				try{
					java.sql.ParameterMetaData metaData = stmt.getParameterMetaData(); 
					outputParameterCount = metaData.getParameterCount();
				}
				// without metadata, count the '?' placeholders instead.
				catch (Exception ex){
					java.util.StringTokenizer tokens = new java.util.StringTokenizer(" " + updateStatement + " ", "?", true);
					outputParameterCount = tokens.countTokens() / 2;
				}
				// found a method (that's sorted highest), pass the parameters
				Method invoker = sortedMethods[validMethodIndex];
				Class[] parameterTypes = invoker.getParameterTypes();
				int numParameters = parameterTypes.length;
				Object[] methodParams = new Object[numParameters];
				for (int i = 0; i < methodParams.length; i++){
					// The first numParameters arguments are passed, and any beyond the chosen
					// overload's count are ignored.
					methodParams[i] = parameters[i];
				}
				Object result = null;
				try{
					result = invoker.invoke(instance, methodParams);
				}catch (Exception ex){
					throw new MarketStrengthJDBCException("Method " + methodName + " failed. Nested exception is " + ex.toString());
				}
				if (result == null){
					// set nulls for all output parameters.
					for (int i = 1; i <= outputParameterCount; i++){
						stmt.setNull(i, java.sql.Types.NULL);
					}
				}
				else{
					if (outputParameterCount > 1){
						// make sure it's an array
						if (result.getClass().isArray()){
							if (java.lang.reflect.Array.getLength(result) >= outputParameterCount){
								for (int i = 0; i < outputParameterCount; i++){
									stmt.setObject(i+1, java.lang.reflect.Array.get(result, i));
								}
							}
							else throw new MarketStrengthJDBCException("Result of method " + methodName + " incompatible with output query (array length and number of parameters do not match: " + java.lang.reflect.Array.getLength(result) + "<" + outputParameterCount + ")");
						}
						else throw new MarketStrengthJDBCException("Output query has multiple IN values but method " + methodName + " did not return an array");
					}
					else{
						stmt.setObject(1, result);
					}
				}
				// Executed once, unlike the variants that batch one entry per row.
				stmt.executeUpdate();
				stmt.close();
			}
			else throw new MarketStrengthJDBCException("Method " + methodName + " of " + parameters.length + " or less than " + parameters.length + " parameters could not be found.");
		}finally{
			try{ stmt.close(); }catch(Exception e){}
		}
	}

	/**
	 * Invokes the method once per select row and returns the results in row order.
	 */
	public Serializable[] call(String methodName, String select)
	throws SQLException, MarketStrengthJDBCException{
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			statement = inputConnection.createStatement();
			resultSet = statement.executeQuery(select);
			int columnCount = resultSet.getMetaData().getColumnCount();

			// look for a method with the same name of on with less parameters
			int validMethodIndex = -1;
			for (int i = 0; i < sortedMethods.length; i++){
				if (sortedMethods[i].getName().equals(methodName)){
					if (sortedMethods[i].getParameterTypes().length <= columnCount) {
						validMethodIndex = i;
						break;
					}
				}
			}
			if (validMethodIndex != -1){
				Vector methodResult = new Vector();
				// found a method (that's sorted highest), pass the parameters
				Method invoker = sortedMethods[validMethodIndex];
				Class[] parameterTypes = invoker.getParameterTypes();
				int numParameters = parameterTypes.length;
				Object[] methodParams = null;
				while (resultSet.next()){
					methodParams = new Object[numParameters];
					for (int i = 0; i < methodParams.length; i++){
						methodParams[i] = getByType(resultSet, i+1, parameterTypes[i]);
					}
					Object result = null;
					try{
						result = invoker.invoke(instance, methodParams);
					}catch (Exception ex){
						throw new MarketStrengthJDBCException("Method " + methodName + " failed while invoking row " + resultSet.getRow() + ". Nested exception is " + ex.toString());
					}
					methodResult.addElement(result);
				}
				statement.close();
				// Null results stay as null elements. A non-null result that isn't Serializable makes
				// toArray throw ArrayStoreException.
				return (Serializable[]) methodResult.toArray(new Serializable[0]);
			}
			else throw new MarketStrengthJDBCException("Method " + methodName + " of " + columnCount + " or less than " + columnCount + " parameters could not be found.");
		}finally{
			try{ statement.close(); }catch(Exception e){}
			try{ resultSet.close(); }catch(Exception e){}
		}
	}

	/**
	 * This function sorts the methods(), returning the ones with the most parameters first.
	 */
	private Method[] getSortedMethods(){
		Method[] sortedMethods = instance.getClass().getDeclaredMethods();
		java.util.Arrays.sort(sortedMethods, new java.util.Comparator(){
			public int compare(Object o1, Object o2){
				// Sorts by descending parameter count. Arrays.sort is stable for objects, so
				// overloads of equal count keep the getDeclaredMethods order, which is not
				// specified.
				return -((Method) o1).getParameterTypes().length + ((Method) o2).getParameterTypes().length ;
			}
		});
		return sortedMethods;
	}

	/**
	 * Establishes both the input and the output connection based on the parameters passed
	 * in the constructor.
	 */
	private void establishConnections()
	throws java.lang.ClassNotFoundException, SQLException, InstantiationException, IllegalAccessException, ExceptionInInitializerError, SecurityException{
		// The driver is instantiated directly and connected without DriverManager, so it need not
		// be registered.
		if (separateConnections){
			// establish the first connection (will be established regardless)
			Driver driver = (Driver) Class.forName(inputDriverName).newInstance();
  		Properties info;
  		if (inputInfo != null) {
    		// Passing the caller's Properties as defaults keeps the user and password set below
    		// out of the caller's object. When none are given, the system properties serve as
    		// defaults.
    		info = new Properties(inputInfo);
  		}
  		else {
    		info = new Properties(System.getProperties());
  		}
			// Properties rejects null values, so a null user or password throws
			// NullPointerException, which the constructors wrap.
			info.setProperty("user", inputUser);
			info.setProperty("password", inputPassword);
			// Driver.connect returns null instead of throwing when the driver does not accept the
			// URL.
			inputConnection = driver.connect(inputURL, info);
			// establish the second connection
			Driver outputDriver = (Driver) Class.forName(outputDriverName).newInstance();
  		Properties outputProperties;
  		if (outputInfo != null) {
    		outputProperties = new Properties(outputInfo);
  		}
  		else {
    		outputProperties = new Properties(System.getProperties());
  		}
			outputProperties.setProperty("user", outputUser);
			outputProperties.setProperty("password", outputPassword);
			outputConnection = outputDriver.connect(outputURL, outputProperties);
		}
		else{
			// establish the first connection (will be established regardless)
			Driver driver = (Driver) Class.forName(inputDriverName).newInstance();
  		Properties info;
  		if (inputInfo != null) {
    		info = new Properties(inputInfo);
  		}
  		else {
    		info = new Properties(System.getProperties());
  		}
			info.setProperty("user", inputUser);
			info.setProperty("password", inputPassword);
			inputConnection = driver.connect(inputURL, info);
			// use the same connection for input and output
			outputConnection = inputConnection;
		}
	}
	
	/**
	 * Reads one column converted to the wrapper of the given parameter type.
	 */
	private Object getByType(ResultSet resultSet, int index, Class type)
	throws SQLException{
		// Primitive getters return 0 or false for SQL NULL, so nulls reach the method as zeros.
		if (type == Byte.TYPE || type == Byte.class){
			return new Byte(resultSet.getByte(index));
		}
		else if (type == Short.TYPE || type == Short.class){
			return new Short(resultSet.getShort(index));
		}
		else if (type == Integer.TYPE || type == Integer.class){
			return new Integer(resultSet.getInt(index));
		}
		else if (type == Long.TYPE || type == Long.class){
			return new Long(resultSet.getLong(index));
		}
		else if (type == Float.TYPE || type == Float.class){
			return new Float(resultSet.getFloat(index));
		}
		else if (type == Double.TYPE || type == Double.class){
			return new Double(resultSet.getDouble(index));
		}
		else if (type == Boolean.TYPE || type == Boolean.class){
			return new Boolean(resultSet.getBoolean(index));
		}
		else if (type == Character.TYPE || type == Character.class){
			String text = resultSet.getString(index);
			return new Character(text == null || text.length() == 0 ? '\0' : text.charAt(0));
		}
		else if (type.isArray()){
			// Array parameters read a SQL ARRAY column. oneSelect passes component types instead,
			// so its array parameters never get here. The driver chooses the element type of the
			// Java array (Double[] for DOUBLE PRECISION ARRAY, say), so the elements are copied
			// one by one into an array of the parameter's own type, unboxed by Array.set.
			java.sql.Array sqlArray = resultSet.getArray(index);
			// A NULL column gives a null parameter, which the method rejects.
			if (sqlArray == null) return null;
			Object elements = sqlArray.getArray();
			Object actualParam = java.lang.reflect.Array.newInstance(type.getComponentType(), java.lang.reflect.Array.getLength(elements));
			for (int j = java.lang.reflect.Array.getLength(elements); --j>=0; java.lang.reflect.Array.set(actualParam, j, java.lang.reflect.Array.get(elements, j)));
			return actualParam;
		}
		else{
			return resultSet.getObject(index);
		}
	}
}
