package syvodex.lib.util.example;

/**
 * The question and answer examples of a business class.
 * A subclass makes the examples; QuestionAnswer joins them to each other and to their methods.
 */
public abstract class QuestionAnswer {
	private Example[] examples = null;

	/**
	 * Makes the examples: business class instance, method, parameters and texts of each.
	 */
	protected abstract Example[] createExamples() throws Exception;

	/**
	 * The name of the business class.
	 */
	public abstract String getName();

	/**
	 * The Java package of the business class.
	 */
	public abstract String getPackage();

	/**
	 * The .NET namespace of the business class.
	 */
	public abstract String getNamespace();

	/**
	 * Does the business class keep a state between calls.
	 */
	public abstract boolean isStateful();

	/**
	 * Returns the examples. The first call makes them, finds the method of each on its business
	 * class instance and marks the parameter values that refer to other examples.
	 */
	public Example[] getExamples() {
		if (null == examples) {
			try {
				Example[] all = createExamples();
				for (int i = 0; i < all.length; ++i) {
					all[i].setAll(all);
					all[i].method = all[i].getBusinessClassInstance().getClass().getMethod(all[i].getMethodName(), all[i].getParamClasses());
					all[i].validate();
				}
				examples = all;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return examples;
	}
}
