/*
 * Checks that initArray reads back what arrayToString writes, in one and two dimensions, and how
 * arrayInitString writes an int[][] in C#, VB and Delphi.
 */
package syvodex.lib.util.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MethodInvokerTest {

    @Test
    public void arrayToStringAndInitArrayRoundTrip() {
        Object one = MethodInvoker.initArray(double.class, "{1.0, 2.5}");
        assertArrayEquals(new double[] {1.0, 2.5}, (double[]) one, 0);
        assertEquals("{1.0, 2.5}", MethodInvoker.arrayToString(one, ", "));

        // The empty {} gives a zero-length int[], since initArray adds no item for a blank body.
        Object two = MethodInvoker.initArray(int[].class, "{{1, 2}, {3, 4}, {}}");
        assertArrayEquals(new int[][] {{1, 2}, {3, 4}, {}}, (int[][]) two);
        assertEquals("{{1, 2}, {3, 4}, {}}", MethodInvoker.arrayToString(two, ", "));
    }

    @Test
    public void arrayInitStringPerLanguage() {
        int[][] array = {{1, 2}, {3, 4}};
        // int becomes int, Integer and Integer, and two dimensions give one comma in C# and VB and
        // two "Array of" in Delphi.
        assertEquals("new int[,] {{1, 2}, {3, 4}}", MethodInvoker.arrayInitString(array, "cs"));
        assertEquals("new Integer(,) {{1, 2}, {3, 4}}", MethodInvoker.arrayInitString(array, "vb"));
        assertEquals("((1, 2), (3, 4))", MethodInvoker.arrayInitString(array, "delphi"));
        assertEquals("Array of Array of Integer", MethodInvoker.getLanguageSpecificTypeName(array.getClass(), "delphi"));
    }
}
