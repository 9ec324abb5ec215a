package syvodex.lib.util.example;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Base of the generators that write a console client of a QuestionAnswer component in one
 * language, with the helpers they share to lay out the printed text.
 */
public abstract class Generator {
	/**
	 * Generates the client source of the given QuestionAnswer component.
	 * @param qa QuestionAnswer component (business class)
	 * @param dir directory to place the generated file(s) within
	 * @exception IOException there were problems with placing the output file
	 */
	public abstract void generate (QuestionAnswer qa, String dir) throws IOException;

	/**
	 * A line of formatted text, placed <code>indent</code> blanks to the right.
	 */
	public static class Line {
		public int indent;
		public String text;
		public Line (int indent, String text) {
			this.indent = indent;
			this.text = text;
		}
		/**
		 * The text after its indent blanks.
		 */
		public String getOutput () {
			StringBuffer buf = new StringBuffer();
			for (int m = 0; m < indent; ++m) buf.append(' ');
			return buf.append(text).toString();
		}
	}

	protected static String [] beautify (String s, int width) {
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
	protected static String [] beautifyMethod (String s, String lang) {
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

	/**
	 * Drops the HTML tags of a text, e.g. a question, and splits it into lines up to 70 long.
	 */
	protected static String [] formatString (String s) {
		StringBuffer buf = new StringBuffer();
		boolean tag = false;
		for (int m = 0; m < s.length(); ++m) {
			// a tag counts as a blank between words
			if ('<' == s.charAt(m)) tag = true;
			else if ('>' == s.charAt(m)) { tag = false; buf.append(' '); }
			else if (!tag) buf.append(s.charAt(m));
		}
		return beautify(buf.toString(), 70);
	}

	/**
	 * Formats the text between <code>{html}</code> and <code>{/html}</code> as lines.
	 * Text without these marks throws StringIndexOutOfBoundsException.
	 */
	protected static Line [] formatHTML (String s) {
		String [] text = formatString(s.substring(s.indexOf("{html}") + 6, s.indexOf("{/html}")));
		Line [] lines = new Line [text.length];
		for (int m = 0; m < text.length; ++m) lines[m] = new Line(0, text[m]);
		return lines;
	}

	/**
	 * Underlines each value with a double line, e.g. a title.
	 */
	protected static String [] doubleLine (String [] values) {
		String [] lines = new String [2 * values.length];
		for (int m = 0; m < values.length; ++m) {
			lines[2 * m] = values[m];
			lines[2 * m + 1] = values[m].replaceAll(".", "=");
		}
		return lines;
	}
}
