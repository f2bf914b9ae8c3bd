/*
 * Window that shows live details of one middleware thread on one server. A caller sets the public
 * servername, threadname and domain fields, then calls refresh, which fetches the server's thread
 * list through mwCall and writes the matching ThreadEntry into the text area via getThreadDetail.
 * The format button rewrites a selected SQL fragment in place through SqlFormatter, and the close
 * button clears the text and hides the window.
 */
package nc.monitor.ui.mw;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

import nc.bs.framework.mx.thread.RequestEntry;
import nc.bs.framework.mx.thread.SqlEntry;
import nc.bs.framework.mx.thread.ThreadEntry;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.SqlFormatter;
import nc.monitor.pub.Toolkit;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;
import nc.monitor.ui.pub.Domain;

public class SingleThreadDetail extends JFrame {

    private static final long serialVersionUID = 1L;

    private JPanel jContentPane = null;
    private JPanel jPanel = null;
    private JPanel jPanel1 = null;
    private JButton jButtonRefresh = null;
    private JScrollPane jScrollPane = null;
    private JTextArea jTextArea = null;
    private JButton jButtonClose = null;
    private JButton btnFmt = null;
    /**
     * Must be set before refresh: servername picks the server queried, threadname the entry shown,
     * and domain the URL the request is sent to.
     */
    public String servername = null;
    public String threadname = null;
    public Domain domain = null;

    /**
     * Sends a "QUERY" RequestEntry to the "mwmonitor" service's mwCall method for servername and
     * returns the raw result, which refresh expects to be a ThreadEntry array or null.
     */
    private Object mwCall() {
	RequestInfo request = new RequestInfo();
	request.setServiceName("mwmonitor");
	request.setMethodName("mwCall");
	RequestEntry entry = new RequestEntry();
	entry.setCmd("QUERY");
	request.setParameter(new Object[] { servername, entry });
	request.setParametertypes(new Class[] { String.class,
		RequestEntry.class });
	request.setDomain(domain);
	return URLCommuniatcor.remoteCall(request, request.getDomain()
		.getRequestURL());

    }

    /**
     * This is the default constructor
     */
    public SingleThreadDetail() {
	super();
	initialize();
    }

    /**
     * This method initializes this
     * 
     * @return void
     */
    private void initialize() {
	this.setSize(782, 500);
	this.setContentPane(getJContentPane());
	this.setTitle("JFrame");
    }

    /**
     * This method initializes jContentPane
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
	if (jContentPane == null) {
	    jContentPane = new JPanel();
	    jContentPane.setLayout(new BorderLayout());
	    jContentPane.add(getJPanel(), BorderLayout.SOUTH);
	    jContentPane.add(getJPanel1(), BorderLayout.CENTER);
	}
	return jContentPane;
    }

    /**
     * This method initializes jPanel
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJPanel() {
	if (jPanel == null) {
	    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
	    gridBagConstraints1.gridx = -1;
	    gridBagConstraints1.gridy = -1;
	    jPanel = new JPanel();
	    jPanel.setLayout(new FlowLayout());
	    jPanel.add(getJButtonRefresh(), null);
	    jPanel.add(getJButtonClose(), null);
	    jPanel.add(getBtnFmt(), null);
	}
	return jPanel;
    }

    /**
     * This method initializes jPanel1
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJPanel1() {
	if (jPanel1 == null) {
	    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
	    gridBagConstraints2.fill = GridBagConstraints.BOTH;
	    gridBagConstraints2.gridy = 0;
	    gridBagConstraints2.weightx = 1.0;
	    gridBagConstraints2.weighty = 1.0;
	    gridBagConstraints2.gridx = 0;
	    jPanel1 = new JPanel();
	    jPanel1.setLayout(new GridBagLayout());
	    jPanel1.add(getJScrollPane(), gridBagConstraints2);
	}
	return jPanel1;
    }

    /**
     * This method initializes jButtonRefresh
     * 
     * @return javax.swing.JButton
     */
    private JButton getJButtonRefresh() {
	if (jButtonRefresh == null) {
	    jButtonRefresh = new JButton();
	    jButtonRefresh.setText("刷新");
	    jButtonRefresh
		    .addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
			    refresh();
			}
		    });
	}
	return jButtonRefresh;
    }

    /**
     * This method initializes btnFmt
     * 
     * @return javax.swing.JButton
     */
    private JButton getBtnFmt() {
	if (btnFmt == null) {
	    btnFmt = new JButton("格式化");
	    btnFmt
		    .setToolTipText("请先选中需要格式化的SQL字符串再点击格式化");
	    btnFmt.addActionListener(new java.awt.event.ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent e) {
		    try {
		    format();
		    }catch (BadLocationException badloce) {
			badloce.printStackTrace();
		    }
		}
	    });
	}
	return btnFmt;
    }

    /**
     * <p>
     * 方法描述：执行SQL格式化。
     * </p>
     *
     * @throws BadLocationException
     */
    private void format() throws BadLocationException {
	// Works only on the current selection; with nothing selected it returns without changes.
	String selTxt = this.jTextArea.getSelectedText();
	if (Toolkit.isEmpty(selTxt))
	    return;
	int start = this.jTextArea.getSelectionStart();
	String newTxt = new SqlFormatter().format(selTxt);
	// end uses the formatted length so the reselection covers the new text. Example: a
	// 20-character selection at 10 formatted to 35 characters is removed from 10 to 30, inserted
	// at 10, and reselected from 10 to 45.
	int end = start + newTxt.length();
	this.jTextArea.getDocument().remove(start, selTxt.length());
	this.jTextArea.getDocument().insertString(start, newTxt, null);

	// Focus is requested so the restored selection is shown.
	this.jTextArea.requestFocus();
	this.jTextArea.setSelectionStart(start);
	this.jTextArea.setSelectionEnd(end);
    }

    /**
     * This method initializes jScrollPane
     * 
     * @return javax.swing.JScrollPane
     */
    private JScrollPane getJScrollPane() {
	if (jScrollPane == null) {
	    jScrollPane = new JScrollPane();
	    jScrollPane.setBorder(null);
	    jScrollPane.setAutoscrolls(true);
	    jScrollPane.setViewportView(getJTextArea());
	}
	return jScrollPane;
    }

    /**
     * This method initializes jTextArea
     * 
     * @return javax.swing.JTextArea
     */
    private JTextArea getJTextArea() {
	if (jTextArea == null) {
	    jTextArea = new JTextArea();
	}
	return jTextArea;
    }

    /**
     * This method initializes jButtonClose
     * 
     * @return javax.swing.JButton
     */
    private JButton getJButtonClose() {
	if (jButtonClose == null) {
	    jButtonClose = new JButton();
	    jButtonClose.setText("关闭");
	    jButtonClose
		    .addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
			    // Clearing before hiding means a reopened window stays empty until refresh runs
			    // again.
			    getJTextArea().setText(null);
			    setVisible(false);
			}
		    });
	}
	return jButtonClose;
    }

    /**
     * The loop does not stop at the first match, so if several entries share threadname, the last
     * one is displayed.
     */
    public void refresh() {
	Object o = mwCall();
	if (o != null) {
	    ThreadEntry[] al = (ThreadEntry[]) o;
	    boolean b = false;
	    for (int i = 0; i < al.length; i++) {
		if (al[i].getThreadName().equals(threadname)) {
		    getJTextArea().setText(getThreadDetail(al[i]));
		    // Resetting the caret to 0 scrolls the view back to the top of the new text.
		    getJTextArea().setCaretPosition(0);
		    b = true;
		}
	    }
	    // A null result and a list without this thread name are both reported as "thread exec
	    // over!".
	    if (!b) {
		getJTextArea().setText("thread exec over!");
	    }
	} else {
	    getJTextArea().setText("thread exec over!");
	}
    }

    /**
     * Builds a plain-text report: thread header fields, then the latest SQL (the last element of
     * the history list), the thread stack, the history totals, and finally every recorded SQL,
     * newest first.
     */
    public String getThreadDetail(ThreadEntry entry) {
	StringBuffer sb = new StringBuffer();
	sb.append("服务:").append(entry.getServername()).append("\t");
	sb.append("线程名称:").append(entry.getThreadName()).append("\t");
	sb.append("业务动作：").append(entry.getBusiAction());

	sb.append("\t线程状态:").append(entry.getStats()).append("\t\n");

	sb.append("当前事件:").append(entry.getThreadEvent()).append("\t");
	sb.append("耗时:").append(entry.getCostTime()).append("ms\t\n");

	sb.append("性能统计:").append(entry.getStatistics()).append("\t\n");
	sb.append("远程调用方法:").append(entry.getRemoteCallMethod()).append("\t");
	sb.append("客户端地址:").append(entry.getRemoteAddr()).append("\t\n");
	sb.append("操作员:").append(entry.getRemoteUser()).append("\t");

	sb.append("调试模式:").append(entry.isDebug() ? "是" : "否").append("\t\n");

	sb.append("lastsql:").append("\n");
	LinkedList<SqlEntry> sqlentrys = entry.getSqlHistory().getSqlEntrys();
	if (!Toolkit.isEmpty(sqlentrys)) {
	    sb.append(
		    sqlentrys.get(sqlentrys.size() - 1).getSqltext()).append(
		    "\n");
	    sb.append("数据库连接ID:").append(
		    sqlentrys.get(sqlentrys.size() - 1).getConnectioinId()).append("\t");
	    sb.append("数据源:").append(
		    sqlentrys.get(sqlentrys.size() - 1).getDataSource()).append("\t");
	    sb.append("执行状态:").append(
		    sqlentrys.get(sqlentrys.size() - 1).getEndTime() == 0 ? "正在执行":"执行完毕").append("\t");
	    sb.append("执行耗时:").append(
		    sqlentrys.get(sqlentrys.size() - 1).getCostTime()).append("ms\t");
	    sb.append("读取记录数:").append(
		    sqlentrys.get(sqlentrys.size() - 1).getRownum()).append("\t\n");
	}
	sb.append("\nthreadstack:").append("\n").append(
		entry.getStackTrace());

	HashVO[] vos = new HashVO[sqlentrys.size() + 1];
	vos[0] = new HashVO();
	sb.append("\nsqlstack:").append("\n");
	sb.append("sql执行数量总计=").append(
		entry.getSqlHistory().getCountOfSql());
	sb.append(";");
	sb.append("sql执行时间总计=").append(
		entry.getSqlHistory().getSnapShottotalCostTime());
	sb.append("ms;");
	sb.append("占用数据库连接数总计=").append(
		entry.getSqlHistory().getCountOfConn());

	// Entries are read from the end, so sql[0] is the newest; with three entries, sql[0], sql[1]
	// and sql[2] show list indexes 2, 1 and 0.
	for (int i = 0; i < sqlentrys.size(); i++) {
	    sb.append("\nsql[").append(i).append("]:").append(
		    sqlentrys.get(sqlentrys.size() - i - 1).getSqltext()).append(
		    "\n");
	    sb.append("数据库连接ID:").append(
		    sqlentrys.get(sqlentrys.size() - i - 1).getConnectioinId()).append("\t");
	    sb.append("数据源:").append(
		    sqlentrys.get(sqlentrys.size() - i - 1).getDataSource()).append("\t");
	    sb.append("执行状态:").append(
		    sqlentrys.get(sqlentrys.size() - i - 1).getEndTime() == 0 ? "正在执行":"执行完毕").append("\t");
	    sb.append("执行耗时:").append(
		    sqlentrys.get(sqlentrys.size() - i - 1).getCostTime()).append("ms\t");
	    sb.append("读取记录数:").append(
		    sqlentrys.get(sqlentrys.size() - i - 1).getRownum()).append("\t");
	}

	return sb.toString();
    }

}
