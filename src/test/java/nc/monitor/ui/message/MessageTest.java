/*
 * Tests the message tab against alerts raised by the thread monitor for an over-limit request on
 * srv2. alert starts a request that holds its thread for 15 seconds, then polls the
 * messageprocessor service until a message names that thread. The single test then opens the tab
 * and, in order, clears the local messages, syncs twice, filters, takes a snapshot and deletes the
 * messages on the server. Each later step relies on the rows left by the step before it.
 */
package nc.monitor.ui.message;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nc.monitor.Dialogs;
import nc.monitor.TestEnv;
import nc.monitor.pub.HashVO;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.ui.pub.HashVOTableModel;
import nc.monitor.ui.pub.MainFrame;
import nc.monitor.ui.pub.StatContext;
import nc.ui.pub.ButtonObject;

/**
 * The message tab over the alerts of the thread monitor's periodic check.
 */
public class MessageTest {
	/**
	 * Started once and shared by the class.
	 */
	static MainFrame mf;

	@BeforeAll
	static void start() throws Exception {
		mf = TestEnv.startClient();
	}

	/** Clicks a toolbar button on the event thread and waits. */
	static void click(String name) throws Exception {
		// Safe only for buttons that open no modal dialog, since a modal dialog would block
		// invokeAndWait.
		SwingUtilities.invokeAndWait(() -> mf.buttonClicked(new ButtonObject(name, name, name), false));
	}

	/** Clicks a toolbar button on the event thread without waiting (for buttons that open a dialog). */
	static void later(String name) {
		// Returns at once, so Dialogs.await or Dialogs.message can find the modal dialog and
		// answer it.
		SwingUtilities.invokeLater(() -> mf.buttonClicked(new ButtonObject(name, name, name), false));
	}

	/** Starts an over-limit request on srv2 and waits until the center holds an alert of it. */
	static String alert() throws Exception {
		String thread = TestEnv.nc("srv2", "/request?user=u6&method=IMsg.run&hold=15000");
		TestEnv.until(() -> Arrays.stream((HashVO[]) TestEnv.call("messageprocessor", "getLatestMsg", null))
				.anyMatch(vo -> vo.getStringValue("msg").contains(thread + " ")));
		return thread;
	}

	@Test
	void messageTabButtons() throws Exception {
		String thread = alert();
		SwingUtilities.invokeAndWait(() -> mf.getButtonHandler().doDoubleclickTree(StatContext.getInstance()
				.getTreePanel().getNode("test", "消息", "message-" + ServerEnv.getHostName())));
		JTable table = StatContext.getInstance().getWorkPane().getTable().getJTable();
		HashVOTableModel model = (HashVOTableModel) table.getModel();
		// Emptying the local store first means every row after the sync comes from the server.
		click("删除本地消息");
		assertEquals(0, model.getRowCount());

		click("同步消息");
		HashVO vo = Arrays.stream(model.getData()).filter(v -> v.getStringValue("msg").contains(thread + " ")).findFirst().get();
		assertEquals("mwmonitor", vo.getStringValue("service"));
		assertTrue(vo.getStringValue("snapshot").contains(thread));
		String synced = vo.getStringValue("msg");
		// A second sync must not duplicate a message that was already stored locally.
		click("同步消息");
		assertEquals(1, Arrays.stream(model.getData()).filter(v -> v.getStringValue("msg").equals(synced)).count());

		// A range of one day in 2000 matches nothing; filter(null, null) then brings rows back
		// with the dialog's default range.
		filter("2000-01-01 00:00:00", "2000-01-02 00:00:00");
		assertEquals(0, model.getRowCount());
		filter(null, null);
		assertTrue(model.getRowCount() > 0);
		for (HashVO v : model.getData()) {
			assertEquals("mwmonitor", v.getStringValue("service"));
			assertNotEquals("N/A", v.getStringValue("snapshot"));
		}

		// The row of the synced message, found by identity in the model's data, is selected for
		// the snapshot.
		int row = Arrays.asList(model.getData()).indexOf(Arrays.stream(model.getData())
				.filter(v -> v.getStringValue("msg").equals(synced)).findFirst().get());
		table.setRowSelectionInterval(row, row);
		click("执行快照");
		MessageEventHandler handler = (MessageEventHandler) StatContext.getInstance().getCurStat().getEventHandler();
		// The snapshot of the selected message shows the method of the held request.
		assertTrue(handler.getShowDetailFrame().getText().contains("IMsg.run"));
		handler.getShowDetailFrame().dispose();

		// Deleting on the server must report a count, and the synced message must no longer be
		// among all the server's messages.
		assertTrue(Dialogs.message(() -> later("删除服务器端消息")).startsWith("删除了"));
		for (HashVO v : (HashVO[]) TestEnv.call("messageprocessor", "getAllMsg", null))
			assertNotEquals(synced, v.getStringValue("msg"));
	}

	/** 过滤消息 with a time range (null keeps the dialog's last 24 hours), source mwmonitor, with snapshot. */
	static void filter(String begin, String end) throws Exception {
		// later is used because the filter dialog is modal.
		JDialog dlg = Dialogs.await(() -> later("过滤消息"));
		if (begin != null) {
			Dialogs.find(dlg, JTextField.class).get(0).setText(begin);
			Dialogs.find(dlg, JTextField.class).get(1).setText(end);
		}
		// The source combo and the second radio button are always set, whatever the range.
		Dialogs.find(dlg, JComboBox.class).get(0).setSelectedItem("mwmonitor");
		Dialogs.find(dlg, JRadioButton.class).get(1).setSelected(true);
		for (JButton b : Dialogs.find(dlg, JButton.class))
			if (b.getText().equals("确定"))
				SwingUtilities.invokeAndWait(b::doClick);
		// Nothing signals that the filter has finished, so a fixed pause lets the table refresh.
		Thread.sleep(500);
	}
}
