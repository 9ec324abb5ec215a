/*
 * Runs the examples of a QuestionAnswer and prints each one to standard output: the call, the
 * method signature, the question, the parameter values, and the answer with its result. main loads
 * the class named by the first argument by reflection, and the constructor runs the printing at
 * once. Examples are grouped under their description, with a dashed line between groups.
 */
package syvodex.lib.util.example;

public class Console
{
  public Console( QuestionAnswer qa ) {
    run( qa );
  }
  
  private static void run( QuestionAnswer qa ) {
    Example[] examples = qa.getExamples();  // here we get the examples
    String lastDesc = null;
		for( int i = 0; i < examples.length; ++i ) {
			// Descriptions are compared by reference, so two equal strings held in different
			// objects still start a new group.
			if( lastDesc != examples[i].getExampleDesc() ) {
			  if( null != lastDesc )
				  System.out.println( "---------------------------------------------------------------" );
				System.out.println( examples[i].getExampleDesc() );
				lastDesc = examples[i].getExampleDesc();
			}
			// An exception in one example is printed and the loop moves on to the next example.
			try {
				System.out.println( examples[i].getCall() );
				System.out.println( "" );
				System.out.println( "Method: " );
				String[] paramNames = examples[i].getParamNames();
				System.out.println( MethodInvoker.methodString( examples[i].getMethodName(), 
					examples[i].getParamTypes(), examples[i].getParamNames() ));
				System.out.println( "" );
				System.out.println( "Question:" );
				System.out.println( examples[i].getQuestion() );
				System.out.println( "" );
				System.out.println( "Parameters values:" );
				String[] paramValues = examples[i].getParamValues();
				for( int l = 0; l < paramValues.length; ++l )
					System.out.println( paramNames[l] + " = " + paramValues[l] );
				System.out.println( "" );
				
				System.out.print ( "Answer: " );
				System.out.println( examples[i].getAnswer() + ": " );				
				Object obj = examples[i].getResult();
				// Array results are printed space-separated without a newline; a null result makes
				// getClass throw, and the catch block reports it.
				if( obj.getClass().isArray() )
					System.out.print( MethodInvoker.arrayToString( obj, " " ));
				else
					System.out.println( "" + obj );								
				
				System.out.println( "" );			
			} catch( Exception ex ) { ex.printStackTrace(); }											       				
		}					
  }    

  /**
   * Example <br>
   * <code>java syvodex.lib.util.example.Console &lt;QuestionAnswer class&gt;</code>
   *
   * @param args the qualified class name a class that extends QuestionAnswer
   */
  public static void main( String[] args ) {
    try {
      // The named class needs a public no-argument constructor; a missing argument throws
      // ArrayIndexOutOfBoundsException, which is caught and printed.
      new Console( (QuestionAnswer) Class.forName( args[0] ).newInstance() );
    } catch( Exception e ) {
      e.printStackTrace();
    }
  }
}
