/*
 * Generates a Delphi for .NET console client for one component from a QuestionAnswer and writes
 * three files: the program source (.dpr), a compiler switch file (.cfg) and a project file
 * (.bdsproj). generate builds the whole program in one StringBuffer. It writes the header and
 * assembly reference, a const block with one instance per component, result variables from
 * printVar and a displayArray helper. Then comes one procedure p_i per example, built from
 * printConstant, printCall and answer-printing code, and a main block that runs every p_i. The
 * same buffer is then cleared and reused for the .cfg and .bdsproj text, and the assembly path
 * built for the .dpr header is reused in the .bdsproj FileList.
 */
package syvodex.lib.util.example;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Generator for Delphi Console Client
 */
public class DelphiGenerator extends Generator {

	/**
	 * All three files are named after qa.getName() plus "Client" and go into targetLocation, and
	 * an IOException from creating or writing any of them propagates to the caller.
	 */
	public void generate(QuestionAnswer qa, String targetLocation)
			throws IOException {

		Example[] example = qa.getExamples();

		String className = qa.getName();
		StringBuffer sb = new StringBuffer();
		// Head

		sb.append("program " + className + "Client;\n");
		sb.append("\n{$APPTYPE CONSOLE}\n");
		sb.append("\n{%DelphiDotNetAssemblyCompiler '..\\..\\..\\..\\..\\");
		String ns = qa.getNamespace();
		// Marks where the assembly path begins, so the same text can be cut back out of the buffer
		// after the loop below has appended it.
		int dllStart = sb.length();

		// StringTokenizer skips empty tokens, so leading, trailing or doubled dots in the
		// namespace add no empty parts.
		java.util.StringTokenizer parts = new java.util.StringTokenizer(ns, ".");
		java.util.Vector partList = new java.util.Vector();
		while(parts.hasMoreTokens())
			partList.add(parts.nextToken());
		
		String[] namespaceParts = (String[])partList.toArray(new String[]{});
		// Each part is written followed by a dot, with "Libraries" replaced by "DelphiLibraries",
		// and the second-to-last part is skipped, dot included, by the continue. For
		// "a.Libraries.b.c" this gives "a.DelphiLibraries.c.". The "Libraries" test comes first,
		// so that part is kept even when it is second-to-last.
		for ( int i = 0; i < namespaceParts.length; i++ ) {
			if ( "Libraries".equals(namespaceParts[i]) )
				sb.append("DelphiLibraries");
			else if ( i == namespaceParts.length-2 )
				continue;
			else
				sb.append(namespaceParts[i]);
			sb.append(".");
		}
		// The .bdsproj FileList names the same assembly.
		String dll = sb.substring(dllStart) + "dll";
		sb.append("dll'}\n");
		sb.append("\nuses\n   " + qa.getNamespace()
				+ ";\n");

		sb.append("\n{used components}\n");
		sb.append("const\n");
		// The TreeSet drops duplicate short names and sorts them, so each component gets exactly
		// one instance constant, in alphabetical order, however many examples use it.
		TreeSet used = new TreeSet();
		for (int i = 0; i < example.length; i++)
			used.add(example[i].getShortName());
		Iterator u = used.iterator();
		while (u.hasNext()) {
			String shortName = (String) u.next();
			sb.append("   instanceOf" + shortName + " : " + shortName + " = " + shortName
					+ ".Create();\n");
		}
		// printVar gets its own empty buffer because it decides whether to prepend the "var"
		// header by checking whether anything was written.
		StringBuffer sb1 = new StringBuffer();
		printVar(example, sb1);
		sb.append(sb1.toString());

		// Emitted once and called by the answer-printing code for both one- and two-dimensional
		// array results.
		sb.append("\nprocedure displayArray( var a : Array of Double );\n");
		sb.append("var\n");
		sb.append("   i : Integer;\n");
		sb.append("begin\n");
		sb.append("   write( '(' );\n");
		sb.append("   for i := 0 to high(a) do\n");
		sb.append("      if i < high(a) then write( a[i]:1,',' )\n");
		sb.append("      else write( a[i] );\n");
		sb.append("   write( ')' );\n");
		sb.append("   writeln( ' ' );\n");
		sb.append("end;\n");

		// Procedure p_i uses the example's array index, which the main block relies on when it
		// calls p_0 to p_(n-1) in the same order.
		for (int i = 0; i < example.length; i++) {
			
			String methodName = capitalize(example[i].getMethodName());
			String[] paramVal = example[i].getParamValues();
			String[] resolvedParamValues = example[i].getResolvedParamValues();
			String[] paramName = example[i].getParamNames();
			Class[] paramType = example[i].getParamClasses();
			boolean[] paramIsRef = example[i].getIsRef();
			// Order in each procedure: header, const section from printConstant, optional var
			// section, then begin. Delphi requires the declarations before begin.
			sb.append("\nprocedure p_" + i + ";\n");
			StringBuffer sb2 = new StringBuffer();
			printConstant(example[i], paramVal, resolvedParamValues, paramName, paramType, paramIsRef, sb2);
			sb.append(sb2.toString());

			// The local i is needed only for the loop that prints a two-dimensional answer. It is
			// declared whenever the return type is two-dimensional, even for a parameter call that
			// prints no answer.
			if (example[i].getReturnClass().isArray()
					&& 2 == MethodInvoker
							.getArrayDimensionFromClass(example[i]
									.getReturnClass())) {
				sb.append("var\n");
				sb.append("   i : Integer;\n");
			}
			sb.append("begin\n");

			// For parameter-call examples, all descriptive text is skipped, and so is the answer
			// below, so only the constants and the call itself are generated.
			if ( !example[i].isParamCall() ) {
				sb.append("   writeln( ' ' );\n");
				sb.append("   writeln( ' ' );\n");
				// Single quotes delimit Delphi string literals, so apostrophes in the text are
				// turned into backquotes to keep the literal closed.
				sb.append("   writeln( ' " + example[i].getExampleDesc().replaceAll("'", "`")
						+ "' );\n");
				// printing out the method
				sb.append("   writeln( ' ' );\n");
				sb
						.append("   writeln( ' Within this example we test the following method:' );\n");
				sb.append("   writeln( ' ' );\n");
				// The signature comes back split into pieces. The first is printed after four
				// spaces, the rest are aligned under the parameter list, and every piece but the
				// last ends with a comma.
				String[] b = beautifyMethod(MethodInvoker.methodString(
						example[i].getMethodName(), example[i].getParamTypes(),
						example[i].getParamNames()), "java");
				// calculate the indent level
				int indent = 3 + example[i].getMethodName().length();
				StringBuffer indentS = new StringBuffer();
				for (int j = 0; j < indent; j++)
					indentS.append(' ');
				sb.append("   writeln( '    " + b[0]);
				if (b.length > 1)
					sb.append(",' );\n");
				else
					sb.append("' );\n");
				for (int j = 1; j < b.length; j++)
					if (j < b.length - 1)
						sb.append("   writeln( '  " + indentS.toString() + b[j]
								+ "," + "' );\n");
					else
						sb.append("   writeln( '  " + indentS.toString() + b[j]
								+ "' );\n");
				sb.append("   writeln( ' ' );\n");
				if (0 < example[i].getQuestion().length()) {
					sb.append("   writeln( ' Question:' );\n");
					sb.append("   writeln( ' ' );\n");

					// If formatString throws StringIndexOutOfBoundsException, b1 is never
					// assigned, so the question lines are left out while the "Question:" heading
					// and blank line stay.
					try {
						String[] b1 = formatString(example[i].getQuestion()
								.replaceAll("'", "`"));
						for (int j = 0; j < b1.length;)
							sb.append("   writeln( '    " + b1[j++]
									+ "' );\n");
					} catch (java.lang.StringIndexOutOfBoundsException e) {
					}
					sb.append("   writeln( ' ' );\n");
				}
			
				
				sb.append("   writeln( ' ' );\n");
				sb.append("   writeln( ' Parameter values required to solve this problem:' );\n");
				sb.append("   writeln( ' ' );\n");
			}
			
			// print out the parameters
			
			StringBuffer sb3 = new StringBuffer();
			printCall(example[i], methodName, paramVal, resolvedParamValues, paramName,
					paramType, paramIsRef, sb3);
			sb.append(sb3.toString());

			// The answer block is written only for non-parameter calls whose method returns a
			// value, because only those have a result variable from printVar.
			if ( !example[i].isParamCall() && !void.class.equals(example[i].getReturnClass()) ) {
				sb.append("   writeln( ' ' );\n");
				// print out the result from method call
				sb.append("   writeln( ' Answer evaluated:' );\n");
				sb.append("   writeln( ' ' );\n");
				// The answer text is wrapped at 70 characters and each piece is written on its own
				// writeln.
				String[] b2 = beautify(example[i].getAnswer().replaceAll("'",
						"`"), 70);
				for (int j = 0; j < b2.length;)
					sb.append("   writeln( '    " + b2[j++] + "' );\n");
				sb.append("   writeln( ' ' );\n");
				if (example[i].getReturnClass().isArray()) {

					if (2 == MethodInvoker
							.getArrayDimensionFromClass(example[i]
									.getReturnClass())) {

						sb.append("   write( '       ' );\n");
						String callId = example[i].getCallId();
						sb
								.append("   for i := 0 to high(" + callId
										+ ") do\n");

						// Result variables for two-dimensional answers are declared with 1001 rows
						// (see printVar). The loop stops at the first row whose high is below 0,
						// meaning it is empty, so unfilled trailing rows are not printed.
						sb.append("      if 0 > high(" + callId
								+ "[i]) then break\n");
						sb.append("      else displayArray(" + callId
								+ "[i]);\n");
					} else {
						sb.append("   write( '       ' );\n");

						sb.append("   displayArray( "
								+ example[i].getCallId() + " );\n");
					}
				} else {
					// Float and double results are written inside the expression below, and every
					// other scalar is written as the bare result variable.
					String value = "";

					if ((float.class.equals(example[i].getReturnClass()))
							|| (double.class.equals(example[i].getReturnClass()))) {
						value = "( 10000 * " + example[i].getCallId()
								+ " ) / 10000.0";
					} else {
						value += example[i].getCallId();
					}

					sb.append("   write( '       ' );\n");
					// No semicolon follows this writeln because it is the last statement before
					// the procedure's "end;", which Pascal allows.
					sb.append("   writeln( " + value + " )\n");
				}
			}
			sb.append("end;\n");
		}

		// The main program block prints the banner and then runs each example procedure.
		sb.append("\nbegin\n");
		sb.append("   writeln( ' ' );\n");
		sb.append("   writeln( ' ' );\n");
		sb.append("   writeln( ' ' );\n");
		String line = "";
		for (int i = 0; i < className.length(); i++)
			line += '-';
		line += "-----------------------------";
		// Centers the title on an 80-column console. The rule line is the class name length plus
		// 29 dashes. For a 3-character name that is 32 characters, giving an offset of 24. Names
		// longer than 51 characters make the offset negative, so no spaces are added.
		int offset = (80 - line.length()) / 2;
		String spaces = "";
		for (int i = 0; i < offset; i++)
			spaces += ' ';
		sb.append("   writeln( '" + spaces + className
				+ " Class Console Client Example'#10 );\n");
		sb.append("   writeln( '" + spaces + line + "' );\n");
		sb.append("   writeln( ' ' );\n");
		sb.append("   writeln( ' For each method within the " + className
				+ " class we provide below' );\n");
		sb.append("   writeln( ' a question/answer example.' );\n");
		sb.append("   writeln( ' ' );\n");
		sb.append("   writeln( ' Press ENTER or SPACE to scroll down.' );\n");
		sb.append("   writeln( ' ' );\n");
		// The sentence is wrapped at 70 characters into a Delphi brace comment: a single piece
		// gets both braces on one line, otherwise the first line opens the brace and the last line
		// closes it.
		String[] desc = beautify(
				"in the following code lines several methods are called to demonstrate the business logic of "
						+ className + " component", 70);
		if (1 == desc.length)
			sb.append("   { " + desc[0] + " }\n");
		else {
			sb.append("   { " + desc[0] + "\n");
			for (int i = 1; i < desc.length - 1;)
				sb.append("     " + desc[i++] + "\n");
			sb.append("     " + desc[desc.length - 1] + " }\n");
		}
		// print out all calls to methods within the class
		for (int i = 0; i < example.length; i++) {
			// Each p_i runs in its own try/except, so an exception in one example only prints its
			// message and the following examples still run.
			sb.append("   try\n");
			sb.append("      p_" + i + ";\n");
			sb.append("   except\n");
			sb
					.append("      on E : Exception do writeln( E.MEssage );\n");
			sb.append("   end;\n");
		}
		sb.append("   writeln( ' ' );\n");
		sb
				.append("   writeln( '      ###################################################################' );\n");
		sb
				.append("   writeln( '      # Please scroll up to the top of the console to view the examples #' );\n");
		sb
				.append("   writeln( '      ###################################################################' );\n");
		sb.append("   writeln( ' ' );\n");
		sb.append("end.\n");
		// getBytes() encodes with the platform default charset, and the finally block closes the
		// stream even when the write fails.
		FileOutputStream out = new FileOutputStream(targetLocation
				+ System.getProperty("file.separator") + qa.getName()
				+ "Client.dpr");
		try {
			out.write(sb.toString().getBytes());
			out.flush();
		} finally {
			out.close();
		}

		// The buffer is cleared and refilled with fixed compiler switches; nothing in the .cfg
		// depends on qa.
		sb.delete(0, sb.length());
		sb.append("-$A-\n");
		sb.append("-$B-\n");
		sb.append("-$C+\n");
		sb.append("-$D+\n");
		sb.append("-$E-\n");
		sb.append("-$F-\n");
		sb.append("-$G+\n");
		sb.append("-$H+\n");
		sb.append("-$I+\n");
		sb.append("-$J-\n");
		sb.append("-$K-\n");
		sb.append("-$L+\n");
		sb.append("-$M-\n");
		sb.append("-$N+\n");
		sb.append("-$O+\n");
		sb.append("-$P+\n");
		sb.append("-$Q-\n");
		sb.append("-$R-\n");
		sb.append("-$S-\n");
		sb.append("-$T-\n");
		sb.append("-$U-\n");
		sb.append("-$V+\n");
		sb.append("-$W-\n");
		sb.append("-$X+\n");
		sb.append("-$YD\n");
		sb.append("-$Z1\n");
		sb.append("-cg\n");
		sb.append("-vn\n");
		sb.append("-AWinTypes=Borland.Vcl.Windows;WinProcs=Borland.Vcl.Windows;DbiTypes=BDE;DbiProcs=BDE;DbiErrs=BDE;\n");
		sb.append("-H+\n");
		sb.append("-W+\n");
		sb.append("-M\n");
		sb.append("-$M4096,1048576\n");
		sb.append("-K$00400000\n");
		out = new FileOutputStream(targetLocation
				+ System.getProperty("file.separator") + qa.getName()
				+ "Client.cfg");
		try {
			out.write(sb.toString().getBytes());
			out.flush();
		} finally {
			out.close();
		}
		// The buffer is reused once more for the project XML, whose MainSource entry names the
		// .dpr file written above.
		sb.delete(0, sb.length());
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		sb.append("<BorlandProject>\n");
		sb.append("\t<PersonalityInfo>\n");
		sb.append("\t\t<Option>\n");
		sb.append("\t\t\t<Option Name=\"Personality\" Type=\"String\">DelphiDotNet.Personality</Option>\n");
		sb.append("\t\t\t<Option Name=\"ProjectType\" Type=\"String\"></Option>\n");
		sb.append("\t\t\t<Option Name=\"Version\" Type=\"String\">1.0</Option>\n");
		sb.append("    </Option>\n");
		sb.append("\t</PersonalityInfo>\n");
		sb.append("\t<DelphiDotNet.Personality>\n");
		sb.append("\t\t<Source>\n");
		sb.append("\t\t\t<Source Name=\"MainSource\" Type=\"String\">" + qa.getName()
				+ "Client.dpr</Source>\n");
		sb.append("\t\t</Source>\n");
		sb.append("\t\t<FileVersion>\n");
		sb.append("\t\t\t<FileVersion Name=\"Version\" Type=\"String\">7.0</FileVersion>\n");
		sb.append("\t\t</FileVersion>\n");

		sb.append("    <FileList>\n");
		sb.append("      <File FileName=\"\" ContainerId=\"\" ModuleName=\"SysUtils\"/>\n");
		// The assembly is the one the .dpr header names, by the same path rule.
		sb.append("      <File FileName=\"..\\..\\..\\..\\..\\" + dll + "\" ContainerId=\"" + ns + "\" ModuleName=\"" + ns + "\"/>\n");
		sb.append("    </FileList>\n");
		sb.append("  </DelphiDotNet.Personality>\n");
		sb.append("</BorlandProject>\n");
		out = new FileOutputStream(targetLocation
				+ System.getProperty("file.separator") + qa.getName()
				+ "Client.bdsproj");
		try {
			out.write(sb.toString().getBytes());
			out.flush();
		} finally {
			out.close();
		}

	}

	/**
	 * Writes the optional comment and the call to the component instance inside a try/except, so a
	 * failing call prints E.Message instead of ending the procedure. For a non-void method, the
	 * result is assigned to the callId variable that printVar declared.
	 */
	private void printCall(Example ex, String methodName, String[] paramVal,
			String[] resolvedParamValues, String[] paramName, Class[] paramType,
			boolean[] paramIsRef, StringBuffer sb) {
		// The comment is wrapped at 70 characters with the same brace layout as the program
		// description.
		if (!"".equals(ex.getComment())) {
			String[] desc = beautify(ex.getComment(), 70);
			if (1 == desc.length)
				sb.append("   { " + desc[0] + " }\n");
			else {
				sb.append("   { " + desc[0] + "\n");
				for (int i = 1; i < desc.length - 1;)
					sb.append("     " + desc[i++] + "\n");
				sb.append("     " + desc[desc.length - 1] + " }\n");
			}
		}
		Class retType = ex.getReturnClass();
		String call = "      instanceOf" + ex.getShortName() + "."
				+ methodName + "(";
		if (!void.class.equals(retType)) {
			call = "      " + ex.getCallId() + " := instanceOf"
					+ ex.getShortName() + "." + methodName + "(";
		}
		sb.append("   try\n");
		sb.append(call);
		sb.append("\n");

		// Arguments go one per line, with a comma after all but the last. Non-reference arguments
		// use the constant names that printConstant declared. paramIsRef and resolvedParamValues
		// must be at least as long as paramName.
		for (int i = 0; i < paramName.length; i++) {
			// reference parameters are passed by their alternative value
			// instead of the parameter name
			if (paramIsRef[i])
				sb.append("         " + resolvedParamValues[i]);
			else
				sb.append("         " + paramName[i]);
			if (i < paramName.length - 1)
				sb.append(", ");
			sb.append("\n");
		}
		sb.append("      );\n");
		sb.append("   except\n");
		sb.append("      on E : Exception do\n");
		sb.append("      writeln( E.Message );\n");
		sb.append("   end;\n");
	}

	/**
	 * Declares one result variable per non-void example, named by its callId, matching the
	 * assignments printCall generates. A two-dimensional result is declared as 1001 fixed rows of
	 * dynamic arrays of the element type, and any other type maps straight to its Delphi name.
	 */
	private void printVar(Example[] ex, StringBuffer sb) {
		for (int i = 0; i < ex.length; i++) {
			Class retType = ex[i].getReturnClass();
			String var = "";
			// Void methods get no result variable. The "var" header is written only when some
			// example is not void.
			if (!void.class.equals(retType)) {
				if (retType.isArray()
						&& 2 == MethodInvoker.getArrayDimensionFromClass(retType))
					var = "   "
							+ ex[i].getCallId()
							+ " : Array[0..1000] of Array of "
							+ MethodInvoker
									.getLanguageSpecificTypeName(
										MethodInvoker.getArrayClassFromClass(retType),
										"delphi") + ";\n";
				else
					var = "   "
							+ ex[i].getCallId()
							+ " : "
							+ MethodInvoker.getLanguageSpecificTypeName(retType, "delphi")
							+ ";\n";
			}
			sb.append(var);
		}
		// The header is inserted only when something was written, which relies on the caller
		// passing an empty buffer.
		if (0 != sb.length())
			sb.insert(0, "\nvar\n");
	}

	/**
	 * Declares a typed constant for each non-reference parameter, holding the example's value. It
	 * returns with nothing written when there are no parameter names, so no empty "const" header
	 * appears.
	 */
	private void printConstant(Example ex, String[] paramVal,
			String[] resolvedParamValues, String[] paramName, Class[] paramType,
			boolean[] paramIsRef, StringBuffer sb) {

		if (null == paramName || 0 == paramName.length)
			return;

		for (int i = 0; i < paramName.length; i++) {
			// Reference parameters get no constant here, because printCall passes their resolvedParamValues
			// value directly instead of a name.
			if (paramIsRef[i])
				continue;
			// Array bounds come from the array built out of the parameter's value text. A 2 by 3
			// array, for example, gets "Array[0..1] of Array[0..2] of " before the element type.
			if (paramType[i].isArray()) {
				try {
					sb.append("   " + paramName[i] + " : ");
					// try to derive the array data type here

					Object array = MethodInvoker
							.initArray(paramType[i].getComponentType(), paramVal[i]);

					int[] dims = MethodInvoker.getArrayDimensions(array);
					for (int j = 0; j < dims.length; j++)
						sb.append("Array[0.." + (dims[j] - 1) + "] of ");
					sb
							.append(MethodInvoker
									.getLanguageSpecificTypeName(
											MethodInvoker
													.getTypeString(MethodInvoker
															.getArrayClassFromClass(paramType[i])),
											"delphi") + " = ");
					// one-dimensional arrays are written inline
					if (1 == MethodInvoker.getArrayDimension(array)) {
						sb.append(MethodInvoker.arrayInitString(array, "delphi"));
					} else {
						// Multi-dimensional values are split into rows by beautify2DArray and each
						// row goes on its own line indented six spaces. Rows after the first lose
						// their first two characters. Every row but the last ends with "),", the
						// last ends with "))", and a single one-character piece is written as "(
						// )".
						String ind = "      ";
						String[] b = beautify2DArray(MethodInvoker.arrayInitString(
								array, "delphi"));
						if (1 == b.length 	&& 1 == b[0].length())
							sb.append("( )");
						else
							for (int j = 0; j < b.length; j++) {
								if (j != 0)
									sb.append(" " + ind + b[j].substring(2));
								else
									sb.append("\n" + ind + b[j]);
								if (j != b.length - 1)
									sb.append("),\n");
								else
									sb.append("))");
							}
					}
					// A failure while building the array value is rethrown as a RuntimeException,
					// which stops the whole generate call.
					sb.append(";\n");
				} catch (Exception e) {
					// an error from the transformation stops the generation,
					// as the const entry would be left incomplete
					throw new RuntimeException(e);
				}
			} else {
				sb.append("   "
						+ paramName[i]
						+ " : "
						+ MethodInvoker.getLanguageSpecificTypeName(
								MethodInvoker.getTypeString(paramType[i]), "delphi")
						+ " = " + paramVal[i] + ";\n");
			}
		}
		// The "const" keyword is prepended only if at least one constant was written; a method
		// whose parameters are all references gets none.
		if (0 != sb.length())
			sb.insert(0, "const\n");
		return;

	}

	/**
	 * Null and empty strings are returned unchanged; otherwise only the first character is
	 * upper-cased, so "getValue" becomes "GetValue".
	 */
	private static String capitalize(String s) {
		if (null == s || 0 == s.length())
			return s;
		return "" + Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * Splits on ')' and drops the ')' characters, and StringTokenizer yields no empty pieces for
	 * consecutive ')'. For "((1,2),(3,4))" the result is "((1,2" and ",(3,4".
	 */
	public static final String[] beautify2DArray(String s) {
		java.util.StringTokenizer st = new java.util.StringTokenizer(s, ")");
		java.util.Vector v = new java.util.Vector();
		while (st.hasMoreTokens())
			v.add(st.nextToken());
		return (String[]) v.toArray(new String[] {});
	}

	/**
	 * Prints a two-dimensional array to standard output in the same row layout printConstant
	 * writes, except that the first row's indent is shortened by one character. ind must not be
	 * empty, because substring(1) would then throw.
	 */
	public static final void display2DArray(String ind, Object array) {
		String[] b = beautify2DArray(MethodInvoker.arrayInitString(array, "delphi"));
		if (1 == b.length && 1 == b[0].length())
			System.out.println("( )");
		else
			for (int j = 0; j < b.length; j++) {
				if (j != 0)
					System.out.print(ind + b[j].substring(2));
				else
					System.out.print(ind.substring(1) + b[j]);
				if (j != b.length - 1)
					System.out.println("),");
				else
					System.out.println("))");
			}
	}
}
