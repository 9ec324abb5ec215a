package syvodex.lib.finance.trading.indicators.jdbc;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ParameterMetaData;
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

import syvodex.lib.finance.trading.indicators.MeanReversion;

/** Wrapper class for {@link MeanReversion}.
 * Adds JDBC functionality. */
public class MeanReversionJDBC {
//-------------------------------------------------------
//-------------------------------------------------------
	private Connection		inputConnection,
							outputConnection;
	private Object			instance = null;
	/**
	 * When false, the output fields stay null and outputConnection is the same object as
	 * inputConnection.
	 */
	private boolean			separateConnections = false;

	private String			inputDriverName,
							inputURL,
							inputUser,
							inputPassword;
	private Properties		inputInfo;
	private String			outputDriverName,
							outputURL,
							outputUser,
							outputPassword;
	private Properties		outputInfo;
	/**
	 * Built once in the constructor and ordered by descending parameter count. All overload
	 * searches rely on this order.
	 */
	private Method[]		sortedMethods = null;
//-------------------------------------------------------
	/** Constructs a new {@code MeanReversionJDBC} with
	 * separate input and output connections.
	 * @param inputDriverName Name of the JDBC driver for the input connection.
	 *	Ex: "org.postgresql.Driver".
	 * @param inputURL URL of the database for the input connection.
	 * @param inputUser Username to authenticate to the input database.
	 * @param inputPassword Password to authenticate to the input database.
	 * @param inputInfo Connection information (default is that of System.properties).
	 * @param outputDriverName Name of the JDBC driver for the output connection.
	 * @param outputURL URL of the database for the output connection.
	 * @param outputUser Username to authenticate to the output database.
	 * @param outputPassword Password to authenticate to the output database.
	 * @param outputInfo Connection information (default is that of System.properties).
	 * @throws MeanReversionJDBCException JDBC problems.
	 * @throws SQLException Database access problems.	*/
	public MeanReversionJDBC (String inputDriverName, String inputURL,
			String inputUser, String inputPassword, Properties inputInfo,
			String outputDriverName, String outputURL, String outputUser,
			String outputPassword, Properties outputInfo) throws MeanReversionJDBCException, SQLException
	{
		// Any failure, SQLException from connect included, is rethrown as
		// MeanReversionJDBCException by the handlers below.
		try {
			separateConnections	= true;
			this.inputDriverName		= inputDriverName;
			this.inputURL				= inputURL;
			this.inputUser				= inputUser;
			this.inputPassword			= inputPassword;
			this.inputInfo				= inputInfo;
			this.outputDriverName		= outputDriverName;
			this.outputURL				= outputURL;
			this.outputUser				= outputUser;
			this.outputPassword			= outputPassword;
			this.outputInfo				= outputInfo;
			establishConnections();	// sets inputConnection and outputConnection
			instance = new MeanReversion();
			// Must follow the creation of instance, because getSortedMethods reads instance's
			// class.
			sortedMethods = getSortedMethods();
		}
		catch (ClassNotFoundException e) {						// driver problem
			// inputConnection may still be null here. The resulting exception is swallowed like
			// any close failure.
			try {inputConnection.close();}						// shut 'er down
				catch (Exception ignored) { };
			throw new MeanReversionJDBCException
				("Could not find driver. Nested exception is: "
				+e.toString());
		}
		catch (InstantiationException e) {						// driver problem
			try {inputConnection.close();}						// shut 'er down
				catch (Exception ignored) { };
			throw new MeanReversionJDBCException
				("Instantiation Exception occured while initializing the driver. "
				+"Driver doesn't implement zero-arg constructor? "
				+"Nested exception is: "+e.toString());
		}
		catch (Throwable e) {					// epic fail
			try {inputConnection.close();}		// shut 'er down!
				catch (Exception ignored) { };
			// Only this constructor can have a second, separate connection to close.
			try {outputConnection.close();}		// again
				catch (Exception ignored) { };
			throw new MeanReversionJDBCException
				("Error or exception caught while establishing JDBC "
				+"connections with the MeanReversion class. "
				+"Nested exception is: "+e.toString());
		}
	}
//-------------------------------------------------------
	/** Constructs a new {@code MeanReversionJDBC}.
	 * @param inputDriverName Name of the JDBC driver for the input connection.
	 *	Ex: "org.postgresql.Driver".
	 * @param inputURL URL of the database for the input connection.
	 * @param inputUser Username to authenticate to the input database.
	 * @param inputPassword Password to authenticate to the input database.
	 * @param inputInfo Connection information (default is that of System.properties).
	 * @throws MeanReversionJDBCException JDBC problems.
	 * @throws SQLException Database access problems.	*/
	public MeanReversionJDBC (String inputDriverName, String inputURL,
							String inputUser, String inputPassword,
							Properties inputInfo) throws SQLException, MeanReversionJDBCException
	{
		try {
			separateConnections	= false;
			this.inputDriverName		= inputDriverName;
			this.inputURL				= inputURL;
			this.inputUser				= inputUser;
			this.inputPassword			= inputPassword;
			this.inputInfo				= inputInfo;
			establishConnections();
			instance = new MeanReversion();
			sortedMethods = getSortedMethods();
		}
		catch (ClassNotFoundException e) {						// driver problem
			try {inputConnection.close();}						// shut 'er down
				catch (Exception ignored) { };
			throw new MeanReversionJDBCException
				("Could not find driver. Nested exception is: "
				+e.toString());
		}
		catch (InstantiationException e) {						// driver problem
			try {inputConnection.close();}						// shut 'er down
				catch (Exception ignored) { };
			throw new MeanReversionJDBCException
				("Instantiation Exception occured while initializing the driver. "
				+"Driver doesn't implement zero-arg constructor? "
				+"Nested exception is: "+e.toString());
		}
		catch (Throwable e) {					// epic fail
			try {inputConnection.close();}		// shut 'er down!
				catch (Exception ignored) { };
			throw new MeanReversionJDBCException
				("Error or exception caught while establishing JDBC "
				+"connections with the MeanReversion class. "
				+"Nested exception is: "+e.toString());
		}
		// establishConnections has already made both fields refer to the input connection in this
		// mode.
		this.outputConnection = this.inputConnection;
	}
//-------------------------------------------------------
	/** Retrieves current instance.
	 * @return Instance of MeanReversion. */
	public MeanReversion instance () {return (MeanReversion)instance;}
//-------------------------------------------------------
	/** Closes the connection and clears {@code MeanReversion} from memory.
	 * @return Instance. */
	public MeanReversion close () {
		// When the connection is shared, the second close acts on an already closed connection.
		// JDBC treats that as a no-op, and any exception is swallowed anyway.
		try {inputConnection.close();}
			catch (Exception e) { };
		try {outputConnection.close();}
			catch (Exception e) { };
		MeanReversion instance = (MeanReversion)this.instance;
		// After this, calls that invoke methods pass a null target and fail.
		this.instance = null;
		return instance;
	}
//-------------------------------------------------------
	/** Invokes a method once with arguments gathered from a SELECT statement.
	 * Array parameters collect the values of all rows; other parameters
	 * take the values of the first row.
	 * @param methodName The method's name.
	 * @param query The {@code SELECT} query to fetch the rows
	 * with the inputs to the method.
	 * @return The result of the method.
	 * @throws SQLException Database problems.
	 * @throws MeanReversionJDBCException Possible logic or content problems. */
	public Object oneSelect (String methodName, String query)
		throws SQLException, MeanReversionJDBCException
	{
		Object			obj = null;		// result
		Statement		st = null;		// statement
		ResultSet		rs = null; 		// result set
		try {
			st = inputConnection.createStatement();
			rs = st.executeQuery (query);
			// get the column count for the query
			int columnCount = rs.getMetaData().getColumnCount();
			// use the sorted methods we already put together
			int methodIndex = -1;	// flag
			// Walks from the end of the descending sort, so overloads are tried from fewest
			// parameters upward.
			for (int i=sortedMethods.length; --i >= 0; ) {
				if (!sortedMethods[i].getName().equals(methodName)) {continue;}
				// Because the walk is in ascending parameter count, once one overload is too large
				// for the column count, every later one is too.
				if (sortedMethods[i].getParameterTypes().length > columnCount) {break;}
				// we must make sure we do not allow multiple two-dimensional
				//	array arguments; a method with exactly one is taken right away
				Class[] params = sortedMethods[i].getParameterTypes();
				boolean hasTwoDim = false;
				for (int j=0; j<params.length; j++) {
					if (!params[j].isArray() || !params[j].getComponentType().isArray()
							|| params[j].getComponentType().getComponentType().isArray())
					{
						continue;
					}
					// hasTwoDim ends true only when exactly one parameter is a plain
					// two-dimensional array. A second one resets it and ends the scan.
					if (!hasTwoDim) {hasTwoDim = true; continue;}	// first one is okay
					hasTwoDim = false;								// second invalidates
					break;
				}
				methodIndex = i;
				// Stops at the first overload with exactly one two-dimensional parameter.
				// Otherwise methodIndex is left on the largest overload of this name that fits the
				// column count.
				if (hasTwoDim) {break;}					// good to go
			}
			// if we didn't find it (i.e. two-dimensional array was too big)
			//	then we get any which works!
			if (methodIndex < 0) {
				for (int i=0; i<sortedMethods.length; i++) {
					if (!sortedMethods[i].getName().equals(methodName)) {continue;}
					if (sortedMethods[i].getParameterTypes().length <= columnCount) {
						methodIndex = i; break;
					}
				}
			}
			if (methodIndex >= 0) {
				Method m = sortedMethods[methodIndex];
				Class[] p = m.getParameterTypes();
				int paramCount = p.length;
				// make sure the SELECT returned a row
				if (!rs.next()) {
					throw new MeanReversionJDBCException
						("The select statement didn't return any entries.");
				}
				// construct an array of the column numbers
				int twoDim = -1;			// two-dimensional parameter array
				int twoDimColumns = -1;		// num. of columns in 2D array
				Class twoDimClass = null;
				int[] columnMapping = new int[paramCount];
				ArrayList normal = new ArrayList();	// one-dimensional array params
				for (int i=0, j=0; i<paramCount; i++, j++) {	// j = column index (input)
					// Result set columns are 1-based, hence j+1.
					columnMapping[i] = j+1;		// db index = j+1
					if (!p[i].isArray()) {continue;}
					// not all arrays are two-dimensional arrays
					if (!p[i].getComponentType().isArray()) {	// regular 1D array
						normal.add (new Integer(i));	// put aside
						continue;
					}
					// make sure its only a two-dimensional array
					if (p[i].getComponentType().getComponentType().isArray()) {
						throw new MeanReversionJDBCException
							("Parameter no. "+(i+1)+" is an array of three or more "
							+"dimensions. This method will only work for method with up "
							+"to two-dimension array parameters.");
					}
					// make sure there was only one two-dimensional array
					if (twoDim >= 0) {
						throw new MeanReversionJDBCException
							("This method cannot handle methods with more than one "
							+"two-dimensional array parameters. Parameters no. "
							+(twoDim+1)+" and "+(i+1)+" are both two-dimensional arrays.");
					}
					// A two-dimensional parameter swallows every column not used by the other
					// parameters. With 3 parameters (double, double[][], int) and 6 columns, the
					// parameters take column 1, columns 2 to 5 (6-3+1 = 4 columns) and column 6.
					twoDim = i; j += columnCount - paramCount;
					twoDimColumns = columnCount-paramCount+1;
					twoDimClass = p[i].getComponentType().getComponentType();
				}
				// "arrayify" the one-dimensional ("normal") array arguments
				int[] normalNum = new int[normal.size()];
				for (int i=0; i<normal.size(); i++) {normalNum[i]=((Integer)normal.get(i)).intValue();}
				// now we need to build an object array for the parameters of the method
				Object[] data = new Object[paramCount];
				for (int i=0; i<normalNum.length; i++) {data[normalNum[i]] = new ArrayList();}
				if (twoDim >= 0) {
					// One list per column. After the conversion below, the parameter is indexed
					// [column][row], so each column becomes one inner array.
					Object ar = Array.newInstance(ArrayList.class,twoDimColumns);
					for (int i=twoDimColumns; --i >= 0; ) {
						Array.set (ar, i, new ArrayList());
					}
					data[twoDim] = ar;
				}
				// fill it up with the first row
				for (int i=0; i<paramCount; i++) {
					int j = columnMapping[i];
					if (p[i].isArray()) {								// this is an array (ArrayList, really)
						// Each of the twoDimColumns consecutive columns fills its own list.
						if (i == twoDim) {								// this is the 2-dimensional array
							for (int k=0; k<twoDimColumns; k++) {		// process each column
								ArrayList al = (ArrayList)Array.get(data[i], k);
								al.add (getByType(rs, j+k, twoDimClass));
							}
						}
						else {
							ArrayList al = (ArrayList)data[i];
							al.add (getByType(rs, j, p[i].getComponentType()));
						}
					}
					else {												// not an array
						data[i] = getByType(rs, j, p[i]);
					}
				}
				// next, we've got the extra rows
				while (rs.next()) {
					// twoDimDone true means this row's two-dimensional values are already added or
					// there are none. Scalar parameters keep the first row's values only.
					boolean twoDimDone = (twoDim < 0);	// no 2Ds means we're done
					for (int i=0; i<normalNum.length; i++) {
						int ni = normalNum[i];		// parameter index
						int j = columnMapping[ni];	// db index
						// handle the two-dimensional array (if its now)
						if (!twoDimDone && twoDim < ni) {
							twoDimDone = true;
							int tj = columnMapping[twoDim];			// db index of the 2D array
							for (int k=0; k<twoDimColumns; k++) {		// process each column
								ArrayList al = (ArrayList)Array.get(data[twoDim], k);
								al.add (getByType(rs, tj+k, twoDimClass));
							}
						}
						// add values from this row
						ArrayList al = (ArrayList)data[ni];
						al.add (getByType(rs, j, p[ni].getComponentType()));
					}
					// update the two-D array
					if (!twoDimDone) {
						int j = columnMapping[twoDim];			// db index
						for (int k=0; k<twoDimColumns; k++) {
							ArrayList al = (ArrayList)Array.get(data[twoDim] ,k);
							al.add (getByType(rs, j+k, twoDimClass));
						}
					}
				}
				// now that we have all our rows in the ArrayLists,
				//	we convert them to the appropriate arrays
				for (int i=0; i<normalNum.length; i++) {
					int ni = normalNum[i];
					ArrayList al = (ArrayList)data[ni];
					// Array.set unwraps the boxed values read by getByType into a primitive array
					// when the component type is primitive.
					Object ar = Array.newInstance(p[ni].getComponentType(),al.size());
					for (int j=al.size(); --j >= 0; ) {Array.set(ar,j,al.get(j));}
					data[ni] = ar;
				}
				if (twoDim >= 0) {
					// The component type here is itself an array type, for example double[]. ar is
					// therefore a double[twoDimColumns][] whose inner arrays are sized per row
					// count.
					Object ar = Array.newInstance(p[twoDim].getComponentType(), twoDimColumns);
					for (int i=0; i<twoDimColumns; i++) {
						ArrayList al = (ArrayList)Array.get(data[twoDim], i);
						Object innerArray = Array.newInstance(p[twoDim].getComponentType().getComponentType(),al.size());
						for (int j=al.size(); --j >= 0; ) {Array.set(innerArray,j,al.get(j));}
						Array.set(ar,i,innerArray);
					}
					data[twoDim] = ar;
				}
				// invoke the method and return the result
				obj = null;
				try {
					obj = m.invoke (instance, data);
				}
				catch (Exception e) {
					throw new MeanReversionJDBCException
						("Method "+methodName+" failed while invoking row no. "
						+rs.getRow()+". Nested exception is "+e.toString());
				}
				return obj;
			}
			else {
				throw new MeanReversionJDBCException
					("Method "+methodName+" of "+columnCount+" or less than "
					+columnCount+" parameters could not be found.");
			}
		}
		// finish up
		finally {
			// Either may still be null if the query failed. The exception is swallowed.
			try {st.close();} catch (Exception e) {};	// statement
			try {rs.close();} catch (Exception e) {};	// result set
		}
	}
//-------------------------------------------------------
	/** Automatically maps all columns IN to a method of {@code MeanReversion}
	 * and the columns OUT to an {@code INSERT} statement.
	 * @param methodName Name of the method to invoke.
	 *	This is the name of the method without the parameters.
	 * @param inputQuery The input {@code SELECT FROM} query for the parameters.
	 * @param outputQuery The output {@code UPDATE}, {@code INSERT}, or {@code DELETE} query.
	 * @throws SQLException Database problems.
	 * @throws MeanReversionJDBCException Possible logic or content problems. */
	public void call (String methodName, String inputQuery, String outputQuery)
		throws SQLException, MeanReversionJDBCException
	{
		Statement		st = null;			// statement
		ResultSet		rs = null; 			// result set
		PreparedStatement update = null;
		try {
			// first, get a resultset for the input
			st = inputConnection.createStatement();
			rs = st.executeQuery (inputQuery);
			// then get the column count for the query
			int inputColumns = rs.getMetaData().getColumnCount();
			// use the sorted methods we already put together
			int methodIndex = -1;	// flag
			// Because sortedMethods is in descending order, the first fitting match is the overload
			// with the most parameters that is not more than the column count. Any extra columns are
			// ignored.
			for (int i=0; i<sortedMethods.length; i++) {
				if (!sortedMethods[i].getName().equals(methodName)) {continue;}
				if (sortedMethods[i].getParameterTypes().length <= inputColumns) {
					methodIndex = i; break;
				}
			}
			if (methodIndex != -1) {
				update = outputConnection.prepareStatement(outputQuery);
				int outputColumns;
				try {
					ParameterMetaData pmd = update.getParameterMetaData();
					outputColumns = pmd.getParameterCount();
				}
				catch (Exception e) {
					// Used when the driver gives no parameter metadata. For " a=?, b=? " the tokenizer gives " a=", "?", ", b=", "?", " ": 5
					// tokens / 2 = 2 parameters.
					StringTokenizer tokenizer = new StringTokenizer (" "+outputQuery+" ", "?", true);	// pad so each '?' lies between tokens
					outputColumns = tokenizer.countTokens() / 2;
				}
				// now we need to build an object array for the parameters of the method
				Method m = sortedMethods[methodIndex];
				Class[] p = m.getParameterTypes();
				int numParams = p.length;
				Object[] args;
				Object o;									// object array and object
				while (rs.next()) {
					args = new Object[numParams];
					o = null;
					for (int i=0; i<numParams; i++) {
						// Parameter i reads column i+1, so only the first numParams columns are used.
						args[i] = getByType (rs, i+1, p[i]);
					}
					try {
						o = m.invoke (instance, args);	// invoke the appropriate method
					}
					catch (Exception e) {
						throw new MeanReversionJDBCException
							("Method "+methodName+" failed while invoking row "+rs.getRow()
							+". Nested exception is "+e.toString());
					}
					// A null result binds every output parameter to SQL NULL instead of failing.
					if (o == null) {						// null result returned
						for (int i=1; i<=outputColumns; i++) {
							update.setNull(i, Types.NULL);	// insert nulls
						}
					}
					else if (outputColumns > 1) {
						if (!o.getClass().isArray()) {
							throw new MeanReversionJDBCException
								("Output query has multiple IN values but method "
								+methodName+" did not return an array"
								+" on row "+rs.getRow());
						}
						// The result array may be longer than the parameter count. Elements past
						// outputColumns are ignored.
						if (Array.getLength(o) < outputColumns) {
							throw new MeanReversionJDBCException
								("Result of method "+methodName+" incompatible with output query"
								+" on row "+rs.getRow()+" (array length and number of parameters do not match: "
								+Array.getLength(o)+"<"+outputColumns+")");
						}
						for (int i=0; i<outputColumns; i++) {
							// Array.get boxes primitive elements so setObject can bind them.
							update.setObject(i+1, Array.get(o,i));
						}
					}
					else {
						// With one output parameter the whole result is bound, even when it is an
						// array.
						update.setObject(1, o);
					}
					// Rows are only sent by executeBatch after the loop. An exception on any row
					// leaves the batch unexecuted.
					update.addBatch();		// add to update batch
				}
				// close the resultset
				st.close();
				// now do bulk update
				update.executeBatch();
				update.close();
			}
			else {
				throw new MeanReversionJDBCException
					("Method "+methodName+" of "+inputColumns+" or less than "
					+inputColumns+" parameters could not be found.");
			}
		}
		finally {
			try {st.close();} catch (Exception e) {};
			try {rs.close();} catch (Exception e) {};
			try {update.close();} catch (Exception e) {};
		}
	}
//-------------------------------------------------------
	/** Automatically maps all columns IN to a method of {@code MeanReversion}
	 * and the columns OUT to an {@code INSERT} statement.
	 * @param methodName Name of the method to invoke.
	 *	This is the name of the method without the parameters.
	 * @param inputQuery The input {@code SELECT FROM} query for the parameters.
	 * @param outputQuery The output {@code UPDATE}, {@code INSERT}, or {@code DELETE} query.
	 * @param mappings Explicitly swap/replace columns from input to output.
	 * @throws SQLException Database problems.
	 * @throws MeanReversionJDBCException Possible logic or content problems. */
	public void call (String methodName, String inputQuery,
					String outputQuery, int[][] mappings)
		throws SQLException, MeanReversionJDBCException
	{
		Statement		st = null;			// statement
		ResultSet		rs = null; 			// result set
		PreparedStatement update = null;
		try {
			// if mappings was null, default to simple function above
			if (mappings == null) {
				call (methodName, inputQuery, outputQuery);
				return;
			}
			// first, get a resultset for the input
			st = inputConnection.createStatement();
			rs = st.executeQuery (inputQuery);
			// then get the column count for the query
			int inputColumns = rs.getMetaData().getColumnCount();
			// filter out the explicitly mapped input columns
			Vector vecFreeCols = new Vector();								// input columns not mapped
			for (int i=0; i<inputColumns; i++) {vecFreeCols.add (new Integer(i));}
			for (int i=0; i<mappings.length; i++) {
				// mappings[i][1] is a 1-based input column copied straight to the output. With 4 input
				// columns and {{3,2}}, the method receives columns 1, 3 and 4.
				vecFreeCols.remove (new Integer(mappings[i][1]-1));		// -1 b/c indexes start @ 1
			}
			int[] normalColumns = new int[vecFreeCols.size()];			// convert mappings out columns
			for (int i=0; i<normalColumns.length; i++) {normalColumns[i]=((Integer)vecFreeCols.get(i)).intValue();}
			// use the sorted methods we already put together
			int methodIndex = -1;	// flag for found method
			for (int i=0; i<sortedMethods.length; i++) {
				if (!sortedMethods[i].getName().equals(methodName)) {continue;}
				// The overload must fit the number of unmapped input columns, not the full column
				// count.
				if (sortedMethods[i].getParameterTypes().length <= normalColumns.length) {
					methodIndex = i; break;
				}
			}
			if (methodIndex != -1) {
				update = outputConnection.prepareStatement(outputQuery);
				int outputColumnCount;
				try {
					ParameterMetaData pmd = update.getParameterMetaData();
					outputColumnCount = pmd.getParameterCount();
				}
				catch (Exception e) {
					StringTokenizer tokenizer = new StringTokenizer (" "+outputQuery+" ", "?", true);	// pad so each '?' lies between tokens
					outputColumnCount = tokenizer.countTokens() / 2;
				}
				// get the numeric indexes of the columns NOT mapped OUT
				Vector vecFreeOutCols = new Vector();								// output columns not mapped
				for (int i=0; i<outputColumnCount; i++) {vecFreeOutCols.add (new Integer(i));}
				for (int i=0; i<mappings.length; i++) {
					// mappings[i][0] is the 1-based output parameter that receives the mapped column.
					// The result fills only the remaining parameters, in ascending order.
					vecFreeOutCols.remove (new Integer(mappings[i][0]-1));
				}
				int[] freeOutColumns = new int[vecFreeOutCols.size()];			// convert mappings out columns
				for (int i=0; i<freeOutColumns.length; i++) {freeOutColumns[i]=((Integer)vecFreeOutCols.get(i)).intValue();}
				// now we need to build an object array for the parameters of the method
				Method m = sortedMethods[methodIndex];
				Class[] p = m.getParameterTypes();
				int numFuncArgs = p.length;
				Object[] args;
				Object o;																	// object array and object
				while (rs.next()) {
					args = new Object[numFuncArgs];
					o = null;
					for (int i=0; i<numFuncArgs; i++) {
						// The i-th argument comes from the i-th unmapped input column, in ascending
						// column order.
						int j = normalColumns[i];											// index of ResultSet
						args[i] = getByType (rs, j+1, p[i]);								// ResultSet index is 1+
					}
					try {
						o = m.invoke (instance, args);										// invoke the appropriate method
					}
					catch (Exception e) {
						throw new MeanReversionJDBCException
							("Method "+methodName+" failed while invoking row "+rs.getRow()
							+". Nested exception is "+e.toString());
					}
					if (o == null) {														// null result returned
						for (int i=0; i<freeOutColumns.length; i++) {
							update.setNull(freeOutColumns[i]+1, Types.NULL);				// insert nulls
						}
					}
					else if (freeOutColumns.length > 1) {
						if (!o.getClass().isArray()) {
							throw new MeanReversionJDBCException
								("Output query has multiple IN values but method "
								+methodName+" did not return an array"
								+" on row "+rs.getRow());
						}
						if (Array.getLength(o) < freeOutColumns.length) {
							throw new MeanReversionJDBCException
								("Result of method "+methodName+" incompatible with output query"
								+" on row "+rs.getRow()+" (array length and number of parameters do not match: "
								+Array.getLength(o)+"<"+freeOutColumns.length+")");
						}
						for (int i=0; i<freeOutColumns.length; i++) {
							// Result element i goes to the i-th output parameter not named in
							// mappings.
							update.setObject(freeOutColumns[i]+1, Array.get(o,i));			// adjust for the parameter index shift
						}
					}
					else {
						update.setObject(freeOutColumns[0]+1, o);	// adjust for the parameter index shift
					}
					// now handle the free (explicitly mapped) columns
					for (int i=0; i<mappings.length; i++) {
						// Mapped values are copied with getObject, bypassing getByType's conversion.
						update.setObject (mappings[i][0],
										rs.getObject(mappings[i][1]));
					}
					update.addBatch();				// add to update batch
				}
				// close the resultset
				st.close();
				// now do bulk update
				update.executeBatch();
				update.close();
			}
			else {
				throw new MeanReversionJDBCException
					("Method "+methodName+" of "+inputColumns+" or less than "
					+inputColumns+" parameters could not be found.");
			}
		}
		finally {
			try {st.close();} catch (Exception e) {};
			try {rs.close();} catch (Exception e) {};
			try {update.close();} catch (Exception e) {};
		}
	}
//-------------------------------------------------------
	/** Directly passes scalar values through arguments,
	 * rather than relying on column mapping, and sets the
	 * return value in an output query.
	 * @param methodName Name of the method to invoke.
	 *	This is the name of the method without the parameters.
	 * @param arguments The parameters to the method.
	 * @param query The output {@code UPDATE}, {@code INSERT}, or {@code DELETE} query.
	 * @throws SQLException Database problems.
	 * @throws MeanReversionJDBCException Possible logic or content problems. */
	public void call (String methodName, Serializable[] arguments, String query)
		throws SQLException, MeanReversionJDBCException
	{
		PreparedStatement update = null;			// prepared statement
		try {
			Object			o = null;			// generic object was null;
			// resolve arguments to null
			if (arguments == null) {arguments = new Serializable[0];}
			// next, use the sorted methods we already put together to find a good one
			int methodIndex = -1;	// flag for found method
			for (int i=0; i<sortedMethods.length; i++) {
				if (!sortedMethods[i].getName().equals(methodName)) {continue;}
				// The chosen overload has the most parameters not exceeding the number of arguments
				// given.
				if (sortedMethods[i].getParameterTypes().length <= arguments.length) {
					methodIndex = i;
					break;
				}
			}
			if (methodIndex == -1) {			// didn't find it, so error
				throw new MeanReversionJDBCException
					("Method "+methodName+" of "+arguments.length+" or less than "
					+arguments.length+" parameters could not be found.");
			}
			// now, get the column count for the query
			update = outputConnection.prepareStatement(query);
			int outputColumns;
			try {
				ParameterMetaData pmd = update.getParameterMetaData();
				outputColumns = pmd.getParameterCount();
			}
			catch (Exception e) {
				StringTokenizer tokenizer = new StringTokenizer (" "+query+" ", "?", true);	// pad so each '?' lies between tokens
				outputColumns = tokenizer.countTokens() / 2;
			}
			// finally, invoke it with the data we have
			Method m = sortedMethods[methodIndex];
			Class[] parameters = m.getParameterTypes();
			int numParams = parameters.length;
			o = null;						// object was null
			Object[] mArgs = new Object[numParams];
			// Only the first numParams arguments are passed. Method.invoke unboxes wrappers for
			// primitive parameters and rejects mismatched types, which is reported as
			// MeanReversionJDBCException.
			for (int i=0; i<parameters.length; i++) {mArgs[i] = arguments[i];}
			try {
				o = m.invoke (instance, mArgs);		// invoke the appropriate method
			}
			catch (Exception e) {
				throw new MeanReversionJDBCException
					("Method "+methodName+" failed. Nested exception is "+e.toString());
			}
			// now we need to insert these results
			if (o == null) {												// null result returned
				for (int i=1; i<=outputColumns; i++) {
					update.setNull(i, Types.NULL);							// insert nulls
				}
			}
			else if (outputColumns > 1) {
				if (!o.getClass().isArray()) {
					throw new MeanReversionJDBCException
						("Output query has multiple IN values but method "
						+methodName+" did not return an array");
				}
				if (Array.getLength(o) < outputColumns) {
					throw new MeanReversionJDBCException
						("Result of method "+methodName+" incompatible with output query"
						+" (array length and number of parameters do not match: "
						+Array.getLength(o)+"<"+outputColumns+")");
				}
				for (int i=0; i<outputColumns; i++) {
					update.setObject(i+1, Array.get(o,i));
				}
			}
			else {
				update.setObject(1, o);
			}
			// insert the query
			update.executeUpdate();
			update.close();
		}
		finally {
			try {update.close();} catch (Exception e) {};
		}
	}
//-------------------------------------------------------
	/** Calls a function for each row of a query and returns the results.
	 * @param methodName Name of the method to invoke.
	 *	This is the name of the method without the parameters.
	 * @param query The {@code SELECT} query for the parameters.
	 * @return An array with all results.
	 * @throws SQLException Database problems.
	 * @throws MeanReversionJDBCException Possible logic or content problems. */
	public Serializable[] call (String methodName, String query)
		throws SQLException, MeanReversionJDBCException
	{
		Statement st = null;		// statement
		ResultSet rs = null; 		// result set
		try {
			Object			obj = null;		// generic object for results
			// make the resultset
			st = inputConnection.createStatement();
			rs = st.executeQuery (query);
			// then get the column count for the query
			int columnCount = rs.getMetaData().getColumnCount();
			// use the sorted methods we already put together
			int methodIndex = -1;	// flag
			for (int i=0; i<sortedMethods.length; i++) {
				if (!sortedMethods[i].getName().equals(methodName)) {continue;}
				if (sortedMethods[i].getParameterTypes().length <= columnCount) {
					methodIndex = i; break;
				}
			}
			if (methodIndex != -1) {
				Vector vecResults = new Vector();
				Method m = sortedMethods[methodIndex];
				Class[] p = m.getParameterTypes();
				int paramCount = p.length;
				while (rs.next()) {
					Object[] data = new Object[paramCount];
					obj = null;
					for (int i=0; i<paramCount; i++) {
						data[i] = getByType (rs, i+1, p[i]);
					}
					try {
						obj = m.invoke (instance, data);	// invoke the method
					}
					catch (Exception e) {
						throw new MeanReversionJDBCException
							("Method "+methodName+" failed while invoking row "+rs.getRow()
							+". Nested exception is "+e.toString());
					}
					vecResults.addElement (obj);
				}
				st.close();
				// Holds one entry per row, null results included. A non-null result that is not
				// Serializable fails this store.
				return (Serializable[])vecResults.toArray (new Serializable[]{});
			}
			else {
				throw new MeanReversionJDBCException
					("Method "+methodName+" of "+columnCount+" or less than "
					+columnCount+" parameters could not be found.");
			}
		}
		finally {
			try {st.close();} catch (Exception e) {};
			try {rs.close();} catch (Exception e) {};
		}
	}
//-------------------------------------------------------
//-------------------------------------------------------
	/** Sorts the declared methods of the instance by descending
	 * number of parameters. */
	private Method[] getSortedMethods () {
		// getDeclaredMethods lists only methods declared by the instance's own class, private ones
		// included, and no inherited ones.
		Method[] methods = instance.getClass().getDeclaredMethods();
		Arrays.sort
			(methods,
			new Comparator() {
				public int compare (Object o1, Object o2) {
				Method m1 = (Method)o1;
				Method m2 = (Method)o2;
					// Returns m2's count minus m1's, giving descending parameter count. Overloads
					// with equal counts keep whatever order getDeclaredMethods gave, which is
					// unspecified. Which of them is picked is therefore not fixed.
					return -m1.getParameterTypes().length
						+m2.getParameterTypes().length;
				}
			}
		);
		return methods;
	}

	/** Connects to the database.
	 * On success, sets {@link #inputConnection} and {@link #outputConnection}. */
	private void establishConnections ()
		throws ClassNotFoundException,
			SQLException,
			InstantiationException,
			IllegalAccessException,
			ExceptionInInitializerError,
			SecurityException
	{
		if (separateConnections) {
			// input connection
			Driver driver = (Driver)Class.forName(inputDriverName).newInstance();
			Properties p;
			// The caller's Properties become defaults of a new object. Setting user and password
			// below changes neither it nor the System properties.
			if (inputInfo != null) {p = new Properties(inputInfo);}	// wrap the input info w/o adding it
			else {
				// Get JDBC properties; any passed in supersede those
				p = new Properties (System.getProperties());
			}
			// Properties rejects null values, so a null user or password throws here. The
			// constructor then reports it as MeanReversionJDBCException.
			p.setProperty("user", inputUser);
			p.setProperty("password", inputPassword);
			// Driver.connect returns null for a URL the driver does not accept, and that null is
			// stored as is.
			inputConnection = driver.connect (inputURL, p);
			// output connection
			driver = (Driver)Class.forName(outputDriverName).newInstance();
			if (outputInfo != null) {p = new Properties(outputInfo);}	// wrap the output info w/o adding it
			else {
				// Get JDBC properties; any passed in supersede those
				p = new Properties (System.getProperties());
			}
			p.setProperty("user", outputUser);
			p.setProperty("password", outputPassword);
			outputConnection = driver.connect (outputURL, p);
		}
		else {	// both the same; use inputXXX because output may be null
			Driver driver = (Driver)Class.forName(inputDriverName).newInstance();
			Properties p;
			if (inputInfo != null) {p = new Properties(inputInfo);}	// wrap the input info w/o adding it
			else {
				// Get JDBC properties; any passed in supersede those
				p = new Properties (System.getProperties());
			}
			p.setProperty("user", inputUser);
			p.setProperty("password", inputPassword);
			inputConnection = driver.connect (inputURL, p);
			// Both fields then refer to one connection, so statements on either share its
			// transaction state.
			outputConnection = inputConnection;			// set to the same ref w/ input
		}
	}
//-------------------------------------------------------
	/** We have to do this because a method may have primitives as parameters
	 * and we can't call getObject() directly. */
	private Object getByType (ResultSet rs, int index, Class c)
		throws SQLException
	{
		// The primitive getters return 0 or false for SQL NULL. A NULL column therefore arrives as
		// zero even for wrapper-typed parameters.
		if (c == byte.class || c == Byte.class) {return new Byte(rs.getByte(index));}
		else if (c == short.class || c == Short.class) {return new Short(rs.getShort(index));}
		else if (c == int.class || c == Integer.class) {return new Integer(rs.getInt(index));}
		else if (c == long.class || c == Long.class) {return new Long(rs.getLong(index));}
		else if (c == float.class || c == Float.class) {return new Float(rs.getFloat(index));}
		else if (c == double.class || c == Double.class) {return new Double(rs.getDouble(index));}
		else if (c == boolean.class || c == Boolean.class) {return new Boolean(rs.getBoolean(index));}
		else if (c == char.class || c == Character.class) {String text = rs.getString(index); return new Character(text == null || text.length() == 0 ? '\0' : text.charAt(0));}
		// this is only for array columns
		else if (c.isArray()) {
			// Meant for SQL ARRAY columns. The element type of the returned Java array is chosen
			// by the driver (Double[] for DOUBLE PRECISION ARRAY, say), so the elements are copied
			// one by one into an array of the parameter's own type, unboxed by Array.set.
			java.sql.Array sqlArray = rs.getArray(index);
			// A NULL column gives a null parameter, which the method rejects.
			if (sqlArray == null) return null;
			Object elements = sqlArray.getArray();
			Object ar = Array.newInstance(c.getComponentType(),Array.getLength(elements));
			for (int j=Array.getLength(elements); --j >= 0; ) {Array.set(ar,j,Array.get(elements,j));}
			return ar;
		}
		else {
			// Any other type is passed as the driver's getObject mapping gives it. It must match
			// the parameter type or the invoke fails.
			return rs.getObject(index);
		}
	}
//-------------------------------------------------------
//-------------------------------------------------------
}
