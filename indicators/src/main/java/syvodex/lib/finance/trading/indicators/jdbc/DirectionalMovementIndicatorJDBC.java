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

import syvodex.lib.finance.trading.indicators.DirectionalMovementIndicator;

/**
 * Runs DirectionalMovementIndicator methods by name through reflection. Arguments come from SQL
 * select columns or given values, and results are written through prepared statements. Every
 * overload is resolved against sortedMethods, ordered from most to fewest parameters.
 */
public class DirectionalMovementIndicatorJDBC {

	private Connection inputConnection;
	private Connection outputConnection;
	private Object instance = null;

	private boolean separateConnections = false;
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

	private Method[] sortedMethods = null;

	/**
	 * Creates a DirectionalMovementIndicatorJDBC instance which will be
	 * bound to separate drivers for input and output, establish connections and
	 * prepare DirectionalMovementIndicator for use.
	 *
	 * @param inputDriverName Name of JDBC driver class to use for input.
	 * @param inputURL        URL of database for input.
	 * @param inputUser       User id for input database.
	 * @param inputPassword   Password for input database.
	 * @param inputInfo       Miscellaneous properties for input connection.
	 * @param outputDriverName Name of JDBC driver class to use for output.
	 * @param outputURL        URL of database for output.
	 * @param outputUser       User id for output database.
	 * @param outputPassword   Password for output database.
	 * @param outputInfo       Miscellaneous properties for output connection.
	 */
	public DirectionalMovementIndicatorJDBC(
		String inputDriverName, String inputURL, String inputUser, String inputPassword, Properties inputInfo,
		String outputDriverName, String outputURL, String outputUser, String outputPassword, Properties outputInfo)
	throws DirectionalMovementIndicatorJDBCException, SQLException {

		try {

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
			// Connections come first, then the instance. getSortedMethods reads
			// instance.getClass(), so it must run last.
			establishConnections();
			instance = new DirectionalMovementIndicator();
			sortedMethods = getSortedMethods();
		}
			catch (ClassNotFoundException e) {
				// Each driver class is loaded before its own connect, so on these failures the
				// output connection was never opened.
				try {
					inputConnection.close();
				}
					catch (Exception x) {
					}
				throw new DirectionalMovementIndicatorJDBCException("Could not find driver. Nested exception is: "+e.toString());
			}
			catch (InstantiationException e) {
				try {
					inputConnection.close();
				}
					catch (Exception x) {
					}
				throw new DirectionalMovementIndicatorJDBCException(
					"Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: "+e.toString());
			}
			catch (Throwable e) {
				// Any other failure closes whatever was opened. Closing a null or broken
				// connection throws, and that is swallowed so the original cause is reported.
				try {
					inputConnection.close();
				}
					catch (Exception x) {
					}
				try {
					outputConnection.close();
				}
					catch (Exception x) {
					}
				throw new DirectionalMovementIndicatorJDBCException(
					"Error or exception caught while establishing JDBC connections with the DirectionalMovementIndicator class. Nested exception is: "+e.toString());
			}
	}

	/**
	 * Creates a DirectionalMovementIndicatorJDBC instance which will be
	 * bound to a single driver for both input and output, establish connections
	 * and prepare DirectionalMovementIndicator for use.
	 *
	 * @param inputDriverName Name of JDBC driver class to use for input.
	 * @param inputURL        URL of database for input.
	 * @param inputUser       User id for input database.
	 * @param inputPassword   Password for input database.
	 * @param inputInfo       Miscellaneous properties for input connection.
	 */
	public DirectionalMovementIndicatorJDBC(
		String inputDriverName, String inputURL, String inputUser, String inputPassword, Properties inputInfo)
	throws SQLException, DirectionalMovementIndicatorJDBCException {

		try {

			separateConnections = false;
			this.inputDriverName = inputDriverName;
			this.inputURL = inputURL;
			this.inputUser = inputUser;
			this.inputPassword = inputPassword;
			this.inputInfo = inputInfo;
			establishConnections();
			instance = new DirectionalMovementIndicator();
			sortedMethods = getSortedMethods();
		}
			catch (ClassNotFoundException e) {
				try {
					inputConnection.close();
				}
					catch (Exception x) {
					}
				throw new DirectionalMovementIndicatorJDBCException("Could not find driver. Nested exception is: "+e.toString());
			}
			catch (InstantiationException e) {
				try {
					inputConnection.close();
				}
					catch (Exception x) {
					}
				throw new DirectionalMovementIndicatorJDBCException(
					"Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: "+e.toString());
			}
			catch (Throwable e) {
				try {
					inputConnection.close();
				}
					catch (Exception x) {
					}
				throw new DirectionalMovementIndicatorJDBCException(
					"Error or exception caught while establishing JDBC connections with the DirectionalMovementIndicator class. Nested exception is: "+e.toString());
			}
		// Both fields then refer to one connection, so close() closes it twice. The second close
		// is either a no-op or its exception is swallowed.
		outputConnection = inputConnection;
	}

	/**
	 * Gets reference to instance of the encapsulated DirectionalMovementIndicator object.
	 *
	 * @return Reference to instance of the encapsulated DirectionalMovementIndicator object.
	 */
	public DirectionalMovementIndicator instance() {

		return (DirectionalMovementIndicator)instance;
	}

	/**
	 * Closes JDBC connections, removes reference to encapsulated DirectionalMovementIndicator object
	 * from memory and gets it in order to be used without the JDBC interface.
	 *
	 * @return DirectionalMovementIndicator instance.
	 */
	public DirectionalMovementIndicator close() {

		try {
			inputConnection.close();
		}
			catch (Exception x) {
			}
		try {
			outputConnection.close();
		}
			catch (Exception x) {
			}
		// Hands the instance back and drops it here. Later calls through this wrapper invoke on
		// null and fail, and a second close returns null.
		DirectionalMovementIndicator instance = (DirectionalMovementIndicator)this.instance;
		this.instance = null;
		return instance;
	}

	/**
	 * Calls one-row output, multiple-row input DirectionalMovementIndicator method via JDBC interface. If multiple method
	 * signatures are similar, invokes the one that best matches the number of columns specified in the select statement.
	 *
	 * @param methodName     Exact name of the DirectionalMovementIndicator method to be called.
	 * @param selectStatement Select statement used to retrieve parameters for the method call.
	 *                       Every column normally serves as a parameter. Use "SELECT * FROM table",
	 *                       or "SELECT col1, col2,... colN FROM table" to ensure correct ordering
	 *                       of parameters.
	 * @return Value returned by the invoked method.
	 */
	public Object oneSelect(String methodName, String selectStatement)
	throws SQLException, DirectionalMovementIndicatorJDBCException {

		Statement selectStatementObj = null;
		ResultSet rs = null;
		try {

			selectStatementObj = inputConnection.createStatement();
			rs = selectStatementObj.executeQuery(selectStatement);
			int selectSize = rs.getMetaData().getColumnCount();
			int methodIndex = -1;
			// Scan from the fewest parameters up; stop at the first method with exactly one two-dimensional array parameter.
			for (int i=sortedMethods.length; --i>=0; ) {

				if (sortedMethods[i].getName().equals(methodName)) {

					// Methods are visited with rising parameter counts, so once one needs more
					// than selectSize columns, every remaining one does too.
					if (sortedMethods[i].getParameterTypes().length > selectSize) {
						break;
					}
					Class[] parameterTypes = sortedMethods[i].getParameterTypes();
					boolean oneMatrix = false;
					for (int j=0; j<parameterTypes.length; j++) {

						// A parameter counts only when it is exactly two-dimensional. oneMatrix ends
						// true only for a method with one such parameter; a second one resets it
						// and stops checking that method.
						if ( parameterTypes[j].isArray() && parameterTypes[j].getComponentType().isArray() && !parameterTypes[j].getComponentType().getComponentType().isArray()
						) {

							if (!oneMatrix) {
								oneMatrix = true;
							}
							else {
								oneMatrix = false;
								break;
							}
						}
					}
					// Every same-named method that fits is remembered. Without a match that has
					// exactly one two-dimensional parameter, the last one visited is used, which
					// is the fitting overload with the most parameters.
					methodIndex = i;
					if (oneMatrix) {
						break;
					}
				}
			}
			if (methodIndex < 0) {
				for (int i=0; i<sortedMethods.length; i++) {
					if (sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length <= selectSize) {
						methodIndex = i;
						break;
					}
				}
			}
			if (methodIndex < 0) {
				throw new DirectionalMovementIndicatorJDBCException("Method "+methodName+" of "+selectSize+" or less than "+selectSize+" parameters could not be found.");
			}
			Method method = sortedMethods[methodIndex];
			Class[] parameterTypes = method.getParameterTypes();
			int methodSize = parameterTypes.length;
			// An empty result set is rejected before any argument is built.
			if (!rs.next()) {
				throw new DirectionalMovementIndicatorJDBCException("The select statement didn't return any entries.");
			}
			int rs2dParamIdx = -1;
			int rs2dParamSize = -1;
			Class componentType = null;
			int[] rsParamIdxArray = new int[methodSize];
			ArrayList arrayParamIdxList = new ArrayList();
			// Maps each parameter to its first 1-based select column. Scalar and one-dimensional
			// parameters take one column each. After the two-dimensional parameter, rsIdx jumps
			// ahead so later parameters land after its block.
			for (int i=0, rsIdx=0; i<methodSize; i++, rsIdx++) {

				rsParamIdxArray[i] = rsIdx+1;
				if (parameterTypes[i].isArray()) {
					if (parameterTypes[i].getComponentType().isArray()) {
						if (parameterTypes[i].getComponentType().getComponentType().isArray()) {
							throw new DirectionalMovementIndicatorJDBCException("Parameter no. "+(i+1)+" is an array of three or more dimensions. This method will only work for method with up to two-dimension array parameters.");
						}
						if (rs2dParamIdx >= 0) {
							throw new DirectionalMovementIndicatorJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. "+(rs2dParamIdx+1)+" and "+(i+1)+" are both two-dimensional arrays.");
						}
						rs2dParamIdx = i;
						// The two-dimensional parameter takes every column that no other parameter
						// claims. With 6 columns and a method (double[] a, double[][] b, int n),
						// methodSize is 3, so b spans 6-3+1 = 4 columns (2 to 5) and n is read
						// from column 6.
						rsIdx += (selectSize - methodSize);
						rs2dParamSize = selectSize - methodSize + 1;
						componentType = parameterTypes[i].getComponentType().getComponentType();
					}
					else {
						arrayParamIdxList.add(new Integer(i));
					}
				}
			}
			int[] arrayParamIdxArray = new int[arrayParamIdxList.size()];
			for (int i=0; i<arrayParamIdxList.size(); i++) {
				arrayParamIdxArray[i] = ((Integer)arrayParamIdxList.get(i)).intValue();
			}
			Object[] actualParams = new Object[methodSize];
			for (int i=0; i<arrayParamIdxArray.length; i++) {
				actualParams[arrayParamIdxArray[i]] = new ArrayList();
			}
			if (rs2dParamIdx >= 0) {
				// An ArrayList[] of length rs2dParamSize, holding one growing list per column of
				// the two-dimensional block.
				Object array2D = Array.newInstance(ArrayList.class, rs2dParamSize);
				for (int i=rs2dParamSize; --i>=0; ) {
					Array.set(array2D, i, new ArrayList());
				}
				actualParams[rs2dParamIdx] = array2D;
			}
			for (int rsIdx=0; rsIdx<methodSize; rsIdx++) {

				int actualRsIdx = rsParamIdxArray[rsIdx];
				if (parameterTypes[rsIdx].isArray()) {
					// The two-dimensional argument is built column by column: list i collects
					// column actualRsIdx+i from every row, so the final array is indexed
					// [column][row].
					if (rsIdx == rs2dParamIdx) {
						for (int i=0; i<rs2dParamSize; i++) {
							((ArrayList)Array.get(actualParams[rsIdx], i)).add(getByType(rs, actualRsIdx+i, componentType));
						}
					}
					else {
						((ArrayList)actualParams[rsIdx]).add(getByType(rs, actualRsIdx, parameterTypes[rsIdx].getComponentType()));
					}
				}
				else {
					// Non-array parameters are read from the first row only. Later rows feed only
					// array parameters.
					actualParams[rsIdx] = getByType(rs, actualRsIdx, parameterTypes[rsIdx]);
				}
			}
			// Each further row appends one element to every one-dimensional list and one to each
			// column list of the two-dimensional parameter.
			while (rs.next()) {

				boolean added2DParam = false;
				if (rs2dParamIdx < 0) {
					added2DParam = true;
				}
				for (int j=0; j<arrayParamIdxArray.length; j++) {

					int paramIdx = arrayParamIdxArray[j];
					int actualRsIdx = rsParamIdxArray[paramIdx];
					// Reads the two-dimensional block just before the first one-dimensional
					// parameter that follows it, so columns within a row are still read left to
					// right.
					if (!added2DParam && rs2dParamIdx < paramIdx) {
						for (int i=0; i<rs2dParamSize; i++) {
							((ArrayList)Array.get(actualParams[rs2dParamIdx], i)).add(getByType(rs, (rsParamIdxArray[rs2dParamIdx])+i, componentType));
						}
						added2DParam = true;
					}
					((ArrayList)actualParams[paramIdx]).add(getByType(rs, actualRsIdx, parameterTypes[paramIdx].getComponentType()));
				}
				// Reached only when no one-dimensional parameter follows the two-dimensional one,
				// so its block is read last. Without a two-dimensional parameter added2DParam
				// starts true, so index -1 is never used.
				if (!added2DParam) {
					int rsIdx = rsParamIdxArray[rs2dParamIdx];
					for (int i=0; i<rs2dParamSize; i++) {
						((ArrayList)Array.get(actualParams[rs2dParamIdx], i)).add(getByType(rs, rsIdx+i, componentType));
					}
				}
			}
			for (int j=0; j<arrayParamIdxArray.length; j++) {

				int paramIdx = arrayParamIdxArray[j];
				ArrayList paramList = (ArrayList)actualParams[paramIdx];
				// With a primitive component type, Array.newInstance yields a primitive array and
				// Array.set unwraps the boxed values from getByType. A value of the wrong wrapper
				// type makes Array.set throw IllegalArgumentException.
				Object paramArray = Array.newInstance(parameterTypes[paramIdx].getComponentType(), paramList.size());
				for (int i=paramList.size(); --i>=0; ) {
					Array.set(paramArray, i, paramList.get(i));
				}
				actualParams[paramIdx] = paramArray;
			}
			if (rs2dParamIdx >= 0) {

				int paramIdx = rs2dParamIdx;
				// The outer array has one slot per column of the block, and each inner array holds
				// that column's values from all rows.
				Object paramArray = Array.newInstance(parameterTypes[paramIdx].getComponentType(), rs2dParamSize);
				for (int i=0; i<rs2dParamSize; i++) {
					ArrayList paramList = (ArrayList)Array.get(actualParams[paramIdx], i);
					Object innerArray = Array.newInstance(parameterTypes[paramIdx].getComponentType().getComponentType(), paramList.size());
					for (int j=paramList.size(); --j>=0; ) {
						Array.set(innerArray, j, paramList.get(j));
					}
					Array.set(paramArray, i, innerArray);
				}
				actualParams[paramIdx] = paramArray;
			}
			Object retObj = null;
			try {
				retObj = method.invoke(instance, actualParams);
			}
				catch (Exception e) {
					throw new DirectionalMovementIndicatorJDBCException("Method "+methodName+" failed while invoking row no. "+rs.getRow()+". Nested exception is "+e.toString());
				}
			return retObj;
		}
		finally {
			// Closing the statement also closes its result set. If an early failure left either
			// one null, close throws and that is swallowed.
			try {selectStatementObj.close();} catch (Exception ignored) {}
			try {rs.close();} catch (Exception ignored) {}
		}
	}

	/**
	 * Calls one-row input, one-row output DirectionalMovementIndicator method via JDBC interface. If multiple method
	 * signatures are similar, invokes the one that best matches the number of columns specified in the select statement.
	 *
	 * @param methodName      Exact name of the DirectionalMovementIndicator method to be called.
	 * @param selectStatement  Select statement used to retrieve parameters for the method call.
	 *                        Every column normally serves as a parameter. Use "SELECT * FROM table",
	 *                        or "SELECT col1, col2,... colN FROM table" to ensure correct ordering
	 *                        of parameters.
	 * @param updateStatement Prepared update statement used to store the values returned
	 *                        by the DirectionalMovementIndicator method. The statements are executed
	 *                        as a batch. If the statement has a single "?" parameter, the returned
	 *                        value is bound to it. Otherwise, the method expects the
	 *                        DirectionalMovementIndicator method to return an array whose length is at
	 *                        least the number of "?" parameters of the prepared statement.
	 */
	public void call(String methodName, String selectStatement, String updateStatement)
	throws SQLException, DirectionalMovementIndicatorJDBCException {
		Statement selectStatementObj = null;
		ResultSet rs = null;
		PreparedStatement updateStatementObj = null;
		try {

			Object retObj = null;
			selectStatementObj = inputConnection.createStatement();
			rs = selectStatementObj.executeQuery(selectStatement);
			int selectSize = rs.getMetaData().getColumnCount();

			// Find valid method.
			int methodIndex = -1;
			// sortedMethods runs from most to fewest parameters, so the first match is the overload
			// using the most columns. Surplus columns on the right are ignored.
			for (int i=0; i<sortedMethods.length; i++) {
				if (sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length <= selectSize) {
					methodIndex = i;
					break;
				}
			}
			if (methodIndex == -1) {
				throw new DirectionalMovementIndicatorJDBCException("Method "+methodName+" of "+selectSize+" or less than "+selectSize+" parameters could not be found.");
			}

			// Prepare output statement.
			updateStatementObj = outputConnection.prepareStatement(updateStatement);
			int updateSize = 1;
			// Example: " UPDATE t SET a=?, b=? WHERE id=? " splits into 7 tokens (4 text runs, 3 "?"
			// delimiters), and 7/2 = 3. The added spaces ensure a text token at both ends. A "?"
			// inside a string literal is counted as well.
			try {updateSize = updateStatementObj.getParameterMetaData().getParameterCount();} catch (Exception ignored) {updateSize = new StringTokenizer(" "+updateStatement+" ", "?", true).countTokens()/2;} // Fall back to counting the "?" placeholders.

			// Prepare other miscellaneous variables.
			Method method = sortedMethods[methodIndex];
			Class[] parameterTypes = method.getParameterTypes();
			int methodSize = parameterTypes.length;

			// Loop through input requests, call method and send to output.
			while (rs.next()) {

				Object[] actualParams = new Object[methodSize];
				retObj = null;
				for (int i=0; i<methodSize; i++) {
					actualParams[i] = getByType(rs, i+1, parameterTypes[i]);
				}
				try {
					retObj = method.invoke(instance, actualParams);
				}
					catch (Exception e) {
						throw new DirectionalMovementIndicatorJDBCException("Method "+methodName+" failed while invoking row "+rs.getRow()+". Nested exception is "+e.toString());
					}
				// A null result writes SQL NULL to every parameter of the update.
				if (retObj == null) {
					for (int i=1; i<=updateSize; i++) {
						updateStatementObj.setNull(i, Types.NULL);
					}
				}
				else if (updateSize > 1) {
					if (!retObj.getClass().isArray()) {
						throw new DirectionalMovementIndicatorJDBCException("Output query has multiple IN values but method "+methodName+" did not return an array on row "+rs.getRow());
					}
					// Array elements beyond updateSize are ignored, while a shorter array aborts the
					// whole call.
					if (Array.getLength(retObj) < updateSize) {
						throw new DirectionalMovementIndicatorJDBCException("Result of method "+methodName+" incompatible with output query on row "+rs.getRow()+" (array length and number of parameters do not match: "+Array.getLength(retObj)+"<"+updateSize+")");
					}
					for (int i=0; i<updateSize; i++) {
						updateStatementObj.setObject(i+1, Array.get(retObj, i));
					}
				}
				else {
					// With a single parameter the return value is bound as it is, even when it is an
					// array.
					updateStatementObj.setObject(1, retObj);
				}
				// Rows are only batched here, and the batch runs once after the loop. An exception on
				// any row therefore leaves every update of this call unexecuted.
				updateStatementObj.addBatch();
			}
			selectStatementObj.close();
			updateStatementObj.executeBatch();
			updateStatementObj.close();
		}
		finally {
			try {selectStatementObj.close();} catch (Exception ignored) {}
			try {rs.close();} catch (Exception ignored) {}
			try {updateStatementObj.close();} catch (Exception ignored) {}
		}
	}

	/**
	 * Calls one-row input, one-row output DirectionalMovementIndicator method via JDBC interface. If multiple method
	 * signatures are similar, invokes the one that best matches the number of columns specified in the select statement.
	 *
	 * @param methodName      Exact name of the DirectionalMovementIndicator method to be called.
	 * @param selectStatement  Select statement used to retrieve parameters for the method call.
	 *                        Every column normally serves as a parameter. Use "SELECT * FROM table",
	 *                        or "SELECT col1, col2,... colN FROM table" to ensure correct ordering
	 *                        of parameters.
	 * @param updateStatement Prepared update statement used to store the values returned
	 *                        by the DirectionalMovementIndicator method. The statements are executed
	 *                        as a batch. If a single unmapped "?" parameter remains, the returned
	 *                        value is bound to it. Otherwise, the method expects the
	 *                        DirectionalMovementIndicator method to return an array whose length is at
	 *                        least the number of unmapped "?" parameters of the prepared statement.
	 * @param outputSelectColMapping 2D-array that indicates how column IDs from the select statement
	 *                        should be used and mapped int columns specified in the update statement.
	 *                        Output parameter count = returned value count + mapped column count.
	 */
	public void call(String methodName, String selectStatement, String updateStatement, int[][] outputSelectColMapping)
	throws SQLException, DirectionalMovementIndicatorJDBCException {
		Statement selectStatementObj = null;
		ResultSet rs = null;
		PreparedStatement updateStatementObj = null;
		try {

			if (outputSelectColMapping == null) {
				call(methodName, selectStatement, updateStatement);
				return;
			}
			Object retObj = null;
			selectStatementObj = inputConnection.createStatement();
			rs = selectStatementObj.executeQuery(selectStatement);
			int originalSelectSize = rs.getMetaData().getColumnCount();

			// Select columns that are not mapped directly to the output serve as method parameters.
			Vector actualSelectPositions = new Vector();
			for (int i=0; i<originalSelectSize; i++) {
				actualSelectPositions.add(new Integer(i));
			}
			for (int i=0; i<outputSelectColMapping.length; i++) {
				// Mapping entries are {update parameter, select column}, both 1-based, and the select
				// column is removed from the argument candidates. Removing a column that is absent or
				// already removed changes nothing. Example: 4 columns and mapping {{1,1}} leave
				// 0-based positions 1, 2, 3, i.e. columns 2 to 4, as arguments.
				actualSelectPositions.remove(new Integer(outputSelectColMapping[i][1]-1));
			}
			int[] actualSelectPositionsArray = new int[actualSelectPositions.size()];
			for (int i=0; i<actualSelectPositions.size(); i++) {
				actualSelectPositionsArray[i] = ((Integer)actualSelectPositions.get(i)).intValue();
			}
			int selectSize = actualSelectPositionsArray.length;

			// Find valid method.
			int methodIndex = -1;
			for (int i=0; i<sortedMethods.length; i++) {
				if (sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length <= selectSize) {
					methodIndex = i;
					break;
				}
			}
			if (methodIndex == -1) {
				throw new DirectionalMovementIndicatorJDBCException("Method "+methodName+" of "+originalSelectSize+" or less than "+originalSelectSize+" parameters could not be found.");
			}

			// Prepare output statement.
			updateStatementObj = outputConnection.prepareStatement(updateStatement);
			int updateSize = 1;
			try {updateSize = updateStatementObj.getParameterMetaData().getParameterCount();} catch (Exception ignored) {updateSize = new StringTokenizer(" "+updateStatement+" ", "?", true).countTokens()/2;} // Fall back to counting the "?" placeholders.

			// Update parameters that are not mapped from select columns receive the method results.
			Vector actualUpdatePositions = new Vector();
			for (int i=0; i<updateSize; i++) {
				actualUpdatePositions.add(new Integer(i));
			}
			for (int i=0; i<outputSelectColMapping.length; i++) {
				// Mapped update parameters never receive method results. With 3 update parameters and
				// mapping {{1,1}}, results go to parameters 2 and 3.
				actualUpdatePositions.remove(new Integer(outputSelectColMapping[i][0]-1));
			}
			int actualUpdateSize = actualUpdatePositions.size();
			int[] actualUpdatePositionsArray = new int[actualUpdateSize];
			for (int i=0; i<actualUpdateSize; i++) {
				actualUpdatePositionsArray[i] = ((Integer)actualUpdatePositions.get(i)).intValue();
			}

			// Prepare other miscellaneous variables.
			Method method = sortedMethods[methodIndex];
			Class[] parameterTypes = method.getParameterTypes();
			int methodSize = parameterTypes.length;

			// Loop through input requests, call method and send to output.
			while (rs.next()) {

				Object[] actualParams = new Object[methodSize];
				retObj = null;
				for (int i=0; i<methodSize; i++) {
					// Positions are 0-based, hence the +1. Arguments come from the unmapped columns in
					// select order.
					actualParams[i] = getByType(rs, actualSelectPositionsArray[i]+1, parameterTypes[i]);
				}
				try {
					retObj = method.invoke(instance, actualParams);
				}
					catch (Exception e) {
						throw new DirectionalMovementIndicatorJDBCException("Method "+methodName+" failed while invoking row "+rs.getRow()+". Nested exception is "+e.toString());
					}
				if (retObj == null) {
					for (int i=0; i<actualUpdateSize; i++) {
						updateStatementObj.setNull(actualUpdatePositionsArray[i]+1, Types.NULL);
					}
				}
				else if (actualUpdateSize > 1) {
					if (!retObj.getClass().isArray()) {
						throw new DirectionalMovementIndicatorJDBCException("Output query has multiple IN values but method "+methodName+" did not return an array on row "+rs.getRow());
					}
					if (Array.getLength(retObj) < actualUpdateSize) {
						throw new DirectionalMovementIndicatorJDBCException("Result of method "+methodName+" incompatible with output query on row "+rs.getRow()+" (array length and number of parameters do not match: "+Array.getLength(retObj)+"<"+actualUpdateSize+")");
					}
					for (int i=0; i<actualUpdateSize; i++) {
						updateStatementObj.setObject(actualUpdatePositionsArray[i]+1, Array.get(retObj, i));
					}
				}
				else {
					updateStatementObj.setObject(actualUpdatePositionsArray[0]+1, retObj);
				}
				for (int i=0; i<outputSelectColMapping.length; i++) {
					// Mapped columns are copied unchanged via getObject after the results are bound.
					// Their targets never overlap the result positions because those were removed
					// above.
					updateStatementObj.setObject(outputSelectColMapping[i][0], rs.getObject(outputSelectColMapping[i][1]));
				}
				updateStatementObj.addBatch();
			}
			selectStatementObj.close();
			updateStatementObj.executeBatch();
			updateStatementObj.close();
		}
		finally {
			try {selectStatementObj.close();} catch (Exception ignored) {}
			try {rs.close();} catch (Exception ignored) {}
			try {updateStatementObj.close();} catch (Exception ignored) {}
		}
	}

	/**
	 * Calls simple one-row input, one-row output DirectionalMovementIndicator method via JDBC interface. If multiple method
	 * signatures are similar, invokes the one that best matches the number of given arguments.
	 *
	 * @param methodName     Exact name of the DirectionalMovementIndicator method to be called.
	 * @param arguments      Arguments of method call.
	 * @param updateStatement Prepared update statement used to store the values returned
	 *                       by the DirectionalMovementIndicator method. If the statement has a single
	 *                       "?" parameter, the returned value is bound to it. Otherwise, the method
	 *                       expects the DirectionalMovementIndicator method to return an array whose
	 *                       length is at least the number of "?" parameters of the prepared statement.
	 */
	public void call(String methodName, Serializable[] arguments, String updateStatement)
	throws SQLException, DirectionalMovementIndicatorJDBCException {
		PreparedStatement updateStatementObj = null;
		try {

			Object retObj = null;
			// A null argument array is treated as empty, which matches only zero-parameter methods.
			if (arguments == null) {
				arguments = new Serializable[0];
			}

			// Find valid method.
			int methodIndex = -1;
			for (int i=0; i<sortedMethods.length; i++) {
				if (sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length <= arguments.length) {
					methodIndex = i;
					break;
				}
			}
			if (methodIndex == -1) {
				throw new DirectionalMovementIndicatorJDBCException("Method "+methodName+" of "+arguments.length+" or less than "+arguments.length+" parameters could not be found.");
			}

			// Prepare output statement.
			updateStatementObj = outputConnection.prepareStatement(updateStatement);
			int updateSize = 1;
			try {updateSize = updateStatementObj.getParameterMetaData().getParameterCount();} catch (Exception ignored) {updateSize = new StringTokenizer(" "+updateStatement+" ", "?", true).countTokens()/2;} // Fall back to counting the "?" placeholders.

			// Prepare other miscellaneous variables.
			Method method = sortedMethods[methodIndex];
			Class[] parameterTypes = method.getParameterTypes();
			int methodSize = parameterTypes.length;

			// Call method and send to output.

			Object[] actualParams = new Object[methodSize];
			retObj = null;
			for (int i=0; i<methodSize; i++) {
				// Arguments past the method's parameter count are ignored. The rest are passed
				// unconverted, so their runtime types must fit the parameters or invoke fails.
				actualParams[i] = arguments[i];
			}
			try {
				retObj = method.invoke(instance, actualParams);
			}
				catch (Exception e) {
					throw new DirectionalMovementIndicatorJDBCException("Method "+methodName+" failed. Nested exception is "+e.toString());
				}
			if (retObj == null) {
				for (int i=1; i<=updateSize; i++) {
					updateStatementObj.setNull(i, Types.NULL);
				}
			}
			else if (updateSize > 1) {
				if (!retObj.getClass().isArray()) {
					throw new DirectionalMovementIndicatorJDBCException("Output query has multiple IN values but method "+methodName+" did not return an array");
				}
				if (Array.getLength(retObj) < updateSize) {
					throw new DirectionalMovementIndicatorJDBCException("Result of method "+methodName+" incompatible with output query (array length and number of parameters do not match: "+Array.getLength(retObj)+"<"+updateSize+")");
				}
				for (int i=0; i<updateSize; i++) {
					updateStatementObj.setObject(i+1, Array.get(retObj, i));
				}
			}
			else {
				updateStatementObj.setObject(1, retObj);
			}
			updateStatementObj.executeUpdate();
			updateStatementObj.close();
		}
		finally {
			try {updateStatementObj.close();} catch (Exception ignored) {}
		}
	}

	/**
	 * Calls DirectionalMovementIndicator method once per row returned by the select statement via JDBC interface
	 * and collects the results. If multiple method signatures are similar, invokes the one that best matches the
	 * number of columns specified in the select statement.
	 *
	 * @param methodName     Exact name of the DirectionalMovementIndicator method to be called.
	 * @param selectStatement Select statement used to retrieve parameters for the method call.
	 *                       Every column normally serves as a parameter. Use "SELECT * FROM table",
	 *                       or "SELECT col1, col2,... colN FROM table" to ensure correct ordering
	 *                       of parameters.
	 * @return Values returned by the method, one per row.
	 */
	public Serializable[] call(String methodName, String selectStatement)
	throws SQLException, DirectionalMovementIndicatorJDBCException {
		Statement selectStatementObj = null;
		ResultSet rs = null;
		try {

			Object retObj = null;
			selectStatementObj = inputConnection.createStatement();
			rs = selectStatementObj.executeQuery(selectStatement);
			int selectSize = rs.getMetaData().getColumnCount();

			// Find valid method.
			int methodIndex = -1;
			for (int i=0; i<sortedMethods.length; i++) {
				if (sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length <= selectSize) {
					methodIndex = i;
					break;
				}
			}
			if (methodIndex == -1) {
				throw new DirectionalMovementIndicatorJDBCException("Method "+methodName+" of "+selectSize+" or less than "+selectSize+" parameters could not be found.");
			}
			Vector results = new Vector();

			// Prepare other miscellaneous variables.
			Method method = sortedMethods[methodIndex];
			Class[] parameterTypes = method.getParameterTypes();
			int methodSize = parameterTypes.length;

			// Loop through input requests, call method.
			while (rs.next()) {

				Object[] actualParams = new Object[methodSize];
				retObj = null;
				for (int i=0; i<methodSize; i++) {
					actualParams[i] = getByType(rs, i+1, parameterTypes[i]);
				}
				try {
					retObj = method.invoke(instance, actualParams);
				}
					catch (Exception e) {
						throw new DirectionalMovementIndicatorJDBCException("Method "+methodName+" failed while invoking row "+rs.getRow()+". Nested exception is "+e.toString());
					}
				results.addElement(retObj);
			}
			selectStatementObj.close();
			// A result that is not Serializable makes toArray throw ArrayStoreException. Null results
			// stay as null entries, one per row in select order.
			return (Serializable[])(results.toArray(new Serializable[0]));
		}
		finally {
			try {selectStatementObj.close();} catch (Exception ignored) {}
			try {rs.close();} catch (Exception ignored) {}
		}
	}

	/**
	 * Sorts methods so that the method with the most parameters is placed first and the one
	 * with the least parameteres is placed last.
	 */
	private Method[] getSortedMethods() {

		// Only methods declared by DirectionalMovementIndicator itself are listed, not inherited
		// ones. This needs instance to be assigned first.
		Method[] retMethods = instance.getClass().getDeclaredMethods();
		// Arrays.sort is stable for objects, so overloads with equal parameter counts keep the
		// order from getDeclaredMethods, which is unspecified.
		Arrays.sort(retMethods, new Comparator() { // Compare in reverse order so that "largest" is in the top.

			public int compare(Object o1, Object o2) {

				// The negated difference gives descending order. Parameter counts are small, so
				// the subtraction cannot overflow.
				return -(((Method)o1).getParameterTypes().length-((Method)o2).getParameterTypes().length);
			}
		});
		return retMethods;
	}

	/**
	 * Connects to the input and output databases.
	 */
	private void establishConnections()
	throws ClassNotFoundException, SQLException, InstantiationException, IllegalAccessException, ExceptionInInitializerError, SecurityException {

		Driver driver = null;
		if (separateConnections) {

			driver = (Driver)Class.forName(inputDriverName).newInstance();
			Properties driverProps = null;
			if (inputInfo != null) {
				// Passing inputInfo as defaults leaves the caller's Properties unchanged, because
				// user and password are set on the new layer only. Without inputInfo, system
				// properties serve as the defaults. A null user or password makes setProperty
				// throw NullPointerException.
				driverProps = new Properties(inputInfo);
			}
			else {
				driverProps = new Properties(System.getProperties());
			}
			driverProps.setProperty("user", inputUser);
			driverProps.setProperty("password", inputPassword);
			inputConnection = driver.connect(inputURL, driverProps);

			driver = (Driver)Class.forName(outputDriverName).newInstance();
			driverProps = null;
			if (outputInfo != null) {
				driverProps = new Properties(outputInfo);
			}
			else {
				driverProps = new Properties(System.getProperties());
			}
			driverProps.setProperty("user", outputUser);
			driverProps.setProperty("password", outputPassword);
			outputConnection = driver.connect(outputURL, driverProps);
		}
		else {

			driver = (Driver)Class.forName(inputDriverName).newInstance();
			Properties driverProps = null;
			if (inputInfo != null) {
				driverProps = new Properties(inputInfo);
			}
			else {
				driverProps = new Properties(System.getProperties());
			}
			driverProps.setProperty("user", inputUser);
			driverProps.setProperty("password", inputPassword);
			inputConnection = driver.connect(inputURL, driverProps);
			outputConnection = inputConnection;
		}
	}

	private Object getByType(ResultSet rs, int colIndex, Class type)
	throws SQLException {

		// Primitive and wrapper types are read with the matching typed getter, which returns 0 or
		// false for SQL NULL.
		if (type == byte.class || type == Byte.class) {
			return new Byte(rs.getByte(colIndex));
		}
		else if (type == short.class || type == Short.class) {
			return new Short(rs.getShort(colIndex));
		}
		else if (type == int.class || type == Integer.class) {
			return new Integer(rs.getInt(colIndex));
		}
		else if (type == long.class || type == Long.class) {
			return new Long(rs.getLong(colIndex));
		}
		else if (type == float.class || type == Float.class) {
			return new Float(rs.getFloat(colIndex));
		}
		else if (type == double.class || type == Double.class) {
			return new Double(rs.getDouble(colIndex));
		}
		else if (type == boolean.class || type == Boolean.class) {
			return new Boolean(rs.getBoolean(colIndex));
		}
		else if (type == char.class || type == Character.class) {
			String text = rs.getString(colIndex);
			return new Character(text == null || text.length() == 0 ? '\0' : text.charAt(0));
		}
		else {
			if (type.isArray()) {
				// Array parameters are read from an SQL ARRAY column. The driver chooses the
				// element type of its Java array (Double[] for DOUBLE PRECISION ARRAY, say), so the
				// elements are copied one by one into an array of the parameter's own type, which
				// Array.set unboxes for a primitive component type. Any other type passes through
				// getObject unconverted.
				java.sql.Array sqlArray = rs.getArray(colIndex);
				// A NULL column gives a null parameter, which the method rejects.
				if (sqlArray == null) return null;
				Object elements = sqlArray.getArray();
				Object paramArray = Array.newInstance(type.getComponentType(), Array.getLength(elements));
				for (int i=Array.getLength(elements); --i>=0; ) {
					Array.set(paramArray, i, Array.get(elements, i));
				}
				return paramArray;
			}
			else {
				return rs.getObject(colIndex);
			}
		}
	}

}
