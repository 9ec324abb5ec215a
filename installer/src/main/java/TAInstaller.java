/*
 * Runs a full-screen installer. main unpacks the background, icon, license and closing image from
 * the package jar into a temporary directory. The constructor then shows, in order, a welcome
 * prompt, the license, a destination chooser and the finish dialog. Each Exit or close goes
 * through confirmExit, which either ends the process or returns so the current prompt repeats.
 * Once a destination passes the checks, extractDirFromJar copies the entries under the packs
 * directory into a subfolder there. The choices FinishDialog stores through setFinaleChoice then
 * decide whether the README is shown and a browser started before the process exits.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class TAInstaller extends Window {

  // Name of temporary directory
  public static final String tempDirName = "Temp";

  // Name of package jar file
  public static final String jarName = "TAJ2SE.jar";

  // Name and output name of background file
  public static final String backgroundFileName = "Images/background.jpg";
  public static final String backgroundOutputName = "background.jpg";

  // Name and output name of icon file
  public static final String iconFileName = "Images/comp_j2se.gif";
  public static final String iconOutputName = "comp_j2se.gif";

  // Output name of license file
  public static final String licenseOutputName = "LICENSE.TXT";

  // Name and output name of finale image file
  public static final String finaleFileName = "Images/finale.jpg";
  public static final String finaleOutputName = "finale.jpg";

  // Name of directory containing package files
  public static final String packsDirName = "TA/";

  // Name default directory name for destination directory
  public static final String destinationDirName = "TAJ2SE/";

  /**
   * bgImage is the background loaded in the constructor; offscreen and tg form a buffer that paint
   * fills with it once and then copies to the screen.
   */
  private Image bgImage;
  private Image offscreen = null;
  private Graphics tg;

  /**
   * destination is the parent folder the user chose; readme and launch stay false unless
   * FinishDialog reports a press of Finish.
   */
  private File destination;
  private boolean readme;
  private boolean launch;

  /**
   * Browser commands tried one after another to open the index page, chosen by os.name. This list
   * is used when the name contains "Windows 9", ntBrowsers for other Windows names, and
   * otherBrowsers for the rest.
   */
  private static final String[] windowsBrowsers = { "start",
						    "Iexplore.exe",
						    "C:\\Program Files\\Internet Explorer\\Iexplore.exe",
						    "netscape",
                                                    "C:\\Program Files\\Netscape\\Communicator\\Program\\Netscape.exe",
						    "opera" };
  private static final String[] ntBrowsers = { "Iexplore.exe",
						"C:\\Program Files\\Internet Explorer\\Iexplore.exe",
						"Netscape.exe",
                                                "C:\\Program Files\\Netscape\\Communicator\\Program\\Netscape.exe" };
  private static final String[] otherBrowsers = { "Iexplore.exe",
						  "C:\\Program Files\\Internet Explorer\\Iexplore.exe",
                                                  "netscape",
                                                  "C:\\Program Files\\Netscape\\Communicator\\Program\\Netscape.exe",
						  "/usr/bin/mozilla",
                                                  "/usr/lib/netscape/netscape-communicator" };


  public static void main(String[] args) {
    File tempDir = new File(tempDirName);
    try {
      tempDir.mkdirs();
    }
    catch (Exception e) { }
    // deleteOnExit removes paths in the reverse order of registration, so registering the
    // directory before its files lets the files go first and the emptied directory last.
    tempDir.deleteOnExit();
    File outputBackgroundFile = new File(tempDirName, backgroundOutputName);
    TAInstaller.extractFromJar(jarName, backgroundFileName, outputBackgroundFile);
    outputBackgroundFile.deleteOnExit();
    File outputIconFile = new File(tempDirName, iconOutputName);
    TAInstaller.extractFromJar(jarName, iconFileName, outputIconFile);
    outputIconFile.deleteOnExit();
    File outputLicenseFile = new File(tempDirName, licenseOutputName);
    // The license lives inside the packs directory, so the entry name is "TA/LICENSE.TXT".
    TAInstaller.extractFromJar(jarName, (packsDirName+"LICENSE.TXT"), outputLicenseFile);
    outputLicenseFile.deleteOnExit();
    File outputFinaleFile = new File(tempDirName, finaleOutputName);
    TAInstaller.extractFromJar(jarName, finaleFileName, outputFinaleFile);
    outputFinaleFile.deleteOnExit();
    new TAInstaller();
  }

  public TAInstaller() {
    super(new Frame());
    try {
      // Picks the third installed look and feel; with fewer than three installed, the index throws
      // and the default look stays.
      UIManager.setLookAndFeel((UIManager.getInstalledLookAndFeels()[2].getClassName()));
    }
    catch (Exception e) { }
    try {
      bgImage = new ImageIcon(tempDirName+"/"+backgroundOutputName).getImage();
    }
    catch (Exception e) { System.exit(0); }
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Dimension screenDimension = toolkit.getScreenSize();
    // Covers the screen from the top-left corner, so the background drawn by paint sits behind the
    // dialogs that follow and use this window as parent.
    this.setSize(screenDimension);
    this.setLocation(0,0);
    this.show();
    try {
      String[] options = { "   OK   ", "Exit" };
        int welcomeOption = JOptionPane.NO_OPTION;
        // OK is index 0, which equals YES_OPTION. Exit (index 1) or closing the dialog goes to
        // confirmExit, which returns on Continue, so the welcome shows again.
        while (welcomeOption != JOptionPane.YES_OPTION) {
        welcomeOption = JOptionPane.showOptionDialog(
          this,
          "This will install the SyvoDex Technical\n" +
          "Analysis J2SE(TM) Component onto your\n" +
          "system.\n" +
          "\n" +
          "Press OK to continue or Exit to abort.",
          "SyvoDex Technical Analysis Installation",
          JOptionPane.DEFAULT_OPTION,
          JOptionPane.INFORMATION_MESSAGE,
          new ImageIcon(tempDirName+"/"+iconOutputName), options, options[0]);
        if ((welcomeOption == JOptionPane.CLOSED_OPTION) || (welcomeOption == JOptionPane.NO_OPTION)) {
          confirmExit();
	}
      }
    }
    catch (Exception e) { System.exit(0); }
    // Display license panel
    try {
      BufferedReader licenseFile = new BufferedReader(new InputStreamReader(new FileInputStream(new File(tempDirName, licenseOutputName))));
      // The row count follows screen height: a 768-pixel-high screen gives 768/32 = 24 rows of 47
      // columns.
      JTextArea licensePanel = new JTextArea((Toolkit.getDefaultToolkit().getScreenSize()).height/32, 47);
      licensePanel.setFont(new Font("Monospaced", Font.PLAIN, 12));
      String tmp = "";
      while ( (tmp = licenseFile.readLine()) != null ) { licensePanel.append(tmp+"\n"); }
      licenseFile.close();
      // Disabling keeps the license text from being edited while it is still shown.
      licensePanel.setEnabled(false);
      new LicenseDialog(licensePanel, this);
    }
    catch (Exception e) { System.exit(0); }
    // Drops the trailing separator for use in messages, so "TAJ2SE/" becomes "TAJ2SE". The last
    // character is cut whenever a '/' appears anywhere in the name.
    String destinationDirectory = destinationDirName;
    if (destinationDirectory.indexOf('/') >= 0)
      destinationDirectory = destinationDirName.substring(0, destinationDirName.length()-1);
    String[] destOptions = { "Next", "Exit" };
    FolderBrowser folderBrowser = new FolderBrowser();
    folderBrowser.setVisibleRowCount(15);
    folderBrowser.browseFile(new File(""));
    // The panel puts instructions on top, the folder list in the middle and the folder text field
    // at the bottom, and serves as the message of the option dialog below.
    JPanel dialog = new JPanel(new BorderLayout(100, 0));
    dialog.add("North", createTextJPanel(
      "Please select a destination directory for the installation\n" +
      "files. All installation files will be placed within a directory\n" +
      "named `"+destinationDirectory+"' under the destination\n" +
      "directory. If this directory does not exist it will be created\n" +
      "for you.\n" +
      " \n" +
      "Press Next when done, or Exit to abort installation.\n" +
      " "));
    dialog.add("Center",folderBrowser.getJScrollPane());
    dialog.add("South",folderBrowser.getJTextFieldPanel());
    // Repeats until installation finishes with System.exit or the user confirms exit in confirmExit.
    do {
      // Next has index 0. Exit (1) or closing the box (CLOSED_OPTION) goes to confirmExit. Any
      // continue further down shows this dialog again.
      int option = JOptionPane.showOptionDialog(
        this,
        dialog,
        "Select Installation Directory",
        JOptionPane.DEFAULT_OPTION,
        JOptionPane.QUESTION_MESSAGE,
        null,
        destOptions,
        destOptions[0]);
      if (option == 0) {
        destination = folderBrowser.getSelectedFolder();
        if (destination != null) {
          // The target folder must either not exist yet or be an existing directory the user
          // agrees to reuse. A plain file or other non-directory with that name sends the user
          // back to the chooser.
          if ((new File(destination, destinationDirName)).exists()) {
            if (!((new File(destination, destinationDirName)).isDirectory())) {
              if ((new File(destination, destinationDirName)).isFile()) {
                JOptionPane.showMessageDialog(
                  this,
                  "The destination path you chose contains a file with the same\n"+
		  "name as the destination directory for this J2SE Component. You\n"+
		  "should either move the file from its current location or choose\n"+
		  "another destination directory.\n "
                  ,
                  "Filename Conflict: "+destinationDirectory,
                  JOptionPane.INFORMATION_MESSAGE);
              }
              continue;
            }
            // Starting from CANCEL_OPTION only lets the loop run once. Yes goes on to install, and
            // No returns to the chooser. Cancel calls confirmExit and, on Continue, asks this
            // question again; closing the box also asks again.
            option = JOptionPane.CANCEL_OPTION;
            while (option != JOptionPane.YES_OPTION) {
              option = JOptionPane.showConfirmDialog(
                this,
                "The destination path you have just chosen already contains\n"+
                "a directory called `"+destinationDirectory+"'. Are you sure\n"+
                "you wish to install this J2SE Component in this directory?\n "
                ,
                "Destination Directory Already Exists",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);
              if (option == JOptionPane.CANCEL_OPTION)
                confirmExit();
              else if (option == JOptionPane.NO_OPTION)
                break;
            }
            if (option != JOptionPane.YES_OPTION)
              continue;
          }
          // Entries land under destination/TAJ2SE/. On a partial failure the user picks another
          // folder, and files already written remain.
          if (!TAInstaller.extractDirFromJar(jarName, packsDirName, destinationDirName, destination)) {
            JOptionPane.showMessageDialog(
              this,
              "Some files of this J2SE Component could not be installed in\n"+
              "the destination directory you chose. You should choose another\n"+
              "destination directory or press Exit to abort installation.\n "
              ,
              "Installation Failed: "+destinationDirectory,
              JOptionPane.ERROR_MESSAGE);
            continue;
          }
          // Returns only after the finish dialog is gone, so readme and launch already hold the
          // user's choice here.
          new FinishDialog(this);
          if (readme) {
	    try {
	      // Inside this block the local File named readme hides the boolean field. Any failure
	      // while reading the file is ignored, and installation still ends.
	      File readme = new File(new File(destination, destinationDirName), "README.TXT");
              BufferedReader readmeFile = new BufferedReader(new InputStreamReader(new FileInputStream(readme)));
              JTextArea readmePanel = new JTextArea(25, 81);
              readmePanel.setFont(new Font("Monospaced", Font.PLAIN, 12));
              String tmp = "";
              while ( (tmp = readmeFile.readLine()) != null ) { readmePanel.append(tmp+"\n"); }
              readmeFile.close();
              readmePanel.setEnabled(false);
	      JOptionPane.showMessageDialog(this,
	        new JScrollPane(readmePanel),
	        "README: SyvoDex Technical Analysis",
	        JOptionPane.INFORMATION_MESSAGE);
	    }
            catch (Exception e) { }
          }
          if (launch) {
            try {
              File introFile = new File(new File(destination, destinationDirName), "Index.html");
              // The file is turned into a file: URL so each browser command receives it as its
              // single argument.
              String indexUrl = introFile.toURL().toString();
              // Try each known browser in turn until one starts
              if ((System.getProperty("os.name")).indexOf("Windows 9") >= 0)
                for (int browser = 0; browser < windowsBrowsers.length; browser++)
                  try {
                    // exec throws when the command cannot be run, so only a started process
                    // reaches break. If every command fails, nothing opens and no message appears.
                    Runtime.getRuntime().exec(new String[] { windowsBrowsers[browser], indexUrl });
                    break;
                  }
                  catch (Exception e) { }
              else if ((System.getProperty("os.name")).indexOf("Windows") >= 0)
                for (int browser = 0; browser < ntBrowsers.length; browser++)
                  try {
                    Runtime.getRuntime().exec(new String[] { ntBrowsers[browser], indexUrl });
                    break;
                  }
                  catch (Exception e) { }
              else
                for (int browser = 0; browser < otherBrowsers.length; browser++)
                  try {
                    Runtime.getRuntime().exec(new String[] { otherBrowsers[browser], indexUrl });
                    break;
                  }
                  catch (Exception e) { }
            }
            catch (Exception e) { }
          }
          // Ends the installer after a successful copy, whatever happened with the README or
          // browser; a browser already started keeps running as its own process.
          System.exit(0);
        }
        // Reached when Next is pressed with no folder selected; the loop then shows the chooser
        // again.
        JOptionPane.showMessageDialog(
          this,
          "Please select a destination directory for the installation\n"+
          "of this J2SE component."
          ,
          "Unspecified Destination Directory",
          JOptionPane.INFORMATION_MESSAGE);
      } else
        confirmExit();
    } while (true);
  }

  /**
   * Called by FinishDialog when Finish is pressed.
   */
  public void setFinaleChoice(boolean showReadme, boolean startProgram) {
    readme = showReadme;
    launch = startProgram;
  }

  public static JPanel createTextJPanel(Object message) {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    // With "\r\n" as delimiters, empty lines yield no token, so a blank line survives only as a
    // line holding a space, such as " \n" in the callers' text. Each remaining line becomes one
    // label in the option pane's text colour.
    StringTokenizer lines = new StringTokenizer(message.toString(), "\r\n");
    JLabel[] entries = new JLabel[lines.countTokens()];
    for (int i = 0; i < entries.length; i++) {
      panel.add(entries[i] = new JLabel((String) lines.nextElement()));
      entries[i].setForeground(UIManager.getColor("OptionPane.messageForeground"));
    }
    return panel;
  }

  /**
   * Directory entries become folders, and every other entry under packsDir is copied through
   * extractFromJar. Returns false when an entry could not be copied or the jar could not be read.
   */
  public static boolean extractDirFromJar(String jar, String packsDir, String destinationDir, File destination) {
    // copied is AND-ed after the call, so every entry is still tried after a failure, and the
    // result records whether any copy failed.
    boolean copied = true;
    try {
      JarFile jarfile = new JarFile(jar);
      Enumeration e = jarfile.entries();
      while (e.hasMoreElements()) {
        ZipEntry entry = (ZipEntry) e.nextElement();
        if (entry.getName().startsWith(packsDir)) {
          String base = entry.getName();
          // Maps entry names from the packs directory into the target subfolder, so
          // "TA/docs/a.html" becomes "TAJ2SE/docs/a.html" under destination.
          String directory = destinationDir+base.substring(packsDir.length());
          File file = new File(destination, directory);
          if (entry.isDirectory()) {
            try {
              // A failed mkdirs is ignored here; a later file inside that folder then fails in
              // extractFromJar and clears copied.
              file.mkdirs();
            }
            catch (Exception ex) { }
          }
          else
            copied = TAInstaller.extractFromJar(jar, entry.getName(), file) && copied;
        }
      }
      jarfile.close();
    }
    catch (Exception ex) { return false; }
    return copied;
  }

  public void setDestination(File dest) { destination = dest; }
  /**
   * Builds destination/TAJ2SE/Deployment from whatever destination currently holds.
   */
  public File getDeploymentDir() { return new File((new File(destination, destinationDirName)),"Deployment"); }

  /**
   * Calls paint directly and skips the default background clear, so each repaint only copies the
   * buffered image.
   */
  public void update(Graphics g) { paint(g); }

  public void paint(Graphics g) {
    // The buffer is built once, at the window size of the first paint, and reused afterwards; the
    // background image is scaled to fill it.
    if (offscreen == null) {
      offscreen = createImage(this.getSize().width, this.getSize().height);
      tg = offscreen.getGraphics();
      tg.drawImage(bgImage, 0, 0, this.getSize().width, this.getSize().height, this);
    }
    g.drawImage(offscreen, 0, 0, this);
  }

  /**
   * Copies one jar entry in 4096-byte chunks until read returns -1. Returns false when an exception
   * stops it, which can leave out missing or partly written.
   */
  public static boolean extractFromJar(String jar, String filename, File out) {
    JarFile jarfile = null;
    FileOutputStream o = null;
    try {
      jarfile = new JarFile(jar);
      ZipEntry entry = jarfile.getEntry(filename);
      InputStream i = jarfile.getInputStream(entry);
      o = new FileOutputStream(out);
      byte[] buf = new byte[4096];
      int n;
      while ((n = i.read(buf)) > 0)
        o.write(buf, 0, n);
      o.close();
      jarfile.close();
      return true;
    }
    catch (Exception e) {
      // Closing the jar also closes its entry's stream.
      try { if (o != null) o.close(); } catch (Exception ex) { }
      try { if (jarfile != null) jarfile.close(); } catch (Exception ex) { }
      return false;
    }
  }

  /**
   * Exit (index 0) ends the process. Continue, which is the default, or closing the box returns,
   * so the caller repeats its prompt.
   */
  public void confirmExit() {
    String[] exitoptions = { "Exit", "Continue" };
    int option = JOptionPane.showOptionDialog(
      this,
      "Do you really want to exit?\n"+
      "\n"+
      "If you wish to abort the installation, press\n"+
      "again the Exit button. To resume the installation\n"+
      "process, please click the Continue button.\n ",
      "Exit Installation",
      JOptionPane.DEFAULT_OPTION,
      JOptionPane.WARNING_MESSAGE,
      null, exitoptions, exitoptions[1]);
    if (option == 0) System.exit(0);
  }
}
