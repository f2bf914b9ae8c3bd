/*
 * Non-modal progress window with a status label on top, a read-only log area in the middle and a
 * 0–100 bar below. resetAll clears all three before a new run. updateProgInfo changes only the
 * parts given a non-null text or a non-negative percent.
 */
package nc.monitor.ui.loganalyze;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * 日志抽取进度（非模态）：当前状态、进度条和过程信息
 */
public class ProgressDlg extends JDialog {
	private static final long serialVersionUID = 1L;

	private JLabel status = new JLabel(" ");

	private JProgressBar bar = new JProgressBar(0, 100);

	private JTextArea info = new JTextArea(15, 60);

	public ProgressDlg(Frame owner, String title) {
		super(owner, title, false);
		bar.setStringPainted(true);
		info.setEditable(false);
		getContentPane().add(status, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(info), BorderLayout.CENTER);
		getContentPane().add(bar, BorderLayout.SOUTH);
		pack();
	}

	public void resetAll() {
		bar.setValue(0);
		status.setText(" ");
		info.setText("");
	}

	public void updateProgInfo(int percent, String statusText) {
		updateProgInfo(percent, statusText, null, null);
	}

	/**
	 * percent为-1时进度不变；info为过程信息，error为错误信息
	 */
	public void updateProgInfo(int percent, String statusText, String infoText, String error) {
		// Example: (-1, null, "x", null) only appends x, leaving the bar and the status as they
		// were.
		if (percent >= 0)
			bar.setValue(percent);
		if (statusText != null)
			status.setText(statusText);
		if (infoText != null)
			info.append(infoText + "\n");
		if (error != null)
			info.append("错误：" + error + "\n");
	}
}
