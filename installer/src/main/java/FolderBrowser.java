import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lists the folders of one directory. Selecting a folder puts its path into the text field,
 * double-clicking it lists its own folders, and ".." goes up. The user may also type the path.
 */
class FolderBrowser {

  private File current;
  private JList folderList = new JList();
  private JTextField pathField = new JTextField(40);

  public FolderBrowser() {
    folderList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    folderList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        if (folderList.getSelectedValue() != null)
          pathField.setText(folderOf((String) folderList.getSelectedValue()).getPath());
      }
    });
    folderList.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2 && folderList.getSelectedValue() != null)
          browseFile(folderOf((String) folderList.getSelectedValue()));
      }
    });
  }

  public void setVisibleRowCount(int rows) { folderList.setVisibleRowCount(rows); }

  /**
   * Lists the folders of the given directory; an empty path stands for the current folder.
   */
  public void browseFile(File folder) {
    current = folder.getAbsoluteFile();
    Vector names = new Vector();
    if (current.getParentFile() != null)
      names.add("..");
    String[] files = current.list();
    if (files != null) {
      Arrays.sort(files);
      for (int i = 0; i < files.length; i++)
        if (new File(current, files[i]).isDirectory())
          names.add(files[i]);
    }
    folderList.setListData(names);
  }

  private File folderOf(String name) {
    return "..".equals(name) ? current.getParentFile() : new File(current, name);
  }

  public JScrollPane getJScrollPane() { return new JScrollPane(folderList); }

  public JPanel getJTextFieldPanel() {
    JPanel panel = new JPanel(new BorderLayout(5, 0));
    panel.add("West", new JLabel("Destination:"));
    panel.add("Center", pathField);
    return panel;
  }

  /**
   * Returns the folder in the text field, or null when the field is empty.
   */
  public File getSelectedFolder() {
    String path = pathField.getText().trim();
    return path.length() == 0 ? null : new File(path);
  }
}
