/*
 * Writes the source of a console client class, named after a QuestionAnswer component plus
 * "Client", that runs and explains the component's examples. generate builds the whole program
 * text in one buffer, in this order: component instance declarations, a centred title, then for
 * each primary example a boxed description, the method signature, the question, the parameter
 * values, the calls and code that prints the answer, and last the factory and wrapper methods.
 * printCall writes one generated call statement. It serves both for the helper calls an example
 * depends on and for the example's own call. beautify2DArray and display2DArray split a
 * two-dimensional array string into rows, and the generated program calls display2DArray at run
 * time.
 */
package syvodex.lib.util.example;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
* JavaGenerator class generates java client program code based on the metadata
* of a QuestionAnswer component.
* @see Generator
*/
public class JavaGenerator extends Generator {
   /**
   * Generates the code of a java client application class to access the given
   * QuestionAnswer component.
   * @param qa QuestionAnswer component (business class)
   * @param dir directory to place the generated class file(s) within
   * @exception IOException there were problems with placing the output file
   */
   public void generate( QuestionAnswer qa, String dir ) throws IOException {
      // ids records which example ids have already had their helper calls emitted, so the
      // parameter calls for an id are written once, before the first primary example carrying that
      // id.
      TreeSet ids = new TreeSet();
      Example[] examples = qa.getExamples();
      String className = qa.getName();

      StringBuffer sb = new StringBuffer();
      sb.append( "import syvodex.lib.util.example.*;\n" );
      sb.append( "import " + qa.getPackage() + ".*;\n\n" );
      sb.append( "public class " + className + "Client {\n" );
      sb.append( "   public static void main( String[] args ) throws Exception {\n" );
      sb.append( "      // used components\n" );
      // A sorted set drops duplicate short names and fixes their order. The same names are
      // collected again near the end to emit the matching create<name>Instance factories, so the
      // declarations and factories agree.
      TreeSet shorts = new TreeSet();
      for( int i = 0; i < examples.length; i ++ ) {
         String s = examples[ i ].getShortName();
         if( null != s )
            shorts.add( s );
      }
      for( Iterator it = shorts.iterator(); it.hasNext(); ) {
         String s = ( String )it.next();
         sb.append( "      " + s + " instanceOf" + s + " = create" + s + "Instance();\n" );
      }
      sb.append( "      //\n" );
      sb.append( "      System.out.println( \" \" );\n" );
      sb.append( "      System.out.println( \" \" );\n" );
      sb.append( "      System.out.println( \" \" );\n" );
      // This centres the title on 80 columns. " Class Console Client Example" is 29 characters, so
      // the dash line is as long as the title. For "Bond", rule is 33 long and border is (80 - 33)
      // / 2 = 23. Names longer than 51 characters give a negative border and no indent.
      String dashes = "";
      for( int i = 0; i < className.length(); i ++ ) dashes = dashes + '-';
      String rule = dashes + "-----------------------------";
      int border = ( 80 - rule.length() ) / 2;
      String padding = "";
      for( int i = 0; i < border; i ++ ) padding = padding + ' ';
      sb.append( "      System.out.println( \"" + padding + className + " Class Console Client Example\\n\" );\n" );
      sb.append( "      System.out.println( \"" + padding + rule + "\" );\n" );
      sb.append( "      System.out.println( \" \" );\n" );
      sb.append( "      System.out.println( \" For each method within the " + className + " class we provide below\" );\n" );
      sb.append( "      System.out.println( \" a question/answer example.\" );\n" );
      sb.append( "      System.out.println( \" \" );\n\n" );
      sb.append( "      System.out.println( \" Press ENTER or SPACE to scroll down.\" );\n" );
      sb.append( "      System.out.println( \" \" );\n\n" );
      // The intro comment placed in the generated source is wrapped at 70 columns, and each piece
      // becomes its own // line.
      String[] strs = beautify( "In the following source code we demonstrate the business logic of " + className + " component", 70 );
      for( int i = 0; i < strs.length; i ++ )
         sb.append( "      // " + strs[ i ] + "\n" );
      sb.append( "\n" );
   
      // Only primary examples drive this loop. Examples marked as parameter calls are written
      // through printCall when their example id first comes up.
      for( int i = 0; i < examples.length; i++ ) {
         if( examples[ i ].isParamCall() )
            continue;

         String methodName = examples[ i ].getMethodName();
         String[] paramValues = examples[ i ].getParamValues();
         String[] resolvedParamValues = examples[ i ].getResolvedParamValues();
         String[] paramNames = examples[ i ].getParamNames();
         Type[] types = examples[ i ].getParamTypes();
         boolean[] isRefs = examples[ i ].getIsRef();
   
         if( ! examples[ i ].isParamCall() ) {
            sb.append( "      System.out.println( \" \" );\n" );
            sb.append( "      System.out.println( \" \" );\n" );
            
            // The description is wrapped at 70 columns and boxed with plus signs. A single line
            // sets the box width to its own length: a 20-character line gives a border of 24 plus
            // signs, matching "+ " + text + " +". With several lines the border is 74 wide, and
            // only the last line is padded.
            String[] descLines = beautify( examples[ i ].getExampleDesc(), 70 );
            int max = 70;
            if( 1 == descLines.length )
               max = descLines[ 0 ].length();
            StringBuffer sb2 = new StringBuffer();
            for( int k = 0; k < max + 4; k ++ )
               sb2.append( "+" );
            String line = sb2.toString();
            sb.append( "      System.out.println( \" " + line + "\" );\n" );

            if( 1 == descLines.length )
               for( int k = 0; k < descLines.length; k ++ )
                  sb.append( "      System.out.println( \" + " + descLines[ k ] + " +\" );\n" );
            else {
               for( int k = 0; k < descLines.length - 1; k ++ )
                  sb.append( "      System.out.println( \" + " + descLines[ k ] + " +\" );\n" );
               // This println is left open so the padding and the closing " +\" ); can be appended
               // below. A 50-character last line gets 20 spaces.
               sb.append( "      System.out.println( \" + " + descLines[ descLines.length - 1 ] );

               sb2 = new StringBuffer();
               for( int k = 0; k < 70 - descLines[ descLines.length - 1 ].length(); k ++ )
                  sb2.append( " " );

               sb.append( sb2.toString() + " +\" );\n" );
            }
            sb.append( "      System.out.println( \" " + line + "\" );\n" );

            sb.append( "      System.out.println( \" \" );\n" );

            sb.append( "      System.out.println( \" Within this example we test the following method:\" );\n");
            sb.append( "      System.out.println( \" \" );\n");
            // The signature is rebuilt from the method name, parameter types and parameter names,
            // then split into lines by beautifyMethod in Java style.
            descLines = beautifyMethod( MethodInvoker.methodString( examples[ i ].getMethodName()
               , examples[ i ].getParamTypes(), examples[ i ].getParamNames() )
               , "java" );
            // Later signature lines get two spaces plus indentWidth spaces; for "solve", indentWidth = 8. Every line
            // but the last ends with a comma.
            int indentWidth = 3 + examples[ i ].getMethodName().length();
            StringBuffer indent = new StringBuffer();
            for( int cc = 0; cc < indentWidth; cc ++ )
               indent.append( ' ' );
            sb.append( "      System.out.println( \"    " + descLines[ 0 ] );
            if( descLines.length > 1 )
               sb.append( ",\" );\n" );
            else sb.append( "\" );\n" );

            for( int ii = 1; ii < descLines.length; ii ++ )
               if( ii < descLines.length - 1 )
                  sb.append( "      System.out.println( \"  " + indent.toString() + descLines[ ii ] + ",\" );\n" );
               else sb.append( "      System.out.println( \"  " + indent.toString() + descLines[ ii ] + "\" );\n" );

            sb.append( "      System.out.println( \" \" );\n" );

            // The question block is emitted only for a non-empty question. Its text is wrapped in
            // {html} markers and turned into output lines by formatHTML.
            if( 0 < examples[ i ].getQuestion().length() ) {
               String[] values = new String[ 1 ];
               values[ 0 ] = "Question:";
               values = doubleLine( values );
               for( int k = 0; k < values.length; k ++ )
                  sb.append( "      System.out.println( \" " + values[ k ] + "\" );\n" );
               sb.append( "      System.out.println( \" \" );\n" );
               
               // A StringIndexOutOfBoundsException from formatting is swallowed. Lines already
               // appended stay, the rest of the question is dropped, and generation goes on.
               try {
                  Line[] lines = formatHTML( "{html}" + examples[ i ].getQuestion() + "{/html}" );
                  for( int k = 0; k < lines.length; k ++ ) {
                     sb.append( "      System.out.println( \"   " + lines[ k ].getOutput() + "\" );\n" );
                  }
               }
               catch( StringIndexOutOfBoundsException e ) {
               }
               sb.append( "      System.out.println( \" \" );\n" );
            }

            String[] values = new String[ 1 ];
            values[ 0 ] = "Parameter values required to solve this problem:";
            values = doubleLine( values );
            for( int k = 0; k < values.length; k ++ )
               sb.append( "      System.out.println( \" " + values[ k ] + "\" );\n" );
            sb.append( "      System.out.println( \" \" );\n" );
   
            // isRefs, paramNames, resolvedParamValues and types must be at least as long as paramValues.
            // Only references and arrays are listed here; scalar values appear only in the
            // generated call.
            for( int k = 0; k < paramValues.length; k ++ ) {
               if( isRefs[ k ] ) {
                  sb.append( "      System.out.println( \"    " + paramNames[ k ] + " = " + resolvedParamValues[ k ] + "\" );\n" );
               }
               else {
                  Class paramType = Example.getClass( types[ k ] );
                  if( paramType.isArray() ) {
                     if( 2 == MethodInvoker.getArrayDimensionFromClass( paramType ) ) { // 2-dim. array?
                        // A two-dimensional array is printed one row per println. The first row
                        // continues the "name = " line, and later rows start after one space plus
                        // rowIndent (seven spaces plus the name's length), so the inner braces
                        // line up. For name "m" and array string "{{1, 2}, {3, 4}}", "    m = {{1,
                        // 2}," is followed by nine spaces and "{3, 4}}".
                        sb.append( "      System.out.println( \"    " + paramNames[ k ] + " = " );

                        String rowIndent = "       ";
                        for( int kk = 0; kk < paramNames[ k ].length(); kk ++ )
                           rowIndent += " ";

                        try {
                           // The resolved text is parsed into a real array of the component type
                           // and rendered back through arrayToString. Any failure stops generation
                           // as a RuntimeException.
                           Object newArray = MethodInvoker.initArray( paramType.getComponentType(), resolvedParamValues[ k ] );

                           String arrayString = MethodInvoker.arrayToString( newArray, ", " );
                           String[] dims = beautify2DArray( arrayString );
                           // A lone one-character token, as an empty array string like "{}" gives,
                           // is shown as "{ }".
                           if( 1 == dims.length && 1 == dims[ 0 ].length() )
                              sb.append( "{ }\" );\n" );
                           else
                              for( int c = 0; c < dims.length; c ++ ) {
                                 // substring( 2 ) removes the ", " that splitting at closing
                                 // braces leaves in front of each later row. The braces lost in
                                 // the split are put back: "}," between rows and "}}" after the
                                 // last.
                                 if( c != 0 ) sb.append( "      System.out.println( \" " + rowIndent + dims[ c ].substring( 2 ) );
                                 else sb.append( dims[ c ] );

                                 if( c != dims.length - 1 ) sb.append( "},\" );\n" ); else sb.append( "}}\" );\n" );
                              }
                        }
                        catch( Exception e ) {
                           throw new RuntimeException( e );
                        }
                     }
                     else sb.append( "      System.out.println( \"    " + paramNames[ k ] + " = " + resolvedParamValues[ k ] + "\" );\n" );
                  }
               }
            }
         }
   
         StringBuffer sb2 = new StringBuffer();
         // Before the first primary example of an id, each parameter-call example sharing that id
         // is emitted in array order. Their generated statements therefore come before the
         // example's own call.
         if( ! ids.contains( examples[ i ].getExampleId() ) ) {
            String cid = examples[ i ].getExampleId();
            ids.add( cid );
   
            for( int j = 0; j < examples.length; j++ ) {
               if( ! examples[ j ].isParamCall() ) continue;
               if( ! examples[ j ].getExampleId().equals( cid ) ) continue;
               printCall( examples, examples[ j ], examples[ j ].getMethodName()
                  , examples[ j ].getParamValues(), examples[ j ].getResolvedParamValues(), examples[ j ].getParamNames()
                  , examples[ j ].getParamTypes(), examples[ j ].getIsRef(), sb2 );
            }
         }
         
         // The example's own call goes last into the same buffer, and then the buffer joins the
         // program text.
         printCall( examples, examples[ i ], methodName, paramValues, resolvedParamValues, paramNames, types, isRefs, sb2 );
         sb.append( sb2.toString() );
         
         if( ! examples[ i ].isParamCall() ) {
            // A void method has no result variable, so no answer block is generated.
            if( Void.TYPE.equals( examples[ i ].getReturnClass() ) )
               sb.append( "\n" );
            else {
               sb.append( "      System.out.println( \" \" );\n" );
      
               String[] answerTitle = new String[ 1 ];
               answerTitle[ 0 ] = "Answer evaluated:";
               answerTitle = doubleLine( answerTitle );
               for( int k = 0; k < answerTitle.length; k ++ )
                  sb.append( "      System.out.println( \" " + answerTitle[ k ] + "\" );\n" );
               sb.append( "      System.out.println( \" \" );\n" );
      
               String[] ansStrs = beautify( examples[ i ].getAnswer(), 70 );
               for( int j = 0; j < ansStrs.length; j ++ )
                  sb.append( "      System.out.println( \"    " + ansStrs[ j ] + "\" );\n" );
            
               sb.append( "      System.out.println( \" \" );\n" );
      
               // The generated code prints the result variable named by the call id.
               // Two-dimensional arrays go through display2DArray with seven spaces of indent, and
               // other arrays through arrayToString on one line.
               Class rt = Example.getClass( examples[ i ].getReturnType() );
               if( null != rt && !Void.TYPE.equals( rt ) ) {
                  if( rt.isArray() ) {
                     if( 2 == MethodInvoker.getArrayDimensionFromClass( rt ) ) // 2-dim. array?
                        sb.append( "      JavaGenerator.display2DArray( \"       \", " + examples[ i ].getCallId() + " );\n" );
                     else 
                        sb.append( "      System.out.println( \"       \" + MethodInvoker.arrayToString( " + examples[ i ].getCallId() + ", \", \" ) );\n" );
                  }
                  else {
                     String val = "";
                     // Doubles are printed truncated toward zero to four decimals: 3.14159 gives
                     // (long)31415.9 = 31415, printed as 3.1415, and -2.71828 gives -2.7182. NaN
                     // is tested first because casting it to long yields 0.
                     if( Double.TYPE.equals( rt ) )
                        val = "( Double.isNaN( " + examples[ i ].getCallId() + " ) ? \"NaN\" : \"\" + ( long )( 10000 * " + examples[ i ].getCallId() + " ) / 10000. )";
                     else val = "" + examples[ i ].getCallId();
                     sb.append( "      System.out.println( \"       \" + " + val + " );\n" );
                  }
               }
               sb.append( "      System.out.println( \" \" );\n\n" );
            }
         }
         else sb.append( "\n" );
      }
   
      // A closing banner asks the user to scroll back up, since the examples scroll past.
      sb.append( "      System.out.println( \" \" );\n" );
      sb.append( "      System.out.println( \"      ###################################################################\" );\n" );
      sb.append( "      System.out.println( \"      # Please scroll up to the top of the console to view the examples #\" );\n" );
      sb.append( "      System.out.println( \"      ###################################################################\" );\n" );
      sb.append( "      System.out.println( \" \" );\n" );
      sb.append( "   }\n\n" );

      // One factory is written per distinct short name, returning a new instance from the
      // no-argument constructor. main uses these factories to fill the instanceOf variables
      // declared at its start.
      TreeSet shortNames = new TreeSet();
      for( int i = 0; i < examples.length; i ++ ) {
         String s = examples[ i ].getShortName();
         if( null != s )
            shortNames.add( s );
      }
      for( Iterator it = shortNames.iterator(); it.hasNext(); ) {
         String s = ( String )it.next();
         sb.append( "   public static " + s + " create" + s + "Instance() {\n" );
         sb.append( "      return new " + s + "();\n" );
         sb.append( "   }\n\n" );
      }

      // Examples without a business class instance are constructor calls on a type named by the
      // method name. For each distinct such name, an identity method wrapForDeliveryAs<name> is
      // written, which printCall uses when passing such an object as a reference argument whose
      // type cannot be resolved.
      TreeSet handled = new TreeSet();
      for( int i = 0; i < examples.length; i ++ )
         if( null == examples[ i ].getBusinessClassInstance() )
            if( ! handled.contains( examples[ i ].getMethodName() ) ) {
               sb.append( "   public static " + examples[ i ].getMethodName() + " wrapForDeliveryAs" + examples[ i ].getMethodName() + "( " + examples[ i ].getMethodName() + " f ) {\n" );
               sb.append( "      return f;\n" );
               sb.append( "   }\n\n" );
               handled.add( examples[ i ].getMethodName() );
            }
      
      sb.append( "}\n\n" );

      // The file is written to dir as <name>Client.java using the platform default charset. The
      // stream is closed in finally even if writing fails.
      FileOutputStream out = new FileOutputStream( dir + System.getProperty("file.separator") + qa.getName() + "Client.java" );
      try {
         out.write( sb.toString().getBytes() ); out.flush();
      }
      finally {
         out.close();
      }
   }

   /**
    * Appends one generated statement that calls the example's method or constructor with its
    * parameter values as Java literals. paramNames fixes the argument count, and isRefs, types and
    * resolvedParamValues are read at the same indexes, so they must be at least that long.
    */
   void printCall( Example[] examples, Example example, String methodName, String[] paramValues, String[] resolvedParamValues
                         , String[] paramNames, Type[] types, boolean[] isRefs, StringBuffer sb ) {
      // An empty comment adds nothing. Otherwise the comment is wrapped at 70 columns into //
      // lines above the call.
      if( ! "".equals( example.getComment() ) ) {
         String[] strs = Generator.beautify( example.getComment(), 70 );
         for( int j = 0; j < strs.length; j ++ ) {
            sb.append( "      // " + strs[ j ] + "\n" );
         }
      }

      String callString = "";
      // With a business instance, the call goes through instanceOf<shortName>. A non-void result
      // is stored in a variable named by the call id, typed by the resolved return class, or by
      // the raw type name when no class resolves. Without an instance, the method name is used as
      // a class and constructed with new.
      if( null != example.getBusinessClassInstance() ) {
         Class returnClass = Example.getClass( example.getReturnType() );
         if( Void.TYPE.equals( returnClass ) )
            callString = "      instanceOf" + example.getShortName() + "." + methodName + "( ";
         else {
            String returnTypeName = null == returnClass ? example.getReturnType().name : MethodInvoker.getTypeString( returnClass );
            callString = "      " + returnTypeName + " " + example.getCallId() + " = instanceOf" + example.getShortName() + "." + methodName + "( ";
         }
      }
      else callString = "      " + methodName + " " + example.getCallId() + " = new " + methodName + "( ";

      sb.append( callString );

      // Each argument starts on a new line indented nine spaces, followed by a comma except on the
      // last argument, then a // comment naming the parameter.
      for( int i = 0; i < paramNames.length; i ++ ) {
         sb.append( "\n         " );
         
         if( ! isRefs[ i ] ) {
            Class paramType = Example.getClass( types[ i ] );
            if( paramType.isArray() ) {
               String arrayString = "";
               try {
                  // An array argument is parsed and re-rendered through MethodInvoker, so the
                  // literal follows arrayToString's layout. A parse failure is rethrown unchecked.
                  Object newArray = MethodInvoker.initArray( paramType.getComponentType(), resolvedParamValues[ i ] );
                  arrayString = MethodInvoker.arrayToString( newArray, ", " );
               }
               catch( Exception e ) {
                  throw new RuntimeException( e );
               }

               if( 1 == MethodInvoker.getArrayDimensionFromClass( paramType ) )
                  sb.append( "new " + MethodInvoker.getTypeString( paramType ) + " " + arrayString );
               else {
                  String aLine = "new " + MethodInvoker.getTypeString( paramType ) + " ";
                  sb.append( aLine );
                  
                  StringBuffer sb3 = new StringBuffer( "" );
                  // Later rows are indented by 10 plus the length of "new <type> ". The first row
                  // starts after nine spaces and that text, and its inner brace sits one past the
                  // outer one, so all inner braces line up.
                  for( int cc = 0; cc < 10 + aLine.length(); cc ++ )
                     sb3.append( " " );
                  
                  String[] dims = beautify2DArray( arrayString );
                  if( 1 == dims.length && 1 == dims[ 0 ].length() )
                     sb.append( "{ }" );
                  else
                     for( int c = 0; c < dims.length; c ++ ) {
                        if( c != 0 ) sb.append( sb3.toString() + dims[ c ].substring( 2 ) );
                        else sb.append( dims[ c ] );

                        if( c != dims.length - 1 ) sb.append( "},\n" ); else sb.append( "}}" );
                     }
               }
            }
            else {
               sb.append( resolvedParamValues[ i ] );

               // Floating-point values without a '.' are made into Java literals. A double 5
               // becomes "5." and a float 5 becomes "5.f", while a float 2.5 becomes "2.5f". The
               // check reads paramValues while the text appended comes from resolvedParamValues.
               if( Double.TYPE.equals( paramType ) && -1 == paramValues[ i ].indexOf( '.' ) )
                  sb.append( "." );

               if( Float.TYPE.equals( paramType ) && -1 == paramValues[ i ].indexOf( '.' ) )
                  sb.append( ".f" );

               if( Float.TYPE.equals( paramType ) && -1 != paramValues[ i ].indexOf( '.' ) )
                  sb.append( "f" );
            }
         }
         else if( null == Example.getClass( types[ i ] ) ) {
            // A reference whose type cannot be resolved is passed through wrapForDeliveryAs<name>,
            // where name is the method of the first example whose call id equals the resolved
            // value. Such an example must exist in the array.
            String callId = resolvedParamValues[ i ];
            Example ex = null;
            for( int j = 0; j < examples.length; j ++ )
               if( callId.equals( examples[ j ].getCallId() ) ) {
                  ex = examples[ j ];
                  break;
               }
            
            String intfMethodName = ex.getMethodName();
            sb.append( "wrapForDeliveryAs" + intfMethodName + "( " + resolvedParamValues[ i ] + " )" );
         }
         else sb.append( resolvedParamValues[ i ] );

         if( i == paramNames.length - 1 )
            sb.append( " // " + paramNames[ i ] );
         else
            sb.append( ", // " + paramNames[ i ] );
      }

      // The closing parenthesis goes on its own line, so the last argument's // comment does not
      // swallow it.
      sb.append( "\n      );\n" );
   }

   /**
   * Splits the string form of a 2-dimensional array at each closing brace.
   * @param text the array string
   * @return the rows of the array string
   */
   public static final String[] beautify2DArray( String text ) {
      // StringTokenizer drops the "}" delimiters and any empty tokens, so "{{1, 2}, {3, 4}}"
      // yields "{{1, 2" and ", {3, 4". Callers strip the leading ", " and restore the braces.
      Vector vec = new Vector();
      StringTokenizer st = new StringTokenizer( text, "}" );
      while( st.hasMoreTokens() )
         vec.add( st.nextToken() );
      return ( String[] )vec.toArray( new String[ 0 ] );
   }

   /**
   * Prints a 2-dimensional array row by row.
   * @param whiteSpace indentation placed before each row
   * @param array the 2-dimensional array to print
   */
   public static final void display2DArray( String whiteSpace, Object array ) {
      // The first row is printed with one leading character fewer than later rows. With seven
      // spaces, "{{1, 2}," starts at column six and "{3, 4}}" at column seven, so the inner braces
      // align. An empty array prints "{ }" with no indent.
      String[] dims = beautify2DArray( MethodInvoker.arrayToString( array, ", " ) );
      if( 1 == dims.length && 1 == dims[ 0 ].length() )
         System.out.println( "{ }" );
      else
         for( int c = 0; c < dims.length; c ++ ) {
            if( c != 0 ) System.out.print( whiteSpace + dims[ c ].substring( 2 ) );
            else System.out.print( whiteSpace.substring( 1 ) + dims[ c ] );

            if( c != dims.length - 1 ) System.out.println( "}," ); else System.out.println( "}}" );
         }
   }
}
