/*
 * A read-only, scrollable 700 by 500 text window, centred on the main frame, or on the screen
 * while no main frame is set.
 */
package nc.monitor.ui.pub;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * 显示详细信息的窗口
 */
public class ShowDetailFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	private JTextArea textArea = new JTextArea();

	public ShowDetailFrame() {
		super("详细信息");
		textArea.setEditable(false);
		getContentPane().add(new JScrollPane(textArea));
		setSize(700, 500);
		setLocationRelativeTo(StatContext.getInstance().getMf());
	}

	public void setText(String text) {
		textArea.setText(text);
		// Moves the view back to the start instead of leaving it at the end of the new text.
		textArea.setCaretPosition(0);
	}

	public String getText() {
		return textArea.getText();
	}
}
