package syvodex.util.gui;

import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The header of a window: a title in bold, with an optional icon, over some lines of text.
 */
public class JHeader extends JPanel {

	public JHeader(String title, String[] lines, Icon icon) {
		super(new GridLayout(0, 1));
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		JLabel titleLabel = new JLabel(title, icon, JLabel.LEFT);
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 16f));
		add(titleLabel);
		for (int i = 0; i < lines.length; ++i) {
			add(new JLabel(lines[i]));
		}
	}
}
