/*
 * Builds the source of a Visual Basic console module that walks through a component's example
 * calls, and writes it to "<name>Client.vb" in a given directory. generate collects the whole
 * module in one StringBuffer. It writes the imports, one instance per distinct short name and a
 * centered banner. Then, for each example that is not a param call, it writes the description, the
 * signature, the question, the parameters, the call and the answer. printCall writes the VB call
 * statement using " _" line continuations. Before the first main call for an example id, the
 * param-call examples sharing that id are written through printCall. beautify2DArray splits array
 * text into rows for layout, and display2DArray prints such rows at run time.
 */
package syvodex.lib.util.example;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

public class VBGenerator extends Generator {
  
   /**
   * generates a Visual Basic console client for a specific
   * component
   * @param answer the QuestionAnswer bean holding all informations
   * @param path the directory to write the VB module to
   * @throws IOException if the client file cannot be written
   */
  public void generate(QuestionAnswer answer, String path) throws IOException {
    // Ids whose param-call examples have already been written, so each id's extra calls appear
    // once however many main examples share it.
    TreeSet  emittedExampleIds = new TreeSet ();
    Example[] examples    = answer.getExamples();
    String    beanName    = answer.getName();    
    StringBuffer classDesc = new StringBuffer();
    classDesc.append("Imports System\n" );
    classDesc.append("Imports SyvoDex.Lib.Util.Example\n" );
    classDesc.append("Imports "+answer.getNamespace()+"\n" );
    classDesc.append("\n" );
    classDesc.append("Module "+beanName+"Client\n" );
    classDesc.append("   Sub Main()\n" );
    classDesc.append("      ' used components\n" );
    //collect all components whose instances are needed by the examples
    TreeSet shortNames = new TreeSet();
    // Param-call examples count too, so every instance a later call uses gets declared.
    for( int i=0; i<examples.length; i++) {
        shortNames.add( examples[i].getShortName() );
    }
    // TreeSet iteration yields each short name once and in sorted order, so duplicate Dim
    // statements cannot occur.
    Iterator iter = shortNames.iterator();
    while( iter.hasNext() ) {
        String shortName = (String)iter.next();
        // The variable name "instanceOf"+shortName is the receiver that printCall writes into
        // every call, so both must stay in step.
        classDesc.append("      Dim instanceOf"+shortName+" As "+shortName+" = New "+shortName+"\n" );        
    }
    classDesc.append("      '\n" );
    classDesc.append("      System.Console.WriteLine( \" \" )\n" );
    classDesc.append("      System.Console.WriteLine( \" \" )\n" );
    classDesc.append("      System.Console.WriteLine( \" \" )\n" );
    // One dash per character of the bean name plus the 29 fixed dashes gives an underline exactly
    // as long as beanName+" Class Console Client Example", whose fixed part is 29 characters.
    String dash="";
    for( int i=0; i<beanName.length(); i++ ) {
        dash += '-';
    }
    String line = dash+"-----------------------------";
    int length = line.length();
    String blank = "";
    // Centers the banner in 80 columns: a 4-character name gives length 33 and start (80-33)/2 =
    // 23 spaces. A name longer than 51 characters makes start negative, so no padding is added.
    int start = ( 80 - length)/2;
    for( int i=0; i<start; i++ ) {
        blank += ' ';
    }
    classDesc.append("      System.Console.WriteLine( \""+blank+beanName+" Class Console Client Example\" & vbLf )\n" );
    classDesc.append("      System.Console.WriteLine( \""+blank+line+"\" )\n" );
    classDesc.append("      System.Console.WriteLine( \" \" )\n" );
    classDesc.append("      System.Console.WriteLine( \" For each method within the "+beanName+" class we provide below\" )\n" );
    classDesc.append("      System.Console.WriteLine( \" a question/answer example.\" )\n" );
    classDesc.append("      System.Console.WriteLine( \" \" )\n\n" );
    classDesc.append("      System.Console.WriteLine( \" Press ENTER or SPACE to scroll down.\" )\n" );
    classDesc.append("      System.Console.WriteLine( \" \" )\n\n" );
    // Each line returned by beautify becomes a VB comment line prefixed with an apostrophe.
    String[] descLines = beautify( "in the following code lines several method are called to demonstrate the business logic of "+beanName+" component", 70 );
    for( int i=0; i<descLines.length;) {
         classDesc.append("      ' "+descLines[i++]+"\n" );
    }
    classDesc.append("\n" );

    for( int i=0; i<examples.length; i++) {
        // Only non-param-call examples open a section; param-call examples are written solely
        // through the id lookup further down.
        if( !examples[i].isParamCall() ) {
           String methodName = capitalize( examples[i].getMethodName() );
           String[] paramValues = examples[i].getParamValues();
           String[] paramDisplayValues = examples[i].getResolvedParamValues();
           String[] paramNames = examples[i].getParamNames();
           Class[] paramTypes = examples[i].getParamClasses();
           boolean[] isRef = examples[i].getIsRef();
    
           if( !examples[i].isParamCall() ) {
                classDesc.append("      System.Console.WriteLine( \" \" )\n" );
                classDesc.append("      System.Console.WriteLine( \" \" )\n" );
                classDesc.append("      System.Console.WriteLine( \" "+examples[i].getExampleDesc()+"\" )\n" );
                classDesc.append("      System.Console.WriteLine( \" \" )\n" );  
                classDesc.append("      System.Console.WriteLine( \" Within this example we test the following method:\" )\n" );
                classDesc.append("      System.Console.WriteLine( \" \" )\n" );
                String methodSignature = MethodInvoker.methodString( examples[i].getMethodName(), examples[i].getParamTypes(), examples[i].getParamNames() );    
                String[] methodLines = beautifyMethod( methodSignature, "java" );
                // Indent for signature lines after the first, based on the method name length; for
                // "add" this is 6 spaces, added to the 2 spaces in the literal.
                int startSpace = 3 +examples[i].getMethodName().length();
                StringBuffer space = new StringBuffer();
                for( int k=0; k<startSpace; k++ ) {
                     space.append(' ');
                }
                // Every signature line except the last ends with a comma inside the printed
                // string, so a multi-line signature reads as one parameter list.
                classDesc.append("      System.Console.WriteLine( \"    "+methodLines[0] );
                if( methodLines.length > 1 ) {
                        classDesc.append(",\" )\n" );
                }
                else {
                    classDesc.append("\" )\n" );
                }
                for(int j=1; j<methodLines.length; j++ ) {
                      if( j < methodLines.length - 1 ) { 
                           classDesc.append("      System.Console.WriteLine( \"  "+space.toString()+methodLines[j]+",\" )\n" );
                      }
                      else {
                           classDesc.append("      System.Console.WriteLine( \"  "+space.toString()+methodLines[j]+"\" )\n" );  
                      }
                }
                classDesc.append("      System.Console.WriteLine( \" \" )\n" );
                // The question block is written only when the question text is non-empty.
                if( 0 < examples[i].getQuestion().length() )  {
                    classDesc.append("      System.Console.WriteLine( \" Question:\" )\n" );
                    classDesc.append("      System.Console.WriteLine( \" \" )\n" );
                    // If formatString throws, no question lines are appended, but the "Question:"
                    // heading and the blank line after it still appear.
                    try {
                        String[] quest = formatString( examples[i].getQuestion() );
                        for( int index=0; index<quest.length; ) {
                             classDesc.append("      System.Console.WriteLine( \"    "+quest[index++]+"\" )\n" );
                        }
                    }
                    catch( StringIndexOutOfBoundsException sioobe ) {
                    }
                    classDesc.append("      System.Console.WriteLine( \" \" )\n" );
                }
                classDesc.append("      System.Console.WriteLine( \" \" )\n" );
                classDesc.append("      System.Console.WriteLine( \" Parameter values required to solve this problem:\" )\n" );
                classDesc.append("      System.Console.WriteLine( \" \" )\n" );
                for( int k=0; k<paramValues.length; k++ ) {
                     // Only two-dimensional arrays passed by value get row-by-row layout;
                     // references, scalars and other arrays print their display value unchanged.
                     if( !isRef[k] && paramTypes[k].isArray() ) {
                           if( paramTypes[k].isArray() && (2 == MethodInvoker.getArrayDimensionFromClass( paramTypes[k])) ) {
                               classDesc.append("      System.Console.WriteLine( \"    "+paramNames[k]+" = " );
                               String tmp = "      ";
                               // Padding of six spaces plus one per character of the parameter
                               // name, used to align later rows under the first row that follows
                               // "name = ".
                               int length1D = paramNames[k].length();
                               for( int m=0; m<length1D; m++ ) {
                                    tmp += " ";
                               }
                               String[] resArray;
                               try {
                                     // The display text is turned into an array and back into
                                     // text, then split into rows at each '}'. Any failure is
                                     // rethrown unchecked and ends generation.
                                     resArray = beautify2DArray( MethodInvoker.arrayToString( MethodInvoker.initArray( paramTypes[k].getComponentType(), paramDisplayValues[k] ), ", ") );
                               
                                   // A single one-character row, such as "{" from "{}", marks an
                                   // empty array and is printed as "{ }".
                                   if( 1 == resArray.length && 1 == resArray[0].length() ) {
                                       classDesc.append("{ }\" )\n" );
                                   }
                                   else {
                                       for( int j=0; j<resArray.length; j++ ) {
                                         if( j != 0 ) {
                                               // Rows after the first start with ", " left over
                                               // from the split; substring(2) drops it before the
                                               // row is indented.
                                               classDesc.append("      System.Console.WriteLine( \" "+tmp+resArray[j].substring(2) );
                                         }
                                         else {
                                              classDesc.append(resArray[j] );
                                         }
                                         // Closing braces consumed by the split are restored here:
                                         // "}," after each inner row and "}}" after the last.
                                         if( j != ( resArray.length -1 ) )  {
                                            classDesc.append("},\" )\n" );
                                         }
                                         else {
                                            classDesc.append("}}\" )\n" );
                                         }
                                     }
                                 } 
                             }
                             catch( Exception e ) {
                                   throw new RuntimeException( e );
                             }
                       
                           }
                           else {
                              classDesc.append("      System.Console.WriteLine( \"    "+paramNames[k]+" = "+paramDisplayValues[k]+"\" )\n" );
                           }
                     }
                     else {
                        classDesc.append("      System.Console.WriteLine( \"    "+paramNames[k]+" = "+paramDisplayValues[k]+"\" )\n" );
                     }
               }
           }
           
           // The extra calls and the main call go into one buffer, so the param calls always come
           // before the call that depends on them.
           StringBuffer buf = new StringBuffer();
           //we make a one-time only printing for additional calls, if any
           if( !emittedExampleIds.contains( examples[i].getExampleId() )) {
               String invokedBeanKey = examples[i].getExampleId();
               emittedExampleIds.add( invokedBeanKey );
               for( int j=0; j<examples.length; j++) {
                    if( examples[j].isParamCall() && examples[j].getExampleId().equals( invokedBeanKey ) ) {
                          printCall( examples[j], capitalize( examples[j].getMethodName() ), examples[j].getParamValues(), examples[j].getResolvedParamValues(), examples[j].getParamNames(), examples[j].getParamClasses(), examples[j].getIsRef(), buf );
                    }
               }
           }
           printCall( examples[i], methodName, paramValues, paramDisplayValues, paramNames, paramTypes, isRef, buf );        
           classDesc.append(buf.toString() );
           // The answer block is only for non-void calls, since a void call declares no result
           // variable to print.
           if( !examples[i].isParamCall() && !void.class.equals(examples[i].getReturnClass()) ) {
                classDesc.append("      System.Console.WriteLine( \" \" )\n" );
                classDesc.append("      System.Console.WriteLine( \" Answer evaluated:\" )\n" );
                classDesc.append("      System.Console.WriteLine( \" \" )\n" );
                String[] answ = beautify( examples[i].getAnswer(), 70 );
                for( int k=0; k<answ.length; ) {
                     classDesc.append("      System.Console.WriteLine( \"    "+answ[k++]+"\" )\n" );
                }
                classDesc.append("      System.Console.WriteLine( \" \" )\n" );
                if( examples[i].getReturnClass().isArray() ) {
                           if( 2 == MethodInvoker.getArrayDimensionFromClass( examples[i].getReturnClass())  ) {
                               // For a two-dimensional result, the generated module calls
                               // CSGenerator.display2DArray with the result variable; other arrays
                               // are joined with ", " via MethodInvoker.arrayToString.
                               classDesc.append("      CSGenerator.display2DArray( \"       \", "+examples[i].getCallId()+" )\n" );
                            
                           }
                           else {
                               classDesc.append("      System.Console.WriteLine( \"       \" + MethodInvoker.arrayToString( "+examples[i].getCallId()+", \", \" ) )\n" );
                           }
                        
                }
                else  {
                      String displayCallId;
                      // For float and double results, the expression ( 10000 * id ) / 10000.0 is
                      // written into the VB output in place of the bare variable.
                      if( float.class.equals(examples[i].getReturnClass())   || double.class.equals(examples[i].getReturnClass()) ) {
                           displayCallId = "( 10000 * "+examples[i].getCallId()+" ) / 10000.0";
                    }
                    else {
                           displayCallId = ""+examples[i].getCallId();
                    }
                    classDesc.append("      System.Console.WriteLine( \"       \" )\n" );
                    classDesc.append("      System.Console.WriteLine( "+displayCallId+" )\n" );
                }
                classDesc.append("      System.Console.WriteLine( \" \" )\n\n" );
           }
           else {
                classDesc.append("\n" );
           }
       }
    }
    classDesc.append("      System.Console.WriteLine( \" \" )\n" );
    classDesc.append("      System.Console.WriteLine( \"      ###################################################################\" )\n" );
    classDesc.append("      System.Console.WriteLine( \"      # Please scroll up to the top of the console to view the examples #\" )\n" );
    classDesc.append("      System.Console.WriteLine( \"      ###################################################################\" )\n" );
    classDesc.append("      System.Console.WriteLine( \" \" )\n" );
    classDesc.append("   End Sub\n");
    classDesc.append("End Module\n\n");
    // The target is path, then the platform separator, then the bean name plus "Client.vb". The
    // finally block closes the stream even when the write fails. getBytes uses the platform
    // default charset.
    FileOutputStream out = new FileOutputStream( path+System.getProperty("file.separator")+answer.getName()+"Client.vb");
    try {
        out.write( classDesc.toString().getBytes());
        out.flush();
    }
    finally {
        out.close();
    }
  }
 
  /**
   * Appends to result an optional wrapped comment, then one VB call statement with one parameter
   * per continuation line. The call is assigned to a Dim named by the call id when the method
   * returns a value.
   */
  private void printCall( Example example, String methodName, String[] paramValues, String[] paramDisplayValues, String[] paramNames, Class[] paramTypes, boolean[] isRef, StringBuffer result ) {          
      Class returnType = example.getReturnClass();
      // An empty comment writes nothing. getComment must not return null, because equals would be
      // false and beautify would receive null.
      if( !"".equals(example.getComment()) ) {
         String[] exampleComment = beautify( example.getComment(), 70 );
         for( int i=0; i<exampleComment.length; ) {
              result.append("      ' "+exampleComment[i++]+"\n" );
         }
      }
      String callOut="      instanceOf"+example.getShortName()+"."+methodName+"( _";
      // For a non-void method, the VB type name of the return class is declared for the call-id
      // variable; the plain call form is used otherwise.
      if( !void.class.equals( returnType ) ) {
          callOut = "      Dim "+example.getCallId()+" As "+MethodInvoker.getLanguageSpecificTypeName( returnType, "vb" )
               + " = instanceOf"+example.getShortName()+"."+methodName
               + "( _"; 
      }   
      result.append(callOut);
      for( int i=0; i<paramNames.length; i++ ) {
           result.append("\n         ");
           // Reference parameters are written verbatim from their display value; value parameters
           // may be reformatted below.
           if( !isRef[i] ) {
               if( paramTypes[i].isArray() ) {
                   String preConv="";
                   try {
                       // Builds the VB array initializer from the display text; any failure is
                       // rethrown unchecked and stops the whole generation.
                       preConv = MethodInvoker.arrayInitString( MethodInvoker.initArray( paramTypes[i].getComponentType(), paramDisplayValues[i] ), "vb" );
                   }
                   catch( Exception e ) {
                       throw new RuntimeException( e );
                   }
                   // One-dimensional initializers stay on one line; deeper arrays are split into
                   // rows.
                   if( 1 == MethodInvoker.getArrayDimensionFromClass( paramTypes[i])  ) {
                       result.append(preConv);
                   }              
                   else {
                       // The width of this text sets the indent that aligns continuation rows
                       // under the first row.
                       String typeConvert = "         new "+MethodInvoker.getLanguageSpecificTypeName( paramTypes[i], "vb" )+"  ";
                       System.out.println(typeConvert); 
                       StringBuffer space = new StringBuffer( "" );
                       for( int j=0; j<typeConvert.length(); j++ ) {
                             space.append(" ");
                       }
                       String[] resArray = beautify2DArray(preConv);
                       // A lone row ending in '{' means an empty array, so it is closed with " }"
                       // rather than laid out as rows.
                       if( 1 == resArray.length && '{' == resArray[0].charAt(resArray[0].length()-1) ) {
                           result.append(resArray[0]+" }");
                       }
                       else {
                           for( int j=0; j<resArray.length; j++) {
                               if( j != 0 ) {
                                   result.append(space + resArray[j].substring(2) );
                               }
                               else {
                                   result.append(resArray[j]);
                               }
                               if( j != (resArray.length-1) ) {
                                   // Inner rows end with "}, _" so VB continues the statement; the
                                   // last row closes with "}}".
                                   result.append("}, _\n");
                               }
                               else {
                                   result.append("}}");
                               }   
                           }
                       }
                   }
               }
               else {
                  result.append(paramDisplayValues[i]);
                  // Whole-number literals for double and float parameters get ".0", so "3" is
                  // written as "3.0". The check reads the raw value but appends after the display
                  // value.
                  if( double.class.equals(paramTypes[i])   && -1 == paramValues[i].indexOf('.')   ) {
                     result.append(".0");
                  }
                  if( float.class.equals(paramTypes[i])   && -1 == paramValues[i].indexOf('.')   ) {
                     result.append(".0");
                  }
               }         
           } 
           else {
               result.append(paramDisplayValues[i]);      
           }      
           // Parameters are separated by ", _", so each one keeps its own continuation line.
           if( i!=( paramNames.length - 1 ) ) {
                 result.append(", _");
           }
      } 
      // With parameters, the last line needs its own " _" before the closing parenthesis line;
      // with none, the open "( _" already continues to it.
      if( 0 != paramNames.length ) {
          result.append(" _\n      )\n");
      }
      else {
          result.append("\n      )\n");
      }       
  }
   
  /**
   * Uppercases only the first character, so "getValue" becomes "GetValue". Null or empty input is
   * returned unchanged.
   */
  private static String capitalize( String s ) {
      return ( null == s || 0 == s.length() ) ? s :  ""+Character.toUpperCase(s.charAt(0))+s.substring(1);
  }
  
  /**
   * Splits at every '}' and drops empty tokens, so "{{1, 2}, {3, 4}}" gives "{{1, 2" and ", {3,
   * 4". Callers re-add the closing braces.
   */
  public final static String[] beautify2DArray(String arr) {
     StringTokenizer tokens = new StringTokenizer(arr, "}");
     Vector tokenV = new Vector();
     while(tokens.hasMoreTokens()) {
           tokenV.add( tokens.nextToken());
     }
     return (String[])tokenV.toArray(new String[0]);
  }
 
  /**
   * Prints a two-dimensional array one row per line at run time, using the same row and brace
   * rules as generate. blanks must hold at least one character, because the first row is indented
   * with blanks.substring(1).
   */
  public final static void display2DArray(String blanks, Object obj) {
     String[] resArray = beautify2DArray( MethodInvoker.arrayToString( obj, ", ") );
     // A single one-character row means an empty array, so "{ }" is printed instead.
     if( 1 == resArray.length && 1 == resArray[0].length() ) {
         System.out.println("{ }");
     }
     else {
         for( int j=0; j<resArray.length; j++ ) {
             if( j != 0 ) {
                // Later rows drop their leading ", " and take the full indent, one column deeper
                // than the first row, so they line up under its inner brace.
                System.out.print(blanks+resArray[j].substring(2) );
             }
             else {
                 System.out.print((blanks.substring(1))+resArray[j]);
             }
             if( j != ( resArray.length -1 ) )  {
                System.out.println("},");
             }
             else {
                System.out.println("}}");
             }
         }
      }
  }
   
}
