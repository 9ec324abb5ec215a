/*
 * Builds a console demo program for the Delphi .NET dialect from a question/answer description,
 * plus a compiler option file and an XML project file for it. generate fills one StringBuffer with
 * the program text in a fixed order: a header naming the assembly (derived from the namespace),
 * one constant instance per distinct short name, result variables from printVar, a displayArray
 * helper, one procedure p_i per example built with printConstant and printCall, and a main block
 * calling every p_i. The buffer is then written to the .dpr file, cleared, and reused for the .cfg
 * file and then the .bdsproj file. All three go into dir, named after the description plus
 * "Client". beautify2DArray splits an array init string into row pieces, and display2DArray prints
 * those rows to standard output.
 */
package syvodex.lib.util.example;

import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * This class is part of the questions-and-answers generator stuff.
 * <br><br>
 *
 * DelphiDemoGenerator generates Delphi.Net code
 * for a given syvodex.lib.util.example.QuestionAnswer object.
 * <br><br>
 *
 * Each DelphiDemoGenerator instance represents a delphi file,
 * from which you have to create a delphi project, which in turn
 * has to link to the delphi version of the appropriate wrapper
 * library.
 * 
 * @see   syvodex.lib.util.example.QuestionAnswer
 */

public class DelphiDemoGenerator extends Generator
{
   /**
    * Writes three files, each opened only after the previous one is closed. Any IOException from
    * opening or writing propagates, and each stream is closed in its finally block. The assembly
    * name in the .dpr header is also needed by the .bdsproj FileList, so it is captured in dll
    * before more text is appended.
    */
   public void generate( final QuestionAnswer qa, final String dir )
   throws java.io.IOException
   {
      Example[]         examples      = qa.getExamples();
      String            name          = qa.getName();


      /**
       * Create the header part
       */
      StringBuffer output = new StringBuffer();
      output.append( "program " + name + "Client;\n" );
      output.append( "\n{$APPTYPE CONSOLE}\n" );
      // The same relative path prefix is repeated in the .bdsproj FileList entry, so the two must
      // change together.
      output.append( "\n{%DelphiDotNetAssemblyCompiler \'..\\..\\..\\..\\..\\" );
      String namespace = qa.getNamespace();
      // dllStart marks where the assembly name begins, so the later substring takes only the name
      // parts built by the token loop below.
      int dllStart = output.length();
      StringTokenizer        st      = new StringTokenizer( namespace, "." );
      java.util.Vector       v       = new java.util.Vector();
      String[]           tokens      = null;
      // Worked example: namespace "A.Libraries.B.C" gives the tokens A, Libraries, B, C. These
      // append "A.", "DelphiLibraries.", nothing for B (the second-to-last token is skipped), and
      // "CDemo.", so dll becomes "A.DelphiLibraries.CDemo.dll". The "Libraries" test comes first,
      // so that token is kept even in second-to-last place. A single token "X" gives "XDemo.", and
      // an empty namespace gives no tokens, so dll is just "dll".
      while( st.hasMoreTokens()){ v.add( st.nextToken()); }
      tokens = (String[])( v.toArray( new String[]{} ));
      for( int i = 0; i < tokens.length; i++ )
      {
         if( "Libraries".equals( tokens[i] )) {
            output.append( "DelphiLibraries" );
         } else if( i == tokens.length - 2 ) continue;
         else if( i == tokens.length - 1 )   { output.append( tokens[i] + "Demo" ); }
         else                                { output.append( tokens[i] ); }
         output.append( "." );
      }
      // The .bdsproj FileList names the same assembly.
      String dll = output.substring( dllStart ) + "dll";
      // Appended only after dll has been taken, so the quote and closing brace of the directive
      // are not part of the assembly name.
      output.append( "dll'}\n" );
      output.append( "\nuses\n   " + qa.getNamespace() + ";\n" );


      /**
       * Create constant part
       */
      output.append( "\n{used components}\n" );
      output.append( "const\n" );
      // The TreeSet drops duplicate short names and sorts them. Several examples on the same class
      // therefore share one instance, and the constants come out in alphabetical order.
      TreeSet tmp = new TreeSet();
      for( int i = 0; i < examples.length; i ++ )
      {
         tmp.add( examples[i].getShortName());
      }
      for( java.util.Iterator i = tmp.iterator(); i.hasNext(); )
      {
         String sName = (String)(i.next());
         // printCall calls every method through this "instanceOf" + short name constant, so the
         // two spellings must match.
         output.append( "   instanceOf" + sName + " : " + sName + " = " + sName + ".Create();\n" );
      }
      StringBuffer sb = new StringBuffer();
      // printVar gets a fresh buffer because it decides whether to add the "var" header by
      // checking whether that buffer is empty.
      printVar( examples, sb );
      output.append( sb.toString());


      /**
       * Create some helpers
       */
      output.append( "\nprocedure displayArray( var a : Array of Double );\n" );
      output.append( "var\n" );
      output.append( "   i : Integer;\n" );
      output.append( "begin\n" );
      output.append( "   write( '(' );\n" );
      output.append( "   for i := 0 to high(a) do\n" );
      output.append( "      if i < high(a) then write( a[i]:1,',' )\n" );
      output.append( "      else write( a[i] );\n" );
      output.append( "   write( ')' );\n" );
      output.append( "   writeln( ' ' );\n" );
      output.append( "end;\n" );         

     
      /**
       * Create problem part
       */
      for( int i = 0; i < examples.length; i++ )
      {
         // Only the emitted call uses the capitalized name. The description text further down
         // passes the uncapitalized getMethodName to methodString.
         String methodName                = capitalize( examples[i].getMethodName() );
         String[] paramValues             = examples[i].getParamValues();
         String[] resolvedParamValues         = examples[i].getResolvedParamValues();
         String[] paramNames             = examples[i].getParamNames();
         Class[]  paramTypes             = examples[i].getParamClasses();
         boolean[] isRef                 = examples[i].getIsRef();
         // Procedures are numbered by example index, and the main block calls p_0 to p_(n-1) with
         // the same indices.
         output.append( "\nprocedure p_" + i + ";\n" );

         // printConstant writes into its own buffer because it prepends "const" only when that
         // buffer is not empty.
         StringBuffer buffer = new StringBuffer();
         printConstant( examples[i], paramValues, resolvedParamValues, paramNames, paramTypes, isRef, buffer );
         output.append( buffer.toString());
         // The local i is declared only for a two-dimensional result, because only the answer loop
         // for that case uses it.
         if( examples[i].getReturnClass().isArray() &&
             2 == MethodInvoker.getArrayDimensionFromClass( examples[i].getReturnClass()))
         {
            output.append( "var\n" );
            output.append( "   i : Integer;\n" );
         }
         output.append( "begin\n" );

         /**
          * Print example short description and the problem text
          */
         if( !examples[i].isParamCall())
         {
         output.append( "   writeln( ' ' );\n" );
         output.append( "   writeln( ' ' );\n" );
         // Single quotes become backticks so the text cannot end the Delphi string literal early.
         output.append( "   writeln( ' " + examples[i].getExampleDesc().replaceAll( "\'", "`" ) + "' );\n" );
         output.append( "   writeln( ' ' );\n" );
         output.append( "   writeln( ' Within this example we test the following method:' );\n" );
         output.append( "   writeln( ' ' );\n" );
         String[] asLines = beautifyMethod(
            MethodInvoker.methodString(
               examples[i].getMethodName(),
               examples[i].getParamTypes(),
               examples[i].getParamNames()), "java" );

         // The continuation indent is the method name length plus 3, and each later line also gets
         // the two spaces in its prefix. For a method named "add" that is 6 plus 2 spaces before
         // each continuation line.
         int     iSpacesSize = 3 + examples[i].getMethodName().length();
         StringBuffer sbSpaces = new StringBuffer();
         for( int j = 0; j < iSpacesSize; j++ )
         {
            sbSpaces.append( ' ' );
         }

         // The comma that separates signature lines goes inside the string literal, so every line
         // but the last ends with ",".
         output.append( "   writeln( '    " + asLines[0] );
         if( asLines.length > 1 )
         {
            output.append( ",' );\n" );
         }
         else
         {
            output.append( "' );\n" );
         }
         for( int j = 1; j < asLines.length; j++ )
         {
            if( j < asLines.length - 1 )
               output.append( "   writeln( '  " + sbSpaces.toString() + asLines[j] + ",' );\n" );
            else
               output.append( "   writeln( '  " + sbSpaces.toString() + asLines[j] + "' );\n" );
         }
         output.append( "   writeln( ' ' );\n" );

         int questionLength = examples[i].getQuestion().length();
         if( 0 < questionLength )
         {
            output.append( "   writeln( ' Question:' );\n" );
            output.append( "   writeln( ' ' );\n" );
            // If formatString throws StringIndexOutOfBoundsException, the question lines are
            // dropped but the heading and the blank line after it are still written.
            try
            {
               String[] question = formatString( examples[i].getQuestion().replaceAll( "\'", "`" ));
               for( int j = 0; j < question.length; )
               {
                  output.append( "   writeln( '    " + question[j++] + "' );\n" );
               }
            }
            catch( StringIndexOutOfBoundsException sie ) {}
            output.append( "   writeln( ' ' );\n" );
         }
         output.append( "   writeln( ' ' );\n" );
         output.append( "   writeln( ' Parameter values required to solve this problem:' );\n" );
         output.append( "   writeln( ' ' );\n" );
         }

         /**
          * Print call and parameter part
          */
         sb = new StringBuffer();
         // sb is reassigned to a new buffer, so the var declarations appended earlier are not
         // written again.
         printCall( examples[i], methodName, paramValues, resolvedParamValues, paramNames, paramTypes, isRef, sb );
         output.append( sb.toString());

         /**
          * Print answer part
          */
         if( !examples[i].isParamCall() && !void.class.equals( examples[i].getReturnClass()))
         {
         output.append( "   writeln( ' ' );\n" );
         output.append( "   writeln( ' Answer evaluated:' );\n" );
         output.append( "   writeln( ' ' );\n" );
         // The answer text is wrapped to lines of at most 70 characters, with single quotes made
         // into backticks for the same reason as above.
         String[] lines = beautify( examples[i].getAnswer().replaceAll( "\'", "`" ), 70 );
         for( int j = 0; j < lines.length; )
         {
            output.append( "   writeln( '    " + lines[j++] + "' );\n" );
         }
         output.append( "   writeln( ' ' );\n" );

         if( examples[i].getReturnClass().isArray())
         {
            if( 2 == MethodInvoker.getArrayDimensionFromClass( examples[i].getReturnClass()))
            {
               output.append( "   write( '       ' );\n" );
               String callId = examples[i].getCallId();
               // Iterates the fixed outer rows of the array variable declared by printVar.
               output.append( "   for i := 0 to high(" + callId + ") do\n" );
               // The loop stops at the first row whose high is below 0, that is, an empty row.
               // printVar declares 1001 fixed outer rows, so the rows left unfilled are empty and
               // end the loop here.
               output.append( "      if 0 > high(" + callId + "[i]) then break\n" );
               output.append( "      else displayArray(" + callId + "[i]);\n" );
            }
            else
            {
               output.append( "   write( '       ' );\n" );
               output.append( "   displayArray( " + examples[i].getCallId() + " );\n" );
            }
         }
         else
         {
            String  callId = "";
            // For float and double results, the written expression is the variable scaled by 10000
            // and divided by 10000.0. Other scalar types are written as the variable itself.
            if( float.class.equals( examples[i].getReturnClass()) ||
                double.class.equals( examples[i].getReturnClass()))
            {
               callId =
               "( 10000 * " + examples[i].getCallId() + " ) / 10000.0";
            }
            else
            {
               callId = examples[i].getCallId();
            }
            output.append( "   write( '       ' );\n" );
            // No semicolon is written, because this is the last statement before "end", where
            // Delphi does not need one.
            output.append( "   writeln( "  + callId + " )\n" );
         }
         }
         output.append( "end;\n" );
      }       


      /**
       * Create main part
       */
      output.append( "\nbegin\n" );
      output.append( "   writeln( ' ' );\n" );
      output.append( "   writeln( ' ' );\n" );
      output.append( "   writeln( ' ' );\n" );
      String sLine = "";
      // The rule is the name length plus 29 dashes. For the name "Matrix" it is 35 characters
      // long, so iSpace is (80 - 35) / 2 = 22. For names longer than 51 characters iSpace is zero
      // or negative, and no padding is added.
      for( int i = 0; i < name.length(); i++ ) sLine += "-";
      sLine += "-----------------------------";
      int iSpace = ( 80 - sLine.length()) / 2;
      String sSpace = "";
      for( int i = 0; i < iSpace; i++ ) sSpace += " ";
      // The title and the rule share the same left padding. The #10 after the literal adds a line
      // feed character to the title.
      output.append( "   writeln( '" + sSpace + name + " Class Console Client Example'#10 );\n" );
      output.append( "   writeln( '" + sSpace + sLine + "' );\n" );
      output.append( "   writeln( ' ' );\n" );
      output.append( "   writeln( ' For each method within the " + name + " class we provide below' );\n" );
      output.append( "   writeln( ' a question/answer example.' );\n" );
      output.append( "   writeln( ' ' );\n" );
      output.append( "   writeln( ' Press ENTER or SPACE to scroll down.' );\n" );
      output.append( "   writeln( ' ' );\n" );
      String text2 = "in the following code lines several methods are called to demonstrate the business logic of " + name + " component";
      String[] introLines = beautify( text2, 70 );
      // A single wrapped line becomes a one-line brace comment. Otherwise the first line opens the
      // brace and the last line closes it. printCall formats the example comment the same way.
      if( 1 == introLines.length )
      {
         output.append( "   { " + introLines[0]  + " }\n" );
      }
      else
      {
         output.append( "   { " + introLines[0]  + "\n" );
         for( int i = 1; i < introLines.length - 1; )
         {
            output.append( "     " + introLines[i++]  + "\n" );
         }
         output.append( "     " + introLines[introLines.length - 1]  + " }\n" );
      }
      // Each p_i runs in its own try/except, so an exception in one example prints its message and
      // the remaining examples still run.
      for( int i = 0; i < examples.length; i ++ )
      {
         output.append( "   try\n" );
         output.append( "      p_" + i + ";\n" );
         output.append( "   except\n" );
         output.append( "      on E : Exception do writeln( E.MEssage );\n" );
         output.append( "   end;\n" );
      }
      output.append( "   writeln( ' ' );\n" );
      output.append( "   writeln( '      ###################################################################' );\n" );
      output.append( "   writeln( '      # Please scroll up to the top of the console to view the examples #' );\n" );
      output.append( "   writeln( '      ###################################################################' );\n" );
      output.append( "   writeln( ' ' );\n" );
      output.append( "end.\n" );


      /**
       * Write output into the dpr file.
       */
      java.io.FileOutputStream dprOut
          = new java.io.FileOutputStream( dir +
                 System.getProperty( "file.separator" ) +
                 qa.getName() + "Client.dpr" );
      // getBytes uses the platform default charset. The finally block closes the stream even if
      // writing fails.
      try
      {
         dprOut.write( output.toString().getBytes());
         dprOut.flush();
      }
      finally
      {
         dprOut.close();
      }
      // The buffer is cleared so the .cfg text starts empty. The same is done again before the
      // .bdsproj text.
      output.delete( 0, output.length());


      /**
       * Write content into the cfg file.
       */
      output.append( "-$A-\n" );
      output.append( "-$B-\n" );
      output.append( "-$C+\n" );
      output.append( "-$D+\n" );
      output.append( "-$E-\n" );
      output.append( "-$F-\n" );
      output.append( "-$G+\n" );
      output.append( "-$H+\n" );
      output.append( "-$I+\n" );
      output.append( "-$J-\n" );
      output.append( "-$K-\n" );
      output.append( "-$L+\n" );
      output.append( "-$M-\n" );
      output.append( "-$N+\n" );
      output.append( "-$O+\n" );
      output.append( "-$P+\n" );
      output.append( "-$Q-\n" );
      output.append( "-$R-\n" );
      output.append( "-$S-\n" );
      output.append( "-$T-\n" );
      output.append( "-$U-\n" );
      output.append( "-$V+\n" );
      output.append( "-$W-\n" );
      output.append( "-$X+\n" );
      output.append( "-$YD\n" );
      output.append( "-$Z1\n" );
      output.append( "-cg\n" );
      output.append( "-vn\n" );
      output.append( "-AWinTypes=Borland.Vcl.Windows;WinProcs=Borland.Vcl.Windows;DbiTypes=BDE;DbiProcs=BDE;DbiErrs=BDE;\n" );
      output.append( "-H+\n" );
      output.append( "-W+\n" );
      output.append( "-M\n" );
      output.append( "-$M4096,1048576\n" );
      output.append( "-K$00400000\n" );

      // The option text is written the same way as the .dpr file, under the description name plus
      // "Client.cfg".
      java.io.FileOutputStream cfgOut
          = new java.io.FileOutputStream( dir +
                 System.getProperty( "file.separator" ) +
                 qa.getName() + "Client.cfg" );
      try
      {
         cfgOut.write( output.toString().getBytes());
         cfgOut.flush();
      }
      finally
      {
         cfgOut.close();
      }
      output.delete( 0, output.length());


      /**
       * Write content into the project file.
       */
      output.append( "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" );
      output.append( "<BorlandProject>\n" );
      output.append( "\t<PersonalityInfo>\n" );
      output.append( "\t\t<Option>\n" );
      output.append( "\t\t\t<Option Name=\"Personality\" Type=\"String\">DelphiDotNet.Personality</Option>\n" );
      output.append( "\t\t\t<Option Name=\"ProjectType\" Type=\"String\"></Option>\n" );
      output.append( "\t\t\t<Option Name=\"Version\" Type=\"String\">1.0</Option>\n" );
      output.append( "    </Option>\n" );
      output.append( "\t</PersonalityInfo>\n" );
      output.append( "\t<DelphiDotNet.Personality>\n" );
      output.append( "\t\t<Source>\n" );
      // MainSource must name the .dpr file written above, so both names come from qa.getName() +
      // "Client".
      output.append( "\t\t\t<Source Name=\"MainSource\" Type=\"String\">" + qa.getName() + "Client.dpr</Source>\n" );
      output.append( "\t\t</Source>\n" );
      output.append( "\t\t<FileVersion>\n" );
      output.append( "\t\t\t<FileVersion Name=\"Version\" Type=\"String\">7.0</FileVersion>\n" );
      output.append( "\t\t</FileVersion>\n" );
      output.append( "    <FileList>\n" );
      output.append( "      <File FileName=\"\" ContainerId=\"\" ModuleName=\"SysUtils\"/>\n" );
      // The assembly is the one the .dpr header names, by the same path rule.
      output.append( "      <File FileName=\"..\\..\\..\\..\\..\\" + dll + "\" ContainerId=\"" + namespace + "\" ModuleName=\"" + namespace  + "\"/>\n" );
      output.append( "    </FileList>\n" );
      output.append( "  </DelphiDotNet.Personality>\n" );
      output.append( "</BorlandProject>\n" );

      // This is the last of the three files. The buffer is not cleared afterwards because it is no
      // longer used.
      java.io.FileOutputStream bdsprojOut
          = new java.io.FileOutputStream( dir +
                 System.getProperty( "file.separator" ) +
                 qa.getName() + "Client.bdsproj" );
      try
      {
         bdsprojOut.write( output.toString().getBytes());
         bdsprojOut.flush();
      }
      finally
      {
         bdsprojOut.close();
      }
   }


   /**
    * Appends the example comment (if any) as a brace comment, then one call statement inside
    * try/except that prints any exception message. For a non-void method, the result is assigned
    * to the variable that printVar declared under the same call id. Arguments are written one per
    * line, separated by commas.
    */
   private void printCall( final Example  example
                         , final String   methodName
                         , final String[] paramValues
                         , final String[] resolvedParamValues
                         , final String[] paramNames
                         , final Class[]  paramTypes
                         , final boolean[] isRef
                         , final StringBuffer output
                       )
   {
         // An empty comment string writes no brace comment.
         if( !"".equals( example.getComment()))
         {
            String[] lines = beautify( example.getComment(), 70 );
            if( 1 == lines.length )
            {
               output.append( "   { " + lines[0] + " }\n" );
            }
            else
            {
               output.append( "   { " + lines[0] + "\n" );
               for( int j = 1; j < lines.length - 1; )
               {
                  output.append( "     " + lines[j++] + "\n" );
               }
               output.append( "     " + lines[lines.length - 1] + " }\n" );
            }
         }
         Class   returnType = example.getReturnClass();
         String callPrefix = "      instanceOf" + example.getShortName() + "." + methodName + "(";

         // Void calls become plain statements. Any other call assigns its result, so printVar must
         // have declared a variable named by getCallId.
         if( !void.class.equals( returnType ))
         {
            callPrefix = "      " + example.getCallId() + " := instanceOf" + example.getShortName() + "." + methodName + "(";
         }
         output.append( "   try\n" );
         output.append( callPrefix );
         output.append( "\n" );
         // A by-reference argument is passed as its resolvedParamValues expression. Every other argument
         // is passed by the constant name that printConstant declared.
         for( int i = 0; i < paramNames.length; i++ )
         {
            if( isRef[i] )          
            {
               output.append( "         " + resolvedParamValues[i] );
            }
            else
            {
               output.append( "         " + paramNames[i] );
            }
            // Every argument except the last is followed by a comma.
            if( i < paramNames.length - 1 ) output.append( ", " );
            output.append( "\n" );
         }
         output.append( "      );\n" );
         output.append( "   except\n" );
         output.append( "      on E : Exception do\n" );
         output.append( "      writeln( E.Message );\n" );

         output.append( "   end;\n" );
   }


   /**
    * Declares one variable per non-void example, named by its call id. A two-dimensional result
    * gets 1001 fixed outer rows (0..1000), each a dynamic array of the element type. Every other
    * non-void type is mapped with getLanguageSpecificTypeName.
    */
   private void printVar( final Example[] examples, final StringBuffer sb )
   {
      for( int i = 0; i < examples.length; i ++ )
      {
         Class    cReturnType = examples[i].getReturnClass();
         String  declaration = "";

         if( !void.class.equals( cReturnType ))   // not a void return type
         {
            // Only exactly two dimensions take the fixed-row form. Other array depths use the
            // plain type mapping in the else branch.
            if( cReturnType.isArray() &&
                2 == MethodInvoker.getArrayDimensionFromClass( cReturnType ))  // twodimensional array return type
            {
               declaration =
                  "   " + examples[i].getCallId() + " : Array[0..1000] of Array of " + MethodInvoker.getLanguageSpecificTypeName(
                     MethodInvoker.getArrayClassFromClass( cReturnType ),
                     "delphi" ) + ";\n";
            }
            else
            {
               declaration =
                  "   " + examples[i].getCallId() + " : " + MethodInvoker.getLanguageSpecificTypeName( cReturnType, "delphi" ) + ";\n";
            }
            sb.append( declaration );
         }
      }
      // An empty var section does not compile, so the header comes only with a variable.
      if( 0 != sb.length())
      {
         sb.insert( 0, "\nvar\n" );
      }
   }


   /**
    * Declares each parameter that is not passed by reference as a typed constant, so printCall can
    * pass it by name. isRef, paramTypes and paramValues are indexed with the positions of
    * paramNames. Nothing is written when paramNames is null or empty.
    */
   private void printConstant( final Example example,
                               final String[] paramValues,
                               final String[] resolvedParamValues,
                               final String[] paramNames,
                               final Class[]  paramTypes,
                               final boolean[]  isRef,
                               final StringBuffer        sb )

   {
      if( null == paramNames || 0 == paramNames.length ) return;
      for( int i = 0; i < paramNames.length; i++ )
      {
         if(  isRef[i] ) continue;
         if( paramTypes[i].isArray())
         {
            try
            {
               sb.append( "   " + paramNames[i]  + " : " );
               // The array is first built from its value string, so its real lengths give fixed
               // bounds. A value with three elements yields "Array[0..2] of", and an empty
               // dimension yields "Array[0..-1] of".
               Object arrayVal   = MethodInvoker.initArray( paramTypes[i].getComponentType(), paramValues[i] );
               int[]  iaArrayDim = MethodInvoker.getArrayDimensions( arrayVal );
               for( int j = 0; j < iaArrayDim.length; j++ )
               {
                  sb.append( "Array[0.." + ( iaArrayDim[j] - 1 ) + "] of " );
               }
               sb.append( MethodInvoker.getLanguageSpecificTypeName(
                  MethodInvoker.getTypeString(
                     MethodInvoker.getArrayClassFromClass(
                        paramTypes[i])), "delphi" ) + " = " );

               String s = "      ";
               // A one-dimensional array takes the init string unchanged. Deeper arrays are split
               // into row pieces, one row per line, each indented six spaces.
               if( 1 == MethodInvoker.getArrayDimension( arrayVal ))
               {
                  sb.append( MethodInvoker.arrayInitString( arrayVal, "delphi" ));
               }
               else
               {
                  String[] a = beautify2DArray( MethodInvoker.arrayInitString( arrayVal, "delphi" ));
                  // A single piece only one character long is treated as an empty array and
                  // written as "( )".
                  if( 1 == a.length && 1 == a[0].length())
                  {
                     sb.append( "( )" );
                  }
                  else
                  {
                     for( int j = 0; j < a.length; j++ )
                     {
                        // StringTokenizer removed the closing parentheses, so they are added back:
                        // "),\n" after each row and "))" after the last. Worked example: pieces
                        // "((1,2" and ",(3,4" give "((1,2)," on one line and "(3,4))" on the next,
                        // the leading comma dropped by substring(2).
                        if( j != 0 ) sb.append( " " + s + a[j].substring( 2 ));
                        else          sb.append( "\n" + s + a[j] );
                        if(  j != a.length - 1 ) sb.append( "),\n" );
                        else                      sb.append( "))" );
                     }
                  }
               }
               sb.append( ";\n" );
            }
            catch( Exception e )
            {
               // Any failure while building an array constant is rethrown unchecked, which stops
               // generate.
               throw new RuntimeException( e );
            }
         }
         else
         {
            // The value string is copied after "=" as it stands, so it must already be valid
            // Delphi for the mapped type.
            sb.append( "   " + paramNames[i] +
                       " : " + MethodInvoker.getLanguageSpecificTypeName( MethodInvoker.getTypeString( paramTypes[i] ), "delphi" ) +
                       " = " + paramValues[i] +
                       ";\n" );
         }
      }

      // When every parameter is passed by reference, nothing was written and no const header is
      // added.
      if( 0 != sb.length())
      {
         sb.insert( 0, "const\n" );
      }
   }  


   /**
    * Null or empty input is returned unchanged. Otherwise only the first character is upper-cased,
    * so "getX" becomes "GetX".
    */
   private static String capitalize( final String sValue )
   {
      if( null == sValue || 0 == sValue.length()) return sValue;
      return "" + Character.toUpperCase( sValue.charAt( 0 )) + sValue.substring( 1 );
   }


   /**
    * This static method enables you to retrieve the 'display' lines
    * of the form
    * <code>
    * {{ 11, 12, ... },
    *  { 21, 22, ... },
    *  ...
    *  { n1, n2, ... }}
    * </code>
    * if you pass the java expression of a two dimensional double array
    * <code>
    * { { 11, 12, ... },{ 21, 22, ... }, ... { n1, n2, ... }}
    * </code>
    *
    */
   public static final String[] beautify2DArray( final String specialInitArrayString )
   {
      // Splitting on ")" removes every closing parenthesis, and runs such as "))" give no empty
      // tokens. "((1,2),(3,4))" therefore becomes the two pieces "((1,2" and ",(3,4".
      StringTokenizer st = new StringTokenizer( specialInitArrayString, ")" );
      java.util.Vector          v = new java.util.Vector();
      while( st.hasMoreTokens())
      {
         v.add( st.nextToken());
      }
      return (String[])v.toArray( new String[]{} );
   }


   /**
    * Prints to standard output, using the same row pieces and empty-array test as printConstant,
    * with sSpace as the indent. sSpace needs at least one character, because the first row drops
    * its first character.
    */
   public static final void display2DArray( final String sSpace, final Object array )
   {
      String[] a = beautify2DArray( MethodInvoker.arrayInitString( array, "delphi" ));
      // This is the same empty-array test as in printConstant.
      if( 1 == a.length && 1 == a[0].length())
      {
         System.out.println( "( )" );
      }
      else
      {
         for( int i = 0; i < a.length; i++ )
         {
            // The first row drops one character of sSpace, and later rows drop the first two
            // characters of their piece. Every row but the last ends with "),", and the last ends
            // with "))".
            if( i != 0 ) System.out.print( sSpace + a[i].substring( 2 ));
            else         System.out.print( sSpace.substring( 1 ) + a[i] );
            if( i != a.length - 1 ) System.out.println( ")," );
            else                    System.out.println( "))" );
         }
      }
   }
}
