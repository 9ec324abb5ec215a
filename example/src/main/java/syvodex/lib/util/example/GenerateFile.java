package syvodex.lib.util.example;

import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class GenerateFile {
	private static Hashtable generators = null;
	static {
		// The generator of each language, by its lang name.
		generators = new Hashtable();
        	generators.put("java", new JavaGenerator());
        	generators.put("cs", new CSGenerator());
        	generators.put("vb", new VBGenerator());
        	generators.put("vbxml", new VBXMLGenerator());
        	generators.put("delphi", new DelphiGenerator());
        	generators.put("delphidemo", new DelphiDemoGenerator());
	}
	public static final String [] langs = {"java", "cs", "vb", "delphi", "appcomposer"};

	/**
	 * Generate a file.<br>
	 *
	 * @param answer the QuestionAnswer object
	 * @param fileName the fileName
	 * @param lang a languange in <code>langs</code>
	 * @throws IOException if an I/O error occurs
	 * @throws IllegalArgumentException when <code>lang</code> is not one of the <code>langs</code> values
	 */
    public GenerateFile(QuestionAnswer answer, String fileName, String lang) throws IOException {
		// A null lang throws NullPointerException. Any value not in langs is rejected before run.
		boolean ok = false;
		for (int m = 0; m < langs.length; ++m) {
			ok = ok || lang.equals(langs[m]);
		}
		if (!ok) {
			throw new IllegalArgumentException("lang must be one of the values: java cs vb delphi appcomposer");
		}
		run(answer, fileName, lang);
    }

	private static void run(QuestionAnswer answer, String fileName, String lang) throws IOException {
		// Dispatches lang to the generator registered in the static block.
		if (generators.containsKey(lang)) {
			((Generator) generators.get(lang)).generate(answer, fileName);
		}
		else 
		if ("cppnet".equals(lang) || "appcomposer".equals(lang)) {
		}
	}
	
		private static String to255 (String value) {
			// split the value into quoted parts of at most 255 characters
			int lenx = value.length();
			StringBuffer buf = new StringBuffer();
			// parts is the length divided by 255, rounded up. For example, 600 characters give 3
			// parts of 255, 255 and 90, and 510 give 2 parts. An empty value gives 0 parts and an
			// empty result.
			int parts = 0 == lenx % 255 ? lenx / 255 : 1 + lenx / 255;
			for (int i = 0; i < parts; ++i) {
			if (i > 0) buf.append("' + '");
			if (i < parts - 1) {
				buf.append(value.substring(i * 255, (i + 1) * 255));
			}
			else {
				buf.append(value.substring(i * 255, lenx));
			}
			}
			return buf.toString();
		}
		
	private static String [] beautify2DArray (String s, String lang) {
		String delim = "";
		if ("java".equals(lang)) {
			// For java the text is split at each "}", which is dropped.
			delim = "}";
		}
		StringTokenizer st = new StringTokenizer(s, delim);
		Vector vec = new Vector(); // result vector
		while (st.hasMoreTokens()) {
			vec.add(st.nextToken());
		}
		return (String [] ) vec.toArray(new String[] {});
	}

    public static String getResult (char result) {
        return "" + result;
    }

    public static String getResult (byte result) {
        return "" + result;
    }

    public static String getResult (short result) {
        return "" + result;        
    }

    public static String getResult (int result) {
        return "" + result;        
    }

    public static String getResult (long result) {
        return "" + result;        
    }

    public static String getResult (float result) {
        return "" + result;        
    }

    public static String getResult (double result) {
        return "" + result;        
    }

    /**
     * Arrays are joined with ", ". Any other object yields an empty string.
     */
    public static String getResult (Object result) {
        if (result.getClass().isArray()) {
            return MethodInvoker.arrayToString(result, ", ");
        }        
        return "";
    }
	
    public static void main (String [] argv) throws Exception {
        try {
            // argv holds the QuestionAnswer class name, the file name and the language. Calling
            // run directly skips the lang check done by the constructor.
            run((QuestionAnswer) Class.forName(argv [0]).newInstance(), argv [1], argv [2]);
        } catch (Exception e) {
            // The failure is printed and ends the program with status 1, so that scripts see it.
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void output(Generator.Line[] lines) {
        for (int m= 0; m < lines.length; ++m) {
            // Each line is printed after as many spaces as its indent value.
            for (int j= 0; j < lines[m].indent; ++j) {
                System.out.print(" ");
            }
            System.out.println(lines[m].text);
        }
    }
}
