/*
 * Chains three examples on a small Calc class and checks the results, the reference marks and the
 * generated code text. Each later example takes the result of an earlier one by naming that
 * example's call id as a parameter value.
 */
package syvodex.lib.util.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExampleTest {

    public static class Calc {
        public double[] scale(double[] v, double f) {
            double[] r = new double[v.length];
            for (int i = 0; i < v.length; ++i) r[i] = v[i] * f;
            return r;
        }
        public double third(double[] v) {
            double s = 0;
            for (double d : v) s += d;
            return s / 3;
        }
        public double half(double x) {
            return x / 2;
        }
    }

    /** scaled = scale({1.0, 2.5}, 2); third = third(scaled); half = half(third) */
    static class CalcQuestionAnswer extends QuestionAnswer {
        public String getName() { return "Calc"; }
        public String getPackage() { return "syvodex.lib.util.example"; }
        public String getNamespace() { return "SyvoDex.Lib.Util.Example"; }
        public boolean isStateful() { return false; }

        protected Example[] createExamples() throws Exception {
            // Each type list pairs a type name with an array dimension, parameters first and
            // return type last; "scaled" and "third" as values are call ids of earlier examples,
            // not numbers.
            return new Example[] {
                example("scaled", "scale", new String[] {"double", "1", "double", "0", "double", "1"}, "{1.0, 2.5}", "2"),
                example("third", "third", new String[] {"double", "1", "double", "0"}, "scaled"),
                example("half", "half", new String[] {"double", "0", "double", "0"}, "third")};
        }

        private static Example example(String callId, String method, String[] types, String... values) throws Exception {
            Example e = new Example();
            e.setBusinessClassInstance(new Calc());
            e.setMethod(method, types);
            e.setCallId(callId);
            e.setComment("");
            // One value means a single parameter named x; two values mean v and f, matching the
            // parameter counts of the three methods.
            e.setParamNames(values.length == 1 ? new String[] {"x"} : new String[] {"v", "f"});
            e.setParamValues(values);
            return e;
        }
    }

    @Test
    public void referencedResultsReplaceParameterValues() throws Exception {
        Example[] examples = new CalcQuestionAnswer().getExamples();
        // half needs third, which needs the array from scaled
        double half = (Double) examples[2].getResult();
        assertArrayEquals(new double[] {2.0, 5.0}, (double[]) examples[0].getResult(), 0);
        // scale({1.0, 2.5}, 2) gives {2.0, 5.0}, and third sums 7.0 and divides by 3; the exact
        // 7.0/3 shows that the array arrives at third unchanged.
        assertEquals(7.0 / 3, (Double) examples[1].getResult(), 0);
        // a single result is passed on cut to four decimals
        assertEquals(2.3333 / 2, half, 0);
        // Only the one parameter of half refers to another example.
        assertArrayEquals(new boolean[] {true}, examples[2].getIsRef());
        // the code example names the referenced call, not its result
        assertTrue(examples[2].codeSource(), examples[2].codeSource().contains("third // x"));
    }
}
