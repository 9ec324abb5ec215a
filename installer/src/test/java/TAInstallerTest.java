/*
 * Tests that the installer unpacks the package from the built jar, returns false for a missing
 * entry or a plain-file destination, and that the folder browser returns the typed path or null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JTextField;

import org.junit.Test;

public class TAInstallerTest {

  @Test
  public void extractDirFromJarUnpacksThePackage() throws Exception {
    File destination = Files.createTempDirectory("install").toFile();
    // The jar path is relative, so the tests must run from the module folder, where the build puts
    // the jar under target.
    assertTrue(TAInstaller.extractDirFromJar("target/" + TAInstaller.jarName, TAInstaller.packsDirName,
        TAInstaller.destinationDirName, destination));
    File installed = new File(destination, "TAJ2SE");
    String[] names = { "README.TXT", "LICENSE.TXT", "Index.html", "indicators.jar", "example.jar" };
    for (int i = 0; i < names.length; i++)
      assertTrue(names[i], new File(installed, names[i]).length() > 0);
  }

  @Test
  public void extractionReportsAMissingEntryOrAFailedWrite() throws Exception {
    File destination = Files.createTempDirectory("install").toFile();
    // A missing entry must yield false, not an exception.
    assertFalse(TAInstaller.extractFromJar("target/" + TAInstaller.jarName, TAInstaller.packsDirName + "MISSING.TXT",
        new File(destination, "MISSING.TXT")));
    // A plain file stands where a folder is needed, so extraction under it must fail.
    File notAFolder = new File(destination, "file");
    assertTrue(notAFolder.createNewFile());
    assertFalse(TAInstaller.extractDirFromJar("target/" + TAInstaller.jarName, TAInstaller.packsDirName,
        TAInstaller.destinationDirName, notAFolder));
  }

  @Test
  public void folderBrowserGivesTheTypedFolderOrNull() {
    FolderBrowser browser = new FolderBrowser();
    // An empty path resolves to the working directory.
    browser.browseFile(new File(""));
    // Index 1 is the text field, since the panel adds the label first.
    JTextField field = (JTextField) browser.getJTextFieldPanel().getComponent(1);
    field.setText("/tmp/chosen");
    assertEquals(new File("/tmp/chosen"), browser.getSelectedFolder());
    field.setText("");
    assertNull(browser.getSelectedFolder());
  }
}
