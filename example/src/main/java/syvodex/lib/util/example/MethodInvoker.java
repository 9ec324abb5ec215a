package syvodex.lib.util.example;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Calls a method with parameter values given as text, and writes values and types as text.
 */
public class MethodInvoker {
	/**
	 * Java type names and their names in C#, VB and Delphi, one row per type.
	 */
	private static final String[][] typeNames = {
		{"boolean", "bool", "Boolean", "Boolean"},
		{"byte", "sbyte", "SByte", "ShortInt"},
		{"short", "short", "Short", "SmallInt"},
		{"int", "int", "Integer", "Integer"},
		{"long", "long", "Long", "Int64"},
		{"float", "float", "Single", "Single"},
		{"double", "double", "Double", "Double"},
		{"char", "char", "Char", "Char"},
		{"String", "string", "String", "String"}
	};
	private static final String[] langs = {"java", "cs", "vb", "delphi"};

	/**
	 * The signature of a method, e.g. <code>solve( double[] a, int n )</code>.
	 */
	public static String methodString(String methodName, Type[] types, String[] paramNames) {
		StringBuffer buf = new StringBuffer(methodName + "( ");
		for (int i = 0; i < types.length; ++i) {
			if (i > 0) buf.append(", ");
			buf.append(types[i].name);
			for (int j = 0; j < types[i].dim; ++j) buf.append("[]");
			buf.append(" " + paramNames[i]);
		}
		return buf.append(" )").toString();
	}

	/**
	 * Writes an array as <code>{1.0, 2.0}</code>, <code>{{1, 2}, {3, 4}}</code> and so on,
	 * the elements joined by separator.
	 */
	public static String arrayToString(Object array, String separator) {
		StringBuffer buf = new StringBuffer("{");
		for (int i = 0; i < Array.getLength(array); ++i) {
			if (i > 0) buf.append(separator);
			Object item = Array.get(array, i);
			buf.append(null != item && item.getClass().isArray() ? arrayToString(item, separator) : "" + item);
		}
		return buf.append('}').toString();
	}

	/**
	 * Cuts a double toward zero to four decimals, e.g. 3.14159 gives 3.1415. NaN, infinities and
	 * other values are returned as they are.
	 */
	public static Object trunc(Object value) {
		if (!(value instanceof Double)) return value;
		double d = ((Double) value).doubleValue();
		if (Double.isNaN(d) || Double.isInfinite(d)) return value;
		return new Double((long) (10000 * d) / 10000.);
	}

	/**
	 * Invokes the method on the instance. Each text value is turned into the type of its
	 * parameter: arrays by initArray, single values by Example.box.
	 */
	public static Object invokeMethod(Object instance, Method method, String[] values) throws Exception {
		Class[] types = method.getParameterTypes();
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; ++i) {
			args[i] = types[i].isArray() ? initArray(types[i].getComponentType(), values[i]) : Example.box(types[i], values[i]);
		}
		return method.invoke(instance, args);
	}

	/**
	 * Reads an array of componentType from the form that arrayToString writes with ", ",
	 * e.g. <code>{{1, 2}, {3, 4}}</code> for componentType int[].
	 */
	public static Object initArray(Class componentType, String text) {
		String body = text.trim();
		body = body.substring(1, body.length() - 1);
		// split at the commas outside inner braces
		Vector items = new Vector();
		int depth = 0, start = 0;
		for (int i = 0; i < body.length(); ++i) {
			char c = body.charAt(i);
			if ('{' == c) ++depth;
			else if ('}' == c) --depth;
			else if (',' == c && 0 == depth) {
				items.add(body.substring(start, i).trim());
				start = i + 1;
			}
		}
		if (0 != body.trim().length()) items.add(body.substring(start).trim());
		Object array = Array.newInstance(componentType, items.size());
		for (int i = 0; i < items.size(); ++i) {
			String item = (String) items.get(i);
			Array.set(array, i, componentType.isArray() ? initArray(componentType.getComponentType(), item) : Example.box(componentType, item));
		}
		return array;
	}

	/**
	 * The number of array dimensions of a class, 0 if it is no array.
	 */
	public static int getArrayDimensionFromClass(Class c) {
		int dim = 0;
		for (; c.isArray(); c = c.getComponentType()) ++dim;
		return dim;
	}

	/**
	 * The number of dimensions of an array.
	 */
	public static int getArrayDimension(Object array) {
		return getArrayDimensionFromClass(array.getClass());
	}

	/**
	 * The length of an array in each dimension, read along its first elements.
	 */
	public static int[] getArrayDimensions(Object array) {
		int[] dims = new int[getArrayDimension(array)];
		for (int i = 0; i < dims.length; ++i) {
			dims[i] = Array.getLength(array);
			if (i < dims.length - 1 && dims[i] > 0) array = Array.get(array, 0);
		}
		return dims;
	}

	/**
	 * The class of the elements of the innermost dimension, e.g. double for double[][].
	 */
	public static Class getArrayClassFromClass(Class arrayClass) {
		while (arrayClass.isArray()) arrayClass = arrayClass.getComponentType();
		return arrayClass;
	}

	/**
	 * The type as written in Java source, e.g. "double[]" or "String".
	 */
	public static String getTypeString(Class c) {
		String name = getArrayClassFromClass(c).getName();
		name = name.substring(name.lastIndexOf('.') + 1);
		for (int i = getArrayDimensionFromClass(c); i > 0; --i) name += "[]";
		return name;
	}

	/**
	 * The name of a class in the language "cs", "vb" or "delphi".
	 */
	public static String getLanguageSpecificTypeName(Class c, String lang) {
		return getLanguageSpecificTypeName(getTypeString(c), lang);
	}

	/**
	 * The name of a Java type name, e.g. "double[][]", in the language "cs", "vb" or "delphi":
	 * double[,], Double(,) or Array of Array of Double.
	 */
	public static String getLanguageSpecificTypeName(String typeName, String lang) {
		int pos = typeName.indexOf('[');
		String name = -1 == pos ? typeName : typeName.substring(0, pos);
		int dim = -1 == pos ? 0 : (typeName.length() - pos) / 2;
		int col = 0;
		while (!langs[col].equals(lang)) ++col;
		for (int i = 0; i < typeNames.length; ++i) {
			if (typeNames[i][0].equals(name)) name = typeNames[i][col];
		}
		if (0 == dim) return name;
		String commas = "", arrays = "Array of ";
		for (int i = 1; i < dim; ++i) {
			commas += ",";
			arrays += "Array of ";
		}
		if ("cs".equals(lang)) return name + "[" + commas + "]";
		if ("vb".equals(lang)) return name + "(" + commas + ")";
		return arrays + name;
	}

	/**
	 * The initializer of an array in the language: "new double[,] {{1, 2}, {3, 4}}" in C#,
	 * "new Double(,) {{1, 2}, {3, 4}}" in VB and "((1, 2), (3, 4))" in Delphi.
	 */
	public static String arrayInitString(Object array, String lang) {
		String text = arrayToString(array, ", ");
		if ("delphi".equals(lang)) return text.replace('{', '(').replace('}', ')');
		return "new " + getLanguageSpecificTypeName(array.getClass(), lang) + " " + text;
	}
}
