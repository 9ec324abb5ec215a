/*
 * Supplies two examples for BollingerBands, the lower and the higher band over the same ten
 * closing prices with a shift of 2, to the QuestionAnswer base. That base's getExamples calls
 * createExamples once, looks up each named method on the business class instance and caches the
 * examples. Both examples share one BollingerBands instance and the same parameter names and
 * values, so they differ only in method, call id and texts.
 */
package syvodex.lib.util.example;

import syvodex.lib.finance.trading.indicators.BollingerBands;

/**
 * The question and answer examples of BollingerBands: its lower and its higher band
 * on ten closing prices.
 */
public class BollingerBandsQuestionAnswer extends QuestionAnswer {
	private static final String desc = "Bollinger Bands of ten closing prices";
	/**
	 * Written in the brace form that MethodInvoker.initArray reads back into a double[], so the
	 * prices shown in the question and the array passed to the method are the same numbers.
	 */
	private static final String prices = "{20.5, 21.0, 21.4, 20.9, 21.8, 22.3, 22.1, 21.7, 22.6, 23.0}";
	private static final String[] paramNames = {"historicalPrices", "standardDeviationShift"};

	public String getName() { return "BollingerBands"; }
	public String getPackage() { return "syvodex.lib.finance.trading.indicators"; }
	public String getNamespace() { return "SyvoDex.Lib.Finance.Trading.Indicators"; }
	public boolean isStateful() { return false; }

	protected Example[] createExamples() throws Exception {
		BollingerBands bands = new BollingerBands();

		Example lower = new Example();
		lower.setBusinessClassInstance(bands);
		// Pairs of type name and array dimension: the double[] prices, then the double shift, then
		// the double return type last. getExamples finds the method by the parameter types.
		lower.setMethod("bollingerBandsLower", new String[] {"double", "1", "double", "0", "double", "0"});
		lower.setCallId("lowerBand");
		lower.setExampleId("bollinger");
		lower.setExampleDesc(desc);
		lower.setCall("Lower Bollinger Band");
		lower.setQuestion("The last ten closing prices of a share are 20.5, 21.0, 21.4, 20.9, 21.8, 22.3, 22.1, 21.7, 22.6 and 23.0. "
			+ "Where does the lower Bollinger Band lie, two standard deviations below their average?");
		lower.setAnswer("The lower Bollinger Band is");
		lower.setRemark("A price below the lower band is often read as oversold");
		lower.setComment("The lower band lies two standard deviations below the average of the prices.");
		lower.setParamNames(paramNames);
		lower.setParamValues(new String[] {prices, "2"});

		Example higher = new Example();
		higher.setBusinessClassInstance(bands);
		higher.setMethod("bollingerBandsHigher", new String[] {"double", "1", "double", "0", "double", "0"});
		higher.setCallId("higherBand");
		higher.setExampleId("bollinger");
		higher.setExampleDesc(desc);
		higher.setCall("Higher Bollinger Band");
		higher.setQuestion("For the same ten closing prices, where does the higher Bollinger Band lie, "
			+ "two standard deviations above their average?");
		higher.setAnswer("The higher Bollinger Band is");
		higher.setRemark("A price above the higher band is often read as overbought");
		higher.setComment("The higher band lies two standard deviations above the average of the prices.");
		higher.setParamNames(paramNames);
		higher.setParamValues(new String[] {prices, "2"});

		return new Example[] {lower, higher};
	}
}
