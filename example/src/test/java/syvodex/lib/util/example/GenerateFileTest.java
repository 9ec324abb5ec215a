/*
 * Runs GenerateFile as a command on BollingerBandsQuestionAnswer and on a variant of it, each time
 * into a fresh temporary folder, and inspects the clients it writes. The Java client is also
 * compiled with the system compiler and run through a class loader on top of the test's, with its
 * output captured. The clients in the other languages are checked as text only.
 */
package syvodex.lib.util.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import syvodex.lib.finance.trading.indicators.BollingerBands;

public class GenerateFileTest {
    private static final String QA = "syvodex.lib.util.example.BollingerBandsQuestionAnswer";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** BollingerBands' lower band of a share's prices near 300000, then String's valueOf on a float. */
    public static class ShareQuestionAnswer extends BollingerBandsQuestionAnswer {
        /**
         * Starts from the Bollinger examples and changes them: the first gets prices near 300000
         * and a description with an apostrophe, and the second becomes String.valueOf(float) on an
         * empty String instance, with 2.5 as its value.
         */
        protected Example[] createExamples() throws Exception {
            Example[] examples = super.createExamples();
            examples[0].setExampleDesc("Bollinger Bands of a share's prices");
            // 10000 times a band near 300000 is about 3e9, above Integer.MAX_VALUE 2147483647, so
            // an int cast would yield 2147483647 instead of the cut value.
            examples[0].setParamValues(new String[] {"{300000.5, 300002.5, 300001.0}", "2"});
            examples[1].setBusinessClassInstance("");
            examples[1].setMethod("valueOf", new String[] {"float", "0", "String", "0"});
            examples[1].setParamNames(new String[] {"f"});
            examples[1].setParamValues(new String[] {"2.5"});
            return examples;
        }
    }

    /** Writes the client of lang for the class qa as README's command does and returns the file named file. */
    private String generate(String qa, String lang, String file) throws Exception {
        File dir = tmp.newFolder();
        GenerateFile.main(new String[] {qa, dir.getPath(), lang});
        return new String(Files.readAllBytes(dir.toPath().resolve(file)));
    }

    /** Writes the java client for the class qa, compiles and runs it and returns what it printed. */
    private String runJavaClient(String qa) throws Exception {
        File dir = tmp.newFolder();
        GenerateFile.main(new String[] {qa, dir.getPath(), "java"});
        Path source = dir.toPath().resolve("BollingerBandsClient.java");
        // A result of 0 means the generated source compiled; the test's classpath is passed so the
        // classes the client names resolve.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", dir.getPath(), source.toString()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        // With the test's class loader as parent, the loaded client sees the same library classes;
        // try-with-resources closes the loader.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, getClass().getClassLoader())) {
            System.setOut(new PrintStream(out, true));
            // The cast to Object passes the empty String[] as the single argument of main rather
            // than as the varargs array of invoke.
            loader.loadClass("BollingerBandsClient").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } finally {
            System.setOut(saved);
        }
        return out.toString();
    }

    @Test
    public void javaClientCompilesAndPrintsBothBollingerResults() throws Exception {
        String printed = runJavaClient(QA);

        Example[] examples = new BollingerBandsQuestionAnswer().getExamples();
        BollingerBands bands = new BollingerBands();
        double[] results = new double[2];
        for (Example ex : examples) {
            String[] values = ex.getParamValues();
            // Recomputes each band from the example's own parameter text, choosing lower or higher
            // by method name, so the expectation follows any change to the examples.
            double[] prices = (double[]) MethodInvoker.initArray(double.class, values[0]);
            double shift = Double.parseDouble(values[1]);
            if ("bollingerBandsLower".equals(ex.getMethodName())) results[0] = bands.bollingerBandsLower(prices, shift);
            else results[1] = bands.bollingerBandsHigher(prices, shift);
        }
        for (double result : results) {
            // The client prints each result on its own line after blanks; the int cut suffices
            // here, since 10000 times a price near 21 stays far inside the int range.
            assertTrue(printed, printed.contains("\n       " + (int) (10000 * result) / 10000. + "\n"));
        }
    }

    @Test
    public void javaClientPrintsALargeResultCutNotClamped() throws Exception {
        String printed = runJavaClient(ShareQuestionAnswer.class.getName());
        double lower = (Double) new ShareQuestionAnswer().getExamples()[0].getResult();
        assertTrue(printed, printed.contains("\n       " + (long) (10000 * lower) / 10000. + "\n"));
    }

    @Test
    public void shareClientsKeepFloatsApostrophesLargeResultsAndTheDelphiAssembly() throws Exception {
        String qa = ShareQuestionAnswer.class.getName();
        String cs = generate(qa, "cs", "BollingerBandsClient.cs");
        assertTrue(cs, cs.contains("2.5f // f") && cs.contains("( long )( 10000 * lowerBand )"));
        String dpr = generate(qa, "delphi", "BollingerBandsClient.dpr");
        // The apostrophe in the description appears as a backquote inside the Delphi string
        // literal.
        assertTrue(dpr, dpr.contains("writeln( ' Bollinger Bands of a share`s prices' );"));
        // the project file names the assembly of the program's header
        String dll = dpr.substring(dpr.indexOf("Compiler '") + 10, dpr.indexOf("'}"));
        assertTrue(dll, generate(qa, "delphi", "BollingerBandsClient.bdsproj").contains("FileName=\"" + dll + "\""));
    }

    @Test
    public void everyOtherLanguageClientHoldsTheCallsAndTheirValues() throws Exception {
        // vb and vbxml both write a .vb file, and delphi and delphidemo a .dpr file; each generate
        // call uses its own folder, so no file overwrites another.
        String[][] langs = {{"cs", "BollingerBandsClient.cs"}, {"vb", "BollingerBandsClient.vb"},
            {"vbxml", "BollingerBandsClient.vb"}, {"delphi", "BollingerBandsClient.dpr"},
            {"delphidemo", "BollingerBandsClient.dpr"}};
        Example[] examples = new BollingerBandsQuestionAnswer().getExamples();
        for (String[] lang : langs) {
            String client = generate(QA, lang[0], lang[1]);
            for (Example ex : examples) {
                String method = ex.getMethodName();
                // These clients call the method with its first letter in upper case, e.g.
                // BollingerBandsLower.
                String call = "instanceOfBollingerBands." + Character.toUpperCase(method.charAt(0)) + method.substring(1) + "(";
                assertTrue(lang[0] + " " + call, client.contains(call));
                // the double result is shown cut to four decimals
                assertTrue(lang[0] + " answer", client.contains("10000 * " + ex.getCallId() + " )"));
                for (String value : ex.getParamValues()) {
                    // an array as its elements are written between the braces or parentheses
                    String text = value.startsWith("{") ? MethodInvoker.arrayToString(MethodInvoker.initArray(double.class, value), ", ") : "{" + value + "}";
                    text = text.substring(1, text.length() - 1);
                    assertTrue(lang[0] + " " + text, client.contains(text));
                }
            }
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void constructorRejectsAnUnknownLang() throws Exception {
        // Only constructing the generator, with no generate call, must throw for the unknown
        // language.
        new GenerateFile(new BollingerBandsQuestionAnswer(), tmp.getRoot().getPath(), "cobol");
    }
}
