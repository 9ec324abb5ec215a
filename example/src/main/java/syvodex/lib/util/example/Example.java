package syvodex.lib.util.example;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

/**
 * Structure to place a call.
 */
public class Example {
	/**
	 * The name of the sub method.
	 */
	private String methodName = null; // see also @setMethod
	
	/**
	 * The method to invoke.
	 */
	Method method = null;
	
	/**
	 * Each parameter needs a type
	 */
	private Type [] paramTypes = null; // see also @setMethod
	
	
	/**
	 * The class or instance for the example.
	 */
	private Object businessClassInstance  = null; // see also @setBusinessClassInstance
	/**
	 * The short name of the class or instance for the example used for display.
	 * See also @setBusinessClassInstance
	 */
	private String shName = null;
    public String getShortName() { return shName; }
    
    /**
     * The description of the example to filter similar examples.
     * @see @setExampleDesc
     */
    private String exampleDesc;
    public String getExampleDesc() { return exampleDesc; }
    
    /**
     * Identifies the output of an call. 
     * This identifier can be used in input parameter of other call.
     * See <code>paramValues</code>
     */
    private String callId;
    
    public String getCallId() { return callId; }

    public String getExampleId() {
        return exampleId;
    }

    public void setExampleId(String exampleId) {
        this.exampleId = exampleId;
    }

    /**
     * Description and identification of an call. See also <code>exampleDesc</code>.
     */
    private String call;
		public String getCall() { return call; }

    public void setCall(String call) {
        this.call = call;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String[] getParamNames() {
        return paramNames;
    }

    public void setParamNames(String[] paramNames) {
        this.paramNames = paramNames;
    }

    public Type[] getParamTypes() {
        return paramTypes;
    }

    public String[] getParamValues() {
        return paramValues;
    }

    /**
     * A null array throws on clone. The copy is what getResult overwrites with substituted
     * results, while paramValues keeps the original text for display.
     */
    public void setParamValues(String[] paramValues) {
        this.paramValues = paramValues;
		// clone to keep the original parameter values
        resolvedParamValues = (String[]) paramValues.clone();
    }

    public String[] getResolvedParamValues() {
        return resolvedParamValues;
    }

    /**
     * Returns the cached result once one exists, so each example is invoked at most once, even
     * when several other examples reference it.
     */
    public Object getResult() throws Exception {
        if (null != result) return result;
        else {
            // Stays true only if no current parameter value equals the callId of any example in
            // all. In that case the call needs no substitution. Requires setAll and setParamValues
            // beforehand, and a non-null callId in every example of all.
            boolean firstRun = true;
            // scan all parameter values
            SCAN:
            for (int j = 0; j < resolvedParamValues.length; ++j) {
                // compare this values with the callId from all other examples
                for (int i = 0; i < all.length; ++i) {
                    if (all[i].getCallId().equals(resolvedParamValues[j])) {
                        firstRun = false;
                        break SCAN;
                    }
                }
            }
            // Stage 1 passes the values exactly as set, because none of them names another call.
            if (firstRun) {                
                // Stage 1: we can run all examples without value substitution
                result = MethodInvoker.invokeMethod(businessClassInstance, method, resolvedParamValues);
            } else {
                // Stage 2: the examples are run now with substitution for all
                // parameter values that are equal to some callId
                for (int j = 0; j < resolvedParamValues.length; ++j) {
                    for (int i = 0; i < all.length; ++i) {
                        // A parameter whose text equals another example's callId is replaced by
                        // that example's result. Resolving it may run the referenced example
                        // first, recursively, so references must not form a cycle.
                        if (all[i].getCallId().equals(resolvedParamValues[j])) {
                            // get the result from the correspongind example
                            Object helpResult = all[i].getResult();
                            // The referenced result must be non-null. Arrays are joined with ", ",
                            // and other values go through MethodInvoker.trunc before being used as
                            // the parameter text.
                            if (helpResult.getClass().isArray()) {
                                // parameter is now the result of the example i
                                resolvedParamValues[j] = MethodInvoker.arrayToString(helpResult , ", ");
                            } else {
                                // parameter is now the result of the example i
                                resolvedParamValues[j] = "" + MethodInvoker.trunc(helpResult);
                            }
                            // The first example in all with a matching callId supplies the value,
                            // and later matches are ignored.
                            break;
                        }
                    }
                }
                result = MethodInvoker.invokeMethod(businessClassInstance, method, resolvedParamValues);
            }
            return result;
        }
    }

    /**
     * Check each parameter value for a substitution.
     * @throws Exception
     */
    public void validate() throws Exception {
        // scan all parameter values
        isRef = new boolean[paramValues.length];
        // Marks each original parameter value that equals some callId in all. Unlike getResult it
        // reads paramValues, so substitutions made by a run do not affect the flags.
        for (int j = 0; j < paramValues.length; ++j) {
            // compare this values with the callId from all other examples
            for (int i = 0; i < all.length; ++i) {
                if (all[i].getCallId().equals(paramValues[j])) {
                    isRef[j] = true;
                }
            }
        }
    }
    public boolean[] getIsRef() { return isRef; }

    /**
     * The Java source of this call as JavaGenerator writes it. A reference to another call is
     * written as that call's id, also after getResult has substituted its result.
     */
    public String codeSource() {
        StringBuffer sb = new StringBuffer();
        new JavaGenerator().printCall(all, this, methodName, paramValues, paramValues, paramNames, paramTypes, isRef, sb);
        return sb.toString();
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    /**
     * Orginal parameter list.
     */
    private String[] paramNames;
    /**
     * Orginal values.
     */
    private String[] paramValues;
    /*
     * Copy of paramValues in which getResult replaces references with their results.
     */
    private String[] resolvedParamValues;
    private Example [] all = null;

    public boolean isParamCall() {
        return isParamCall;
    }

    public void setParamCall(boolean isParamCall) {
        this.isParamCall = isParamCall;
    }

    /*
     * The result for the generated code example.
     */
    private Object result = null;

    /**
     * Simple text of the answer for the display purpose.
     * Will also be designated for the generated code example.
     * One could say, it is the title of the call result.
     */
    private String answer = null;

    /**
     * Is the parameter at each index a reference to another call.
     **/
    private boolean [] isRef = null;
    private boolean isParamCall = false;

    private String remark;
    private String question;
    
    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }


    /**
     * Set all examples, used to resolve references between calls.
     */
	public void setAll(Example[] all) {
		this.all = all;
	}

    
    /**
     * Maps a type name and dimension to a Class. "void" returns Void.TYPE and ignores the
     * dimension. Names other than the listed primitives and "String", including "char", return
     * null.
     */
    public static Class getClass (Type type) {
        String typeName = type.name;
        int dimension = type.dim;
        Class base = null;
        if ("void".equals(typeName)) {
            return Void.TYPE;
        } 
            else if ("boolean".equals(typeName)) base = Boolean.TYPE;
            else if ("byte".equals(typeName)) base = Byte.TYPE;
            else if ("short".equals(typeName)) base = Short.TYPE;
            else if ("int".equals(typeName)) base = Integer.TYPE;
            else if ("float".equals(typeName)) base = Float.TYPE;
            else if ("long".equals(typeName)) base = Long.TYPE;
            else if ("double".equals(typeName)) base = Double.TYPE;
            else if ("String".equals(typeName)) base = String.class;
            else return null;
        if (0 == dimension) return base;
        else {
            // A zero-length array of the requested rank only serves to obtain its class. For
            // example, "int" with dim 2 creates int[0][0] and yields the class of int[][].
            int [] dim = new int[dimension];
            Object instance = Array.newInstance(base, dim);    
            return instance.getClass();
        }
    }
    
	/**
	 * Returns the appropriate class.
	 */
    private static Class getClass (String typeName, int dimension) {
        Class base = null;
        if ("boolean".equals(typeName)) base = Boolean.TYPE;
        else if ("byte".equals(typeName)) base = Byte.TYPE;
        else if ("short".equals(typeName)) base = Short.TYPE;
        else if ("int".equals(typeName)) base = Integer.TYPE;
        else if ("float".equals(typeName)) base = Float.TYPE;
        else if ("long".equals(typeName)) base = Long.TYPE;
        else if ("double".equals(typeName)) base = Double.TYPE;
        else if ("String".equals(typeName)) base = String.class;
        else return null;
        if (0 == dimension) return base;
        else {
            int [] dim = new int[dimension];
            Object instance = Array.newInstance(base, dim);    
            return instance.getClass();
        }
    }
    /**
     * Set the name of the method and determine the class out of type and dimension.
     */
    public void setMethod(String methodName, String [] typesDimensionsReturnDimension) throws Exception {
        this.methodName = methodName;
        // Set the type and dimension for each parameter
        int entryCount = typesDimensionsReturnDimension.length;
        // The array holds (type, dimension) pairs for each parameter followed by one pair for the
        // return type. For example, {"int","0","double","1","String","0"} gives parameters int and
        // double[] and returns String. Its length must be even and at least 2.
        paramTypes = new Type [ -1 + (entryCount / 2) ];
        // Stops before the last pair, which is read below as the return type.
        for (int i = 0; i < entryCount - 2; i+=2) {
            
            String typeName = typesDimensionsReturnDimension[i];
            // A dimension that is not a decimal integer throws NumberFormatException.
            int dimension = Integer.parseInt(typesDimensionsReturnDimension[i + 1]);
            
            paramTypes[i / 2] = new Type(typeName, dimension);
        }
        // Set the type and the dimension of the return value
        String typeName = typesDimensionsReturnDimension[entryCount - 2];
        int dimension = Integer.parseInt(typesDimensionsReturnDimension[entryCount - 1]);
        retType = new Type(typeName, dimension);
    }

    /**
     * Set the instance of the class the method belongs to.
     */
    public void setBusinessClassInstance (Object businessClassInstance) {
        this.businessClassInstance = businessClassInstance;
        
        // A null instance throws here. The short name drops the package, so "a.b.Foo" becomes
        // "Foo", and a name without a dot is kept whole.
        shName = businessClassInstance.getClass().getName();
        int posPoint = shName.lastIndexOf('.');
        if (-1 != posPoint) {
            shName = shName.substring(posPoint + 1);
        }
    }

    public void setExampleDesc(String exampleDesc) {
        this.exampleDesc = exampleDesc;
    }
    
    /**
     * The identifier
     */
    public void setCallId(String callId) {
        this.callId = callId;
    }
    
    /**
     * Is the type a primitve.
     */
    static boolean isPrimitiveType(String arg) {

		// Includes "char", which getClass does not map.
		if("int".equals(arg))
			return true;
		if("long".equals(arg))
			return true;
		if("short".equals(arg))
			return true;
		if("float".equals(arg))
			return true;
		if("double".equals(arg))
			return true;
		if("char".equals(arg))
			return true;
		if("byte".equals(arg))
			return true;
		if("boolean".equals(arg))
			return true;
		return false;
	  }
    
    /**
     * Returns the appropriate object for the class and the value.
     */
    static Object box (Class clazz, String value) {
        // Numeric text that does not parse throws NumberFormatException from the wrapper
        // constructor.
        if (null == value)
        	throw new NullPointerException ("");
        if (Integer.TYPE.equals(clazz))
        	return new Integer (value);
        if (Long.TYPE.equals(clazz))
        	return new Long(value);
        if (Short.TYPE.equals(clazz))
        	return new Short(value);
        if (Float.TYPE.equals(clazz))
        	return new Float(value);
        if (Double.TYPE.equals(clazz))
        	return new Double(value);
        // Only the first character is used, and an empty value throws
        // StringIndexOutOfBoundsException.
        if (Character.TYPE.equals(clazz))
        	return new Character(value.charAt(0));
        if (Byte.TYPE.equals(clazz))
        	return new Byte(value);
        // Only the exact, case-sensitive text "true" gives TRUE. Any other value, including
        // "TRUE", gives FALSE.
        if (Boolean.TYPE.equals(clazz))
            if (value.equals("true"))
        	   return Boolean.TRUE;
            else
               return Boolean.FALSE;
        // Any class not handled above returns null.
        if (String.class.equals (clazz))
            return value;
        else 
            return null;
    }

    public String getMethodName() {
        return methodName;
    }

    public Type getReturnType() { return retType; }
    /**
     * The classes of the parameter types and of the return type, see getClass(Type).
     */
    public Class[] getParamClasses() {
        Class[] classes = new Class[paramTypes.length];
        for (int i = 0; i < paramTypes.length; ++i) classes[i] = getClass(paramTypes[i]);
        return classes;
    }
    public Class getReturnClass() { return getClass(retType); }
    public void setReturnType(String typeName, int dimension) {
        retType = new Type(typeName, dimension);
    }
    private Type retType = null;

	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	private String comment = null;
    private String exampleId = null;
    public Object getBusinessClassInstance() {
        return businessClassInstance;
    }

}
