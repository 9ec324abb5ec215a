/*
 * Generates a Visual Basic console client module for a QuestionAnswer component and writes it to
 * "<name>Client.vb" in the origin directory. generate builds the whole source in one StringBuffer
 * in a fixed order: imports, one instance per distinct component short name, a centred banner, and
 * then a block for each non-parameter example. Each block shows the description, the method
 * signature, the question, the parameter values, the VB call and the answer. Parameter-call
 * examples are never emitted on their own; printCall places them just before the first main
 * example with the same example id. beautify2DArray splits an array's text into rows, which both
 * the generated code and display2DArray use to print 2D arrays one row per line.
 */
package syvodex.lib.util.example;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Declares no fields of its own, so each generate call keeps all of its working state in local
 * variables and buffers.
 */
public class VBXMLGenerator extends Generator {
  /**
   * Generates a starter VB client for the generated component.
   *
   * @param qa The wrapped question<->answer information including the example values.
   * @param origin The location, where the client should be generated.
   * @throws java.io.IOException In case of problems while writing the clients file.
   */
  public void generate( QuestionAnswer qa, String origin ) throws IOException{
    // Records the example ids whose parameter calls have already been written, so a second main
    // example sharing an id does not repeat them.
    TreeSet emittedExampleIds = new TreeSet();
    Example[] examples = qa.getExamples();
    String qaName = qa.getName();
    StringBuffer code = new StringBuffer();
    
    code.append("Imports System\n");
    code.append("Imports SyvoDex.Lib.Util.Example\n");
    code.append("Imports " + qa.getNamespace() + "\n\n");
    code.append("Module " + qaName + "Client\n");
    code.append("   Sub Main()\n");
    code.append("      ' used components\n");
    
    // The TreeSet drops duplicate short names and sorts them in natural String order, so each
    // component class gets exactly one Dim declaration.
    TreeSet shortNames = new TreeSet();
    for(int i = 0; i < examples.length; i++)
      shortNames.add( examples[i].getShortName() );
    
    for(Iterator it = shortNames.iterator(); it.hasNext(); ) {
      String sn = (String) it.next();
      code.append("      Dim instanceOf" + sn + " As " + sn + " = New " + sn + "\n");
      
      // For stateful components, each instance gets its own CookieContainer, so cookies returned
      // by one call are sent with the next call on that instance.
      if( qa.isStateful() )
        code.append("      instanceOf" + sn + ".CookieContainer = new System.Net.CookieContainer()\n");
    }
    code.append("      '\n");
    
    // welcome text
    code.append("      System.Console.WriteLine( \" \" )\n");
    code.append("      System.Console.WriteLine( \" \" )\n");
    code.append("      System.Console.WriteLine( \" \" )\n");
    // The separator is qaName's length plus 29 dashes, which matches the title " Class Console
    // Client Example" after the name. For "Calc" it is 33 long, so sepLen = (80 - 33) / 2 = 23
    // spaces of padding. If a name is longer than 51 characters, sepLen is negative and no padding
    // is added.
    String sepLine = "";
    for(int i = 0; i < qaName.length(); i++)
      sepLine += '-';
    sepLine += "-----------------------------";
    int sepLen = 80 - sepLine.length();
    sepLen = sepLen/2;
    String sepPre = "";
    for(int i = 0; i < sepLen;i++)
      sepPre += ' ';
    
    code.append("      System.Console.WriteLine( \"" + sepPre + qaName + " Class Console Client Example\" & vbLf )\n");
    code.append("      System.Console.WriteLine( \"" + sepPre + sepLine + "\" )\n");
    code.append("      System.Console.WriteLine( \" \" )\n");
    code.append("      System.Console.WriteLine( \" For each method within the " + qaName + " class we provide below\" )\n");
    code.append("      System.Console.WriteLine( \" a question/answer example.\" )\n");
    code.append("      System.Console.WriteLine( \" \" )\n\n");
    code.append("      System.Console.WriteLine( \" Press ENTER or SPACE to scroll down.\" )\n");
    code.append("      System.Console.WriteLine( \" \" )\n\n");
    
    // Wrapped text is written as VB comment lines, each prefixed with "' ", inside Sub Main.
    String[] message = beautify("in the following code lines several method are called to demonstrate the business logic" +
        " of " + qaName + " component",70);
    for(int i = 0; i < message.length; ) {
      code.append("      ' " + message[i++] + "\n");
    }
    code.append("\n");
    
    for(int curr = 0; curr < examples.length; curr++) {
      // Parameter calls are skipped here; they are emitted further down, together with the main
      // example that shares their id.
      if(examples[curr].isParamCall()) {
      } else {
        String methodName = capitalize(examples[curr].getMethodName());
        String[] values = examples[curr].getParamValues();
        String[] printValues = examples[curr].getResolvedParamValues();
        String[] paramNames = examples[curr].getParamNames();
        Class[] paramTypes = examples[curr].getParamClasses();
        boolean[] isRef = examples[curr].getIsRef();
        
        if(!examples[curr].isParamCall()) {
          code.append("      System.Console.WriteLine( \" \" )\n");
          code.append("      System.Console.WriteLine( \" \" )\n");
          code.append("      System.Console.WriteLine( \" " + examples[curr].getExampleDesc() + "\" )\n");
          code.append("      System.Console.WriteLine( \" \" )\n");
          code.append("      System.Console.WriteLine( \" Within this example we test the following method:\" )\n");
          code.append("      System.Console.WriteLine( \" \" )\n");
          
          String methodString = MethodInvoker.methodString(examples[curr].getMethodName(),examples[curr].getParamTypes(),examples[curr].getParamNames());
          // beautify methodString
          String[] methodStrings = beautifyMethod(methodString, "java");
          // Continuation lines of the signature get two spaces plus this padding. For method
          // "add", preSpace is 6, so those lines start with 8 spaces.
          int preSpace = 3 + examples[curr].getMethodName().length();
          StringBuffer prep = new StringBuffer();
          for(int i = 0; i < preSpace;i++)
            prep.append(' ');
          
          // Every signature piece except the last is closed with a trailing comma, so the printed
          // signature reads as one comma-separated list.
          code.append("      System.Console.WriteLine( \"    " + methodStrings[0]);
          
          if(methodStrings.length > 1)
            code.append(",\" )\n");
          else
            code.append("\" )\n"); 
          
          for(int i = 1; i < methodStrings.length; i++) {
            if(i < methodStrings.length-1)
              code.append("      System.Console.WriteLine( \"  " + prep.toString() + methodStrings[i] + ",\" )\n");
            else
              code.append("      System.Console.WriteLine( \"  " + prep.toString() + methodStrings[i] + "\" )\n");
          }
          
          code.append("      System.Console.WriteLine( \" \" )\n");
          
          if(examples[curr].getQuestion().length() > 0) {
            code.append("      System.Console.WriteLine( \" Question:\" )\n");
            code.append("      System.Console.WriteLine( \" \" )\n");
            
            // If formatString throws StringIndexOutOfBoundsException, no question lines are
            // written. The "Question:" heading and the blank line after it are still emitted.
            try {
              String[] msg = formatString(examples[curr].getQuestion());
              for(int j = 0; j < msg.length; ) {
                code.append("      System.Console.WriteLine( \"    " + msg[j++] + "\" )\n");
              }
            } catch( StringIndexOutOfBoundsException e ) {}
            code.append("      System.Console.WriteLine( \" \" )\n");
          }
          
          code.append("      System.Console.WriteLine( \" \" )\n"); 
          code.append("      System.Console.WriteLine( \" Parameter values required to solve this problem:\" )\n");
          code.append("      System.Console.WriteLine( \" \" )\n");
          
          for(int i = 0;i < values.length; i++) {
            // Reference parameters and non-array values are printed as their resolved text. Only
            // non-reference 2D arrays get the row-by-row layout below.
            if(isRef[i] || !paramTypes[i].isArray())
              code.append("      System.Console.WriteLine( \"    " + paramNames[i] + " = " + printValues[i] + "\" )\n");
            else {
              // special init value representations
              if(paramTypes[i].isArray() && 2 == MethodInvoker.getArrayDimensionFromClass(paramTypes[i]) ) {
                code.append("      System.Console.WriteLine( \"    " + paramNames[i] + " = ");
                // Six spaces plus one per character of the parameter name align later rows under
                // the first row's opening brace.
                String strPrefix = "      ";
                int clueLen = paramNames[i].length();
                for(int f = 0; f < clueLen; f++)
                  strPrefix += " ";
                
                try {
                  String castInitString = MethodInvoker.arrayToString(
                      MethodInvoker.initArray( 
                      paramTypes[i].getComponentType(),
                      printValues[i] ), ", ");
                  String[] printOut = beautify2DArray(castInitString);
                  // An empty 2D array yields the single piece "{" of length 1, which is printed as
                  // "{ }".
                  if(1 == printOut.length && 1 == printOut[0].length()) {
                    code.append("{ }\" )\n");
                  } else {
                    // For array text like "{{1, 2}, {3, 4}}", the pieces are "{{1, 2" and ", {3,
                    // 4". The first is written as is; later ones lose their leading ", ". Rows end
                    // with "}," except the last, which ends with "}}".
                    for(int ic = 0; ic < printOut.length; ic++) {
                      if(0 != ic)
                        code.append("      System.Console.WriteLine( \" " + strPrefix + printOut[ic].substring(2));
                      else
                        code.append(printOut[ic]);
                      if(ic != printOut.length-1)
                        code.append("},\" )\n");
                      else
                        code.append("}}\" )\n");
                    }
                  }
                } catch (Exception e) {
                  // A failure to build or print the array aborts the whole generation as an
                  // unchecked exception wrapping the cause.
                  throw new RuntimeException(e);
                } 
                
                
                
              } else
                code.append("      System.Console.WriteLine( \"    " + paramNames[i] + " = " + printValues[i] + "\" )\n");
            }
          }
        }
        
        // Collects this example's parameter calls followed by its own call, so they are appended
        // to the client as one contiguous block.
        StringBuffer bufferForInitialCall = new StringBuffer();
        
        // The whole examples array is searched, so parameter calls are placed before their main
        // example wherever they appear in the array.
        if(!emittedExampleIds.contains(examples[curr].getExampleId() ) ) {
          String currId = examples[curr].getExampleId();
          emittedExampleIds.add(currId);
          // print the parameter calls belonging to this example first
          for(int j = 0; j < examples.length;j++) {
            if(examples[j].isParamCall() && examples[j].getExampleId().equals(currId)) {
              printCall(examples[j], capitalize(examples[j].getMethodName()),
                 examples[j].getParamValues(),
                 examples[j].getResolvedParamValues(),
                 examples[j].getParamNames(),
                 examples[j].getParamClasses(),
                 examples[j].getIsRef(), bufferForInitialCall);
            }
          }
        }
        
        // The same buffer receives the main call after any parameter calls. Its callId variable is
        // what the answer display below prints.
        printCall(examples[curr], methodName,
                 values,
                 printValues,
                 paramNames,
                 paramTypes,
                 isRef, bufferForInitialCall);
        code.append(bufferForInitialCall.toString());
        
        // The answer section appears only for calls with a result; void calls are followed by just
        // a blank line.
        if(!examples[curr].isParamCall() && !void.class.equals(examples[curr].getReturnClass())){
          code.append("      System.Console.WriteLine( \" \" )\n");
          code.append("      System.Console.WriteLine( \" Answer evaluated:\" )\n");
          code.append("      System.Console.WriteLine( \" \" )\n");
          message = beautify(examples[curr].getAnswer(),70);
          for(int i = 0; i < message.length; ) {
            code.append("      System.Console.WriteLine( \"    " + message[i++] + "\" )\n");
          }
          code.append("      System.Console.WriteLine( \" \" )\n");
          if(examples[curr].getReturnClass().isArray()) {
            String callId = examples[curr].getCallId();
            // In the generated VB, 2D results are printed row by row through
            // CSGenerator.display2DArray, and other arrays through MethodInvoker.arrayToString
            // joined with ", ".
            if(2 == MethodInvoker.getArrayDimensionFromClass(examples[curr].getReturnClass()))
              code.append("      CSGenerator.display2DArray( \"       \", " + callId + " )\n");
            else
              code.append("      System.Console.WriteLine( \"       \" + MethodInvoker.arrayToString( " + callId + ", \", \" ) )\n");
          } else {
            String preview = "";
            // if the return type is double or float, then keep maximal only the first four decimal places of the callId value
            if( float.class.equals( examples[curr].getReturnClass() ) || double.class.equals( examples[curr].getReturnClass() ) )
              preview = "( 10000 * " + examples[curr].getCallId() + " ) / 10000.0";
            else
              preview = examples[curr].getCallId() + "";
            code.append("      System.Console.WriteLine( \"       \" )\n");
            code.append("      System.Console.WriteLine( " + preview + " )\n");
          }
          code.append("      System.Console.WriteLine( \" \" )\n");
          code.append("\n");
        } else
          code.append("\n");
      }
    }
    
    code.append("      System.Console.WriteLine( \" \" )\n");
    code.append("      System.Console.WriteLine( \"      ###################################################################\" )\n");
    code.append("      System.Console.WriteLine( \"      # Please scroll up to the top of the console to view the examples #\" )\n");
    code.append("      System.Console.WriteLine( \"      ###################################################################\" )\n");
    code.append("      System.Console.WriteLine( \" \" )\n");
    code.append("   End Sub\n");
    code.append("End Module\n\n");
    
    // The source is encoded with the platform default charset. The finally block closes the stream
    // even when writing fails.
    FileOutputStream stream = new FileOutputStream(origin + System.getProperty("file.separator") + qa.getName() + "Client.vb");
    try {
      stream.write( code.toString().getBytes() );
      stream.flush();
    } finally {
      stream.close();
    }
  }
  
  /**
   * Appends the VB code of a single method call to the given buffer.
   *
   */
  private void printCall(Example ex, String methodName,
                         String[] values,
                         String[] printValues,
                         String[] paramNames,
                         Class[] paramTypes,
                         boolean[] isRef,
                         StringBuffer code) {
    
    // An empty comment adds nothing; otherwise the comment is wrapped into VB comment lines placed
    // above the call.
    if( !"".equals( ex.getComment() ) ) {
      String[] message = beautify(ex.getComment(),70);
      for(int i = 0; i < message.length; ) {
        code.append("      ' " + message[i++] + "\n");
      }
    }
    
    Class returnType = ex.getReturnClass();
    // A void method becomes a bare call statement; any other return type declares a VB variable
    // named by callId to hold the result. Each argument goes on its own line, using the "_" line
    // continuation.
    String mCall = "      instanceOf" + ex.getShortName() + "." + methodName + "( _";
    if( !void.class.equals(returnType) )
      mCall = "      Dim " + ex.getCallId() + " As " + 
          MethodInvoker.getLanguageSpecificTypeName( returnType, "vb" ) + 
          " = instanceOf" + ex.getShortName() + "." + methodName + "( _";
    code.append( mCall );
    
    // For int parameters 1 and 2, this produces "Add( _", "1, _", "2 _" and ")" on successive
    // lines.
    for( int i = 0; i < paramNames.length;i++) {
      code.append( "\n         " );
      if( !isRef[i] ) {
        if(paramTypes[i].isArray()) {
          String initString = "";
          try {
            initString = 
              MethodInvoker.arrayInitString( 
                  MethodInvoker.initArray(
                      paramTypes[i].getComponentType(), 
                      printValues[i] ), "vb");
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
          
          if(1 == MethodInvoker.getArrayDimensionFromClass(paramTypes[i])){
            code.append(initString);
          } else {
            // The prefix serves only to measure indentation width: myIndent gets one space per
            // prefix character, which aligns later rows of the 2D initializer.
            String prefix = "         new " + MethodInvoker.getLanguageSpecificTypeName(paramTypes[i], "vb") + "  ";
            System.out.println( prefix );
            StringBuffer myIndent = new StringBuffer("");
            for(int k = 0; k < prefix.length(); k++)
              myIndent.append(" ");
            
            String[] printOut = beautify2DArray(initString);
            // A single piece ending in '{' is an empty array, which only lacks its closing brace.
            if(1 == printOut.length && '{' == printOut[0].charAt(printOut[0].length()-1)) {
              code.append(printOut[0] + " }");
            } else {
              // Rows are joined the same way as in generate's parameter listing, but each row
              // break ends in "}, _" so the VB statement continues onto the next line.
              for(int ic = 0; ic < printOut.length; ic++) {
                if(0 != ic)
                  code.append(myIndent.toString() + printOut[ic].substring(2));
                else
                  code.append(printOut[ic]);
                if(ic != printOut.length-1)
                  code.append("}, _\n");
                else
                  code.append("}}");
              }
            }
          }
        } else {
          // The decimal check looks at the raw value, yet the resolved text is what gets written.
          // A whole number such as 3 becomes 3.0 for double and float parameters.
          code.append(printValues[i]);
          // if it is a double or float, then ensure, that the '.0' value isn't missing
          if( double.class.equals( paramTypes[i] ) ) {
            // there is no '.'
            if( -1 == values[i].indexOf('.') )
              code.append(".0");
          }
          if( float.class.equals( paramTypes[i] ) ) {
            // there is no '.'
            if( -1 == values[i].indexOf('.') )
              code.append(".0");
          }
        }
      } else {
        // Reference arguments are written verbatim, without array or decimal handling.
        code.append(printValues[i]);
      }
      if(i != paramNames.length-1)
        code.append(", _");
    }
    
    // With parameters, the last argument gets the closing " _" continuation. Without parameters,
    // "( _" is followed directly by the line holding ")".
    if(0 != paramNames.length) {
      code.append(" _\n");
      code.append("      )\n");
    } else {
      code.append("\n");
      code.append("      )\n");
    }
  }
  
  /**
   * Null and empty strings are returned unchanged; "add" becomes "Add", the form used for the VB
   * method names.
   */
  private static String capitalize(String s) {
    if(null == s || 0 == s.length() )
      return s;
    
    return "" + Character.toUpperCase( s.charAt(0) ) + s.substring(1);
  }
  
  /**
   * Splits on '}' and drops the braces. StringTokenizer skips empty tokens, so "{{1, 2}, {3, 4}}"
   * yields "{{1, 2" and ", {3, 4". Callers add the closing braces back.
   */
  public static final String[] beautify2DArray( String repr ) {
    StringTokenizer tokens = new StringTokenizer(repr, "}");
    Vector resV = new Vector();
    while( tokens.hasMoreTokens() )
      resV.add( tokens.nextToken() );
    
    return (String[]) resV.toArray( new String[0] );
  }
  
  
  /**
   * Prints a 2D array to standard output one row per line. The first row is prefixed with s minus
   * its first character and later rows with all of s, so s must hold at least one character. An
   * empty array prints "{ }".
   */
  public static final void display2DArray(String s, Object o) {
    String[] print = beautify2DArray(MethodInvoker.arrayToString(o, ", "));
    if( 1 == print.length && 1 == print[0].length() ) {
      System.out.println("{ }");
    } else {
      for( int i = 0; i < print.length;i++) {
        if(0 != i)
          System.out.print( s + print[i].substring(2) );
        else
          System.out.print( s.substring(1) + print[i] );
        if(i != print.length-1)
          System.out.println("},");
        else
          System.out.println("}}");
      }
    }
  }
  
  
}
