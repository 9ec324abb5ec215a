package syvodex.lib.util.example;

/**
 * The type of a parameter or of a return value: a type name and an array dimension.
 */
public class Type {
	/**
	 * The type name, e.g. "double" or "String".
	 */
	String name;
	/**
	 * The array dimension, 0 for a single value.
	 */
	int dim;

	public Type(String name, int dim) {
		this.name = name;
		this.dim = dim;
	}
}
