/*
 * A panel whose center is filled by a read-only, scrollable text area; callers reach the text
 * through getJTextArea.
 */
package nc.monitor.ui.pub;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * 文本面板
 */
public class EditorPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private JTextArea jTextArea = new JTextArea();

	public EditorPanel() {
		super(new BorderLayout());
		jTextArea.setEditable(false);
		add(new JScrollPane(jTextArea), BorderLayout.CENTER);
	}

	public JTextArea getJTextArea() {
		return jTextArea;
	}
}
