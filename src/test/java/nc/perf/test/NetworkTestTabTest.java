/*
 * Starts the monitor client once for the whole class, opens the network test node for the local
 * host and drives that node's test dialog. Six inputs with missing or malformed upload, download
 * or call-count values must each be refused with a message, and the dialog must stay open each
 * time. A valid run must add one row that echoes the input and has ordered timings. Closing the
 * reopened dialog through its window must add nothing, and confirming it again adds a second row.
 */
package nc.perf.test;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nc.monitor.Dialogs;
import nc.monitor.TestEnv;
import nc.monitor.pub.ExTreeNode;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.ui.pub.*;
import nc.ui.pub.ButtonObject;

/**
 * The network test tab: the test parameters, their checks and the rows of timings.
 */
public class NetworkTestTabTest {
	static MainFrame mf;
	static String host = ServerEnv.getHostName();

	@BeforeAll
	static void start() throws Exception {
		mf = TestEnv.startClient();
	}

	static JTable table() {
		return StatContext.getInstance().getWorkPane().getTable().getJTable();
	}

	/**
	 * Reads a timing cell such as "37.6ms", checks the unit and rounds the number to whole
	 * milliseconds (38), so the ordering checks compare integers.
	 */
	static long ms(int row, String key) {
		String s = String.valueOf(((HashVOTableModel) table().getModel()).getValue(row, key));
		assertTrue(s.endsWith("ms"), s);
		return Math.round(Double.parseDouble(s.substring(0, s.length() - 2)));
	}

	@Test
	void networkTestChecksItsFieldsAndAddsARowOfTimesPerRun() throws Exception {
		ExTreeNode n = StatContext.getInstance().getTreePanel().getNode("test", "网络测试", host);
		SwingUtilities.invokeAndWait(() -> mf.getButtonHandler().doDoubleclickTree(n));
		assertEquals(host + "-Test", StatContext.getInstance().getCurStat().getTitle());
		JDialog d = Dialogs.await(() -> mf.buttonClicked(new ButtonObject("网络测试", "网络测试", "网络测试"), false));
		// upload, call count, download
		List<JTextField> f = Dialogs.find(d, JTextField.class);
		JButton ok = Dialogs.find(d, JButton.class).get(0);
		assertEquals("确定", ok.getText());
		// Each case holds the upload, call-count and download text, then the expected refusal. The
		// third case leaves both later fields empty and gets the download message, which shows
		// that download is checked before call count.
		String[][] cases = { { "", "", "", "请设置上行流量" }, { "a", "", "", "上行流量录入不正确，请重新录入" },
				{ "64", "", "", "请设置下行流量" }, { "64", "", "b", "下行流量录入不正确，请重新录入" },
				{ "64", "", "128", "请设置远程调用次数" }, { "64", "c", "128", "远程调用次数录入不正确，请重新录入" } };
		for (String[] c : cases) {
			for (int i = 0; i < 3; i++)
				f.get(i).setText(c[i]);
			assertEquals(c[3], Dialogs.message(() -> Dialogs.press(ok)));
			// A refused input must leave the dialog open for correction.
			assertTrue(d.isShowing());
		}
		// The fields still hold 64, c and 128 from the last case, so replacing only the call count
		// gives a valid input.
		f.get(1).setText("3");
		Dialogs.press(ok);
		TestEnv.until(() -> table().getRowCount() == 1);
		HashVOTableModel m = (HashVOTableModel) table().getModel();
		assertEquals("64KB 128KB 3次", m.getValue(0, "上行流量") + " " + m.getValue(0, "下行流量") + " "
				+ m.getValue(0, "远程调用次数"));
		for (String dir : new String[] { "上行", "下行" }) {
			long max = ms(0, "最大" + dir + "耗时"), min = ms(0, "最小" + dir + "耗时"), avg = ms(0, "平均" + dir + "耗时");
			assertTrue(min >= 0 && min <= avg && avg <= max && max <= ms(0, "总耗时"));
		}

		// closed with the window's button after a run: no test runs
		Thread t = new Thread(() -> mf.buttonClicked(new ButtonObject("网络测试", "网络测试", "网络测试"), false));
		// The call runs off the test thread. Joining it after the close expects the call to return
		// once the dialog goes away.
		t.start();
		// Waits on the dialog found earlier, so this relies on the client showing the same JDialog
		// object on every run.
		TestEnv.until(d::isShowing);
		SwingUtilities.invokeAndWait(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
		t.join();
		assertEquals(1, table().getRowCount());

		// Confirming the dialog again with its fields unchanged must run the test once more and
		// add a second row.
		new Thread(() -> mf.buttonClicked(new ButtonObject("网络测试", "网络测试", "网络测试"), false)).start();
		TestEnv.until(d::isShowing);
		Dialogs.press(ok);
		TestEnv.until(() -> table().getRowCount() == 2);
	}
}
