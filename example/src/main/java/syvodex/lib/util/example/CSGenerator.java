/*
 * Builds the source text of a C# console program that walks through the examples of a
 * QuestionAnswer, and writes it to "<name>Client.cs" in the given directory. generate appends to
 * one StringBuffer in this order: the using lines, one instance per distinct component short name,
 * a centered title, then one block for each example that is not a parameter call, and a closing
 * box. Each block holds the description, the method signature, the question, the parameter values,
 * the call statements and the printed answer. printCall writes one call statement into a separate
 * buffer. emittedExampleIds makes the parameter calls that share an example id get written once.
 * The generated code calls the static display2DArray to print 2D results.
 */
package syvodex.lib.util.example;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

public class CSGenerator extends Generator
{	
	public void generate( QuestionAnswer qa, String dirName ) throws IOException {
		// Example ids whose parameter calls have already been written, so each id's calls appear
		// only once in the output.
		TreeSet emittedExampleIds = new TreeSet();
		Example[] examples = qa.getExamples();
		String className = qa.getName();
		StringBuffer buf = new StringBuffer();
		
		//
		// header part of the code
		buf.append( "using System;\n" );
    buf.append( "using SyvoDex.Lib.Util.Example;\n" );
    buf.append( "using " + qa.getNamespace() + ";\n\n" );
    
    //
    // Main method
    buf.append( "public class " + className + "Client {\n" );
    buf.append( "   public static void Main( String[] args ) {\n" );
    
    //
    // define components
    buf.append( "      // used components\n" );
    // The TreeSet drops duplicates and sorts the names, so each component class gets one instance
    // variable, in alphabetical order; for example, short names B, A, B declare instanceOfA and
    // then instanceOfB.
    TreeSet shortNamesSet = new TreeSet();
    for( int i = 0; i < examples.length; ++i ) 
      shortNamesSet.add( examples[i].getShortName() );	
    for( Iterator it = shortNamesSet.iterator(); it.hasNext(); ) {
      String name = (String)it.next();
      buf.append( "      " + name + " instanceOf" + name + " = new " +
                  name +	"();\n" );  	        
    }		
    buf.append( "      //\n" );
    
    //
    // print table header
		buf.append( "      System.Console.WriteLine( \" \" );\n" );
		buf.append( "      System.Console.WriteLine( \" \" );\n" );
    buf.append( "      System.Console.WriteLine( \" \" );\n" );
    String s = "";
    for( int i=0; i < className.length(); ++i )
    	s += "-";			
			s = s + "-----------------------------";
			// Centers the title in 80 columns: s is one dash per class-name character plus 29
			// more, so class "Foo" gives a 32-character s and (80 - 32) / 2 = 24 spaces; when s is
			// 80 or more characters, diff is zero or negative and no padding is added.
			int diff = (80 - s.length()) / 2;
			String padding = "";
			for( int i=0; i < diff; ++i )
				padding = padding + " ";
			buf.append( "      System.Console.WriteLine( \"" + padding + className + " Class Console Client Example\\n\" );\n" );
			buf.append( "      System.Console.WriteLine( \"" + padding + s + "\" );\n" );
			buf.append( "      System.Console.WriteLine( \" \" );\n" );
			buf.append( "      System.Console.WriteLine( \" For each method within the " + className + " class we provide below\" );\n" );
			buf.append( "      System.Console.WriteLine( \" a question/answer example.\" );\n" );
			buf.append( "      System.Console.WriteLine( \" \" );\n\n" );
			buf.append( "      System.Console.WriteLine( \" Press ENTER or SPACE to scroll down.\" );\n" );
			buf.append( "      System.Console.WriteLine( \" \" );\n\n" );
			
			// beautify is inherited from Generator and is called with 70 as its width argument;
			// each returned piece becomes a C# line comment in the output.
			String[] parts = beautify( "in the following code lines several method are called to demonstrate" +
				" the business logic of " + className + " component", 70 );
			int i = 0;
			while( i < parts.length )
				buf.append( "      // " + parts[i++] + "\n" );
			buf.append( "\n" );
			
			// Only examples that are not parameter calls get a block of their own; parameter calls
			// are written through the example-id lookup below, ahead of the call that uses them.
			for( int e = 0; e < examples.length; ++e ) {				
				if( !examples[e].isParamCall() ) {
					String methodName = capitalize( examples[e].getMethodName() );
					String[] paramValues = examples[e].getParamValues();
					String[] resolvedParamValues = examples[e].getResolvedParamValues();
					String[] paramNames = examples[e].getParamNames();
					Class[]  paramTypes = examples[e].getParamClasses();
					boolean[] isRef = examples[e].getIsRef();
				
					//
					// print test description
					if( !examples[e].isParamCall() ) {
						buf.append( "      System.Console.WriteLine( \" \" );\n" );
						buf.append( "      System.Console.WriteLine( \" \" );\n" );
						buf.append( "      System.Console.WriteLine( \" " + examples[e].getExampleDesc() + "\" );\n" );
						buf.append( "      System.Console.WriteLine( \" \" );\n" );
					
						buf.append( "      System.Console.WriteLine( \" Within this example we test the following method:\" );\n" );
						buf.append( "      System.Console.WriteLine( \" \" );\n" );
						
						String[] methodNameStrs = beautifyMethod( MethodInvoker.methodString(
							examples[e].getMethodName(), examples[e].getParamTypes(),
							examples[e].getParamNames()), "java" );						
						// Continuation lines of the signature are indented by 3 plus the
						// method-name length, plus two more spaces after the opening quote; for
						// example, method "add" gives 6 spaces.
						int spaceLength = 3 + examples[e].getMethodName().length();  	
						StringBuffer spaceStr = new StringBuffer();
						for( int j = 0; j < spaceLength; ++j )
										spaceStr.append( ' ' );
						
						// While more fragments follow, the printed fragment gets a trailing comma
						// inside the string; only the last fragment closes without one.
						buf.append( "      System.Console.WriteLine( \"    " + methodNameStrs[0] );
						if( methodNameStrs.length > 1 )
							buf.append( ",\" );\n" );
						else
							buf.append( "\" );\n" );
						
						// Reuses the outer counter i, whose earlier value is no longer needed once
						// the comment lines have been written.
						for( i = 1; i < methodNameStrs.length; ++i ) {
							if( i < methodNameStrs.length -1 )
								buf.append( "      System.Console.WriteLine( \"  " + spaceStr.toString() + methodNameStrs[i] + ",\" );\n" );
							else
								buf.append( "      System.Console.WriteLine( \"  " + spaceStr.toString() + methodNameStrs[i] + "\" );\n" );
						}

						buf.append( "      System.Console.WriteLine( \" \" );\n" );
						if( 0 < examples[e].getQuestion().length() ) {
							buf.append( "      System.Console.WriteLine( \" Question:\" );\n" );
							buf.append( "      System.Console.WriteLine( \" \" );\n" );
							// If formatString throws StringIndexOutOfBoundsException, no question
							// lines are written, but the "Question:" header and the blank lines
							// around it remain.
							try {
								String[] str = formatString( examples[e].getQuestion() );
								int idx = 0;
								while( idx < str.length )
									buf.append( "      System.Console.WriteLine( \"    " + str[idx++] + "\" );\n" );
							}
							catch( java.lang.StringIndexOutOfBoundsException ex )
							{}	
							buf.append( "      System.Console.WriteLine( \" \" );\n" );
						}
						
						buf.append( "      System.Console.WriteLine( \" \" );\n" );
						buf.append( "      System.Console.WriteLine( \" Parameter values required to solve this problem:\" );\n" );
						buf.append( "      System.Console.WriteLine( \" \" );\n" );
						
						for( i = 0; i < paramValues.length; ++i ) {
							// Only non-reference array parameters with two dimensions are laid out
							// row by row; reference parameters and all other values print their
							// resolved text as is.
							if( !isRef[i] && paramTypes[i].isArray() ) {  
								if( paramTypes[i].isArray() && 
								    2 == MethodInvoker.getArrayDimensionFromClass( paramTypes[i] ) ) {									
									buf.append( "      System.Console.WriteLine( \"    " + paramNames[i] + " = " );
							    String indent = "      ";
							    // The indent is six spaces plus the length of the parameter name,
							    // so later rows line up under the first row; name "m" gives 7
							    // spaces.
							    int len = paramNames[i].length();
									for( int j=0; j < len; ++j )
										indent = indent + " ";
									
									try {
										String arr = MethodInvoker.arrayToString( 
											MethodInvoker.initArray( 
												paramTypes[i].getComponentType(), 
												resolvedParamValues[i] ), ", " );
										// Splitting on "}" gives one fragment per row. Each row
										// gets "}," appended except the last, which closes with
										// "}}". Later rows drop their first two characters before
										// they are indented. A single one-character fragment is
										// printed as "{ }".
										String[] arrs = beautify2DArray( arr );
										if( 1 == arrs.length && 1 == arrs[0].length() )
											buf.append( "{ }\" );\n" );
										else {
											for( int j=0; j < arrs.length; ++j ) {
												if( j != 0 )
													buf.append( "      System.Console.WriteLine( \" " + indent + arrs[j].substring( 2 ) );
												else
													buf.append( arrs[j] );
												if( j != arrs.length - 1 )
													buf.append( "},\" );\n" );
												else
													buf.append( "}}\" );\n" );
											}
										}
									}
									catch( Exception ex ) { throw new RuntimeException( ex ); }
								}
								else
									buf.append( "      System.Console.WriteLine( \"    " + paramNames[i] + " = " + resolvedParamValues[i] + "\" );\n" );
							}
							else
								buf.append( "      System.Console.WriteLine( \"    " + paramNames[i] + " = " + resolvedParamValues[i] + "\" );\n" );
					  }
				  }
					
					//
					// print call
					StringBuffer lastcall = new StringBuffer();
				  // print calls for previous parametrized calls
					if( !emittedExampleIds.contains( examples[e].getExampleId() ) ) {
						// The first non-parameter example with a given id writes every parameter
						// call carrying that id, in array order, before its own call; later
						// examples with the same id skip this step.
						String eId = examples[e].getExampleId();
						emittedExampleIds.add( eId );
						for( i = 0; i < examples.length; ++i ) {
							if( examples[i].isParamCall() && examples[i].getExampleId().equals( eId ) ) {
							  printCall( examples[i], capitalize( examples[i].getMethodName() ),
							             examples[i].getParamValues(), examples[i].getResolvedParamValues(),
							             examples[i].getParamNames(), examples[i].getParamClasses(),
							             examples[i].getIsRef(), lastcall );
							}
						}
					}
			    // lastcall gathers the parameter calls and this call, so the whole call section is
			    // appended to buf in one step.
			    printCall( examples[e], methodName, paramValues, resolvedParamValues, paramNames, paramTypes, isRef, lastcall );
					buf.append( lastcall.toString() );
					
				  //
					// print header for the answer
					if( !examples[e].isParamCall() && 
					    !Void.TYPE.equals( examples[e].getReturnClass() )) {
						buf.append( "      System.Console.WriteLine( \" \" );\n" );						
					  buf.append( "      System.Console.WriteLine( \" Answer evaluated:\" );\n" );
						buf.append( "      System.Console.WriteLine( \" \" );\n" );
						
						String[] resParts = beautify( examples[e].getAnswer(), 70 );
						int idx = 0;
						while( idx < resParts.length )
							buf.append( "      System.Console.WriteLine( \"    " + resParts[idx++] + "\" );\n" );
							
						//
						// print the returned value
						buf.append( "      System.Console.WriteLine( \" \" );\n" );
					  // 2D array results are printed through a generated call to display2DArray,
					  // other arrays through MethodInvoker.arrayToString, and scalars by writing
					  // the call-id variable directly.
					  if( examples[e].getReturnClass().isArray() ) {
						  if( 2 == MethodInvoker.getArrayDimensionFromClass( examples[e].getReturnClass() )) {
								buf.append( "      CSGenerator.display2DArray( \"       \", " + 
									 																		examples[e].getCallId() + " );\n" );
							}
							else
							  buf.append( "      System.Console.WriteLine( \"       \" + " + 
								  "MethodInvoker.arrayToString( " + 
									examples[e].getCallId() + ", \", \" ) );\n" );
						}
						else {
							String cID = "";
							if( Float.TYPE.equals( examples[e].getReturnClass() ) ||
							    Double.TYPE.equals( examples[e].getReturnClass() ) ) {
								// Float and double results are cut to four decimals in the
								// generated code, e.g. 3.14159265 becomes (long)31415.9265 /
								// 10000.0 = 3.1415.
								cID = "( long )( 10000 * " + examples[e].getCallId() + " ) / 10000.0";								
							}
							else
								cID = "" + examples[e].getCallId();
							buf.append( "      System.Console.WriteLine( \"       \" + " + cID + " );\n" );
						}
						buf.append( "      System.Console.WriteLine( \" \" );\n\n" );
						
					}
					else
						buf.append( "\n" );
				}
			} // end for( int e = 0; e < examples.length; ++e )
			
			//
			// print end-up box
			buf.append( "      System.Console.WriteLine( \" \" );\n" );
			buf.append( "      System.Console.WriteLine( \"      ###################################################################\" );\n" );
			buf.append( "      System.Console.WriteLine( \"      # Please scroll up to the top of the console to view the examples #\" );\n" );
			buf.append( "      System.Console.WriteLine( \"      ###################################################################\" );\n" );
			buf.append( "      System.Console.WriteLine( \" \" );\n" );
			buf.append( "   }\n" );
			buf.append( "}\n\n" );
						
			
			//
			// write out final buffer content
			FileOutputStream out = new FileOutputStream( dirName + System.getProperty( "file.separator" ) 			
					+ qa.getName() + "Client.cs" );	
			// The finally block closes the stream even when the write or flush throws.
			try {
				out.write( buf.toString().getBytes() );
				out.flush();
			} finally {
				out.close();
			}
  }
  
	/**
	 * Appends one C# statement to lastcall. It starts with the example's comment, wrapped at 70,
	 * and then calls the method on the component instance. For non-void results, the call result
	 * is stored in a variable named by the call id. Each argument goes on its own line, followed
	 * by a // comment with its parameter name.
	 */
	private void printCall( Example e, 
											    String methodName,
											    String[] paramValues,
											    String[] resolvedParamValues,
											    String[] paramNames,
											    Class[]  paramTypes,
											    boolean[] isRef,
											    StringBuffer lastcall ) {
		
		//
		// print comment
		if( !"".equals( e.getComment() ) ) {
			String[] comm = beautify( e.getComment(), 70 );
			int idx = 0;
			while( idx < comm.length ) {
				lastcall.append( "      // " + comm[idx++] + "\n" );
			}
		}
		
		Class clazz = e.getReturnClass();
		String call = "      instanceOf" + e.getShortName() + "." + methodName + "( ";		
	  // Non-void results are stored in a variable whose C# type name comes from MethodInvoker, so
	  // later statements can print it by call id.
	  if( !Void.TYPE.equals( clazz ) ) {
	  	call = "      " + MethodInvoker.getLanguageSpecificTypeName( clazz, "cs" ) +
	  	" " + e.getCallId() + " = instanceOf" + e.getShortName() + "." + methodName + "( ";
	  }
	  lastcall.append( call );
		
		for( int i = 0; i < paramNames.length; ++i ) {					
			lastcall.append( "\n         " );
			// Reference parameters write their resolved value unchanged, so they can name the
			// result of an earlier call.
			if( isRef[i] )
				lastcall.append( resolvedParamValues[i] );
			else {
				if( paramTypes[i].isArray() ) {
					String arrStr = "";
					try {
						arrStr = MethodInvoker.arrayInitString(
							MethodInvoker.initArray( 
								paramTypes[i].getComponentType(), 
								resolvedParamValues[i] ), "cs" );	
					} catch( Exception ex ) { throw new RuntimeException( ex ); }	
			  	
			    //
					// simple array
			  	if( 1 == MethodInvoker.getArrayDimensionFromClass( paramTypes[i] ) )
						lastcall.append( arrStr );
					else {
						// 2D array
						
						String prefix = "         new " + 
							MethodInvoker.getLanguageSpecificTypeName( paramTypes[i], "cs" ) + "  ";
						// A run of spaces as long as prefix, used to align rows after the first;
						// prefix itself is never appended.
						StringBuffer prefixStrBuf = new StringBuffer( "" );
						int len = prefix.length();
						for( int j=0; j < len; ++j )
							prefixStrBuf.append( " " );
						
						String[] arrs = beautify2DArray( arrStr );
						// A single fragment ending in '{' is treated as an empty 2D array and is
						// closed with " }".
						if( 1 == arrs.length && 
						    '{' == arrs[0].charAt( arrs[0].length()-1 ) )
							lastcall.append( arrs[0] + " }" );
						else {
							for( int j=0; j < arrs.length; ++j ) {
								if( j != 0 )
									lastcall.append( prefixStrBuf + arrs[j].substring( 2 ) );
								else
									lastcall.append( arrs[j] );
								if( j != arrs.length - 1 )
									lastcall.append( "},\n" );
								else
									lastcall.append( "}}" );
							}
						}
						
					}
			  }
			  else {
			  	lastcall.append( resolvedParamValues[i] );			  	
			  	// A double value written without a dot gets ".0" so the C# literal is not an
			  	// integer; a float value gets "f", as C# passes no double literal as a float.
			  	if( Double.TYPE.equals( paramTypes[i] ) &&
			  	    -1 == paramValues[i].indexOf( '.' ) )
			  		lastcall.append( ".0" );
		  	  if( Float.TYPE.equals( paramTypes[i] ) )
		  		lastcall.append( "f" );
			  }
      }
      // The last argument gets no comma. Every argument gets its parameter name as a trailing
      // comment, for example "5, // count".
      if( i == paramNames.length-1 )
				lastcall.append( " // " + paramNames[i] );
			else
				lastcall.append( ", // " + paramNames[i] );
    }
    // Closes the argument list on its own line and ends the statement.
    lastcall.append( "\n      );\n" );
	}
	
  /**
   * null and empty strings are returned unchanged; otherwise only the first character is
   * uppercased, so "getValue" becomes "GetValue", the name used in the generated calls.
   */
  private static String capitalize( String s ) {
		if( null == s || 0 == s.length() )
			return s;
		return "" + java.lang.Character.toUpperCase( s.charAt( 0 ) ) +
		        s.substring( 1 );
	}	
	
  /**
   * StringTokenizer skips empty tokens between consecutive delimiters, so "{{1, 2}, {3}}" gives
   * the two fragments "{{1, 2" and ", {3".
   */
  public final static String[] beautify2DArray( String arr ) {
  	StringTokenizer st = new StringTokenizer( arr, "}" );
  	Vector comp = new Vector();
  	while( st.hasMoreTokens() )
  		comp.add( st.nextToken() );
  	return (String[])comp.toArray( new String[0] );
  }
  
  /**
   * Prints the first row with pref minus its first character, and later rows with pref plus the
   * fragment minus its first two characters. For pref "  " and {{1, 2}, {3}}, it prints " {{1,
   * 2}," and then "  {3}}".
   */
  public final static void display2DArray( String pref, Object obj ) {
  	String[] arrs = beautify2DArray( MethodInvoker.arrayToString( obj, ", " ) );
		if( 1 == arrs.length && 1 == arrs[0].length() )
			System.out.println( "{ }" );
		else {
			for( int j=0; j < arrs.length; ++j ) {
				if( j != 0 )
					System.out.print( pref + arrs[j].substring( 2 ) );
				else
					System.out.print( pref.substring( 1 ) + arrs[j] );
				if( j != arrs.length - 1 )
					System.out.println( "}," );
				else
					System.out.println( "}}" );
			}
		}
  }

}
