/*
 * Runs every example of a QuestionAnswer on a background thread and shows the results as one HTML
 * report in a maximized window. The constructor builds the Swing components and shows the frame.
 * It then starts a thread that calls run, which appends each example's call, method, question,
 * parameters, result and generated Java source to the static buffer while it advances the progress
 * bar. Only after run returns is the buffer placed into the editor pane, so the report appears all
 * at once. Closing the window or pressing Close ends the JVM.
 */
package syvodex.lib.util.example;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

import syvodex.util.gui.JHeader;

public class GUI extends JFrame {

	public GUI(final QuestionAnswer answer) {
		super(answer.getName());
		
		// Closing the window ends the whole JVM, not just this frame, the same as the Close
		// button.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				System.exit(0);
			}
		});		

		build(answer);

		pack();
		setExtendedState(JFrame.MAXIMIZED_BOTH);		
		setVisible(true);
		
		(new Thread () {
			public void run() {
				// The maximum is the full example count, including param-call examples that run
				// skips, so with 10 examples the bar follows the index m and is finally set to 10.
				progressBar.setMinimum(0);
				progressBar.setMaximum(answer.getExamples().length);
				GUI.this.run(answer);
				// The report is shown only after run has finished; until then the pane stays
				// empty.
				textArea.setText("<html><body>" + buffer.toString() + "</body></html>");	
			}
		}).start();	
	}
    private JHeader header;
	
	JEditorPane textArea;
	private JButton closeButton;
	private JLabel displayLabel;
	JProgressBar progressBar;

	/**
	 * Static, so every GUI in the same JVM appends to one shared report, and run never clears it.
	 */
	static StringBuffer buffer = new StringBuffer();
	
	private void build(QuestionAnswer answer) {
		header = new JHeader(answer.getName(),
			new String [] { "This is an example for " + answer.getName() }, null);

		textArea = new JEditorPane();
		// Link events in the report are received but not acted on.
		textArea.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
			}
		});
		textArea.setEditable(false);
		// The HTML kit makes the pane render the buffer's markup instead of showing it as plain
		// text.
		textArea.setEditorKit(new HTMLEditorKit());		
		
		closeButton = new JButton(new CloseAction(this));

		progressBar = new JProgressBar();

		// Build the main panel
		JPanel mainPanel = new JPanel(new BorderLayout(4, 10));

		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.add(header, BorderLayout.NORTH);
		topPanel.add(new JSeparator());
		mainPanel.add(topPanel, BorderLayout.NORTH);

		JPanel centerPanel = new JPanel(new BorderLayout(4, 3));
		centerPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		
		displayLabel = new JLabel("Display");
		displayLabel.setLabelFor(textArea);
		displayLabel.setDisplayedMnemonic(KeyEvent.VK_D);
		centerPanel.add(displayLabel, BorderLayout.NORTH);
		centerPanel.add(new JScrollPane(textArea), BorderLayout.CENTER);
		
		mainPanel.add(centerPanel, BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(progressBar);
		buttonPanel.add(closeButton);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		getContentPane().add(mainPanel);
	}
    
    /**
     * Called from the constructor's worker thread, not the event thread, and builds the report in
     * array order.
     */
    final void run (QuestionAnswer questionAnswer) {
        Example[] examples = questionAnswer.getExamples();

        String lastDesc = null;	// description of the current group of examples
        buffer.append("<html><body>");
        for (int m = 0; m < examples.length; ++m) {
            
            // Examples flagged as param calls get no rows of their own; another example's
            // getResult can still run them when one of its parameter values equals their call id.
            if (examples[m].isParamCall()) continue;
            progressBar.setValue(m);
            
            // Compares description references, not text, so a new table with a heading and an
            // anchor starts whenever the description object differs from the previous one; at
            // index 4 the anchor is named a4.
            if (lastDesc != examples[m].getExampleDesc() ) {
                // Closes the previous group's table before the next one opens; the first group has
                // none to close.
                if (null != lastDesc) buffer.append("</tbody></table>");
                buffer.append("<br><a name='a" + m + "'></a><table cellspacing='10'>");
                buffer.append("<thead><tr><td colspan='2'><b><font face='tahoma' size='+1' color='993333'>");
                buffer.append(examples[m].getExampleDesc());
                buffer.append("</font></b></td></tr></thead>");
                buffer.append("<tbody>");
                lastDesc = examples[m].getExampleDesc();
            }
            try {
                // call
                if (!"".equals(examples[m].getCall())) {
                    buffer.append("<tr><td colspan='2'><b><font face='tahoma' color='339933'>"
                            + examples[m].getCall()
                            + "</font></b></td></tr>");
                }
                // method
                buffer.append("<tr><td align='right'><font face='tahoma'><b>Method:</b></font></td>");
                String [] params = examples[m].getParamNames();
                buffer.append("<td><font face='tahoma' color='black'>"
                            + MethodInvoker.methodString(examples[m].getMethodName(), examples[m].getParamTypes(), params) 
                            + "</font></td>");
                buffer.append("</tr>");

                // question
                buffer.append("<tr><td align='right'><font face='tahoma'><b>Question:</b></font></td>");
                buffer.append("<td><font color='black'><em>" + examples[m].getQuestion() + "</em></font></td>");
                buffer.append("</tr>");

                // parameter values
                buffer.append("<tr><td align='right'><font face='tahoma'><b>Parameters<br>value(s):</b></font></td>");
                buffer.append("<td><font face='tahoma' color='black'>");
                // These are the original values, so a reference to another call shows its call id
                // rather than the substituted result; params must be at least as long as this
                // array.
                String [] paramValues = examples [m].getParamValues();
                for (int i= 0; i < paramValues.length; ++i) {
                    buffer.append(params[i] + " = " + paramValues[i] + "<br>");
                }
                buffer.append("</font></td>"); 
                buffer.append("</tr>"); 
                // result 
                buffer.append("<tr><td align='right'><font face='tahoma'><b>Answer:</b></font></td>");
                buffer.append("<td><font color='black'><em>" + examples[m].getAnswer() + ": " 
                        + "</em></font><font face='tahoma' color='blue'>"
                );
                // getResult invokes the method on the first request and caches the result; a null
                // result throws NullPointerException on getClass, and the catch below turns that
                // into an error row.
                Object result = examples [m].getResult();
                if (result.getClass().isArray()) {
                    buffer.append(MethodInvoker.arrayToString(result, ", "));
                } 
                else {
                    buffer.append("" + MethodInvoker.trunc(result));
                }
                buffer.append("</font></td>"); 
                buffer.append("</tr>"); 

                // example      
                buffer.append("<tr><td align='right'><font face='tahoma'><b>Code example:</b></font></td>");
                // The Java source that JavaGenerator writes for this call, placed in a
                // preformatted cell.
                buffer.append("<td ><pre><font color='green'>" + examples [m].codeSource());
                buffer.append("</font></pre></td></tr>"); 

                // remark
                if (!"".equals(examples[m].getRemark())) {
                    buffer.append("<tr><td align='right'><font face='tahoma'><b>Remark:</b></font></td>");
                    buffer.append("<td><font color='black'><em>" + examples [m].getRemark() 
                            + ": "
                            + "</em></font></td></tr>"
                    );            
                }
            } catch (Exception e) {
                // A failure in one example is printed and noted in the report, and the loop goes
                // on with the next example.
                e.printStackTrace();
                buffer.append("An error has occurred during this call");
                buffer.append("</em></font></td></tr>");
            }
            finally {
                // The separator row is appended whether the example succeeded or failed.
                buffer.append("<tr><td colspan='2'><hr></td></tr>");            
            }
            // A short pause lets the progress bar visibly advance between examples; an interrupt
            // only skips the pause.
            try {Thread.sleep(100); } catch (InterruptedException ie) {}
        }
        buffer.append("</body></html>");
        // Fills the bar to its maximum and then hides it once the report is complete.
        progressBar.setValue(examples.length);
        progressBar.setVisible(false);
    }
    
	/**
	 * Action for the Close button, which exits the JVM and uses Alt+C as its mnemonic.
	 */
	private static class CloseAction extends AbstractAction {
		private final GUI gui;
		
		public CloseAction(GUI gui) {
			this.gui = gui;
			putValue(Action.NAME, "Close");
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_C));
			putValue(Action.SHORT_DESCRIPTION, "Close example");
		}
		
		public void actionPerformed(ActionEvent ae) {	
			System.exit(0);		
		}
	}
   /**
     * Example <br>
     * <code>java syvodex.lib.util.example.GUI &lt;QuestionAnswer class&gt;</code>
     * 
     * @param args the qualified class name a class that extends QuestionAnswer
     */
    public static void main(String[] args) {
        try {
            // Needs the fully qualified name of a QuestionAnswer subclass with a public
            // no-argument constructor; a missing argument or a failed load is only printed.
            new GUI((QuestionAnswer) Class.forName(args [0]).newInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }    
}
