import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * License step of the installer. The constructor returns only once the license has been
 * accepted; Decline or closing the dialog goes to the installer's confirmExit, which exits or comes
 * back here.
 */
class LicenseDialog {

  public LicenseDialog(JTextArea licensePanel, TAInstaller installer) {
    String[] options = { "Accept", "Decline" };
    int option = JOptionPane.NO_OPTION;
    // Index 0 is Accept.
    while (option != 0) {
      option = JOptionPane.showOptionDialog(
        installer,
        new Object[] {
          "Please read the following license agreement carefully.\n ",
          new JScrollPane(licensePanel),
          " \nPress Accept to accept the terms of the license and continue." },
        "License Agreement",
        JOptionPane.DEFAULT_OPTION,
        JOptionPane.PLAIN_MESSAGE,
        null, options, options[1]);
      if (option != 0)
        installer.confirmExit();
    }
  }
}
