/*
 * Shows the installer's last step as a dialog with README and browse checkboxes and a Finish
 * button, centred on screen. The constructor does not return until the dialog is disposed, because
 * it polls the dialog's visibility, so the caller can read the choices right after construction.
 * Pressing Finish passes both checkbox states to the installer through setFinaleChoice and then
 * disposes. Closing the window disposes without passing them, which leaves the installer's choices
 * as they were.
 */
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

class FinishDialog extends JDialog implements ActionListener, WindowListener {

  private  TAInstaller installer;

  JCheckBox readmeBox = new JCheckBox("View the README file");
  JCheckBox launchBox = new JCheckBox("Start browsing the package", true);
  JButton finishButton = new JButton("Finish");

  public FinishDialog(TAInstaller ta) {
    super(new Frame());
    setTitle("Installation Complete: Final Notes");
    installer = ta;
    finishButton.addActionListener(this);
    finishButton.setDefaultCapable(true);
    getRootPane().setDefaultButton(finishButton);
    String intro = "Installation complete!\n\n" +
		   "Before closing the installer you may want to take a look\n" +
		   "at the short introductory README file, by checking the box\n" +
		   "below.\n \n \n \n \n ";
    Box selections = new Box(BoxLayout.Y_AXIS);
    selections.add(readmeBox);
    selections.add(launchBox);
    try {
      JOptionPane pane = new JOptionPane(
        new Object[] {
	  intro,
	  selections,
	  "\n" +
          "Press Finish to end the installation process.\n" +
	  "\n" +
	  "Thank you for purchasing the SyvoDex Technical\n" +
          "Analysis J2SE Component.\n " },
          JOptionPane.QUESTION_MESSAGE,
          JOptionPane.DEFAULT_OPTION,
          new ImageIcon(TAInstaller.tempDirName+"/"+TAInstaller.finaleOutputName),
          new Object[] { finishButton },
          finishButton );
      // The option pane is wrapped in a throwaway dialog only so that its laid-out content pane
      // can be placed here. That content holds the message, the icon and the Finish button, whose
      // listener is this dialog.
      getContentPane().add(pane.createDialog(new Frame(),"Done").getContentPane());
    }
    catch (Exception e) {
      System.exit(0);
    }
    pack();
    Dimension d = getSize();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres the window: on a 1024x768 screen a 400x300 dialog goes to (312, 234).
    this.setLocation(
        (screenSize.width - d.width)/2,
        (screenSize.height - d.height)/2);
    // The dialog is not modal, so show returns at once. The loop below holds the constructor until
    // actionPerformed or windowClosing disposes the dialog and isVisible turns false.
    show();
    // Closing is left to windowClosing, which disposes without calling setFinaleChoice.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(this);
    // Block until the dialog has been dismissed
    while (this.isVisible())
      try { Thread.sleep(100); } catch (InterruptedException e) { }
  }

  public void actionPerformed(ActionEvent event) {
    if (event.getSource() == finishButton) {
      installer.setFinaleChoice(readmeBox.isSelected(), launchBox.isSelected());
      this.dispose();
    }
  }

  public void windowClosed(WindowEvent w) { }
  public void windowClosing(WindowEvent w) { this.dispose(); }
  public void windowOpened(WindowEvent w) { }
  public void windowActivated(WindowEvent w) { }
  public void windowDeactivated(WindowEvent w) { }
  public void windowIconified(WindowEvent w) { }
  public void windowDeiconified(WindowEvent w) { }
}
