package syvodex.lib.util.example;

import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class GenerateFile {
	private static Hashtable generators = null;
	static {
		// Only "java" has a generator registered.
		generators = new Hashtable();
        	generators.put("java", new JavaGenerator());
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
		// Dispatches "java" to the generator registered in the static block.
		if ("java".equals(lang)) {
			((Generator) generators.get(lang)).generate(answer, fileName);
		}
		else 
		if ("cs".equals(lang) || "cppnet".equals(lang) || "vb".equals(lang) || "vbxml".equals(lang) 
		        || "delphi".equals(lang) || "delphidemo".equals(lang) || "appcomposer".equals(lang)) {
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
		
	private static String [] beautify (String s, int width) {
		StringTokenizer st = new StringTokenizer(s);
		StringBuffer buf = new StringBuffer();
		Vector vec = new Vector(); // result vector
		while (st.hasMoreTokens()) {
			// add new words as long as possible to get lines up to <i>width</i> length
			String word = st.nextToken();
			// The test is strict, so a line grows only while its joined length stays below width.
			if (buf.length() + 1 + word.length() < width) {
				if (buf.length() != 0) buf.append(' ');
				buf.append(word);
				continue;
			}
			if (buf.length() < width) {
				int direction = -1, part = 0;
				// add blanks to the buffer now, when it is shorter than <i>width</i>
				for (int m = buf.length()-1; part < 2 && buf.length() < width;) {
					if (' ' == buf.charAt(m) && buf.length() < width) buf.insert(m, ' '); 
					if (0 == m || (0 != part && m == -1 + buf.length())) { direction = -direction; ++part; }
					m += direction;
				} 
			}
			vec.add(buf.toString());
			buf.delete(0, buf.length());
			buf.append(word);
		} 
		// The last line is added without padding. Input with no words yields one empty string.
		vec.add(buf.toString());
		return (String [] ) vec.toArray(new String[] {});
	}
	private static String [] beautifyMethod (String s, String lang) {
		String delim = "";
		if ("java".equals(lang)) {
			delim = ",";
		}
		// For java the method text is split at commas, which are dropped. For other languages the
		// empty delimiter keeps a non-empty string as one element.
		StringTokenizer st = new StringTokenizer(s, delim);
		Vector vec = new Vector(); // result vector
		while (st.hasMoreTokens()) {
			vec.add(st.nextToken());
		}
		return (String [] ) vec.toArray(new String[] {});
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
            e.printStackTrace();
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
