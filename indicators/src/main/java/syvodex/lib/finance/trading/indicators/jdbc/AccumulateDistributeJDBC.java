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

import syvodex.lib.finance.trading.indicators.AccumulateDistribute;

/** The <code>AccumulateDistributeJDBC</code> class uses reflection, metadata and generic JDBC calls to call methods of an <code>AccumulateDistribute</code> instance with parameters read by user defined sql <i>select</i> statements and to write the results with user defined sql statements. With <code>oneSelect</code>, array parameters are filled by pivoting the selected rows into arrays.
**/
public class AccumulateDistributeJDBC {
    // Database connections
    private Connection inputConnection;
    /**
     * With the five-argument constructor this is the same Connection object as inputConnection, so
     * closing one closes both.
     */
    private Connection outputConnection;

    // Loaded instance and connection settings
    private Object instance = null;
    private boolean separateConnections = false;
    private String inputDriverName, inputURL, inputUser, inputPassword;
    private Properties inputInfo;
    private String outputDriverName, outputURL, outputUser, outputPassword;
    private Properties outputInfo;
    /**
     * Holds the instance's declared methods sorted by descending parameter count.
     */
    private Method[] sortedMethods = null;

    /**
     * Opens one connection per side. Any failure, including SQLException, which the Throwable
     * branch catches, is rethrown as AccumulateDistributeJDBCException after closing whatever was
     * opened.
     */
    public AccumulateDistributeJDBC(String inputDriverName, String inputURL, String inputUser, String inputPassword, Properties inputInfo, String outputDriverName, String outputURL, String outputUser, String outputPassword, Properties outputInfo) throws AccumulateDistributeJDBCException, SQLException {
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
            instance = new AccumulateDistribute();
            sortedMethods = getSortedMethods();
        } catch(ClassNotFoundException e) {
            try {
                // A connection not yet opened is null. The NullPointerException from closing it is
                // absorbed by the empty catch, as is any SQLException.
                inputConnection.close();
            } catch(Exception exception) {
            }

            throw new AccumulateDistributeJDBCException("Could not find driver. Nested exception is: " + e.toString());
        } catch(java.lang.InstantiationException e) {
            try {
                inputConnection.close();
            } catch(Exception exception) {
            }

            throw new AccumulateDistributeJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: " + e.toString());
        } catch(Throwable e) {
            try {
                inputConnection.close();
            } catch(Exception exception) {
            }

            try {
                outputConnection.close();
            } catch(Exception exception) {
            }

            throw new AccumulateDistributeJDBCException("Error or exception caught while establishing JDBC connections with the AccumulateDistribute class. Nested exception is: " + e.toString());
        }
    }

    /**
     * Single-connection form: the output side reuses the input connection, so the output driver,
     * URL and credential fields stay null.
     */
    public AccumulateDistributeJDBC(String inputDriverName, String inputURL, String inputUser, String inputPassword, Properties inputInfo) throws SQLException, AccumulateDistributeJDBCException {
        try {
            separateConnections = false;
            this.inputDriverName = inputDriverName;
            this.inputURL = inputURL;
            this.inputUser = inputUser;
            this.inputPassword = inputPassword;
            this.inputInfo = inputInfo;
            establishConnections();
            instance = new AccumulateDistribute();
            sortedMethods = getSortedMethods();
        } catch(ClassNotFoundException e) {
            try {
                inputConnection.close();
            } catch(Exception exception) {
            }

            throw new AccumulateDistributeJDBCException("Could not find driver. Nested exception is: " + e.toString());
        } catch(java.lang.InstantiationException e) {
            try {
                inputConnection.close();
            } catch(Exception exception) {
            }

            throw new AccumulateDistributeJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: " + e.toString());
        } catch(Throwable e) {
            try {
                inputConnection.close();
            } catch(Exception exception) {
            }

            throw new AccumulateDistributeJDBCException("Error or exception caught while establishing JDBC connections with the AccumulateDistribute class. Nested exception is: " + e.toString());
        }

        outputConnection = inputConnection;
    }

    /** Returns a reference to the loaded <code>AccumulateDistribute</code> class.
     * @return   An <code>AccumulateDistribute</code> instance or <code>null</code> if already closed.
    **/
    public AccumulateDistribute instance() {
        // Returns null after close().
        return (AccumulateDistribute)instance;
    }

    /** Closes all database connections (if not already closed), nulls out the referenced <code>AccumulateDistribute</code> instance and returns it one last time.  A reference to the <code>AccumulateDistribute</code> instance is returned just in case you need to do anything to it before cleaning up.
     * @return   An <code>AccumulateDistribute</code> instance or <code>null</code> if already closed.
    **/
    public AccumulateDistribute close() {
        // Each close sits in its own try, so a failure on the input side still lets the output
        // side close. When both fields share one connection, the second close is a no-op, as JDBC
        // defines for an already closed Connection.
        try {
            inputConnection.close();
        } catch(Exception e) {
        }

        try {
            outputConnection.close();
        } catch(Exception e) {
        }

        // The instance is copied before the field is cleared, so the caller gets it once and later
        // calls return null.
        AccumulateDistribute instance = (AccumulateDistribute)this.instance;
        this.instance = null;
        return instance;
    }

    /** Calls a user passed method in the <code>AccumulateDistribute</code> class using the user passed <i>select</i> <code>String</code> to populate the parameters. Rows passed to an array or array of arrays parameter will be pivoted into arrays of elements.  This means you can define a single-dimension array of a given type (eg double[]) and a two-dimensional array of that type (double[][]) as a parameter and the first column will be put into the single dimension array while the rest of the columns will be put into the two-dimensional array.  Only one two-dimensional array parameter can be passed to each method.  You can of course restrict the arrays by using the <i>where</i> clause in your <i>select</i> statement.
     * @param methodName   Name of <code>AccumulateDistribute</code> method to call.
     * @param query   <i>SQL select statement</i> of values to populate parameters.
     * @return   Return value of <code>AccumulateDistribute</code> method called.
     * @exception SQLException   If <i>select</i> statement fails.
     * @exception AccumulateDistributeJDBCException   If anything else went wrong including the method was figured out but invocation failed.
    **/
    public Object oneSelect(String methodName, String query) throws SQLException, AccumulateDistributeJDBCException {
        // Declare variables
        boolean done = false;
        int index = -1, columnCount, i, j, k;
        Statement statement = null;
        Object result = null;
        ResultSet resultSet = null;

        // The finally block closes the statement and result set whether the call returns or
        // throws.
        try {
            // Create statement
            statement = inputConnection.createStatement();
            // Create result set
            resultSet = statement.executeQuery(query);
            // Get number of columns
            columnCount = resultSet.getMetaData().getColumnCount();

            // First search for a method with exactly one two-dimensional array parameter,
            // going from the fewest parameters upwards
            for(i = sortedMethods.length; --i >= 0;) {
                // Walking sortedMethods backwards visits same-named overloads from fewest to most
                // parameters.
                if(sortedMethods[i].getName().equals(methodName)) {
                    if(sortedMethods[i].getParameterTypes().length > columnCount) {
                        // Every later same-named overload has at least as many parameters, so none
                        // of them can fit the columns either.
                        break;
                    }

                    Class[] parameters = sortedMethods[i].getParameterTypes();

                    int twoDimensions = 0;

                    for(k = 0;k < parameters.length; k++) {
                        // Matches exactly two dimensions: an array of arrays of non-arrays, such
                        // as double[][] but not double[][][].
                        if(parameters[k].isArray() && parameters[k].getComponentType().isArray() && !parameters[k].getComponentType().getComponentType().isArray()) {
                            // Found two-dimensional type possibility
                            if(twoDimensions == 0) {
                                twoDimensions = 1;
                            } else {
                                // More than one two-dimensional array
                                twoDimensions = 0;
                                // A method with two such parameters does not end the search,
                                // though it still becomes the remembered candidate.
                                break;
                            }
                        }
                    }

                    // Remember the last fitting method
                    index = i;

                    // Stops at the overload with the fewest parameters that has exactly one
                    // two-dimensional parameter. If no fitting overload has one, index ends on the
                    // fitting overload with the most parameters, the last one visited.
                    if(twoDimensions != 0) {
                        break;
                    }
                }
            }

            // If no method was found then try and find a normal one
            if(index < 0) {
                // Find the matching method with the most parameters that fit
                for(i = 0;i < sortedMethods.length; i++) {
                    // Reached only when no same-named overload fits the column count. The first
                    // match in descending order is the one with the most parameters that still
                    // fit.
                    if(sortedMethods[i].getName().equals(methodName)) {
                        if(sortedMethods[i].getParameterTypes().length <= columnCount) {
                            index = i;
                            break;
                        }
                    }
                }
            }

            // Did we get anything
            if(index >= 0) {
                // Found it now get parameter types
                Method method = sortedMethods[index];
                Class[] parameterTypes = method.getParameterTypes();
                int parameterCount = parameterTypes.length;

                // Load rows
                if(!resultSet.next()) {
                    // An empty result is rejected because scalar parameters are read from the
                    // first row.
                    throw new AccumulateDistributeJDBCException("The select statement didn't return any entries.");
                }

                // Did we find any two-dimensional arrays
                int twoDimensionalIndex = -1, twoDimensionalLength = -1;

                // Array instance of the item
                Class twoDimensionalType = null;

                // Grab name and begin looping
                int[] columnNumbers = new int[parameterCount];
                java.util.ArrayList arrayParameterList = new java.util.ArrayList();

                // Each parameter takes one column in order, except that the two-dimensional
                // parameter absorbs every column the others leave over. Method selection
                // guarantees columnCount >= parameterCount, so it gets at least one column.
                // Example: with 5 columns, parameters (double[], double[][], double) give
                // columnNumbers {1, 2, 5}, and the double[][] takes columns 2, 3 and 4.
                for(i = 0, j = 0;i < parameterCount; i++, j++) {
                    // Set column to grab
                    columnNumbers[i] = j + 1;

                    // One-dimensional array parameters collect one column across all rows. They
                    // grow in an ArrayList until the row count is known.
                    if(parameterTypes[i].isArray()) {
                        // Check if its a two-dimensional array
                        if(parameterTypes[i].getComponentType().isArray()) {
                            // Check that this isn't three dimensional
                            if(parameterTypes[i].getComponentType().getComponentType().isArray()) {
                                throw new AccumulateDistributeJDBCException("Parameter no. " + (i + 1) + " is an array of three or more dimensions. This method will only work for method with up to two-dimension array parameters.");
                            }

                            // Check another two-dimensional array wasn't already found
                            if(twoDimensionalIndex >= 0) {
                                throw new AccumulateDistributeJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. " + (twoDimensionalIndex + 1) + " and " + (i + 1) + " are both two-dimensional arrays.");
                            }

                            // Store it
                            twoDimensionalIndex = i;

                            // Skip accordingly
                            j += (columnCount - parameterCount);

                            // Record how many were needed for setting size
                            twoDimensionalLength = (columnCount - parameterCount) + 1;

                            // Get type
                            twoDimensionalType = parameterTypes[i].getComponentType().getComponentType();
                        } else {
                            // Add to virtual array
                            arrayParameterList.add(new Integer(i));
                        }
                    }
                }

                // Create instances of virtual arrays
                int[] arrayParameters = new int[arrayParameterList.size()];

                for(i = 0;i < arrayParameters.length; i++) {
                    arrayParameters[i] = ((Integer)arrayParameterList.get(i)).intValue();
                }

                // Get parameters for function
                Object[] parameterInstances = new Object[parameterCount];

                // Create virtual arrays
                for(i = 0;i < arrayParameters.length; i++) {
                    parameterInstances[arrayParameters[i]] = new java.util.ArrayList();
                }

                // Create two-dimensional array if there was one
                if(twoDimensionalIndex >= 0) {
                    // Holds one list per absorbed column. Each list later becomes one inner array,
                    // so the final argument is indexed [column][row].
                    Object matrixLists = java.lang.reflect.Array.newInstance(java.util.ArrayList.class, twoDimensionalLength);

                    // Each slot needs its own list, since Array.newInstance leaves them null.
                    for(i = twoDimensionalLength; --i >= 0;) {
                        java.lang.reflect.Array.set(matrixLists, i, new java.util.ArrayList());
                    }

                    parameterInstances[twoDimensionalIndex] = matrixLists;
                }

                /* Loop through parameters passed and load straight off top
                // row of result set
                */
                for(i = 0;i < parameterCount; i++) {
                    // Get column index
                    j = columnNumbers[i];

                    // Convert type
                    if(parameterTypes[i].isArray()) {
                        // The first row seeds every list, and the loop below appends the remaining
                        // rows.
                        if(i == twoDimensionalIndex) {
                            // Load values into arrays
                            for(k = 0;k < twoDimensionalLength; k++) {
                                ((java.util.ArrayList)java.lang.reflect.Array.get(parameterInstances[i], k)).add(getByType(resultSet, j + k, twoDimensionalType));
                            }
                        } else {
                            // Load value into virtual array
                            ((java.util.ArrayList)parameterInstances[i]).add(getByType(resultSet, j, parameterTypes[i].getComponentType()));
                        }
                    } else {
                        // Scalar parameters take their value from the first row only, so the same
                        // columns in later rows are ignored.
                        parameterInstances[i] = getByType(resultSet, j, parameterTypes[i]);
                    }
                }

                // Did we find the two-dimensional array yet
                done = false;

                // Continue cycling through rows and storing primitives
                while(resultSet.next()) {
                    // Check if done with two-dimensional array yet
                    done = twoDimensionalIndex < 0;

                    // For each later row, every one-dimensional list gets one value, and each
                    // two-dimensional list gets one value exactly once. done guards that second
                    // part whether it runs inside this loop or after it. done starts true when
                    // there is no two-dimensional parameter. The lists are separate, so where in
                    // the row the two-dimensional values are appended does not change the result.
                    for(i = 0;i < arrayParameters.length; i++) {
                        // Get index of the virtual stored in list
                        k = arrayParameters[i];

                        // Get column skipping
                        j = columnNumbers[k];

                        // Go through two-dimensional array and store all info
                        if(!done && twoDimensionalIndex < k) {
                            for(int m = 0;m < twoDimensionalLength; m++) {
                                ((java.util.ArrayList)java.lang.reflect.Array.get(parameterInstances[twoDimensionalIndex], m)).add(getByType(resultSet, columnNumbers[twoDimensionalIndex] + m, twoDimensionalType));
                            }

                            // Don't allow double passes
                            done = true;
                        }

                        // Insert virtual in list
                        ((java.util.ArrayList)parameterInstances[k]).add(getByType(resultSet, j, parameterTypes[k].getComponentType()));
                    }

                    // Check to see if we can add to two-dimensional array now
                    if(!done) {
                        // Find insertion locations and set statements
                        j = columnNumbers[twoDimensionalIndex];

                        // Handle values
                        for(k = 0;k < twoDimensionalLength; k++) {
                            ((java.util.ArrayList)java.lang.reflect.Array.get(parameterInstances[twoDimensionalIndex], k)).add(getByType(resultSet, j + k, twoDimensionalType));
                        }

                        // Don't allow another pass to be done
                        done = true;
                    }
                }

                // Convert virtual arrays into real arrays
                for(i = 0;i < arrayParameters.length; i++) {
                    index = arrayParameters[i];

                    java.util.ArrayList list = (java.util.ArrayList)parameterInstances[index];
                    // Array.set unwraps and widens the boxed values from getByType, so a primitive
                    // component such as double receives plain doubles. Example: three rows give a
                    // double[] of length 3.
                    Object array = java.lang.reflect.Array.newInstance(parameterTypes[index].getComponentType(), list.size());

                    for(k = list.size(); --k >= 0;) {
                        java.lang.reflect.Array.set(array, k, list.get(k));
                    }

                    // Reusing index is harmless here because the chosen method was already taken
                    // into method.
                    parameterInstances[index] = array;
                }

                // Clean up if it was a two-dimensional array
                if(twoDimensionalIndex >= 0) {
                    // Final array instance to be
                    Object matrix = java.lang.reflect.Array.newInstance(parameterTypes[twoDimensionalIndex].getComponentType(), twoDimensionalLength);

                    // Go through two-dimensional array and convert all the
                    // primitve sub-arrays to real arrays
                    for(i = 0;i < twoDimensionalLength; i++) {
                        // Get sub-array
                        java.util.ArrayList list = (java.util.ArrayList)java.lang.reflect.Array.get(parameterInstances[twoDimensionalIndex], i);

                        // Create new instance of it
                        Object innerArray = java.lang.reflect.Array.newInstance(parameterTypes[twoDimensionalIndex].getComponentType().getComponentType(), list.size());

                        for(k = list.size(); --k >= 0;) {
                            java.lang.reflect.Array.set(innerArray, k, list.get(k));
                        }

                        // Set sub-array back in
                        java.lang.reflect.Array.set(matrix, i, innerArray);
                    }

                    // Replaces the ArrayList[] with a typed array such as double[][]. It has
                    // twoDimensionalLength inner arrays, each as long as the row count.
                    parameterInstances[twoDimensionalIndex] = matrix;
                }

                // Handle object results
                result = null;

                // Reflection failures, wrong argument types and exceptions thrown by the method
                // itself (delivered as InvocationTargetException) all surface as
                // AccumulateDistributeJDBCException.
                try {
                    // Call method
                    result = method.invoke(instance, parameterInstances);
                } catch(Exception e) {
                    // Something went wrong while building the method call
                    throw new AccumulateDistributeJDBCException("Method " + methodName + " failed while invoking row no. " + resultSet.getRow() + ". Nested exception is " + e.toString());
                }

                // Return result
                return(result);
            }

            // If it got all the way here throw exception
            throw new AccumulateDistributeJDBCException("Method " + methodName + " of " + columnCount + " or less than " + columnCount + " parameters could not be found.");
        } finally {
            // Always close statement and result set
            try {
                // statement or resultSet may still be null if creating them failed. The empty
                // catches absorb that and let the second close run.
                statement.close();
            } catch(Exception e) {
            }

            try {
                resultSet.close();
            } catch(Exception e) {
            }
        }
    }

    /** Calls a user passed method in the <code>AccumulateDistribute</code> class once per row of the user passed <i>select</i> <code>String</code>, populating the parameters from the columns of that row, and executes a user passed <i>insert statement</i> populating the values using the objects returned from the callee method invocation.  The insert statements are executed as a batch.  You can of course restrict the rows by using the <i>where</i> clause in your <i>select</i> statement.
     * @param methodName   Name of <code>AccumulateDistribute</code> method to call.
     * @param inputQuery   <i>SQL select statement</i> of values to populate parameters.
     * @param outputQuery   Any valid <i>SQL insert statement</i>.
     * @exception SQLException   If <i>select</i> statement fails.
     * @exception AccumulateDistributeJDBCException   If anything else went wrong including the method was figured out but invocation failed.
    **/
    public void call(String methodName, String inputQuery, String outputQuery) throws SQLException, AccumulateDistributeJDBCException {
        Statement statement = null;
        ResultSet resultSet = null;
        PreparedStatement outputStatement = null;
        try {
            int i, index = -1, columnCount, count;

            // Create statement and go find all columns
            statement = inputConnection.createStatement();
            // Columns 1 to parameterCount feed the parameters in order, and any columns beyond those
            // are ignored.
            resultSet = statement.executeQuery(inputQuery);
            columnCount = resultSet.getMetaData().getColumnCount();

            // Find the matching method with the most parameters that fit
            for(i = 0;i < sortedMethods.length; i++) {
                if(sortedMethods[i].getName().equals(methodName)) {
                    // Same rule as the other calls: the first match in descending order is the
                    // overload with the most parameters that still fit.
                    if(sortedMethods[i].getParameterTypes().length <= columnCount) {
                        index = i;
                        break;
                    }
                }
            }

            // Did we get anything
            if(index != -1) {
                // Prepare output statement and go find out how many in values
                // it has
                outputStatement = outputConnection.prepareStatement(outputQuery);

                // PreparedStatement.getParameterMetaData counts the statement's parameters. A driver
                // that does not support it throws, and any such exception falls back to counting '?'
                // characters. Padding with spaces keeps the query from starting or ending with '?', so
                // n markers give n + 1 text tokens plus n delimiter tokens. Example: "insert into t
                // values(?,?)" yields 5 tokens, and 5 / 2 = 2. Adjacent markers such as "??" still
                // count as two, and a '?' inside a string literal is counted too.
                try {
                    // Try and retrieve via meta-data
                    count = outputStatement.getParameterMetaData().getParameterCount();
                } catch(Exception e) {
                    // Ok metadata on prepared statement was not available.
                    // Fallback on parsing the output query and counting the
                    // number of in/out values
                    java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(" " + outputQuery + " ", "?", true);

                    /*
                     * The output query is broken into alternating
                     * queries:inValue:query:inValue blocks which get
                     * interleaved then skipped.
                    */
                    count = tokenizer.countTokens() / 2;
                }

                // Found it now get parameter types
                Method method = sortedMethods[index];
                Class[] parameterTypes = method.getParameterTypes();
                Object result;
                int parameterCount = parameterTypes.length;

                // Get parameters for function
                Object[] parameterInstances;

                // Retrieve rows
                while(resultSet.next()) {
                    // A fresh argument array is built per row, and each row adds one batch entry. The
                    // batch runs only after the input is exhausted, so an exception on any row leaves
                    // the batch unexecuted.
                    parameterInstances = new Object[parameterCount];

                    /* Loop through parameters passed and load straight off top
                     * row of result set
                    */
                    for(i = 0;i < parameterCount; i++) {
                        // getByType converts each column to the declared parameter type. An array
                        // parameter here expects an SQL ARRAY column, unlike oneSelect, which pivots
                        // rows.
                        parameterInstances[i] = getByType(resultSet, i + 1, parameterTypes[i]);
                    }

                    try {
                        // Call method
                        result = method.invoke(instance, parameterInstances);
                    } catch(Exception e) {
                        // Something went wrong while building the method call
                        throw new AccumulateDistributeJDBCException("Method " + methodName + " failed while invoking row " + resultSet.getRow() + ". Nested exception is " + e.toString());
                    }

                    // Handle object results
                    if(result == null) {
                        // A null result binds SQL NULL to every output parameter. Otherwise, with one
                        // parameter, the whole result is bound as a single object even when it is an
                        // array.
                        for(i = 1;i <= count; i++) {
                            outputStatement.setNull(i, java.sql.Types.NULL);
                        }
                    } else {
                        // Check to see if method returned multiple values and
                        // skip accordingly
                        if(count > 1) {
                            // Multiple values were returned so set skip value
                            if(result.getClass().isArray()) {
                                // With several output parameters, the result must be an array at least
                                // that long. Element i goes to parameter i + 1, and extra elements are
                                // dropped. Example: 3 markers and a double[4] bind the first three
                                // values.
                                if(java.lang.reflect.Array.getLength(result) >= count) {
                                    for(i = 0;i < count; i++) {
                                        outputStatement.setObject(i + 1, java.lang.reflect.Array.get(result, i));
                                    }
                                } else {
                                    throw new AccumulateDistributeJDBCException("Result of method " + methodName + " incompatible with output query on row " + resultSet.getRow() + " (array length and number of parameters do not match: " + java.lang.reflect.Array.getLength(result) + "<" + count + ")");
                                }
                            } else {
                                // Output query had multiple in ? ..
                                throw new AccumulateDistributeJDBCException("Output query has multiple IN values but method " + methodName + " did not return an array on row " + resultSet.getRow());
                            }
                        } else {
                            // Insert regular result
                            outputStatement.setObject(1, result);
                        }
                    }

                    // Add to batch
                    outputStatement.addBatch();
                }

                // Close input statement and result set
                statement.close();

                // Execute batch
                outputStatement.executeBatch();

                // Close output statement
                outputStatement.close();
            } else {
                // If it got all the way here throw exception
                throw new AccumulateDistributeJDBCException("Method " + methodName + " of " + columnCount + " or less than " + columnCount + " parameters could not be found.");
            }
        } finally {
            try { statement.close(); } catch(Exception e) { }
            try { resultSet.close(); } catch(Exception e) { }
            try { outputStatement.close(); } catch(Exception e) { }
        }
    }

    /** Calls a user passed method in the <code>AccumulateDistribute</code> class once per row of the user passed <i>select</i> <code>String</code>, populating the parameters from the unmapped columns of that row, and executes a user passed <i>insert statement</i> populating the values using the objects returned from the callee method invocation.  Furthermore you can pass a mapping array to allow interleaving of data from the input result set into the output prepared statement.  Mappings are denoted in pairs in a two dimensional array.
     * @param methodName   Name of <code>AccumulateDistribute</code> method to call.
     * @param inputQuery   <i>SQL select statement</i> of values to populate parameters.
     * @param outputQuery   Any valid <i>SQL insert statement</i>.
     * @param columnMap   Pairs of {output parameter index, input column index} (1-based) copied directly from each input row into the output statement; pass null for no mapping.
     * @exception SQLException   If <i>select</i> statement fails.
     * @exception AccumulateDistributeJDBCException   If anything else went wrong including the method was figured out but invocation failed.
    **/
    public void call(String methodName, String inputQuery, String outputQuery, int[][] columnMap) throws SQLException, AccumulateDistributeJDBCException {
        Statement statement = null;
        ResultSet resultSet = null;
        PreparedStatement outputStatement = null;
        try {
            // Reduce to call if null
            if(columnMap == null) {
                // A null map means no interleaving, which is exactly the three-argument call.
                call(methodName, inputQuery, outputQuery);
                return;
            }

            // Declare declarations
            int i, index = -1, columnCount, count;

            // Create statement and go find all columns
            statement = inputConnection.createStatement();
            resultSet = statement.executeQuery(inputQuery);
            columnCount = resultSet.getMetaData().getColumnCount();

            // Load entire input
            java.util.Vector vector = new java.util.Vector();

            // Indexes here are 0-based, while columnMap holds 1-based column numbers.
            for(i = 0;i < columnCount; i++) {
                vector.add(new Integer(i));
            }

            // Now iterate through mapping and decide which ones to remove
            for(i = 0;i < columnMap.length; i++) {
                // The Integer wrapper makes this remove(Object), which deletes the matching value
                // rather than the element at that position. Duplicate or out-of-range column numbers
                // simply find nothing. Example: 4 columns and map {{1, 3}} leave inputIndexes {0, 1,
                // 3}, so the parameters read columns 1, 2 and 4.
                vector.remove(new Integer(columnMap[i][1] - 1));
            }

            // Get input list of integers
            int[] inputIndexes = new int[vector.size()];

            for(i = 0;i < inputIndexes.length; i++) {
                inputIndexes[i] = ((Integer)vector.get(i)).intValue();
            }

            // Find the matching method with the most parameters
            // that can fit into the number of fields passed
            for(i = 0;i < sortedMethods.length; i++) {
                if(sortedMethods[i].getName().equals(methodName)) {
                    // Only unmapped columns count toward the parameters that can fit.
                    if(sortedMethods[i].getParameterTypes().length <= inputIndexes.length) {
                        index = i;
                        break;
                    }
                }
            }

            // Did we get anything
            if(index != -1) {
                // Prepare output statement and go find out how many in values
                // it has
                outputStatement = outputConnection.prepareStatement(outputQuery);

                try {
                    // Try and retrieve via meta-data
                    count = outputStatement.getParameterMetaData().getParameterCount();
                } catch(Exception e) {
                    // Ok metadata on prepared statement was not available.
                    // Fallback on parsing the output query and counting the
                    // number of in/out values
                    java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(" " + outputQuery + " ", "?", true);

                    /*
                     * The output query is broken into alternating
                     * queries:inValue:query:inValue blocks which get
                     * interleaved then skipped.
                    */
                    count = tokenizer.countTokens() / 2;
                }

                // Now load up the out fields
                vector = new java.util.Vector();

                // Output parameters use the same 0-based scheme. Mapped ones are removed, so the
                // method result fills only the rest, in ascending order. Example: 3 markers and map
                // {{1, 3}} leave outputIndexes {1, 2}, so result elements 0 and 1 go to parameters 2
                // and 3.
                for(i = 0;i < count; i++) {
                    vector.add(new Integer(i));
                }

                // Now remove all the out fields that are supposed to receive information
                for(i = 0;i < columnMap.length; i++) {
                    vector.remove(new Integer(columnMap[i][0] - 1));
                }

                // Get output list of integers
                int[] outputIndexes = new int[vector.size()];

                for(i = 0;i < outputIndexes.length; i++) {
                    outputIndexes[i] = ((Integer)vector.get(i)).intValue();
                }

                // From here on in outputIndexes is used to determine parameters to place information

                // Found it now get parameter types
                Method method = sortedMethods[index];
                Class[] parameterTypes = method.getParameterTypes();
                Object result;
                int parameterCount = parameterTypes.length;

                // Get parameters for function
                Object[] parameterInstances;

                // Retrieve rows
                while(resultSet.next()) {
                    parameterInstances = new Object[parameterCount];

                    /* Loop through parameters passed and load straight off top
                     * row of result set
                    */
                    for(i = 0;i < parameterCount; i++) {
                        // The i-th parameter reads the i-th unmapped column. Unmapped columns beyond
                        // parameterCount are ignored.
                        parameterInstances[i] = getByType(resultSet, inputIndexes[i] + 1, parameterTypes[i]);
                    }

                    try {
                        // Call method
                        result = method.invoke(instance, parameterInstances);
                    } catch(Exception e) {
                        // Something went wrong while building the method call
                        throw new AccumulateDistributeJDBCException("Method " + methodName + " failed while invoking row " + resultSet.getRow() + ". Nested exception is " + e.toString());
                    }

                    // Handle object results
                    if(result == null) {
                        // A null result binds SQL NULL only to the unmapped output parameters. The
                        // mapped ones are still filled from the input row below.
                        for(i = 0;i < outputIndexes.length; i++) {
                            outputStatement.setNull(outputIndexes[i] + 1, java.sql.Types.NULL);
                        }
                    } else {
                        // Check to see if method returned multiple values and
                        // skip accordingly
                        if(outputIndexes.length > 1) {
                            // Multiple values were returned so set skip value
                            if(result.getClass().isArray()) {
                                // Same array rule as the three-argument call, measured against the
                                // unmapped parameters: element i goes to outputIndexes[i] + 1.
                                if(java.lang.reflect.Array.getLength(result) >= outputIndexes.length) {
                                    for(i = 0;i < outputIndexes.length; i++) {
                                        outputStatement.setObject(outputIndexes[i] + 1, java.lang.reflect.Array.get(result, i));
                                    }
                                } else {
                                    throw new AccumulateDistributeJDBCException("Result of method " + methodName + " incompatible with output query on row " + resultSet.getRow() + " (array length and number of parameters do not match: " + java.lang.reflect.Array.getLength(result) + "<" + outputIndexes.length + ")");
                                }
                            } else {
                                // Output query had multiple in ? ..
                                throw new AccumulateDistributeJDBCException("Output query has multiple IN values but method " + methodName + " did not return an array on row " + resultSet.getRow());
                            }
                        } else {
                            // Insert regular result
                            outputStatement.setObject(outputIndexes[0] + 1, result);
                        }
                    }

                    // Handle in values from select statement
                    for(i = 0;i < columnMap.length; i++) {
                        // Copy the mapped input column into the output parameter
                        outputStatement.setObject(columnMap[i][0], resultSet.getObject(columnMap[i][1]));
                    }

                    // Add to batch
                    outputStatement.addBatch();
                }

                // Close input statement and result set
                statement.close();

                // Execute batch
                outputStatement.executeBatch();

                // Close output statement
                outputStatement.close();
            } else {
                // If it got all the way here throw exception
                throw new AccumulateDistributeJDBCException("Method " + methodName + " of " + columnCount + " or less than " + columnCount + " parameters could not be found.");
            }
        } finally {
            try { statement.close(); } catch(Exception e) { }
            try { resultSet.close(); } catch(Exception e) { }
            try { outputStatement.close(); } catch(Exception e) { }
        }
    }

    /** Calls a user passed method in the <code>AccumulateDistribute</code> class once using the user passed array <code>arguments</code> to populate the parameters, executes a user passed <i>update statement</i> and populates the values using the object returned from the callee method invocation.<br><br><i>This method is for calling a single row or scalar values.</i>
     * @param methodName   Name of <code>AccumulateDistribute</code> method to call.
     * @param arguments   Array of values to use to populate parameters.
     * @param query   Any valid <i>update</i> sql statement with parameters denoted by <i>?</i> inside.
     * @exception SQLException   If the statement fails.
     * @exception AccumulateDistributeJDBCException   If anything else went wrong including the method was figured out but invocation failed.
    **/
    public void call(String methodName, Serializable[] arguments, String query) throws SQLException, AccumulateDistributeJDBCException {
        PreparedStatement statement = null;
        try {
            Object object;
            int i, index = -1, columnCount;

            // Handle in values
            if(arguments == null) {
                // A null argument array is treated as empty, so only a zero-parameter overload can
                // match.
                arguments = new Serializable[0];
            }

            // Find the matching method with the most parameters that fit
            for(i = 0;i < sortedMethods.length; i++) {
                if(sortedMethods[i].getName().equals(methodName)) {
                    // Selection counts the supplied arguments instead of columns. Arguments beyond the
                    // chosen overload's parameter count are not passed.
                    if(sortedMethods[i].getParameterTypes().length <= arguments.length) {
                        index = i;
                        break;
                    }
                }
            }

            // Did we get anything
            if(index != -1) {
                // Prepare output statement and go find out how many in values
                // it has
                statement = outputConnection.prepareStatement(query);

                // Same parameter-count detection as the batch calls: metadata first, then counting '?'
                // markers.
                try {
                    // Try and retrieve via metadata
                    columnCount = statement.getParameterMetaData().getParameterCount();
                } catch(Exception e) {
                    // Ok metadata on prepared statement was not available.
                    // Fallback on parsing the output query and counting the
                    // number of in/out values
                    java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(" " + query + " ", "?", true);

                    /*
                     * The output query is broken into alternating
                     * queries:inValue:query:inValue blocks which get
                     * interleaved then skipped.
                    */
                    columnCount = tokenizer.countTokens() / 2;
                }

                // Get parameter types
                Method method = sortedMethods[index];
                Class[] parameterTypes = method.getParameterTypes();

                // Handle in values
                object = null;

                Object[] o = new Object[parameterTypes.length];

                // Create object array
                for(i = 0;i < parameterTypes.length; i++) {
                    // Arguments are passed as given, with no conversion through getByType.
                    // Method.invoke unwraps boxed values for primitive parameters and rejects
                    // mismatched types, which the catch below wraps.
                    o[i] = arguments[i];
                }

                try {
                    // Call method
                    object = method.invoke(instance, o);
                } catch(Exception e) {
                    // Something went wrong while building the method call
                    throw new AccumulateDistributeJDBCException("Method " + methodName + " failed. Nested exception is " + e.toString());
                }

                // Handle object results
                if(object == null) {
                    // Binding follows the same rules as the batch calls, but the statement runs once,
                    // through executeUpdate.
                    for(i = 1;i <= columnCount; i++) {
                        statement.setNull(i, java.sql.Types.NULL);
                    }
                } else {
                    // Check to see if method returned multiple values and
                    // skip accordingly
                    if(columnCount > 1) {
                        // Multiple values were returned so set skip value
                        if(object.getClass().isArray()) {
                            if(java.lang.reflect.Array.getLength(object) >= columnCount) {
                                for(i = 0;i < columnCount; i++) {
                                    statement.setObject(i + 1, java.lang.reflect.Array.get(object, i));
                                }
                            } else {
                                throw new AccumulateDistributeJDBCException("Result of method " + methodName + " incompatible with output query (array length and number of parameters do not match: " + java.lang.reflect.Array.getLength(object) + "<" + columnCount + ")");
                            }
                        } else {
                            // Output query had multiple in ? ..
                            throw new AccumulateDistributeJDBCException("Output query has multiple IN values but method " + methodName + " did not return an array");
                        }
                    } else {
                        // Insert regular result
                        statement.setObject(1, object);
                    }
                }

                // Execute update
                statement.executeUpdate();

                // Close output statement
                statement.close();
            } else {
                // If it got all the way here throw exception
                throw new AccumulateDistributeJDBCException("Method " + methodName + " of " + arguments.length + " or less than " + arguments.length + " parameters could not be found.");
            }
        } finally {
            try { statement.close(); } catch(Exception e) { }
        }
    }

    /** Calls a user passed method in the <code>AccumulateDistribute</code> class once per row of the user passed <i>select</i> <code>String</code>, populating the parameters from the columns of that row, and returns the array of all the objects returned by the <code>AccumulateDistribute</code> method.  You can of course restrict the rows by using the <i>where</i> clause in your <i>select</i> statement.  Elements of the returned array are <code>null</code> where the method returned <code>null</code>.<br><br><i>This method is for "select ... from" calls where the results returned only affect the object's instance.</i>
     * @param methodName   Name of <code>AccumulateDistribute</code> method to call.
     * @param query   Any valid <i>SQL select</i> statement to populate parameters with.
     * @return array of <code>Object</code> values returned by callee method.
     * @exception SQLException   If <i>select</i> statement fails.
     * @exception AccumulateDistributeJDBCException   If anything else went wrong including the method was figured out but invocation failed.
    **/
    public Serializable[] call(String methodName, String query) throws SQLException, AccumulateDistributeJDBCException {
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            // Declare declarations
            int i, index = -1, columnCount;

            // Get number of columns
            statement = inputConnection.createStatement();
            // Column i feeds parameter i, as in the three-argument call, and no output statement is
            // involved.
            resultSet = statement.executeQuery(query);
            columnCount = resultSet.getMetaData().getColumnCount();

            // Find the matching method with the most parameters that fit
            for(i = 0;i < sortedMethods.length; i++) {
                if(sortedMethods[i].getName().equals(methodName)) {
                    if(sortedMethods[i].getParameterTypes().length <= columnCount) {
                        index = i;
                        break;
                    }
                }
            }

            // Did we get anything
            if(index != -1) {
                // Create a vector for results
                java.util.Vector vector = new java.util.Vector();

                // Found it now get parameter types
                Method method = sortedMethods[index];
                Class[] parameterTypes = method.getParameterTypes();
                Object result;
                int parameterCount = parameterTypes.length;

                // Get parameters for function
                Object[] parameterInstances;

                // Retrieve rows
                while(resultSet.next()) {
                    // Results collect in row order, one element per row, including null.
                    parameterInstances = new Object[parameterCount];

                    /* Loop through parameters passed and load straight off top
                     * row of result set
                    */
                    for(i = 0;i < parameterCount; i++) {
                        parameterInstances[i] = getByType(resultSet, i + 1, parameterTypes[i]);
                    }

                    // Each result ends up in a Serializable[], so the method must return a
                    // Serializable value or null. Anything else raises ArrayStoreException at the
                    // final toArray.
                    try {
                        // Call method
                        result = method.invoke(instance, parameterInstances);
                    } catch(Exception e) {
                        // Something went wrong while building the method call
                        throw new AccumulateDistributeJDBCException("Method " + methodName + " failed while invoking row " + resultSet.getRow() + ". Nested exception is " + e.toString());
                    }

                    // Add to results list
                    vector.addElement(result);
                }

                // Close input statement and result set
                statement.close();

                // Return as array
                return((Serializable[])vector.toArray(new Serializable[0]));
            } else {
                // If it got all the way here throw exception
                throw new AccumulateDistributeJDBCException("Method " + methodName + " of " + columnCount + " or less than " + columnCount + " parameters could not be found.");
            }
        } finally {
            try { statement.close(); } catch(Exception e) { }
            try { resultSet.close(); } catch(Exception e) { }
        }
    }

    // Return methods sorted by parameter count, most parameters first
    private Method[] getSortedMethods() {
        // getDeclaredMethods lists this class's own methods at every access level but none it
        // inherits. A private method can be matched by name like any other, and then fails at
        // invoke with IllegalAccessException.
        Method[] methods = instance.getClass().getDeclaredMethods();

        // Every lookup by name relies on this order. Forward scans reach an overload with more
        // parameters first, and backward scans reach one with fewer first. Arrays.sort on objects
        // is stable, so overloads with equal counts keep the getDeclaredMethods order, which the
        // JVM does not specify.
        java.util.Arrays.sort(methods, new java.util.Comparator() {
            public int compare (Object o1, Object o2) {
                // Sorts by descending parameter count. Example: overloads with 1, 3 and 2
                // parameters sort to 3, 2, 1. The subtraction cannot overflow because a Java
                // method has at most 255 parameters.
                return(-(((Method)o1).getParameterTypes().length) + (((Method)o2).getParameterTypes().length));
            }
        });

        return methods;
    }

    // Private method for creating connections because its used by more than one constructor
    private void establishConnections() throws ClassNotFoundException, SQLException, java.lang.InstantiationException, IllegalAccessException, ExceptionInInitializerError, SecurityException {
        // Drivers are instantiated directly and asked to connect, without DriverManager, so each
        // needs a public no-argument constructor.
        if(separateConnections) {
            // Open separate input and output connections
            // Instantiate class via reflection
            Class driverClass = Class.forName(inputDriverName);
            Driver inputDriver = (Driver)(driverClass.newInstance());

            // Get properties and set user and password
            Properties properties;

            if(inputInfo != null) {
                // The caller's Properties become defaults of a fresh object, so setting user and
                // password below never modifies it. Without caller properties, system properties
                // serve as the defaults.
                properties = new Properties(inputInfo);
            } else {
                properties = new Properties(System.getProperties());
            }

            // Properties.setProperty rejects null values with NullPointerException, so user and
            // password must be non-null.
            properties.setProperty("user", inputUser);
            properties.setProperty("password", inputPassword);

            // Open connection
            inputConnection = inputDriver.connect(inputURL, properties);

            // Instantiate output class via reflection
            driverClass = Class.forName(outputDriverName);
            // The output driver loads only after the input connection is open. A failure here
            // therefore leaves an open input connection and a null output one for the constructor
            // to close.
            Driver outputDriver = (Driver)(driverClass.newInstance());

            // Get properties and set user and password
            Properties outProperties;

            if(outputInfo != null) {
                outProperties = new Properties(outputInfo);
            } else {
                outProperties = new Properties(System.getProperties());
            }

            outProperties.setProperty("user", outputUser);
            outProperties.setProperty("password", outputPassword);

            // Open connection
            outputConnection = outputDriver.connect(outputURL, outProperties);
        } else {
            // Use same connection for both input and output
            // Instantiate class via reflection
            Class driverClass = Class.forName(inputDriverName);
            Driver inputDriver = (Driver)(driverClass.newInstance());

            // Get properties and set user and password
            Properties properties;

            if(inputInfo != null) {
                properties = new Properties(inputInfo);
            } else {
                properties = new Properties(System.getProperties());
            }

            properties.setProperty("user", inputUser);
            properties.setProperty("password", inputPassword);

            // Open connection
            inputConnection = inputDriver.connect(inputURL, properties);
            // In single-connection mode, both fields refer to one Connection.
            outputConnection = inputConnection;
        }
    }

    // Converts a value of the specific column from a result set by the type
    private Object getByType(ResultSet set, int column, Class type) throws SQLException {
        Object value;

        // Convert type
        if(type == Byte.TYPE || type == Byte.class) {
            // Numeric and boolean getters return 0 or false for SQL NULL. A NULL column therefore
            // never arrives as null here, even for wrapper types such as Double.
            value = new Byte(set.getByte(column));
        } else
        if(type == Short.TYPE || type == Short.class) {
            value = new Short(set.getShort(column));
        } else
        if(type == Integer.TYPE || type == Integer.class) {
            value = new Integer(set.getInt(column));
        } else
        if(type == Long.TYPE || type == Long.class) {
            value = new Long(set.getLong(column));
        } else
        if(type == Float.TYPE || type == Float.class) {
            value = new Float(set.getFloat(column));
        } else
        if(type == Double.TYPE || type == Double.class) {
            value = new Double(set.getDouble(column));
        } else
        if(type == Boolean.TYPE || type == Boolean.class) {
            value = new Boolean(set.getBoolean(column));
        } else
        if(type == Character.TYPE || type == Character.class) {
            // char parameters receive the first character of the column's text, or 0 for NULL.
            String text = set.getString(column);
            value = new Character(text == null || text.length() == 0 ? '\0' : text.charAt(0));
        } else {
            // Check for arrays (just store the elements in arrays and leave processing to user to decide what to do with two- dimension not fixed length arrays in their AccumulateDistribute methods)
            if(type.isArray()) {
                // Retrieve SQL array and store all elements in a primitive array
                java.sql.Array array = set.getArray(column);
                // A NULL column gives a null parameter, which the method rejects.
                if(array == null) {
                    return null;
                }
                // The column must hold an SQL ARRAY. The Java array returned has whatever element
                // type the driver chooses (Double[] for DOUBLE PRECISION ARRAY, say), so its
                // elements are copied one by one into an array of the parameter's own type.
                // Array.set unboxes them for a primitive component type such as double.
                Object elements = array.getArray();
                value = java.lang.reflect.Array.newInstance(type.getComponentType(), java.lang.reflect.Array.getLength(elements));
                for(int i = java.lang.reflect.Array.getLength(elements); --i >= 0;) {
                    java.lang.reflect.Array.set(value, i, java.lang.reflect.Array.get(elements, i));
                }
            } else {
                // Just store it as raw object and leave type checking to the method invocation
                value = set.getObject(column);
            }
        }

        // Return result
        return value;
    }
}
