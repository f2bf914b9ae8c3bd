/*
 * Supplies the toolbar actions shared by all modules and the base behaviour that module event
 * handlers extend. buttonClicked dispatches shared buttons by name: domain configuration, log
 * database settings, history charts, remote file search and download, and opening other modules.
 * Subclasses override setServiceResource, doRefresh, doRowSelected and buttonClicked for their own
 * tabs. The static mf is assigned by MainFrame and serves as the parent of every dialog here.
 * Remote work goes to the service center of a named domain looked up through ResourceManager;
 * local history is read from LogDB.
 */
package nc.monitor.ui.pub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.ExTreeNode;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;
import nc.monitor.ui.chartdirector.ChartType;
import nc.monitor.ui.chartdirector.ChartViewerModel;
import nc.monitor.ui.chartdirector.ChartViewerPanel;
import nc.monitor.ui.chartdirector.LineChartViewer;
import nc.monitor.ui.chartdirector.MonitorColor;
import nc.monitor.ui.chartdirector.globalview.GlobalViewController;
import nc.monitor.ui.clientonline.ClientOnLineController;
import nc.monitor.ui.clientonline.ClientOnlineEventHandler;
import nc.monitor.ui.graph.IDataModel;
import nc.monitor.ui.logdb.LogDB;
import nc.monitor.ui.logdb.LogDBCfg;
import nc.patchmanager.service.FileVO;
import nc.ui.pub.ButtonEvent;

/**
 * 默认事件响应：各模块共用的按钮（配置、工具、退出），以及模块事件响应类共用的方法
 */
public class DefaultEventHandler implements ActionListener {
	/** 主窗口 */
	protected static MainFrame mf;

	/** 图形面板，右键可保存为图片 */
	protected JPanel graphPanel;

	/** 详细信息窗口 */
	protected ShowDetailFrame frame;

	/**
	 * Graph data models keyed by name, shared by addModel, getModel and updateModel; each handler
	 * instance has its own map.
	 */
	private Map<String, IDataModel> models = new HashMap<String, IDataModel>();

	/**
	 * 打开资源的模块页签
	 */
	public void setServiceResource(String domain, ServiceResource resource,
			IClientController controller) {
	}

	/**
	 * 打开资源的模块页签并执行命令
	 */
	public void process(String domain, ServiceResource resource, IClientController controller,
			String sql) {
		// The sql argument is unused here; subclasses that need it override process.
		setServiceResource(domain, resource, controller);
	}

	public void doRefresh() {
	}

	public void doRowSelected(MouseEvent evt) {
	}

	public void actionPerformed(ActionEvent e) {
		// Only the save-image command is handled; any other command does nothing.
		if ("保存图片".equals(e.getActionCommand()))
			saveGraph();
	}

	public void buttonClicked(ButtonEvent be) {
		String name = be.getButtonObject().getName();
		// Names are matched against exact button text, and unknown names fall through with no
		// effect. In the history specs each array is table, grouping expression, then plotted
		// columns. jvmlog groups by host and server together, so each server on a host gets its
		// own chart.
		if (name.equals("增加监控域"))
			addDomain();
		else if (name.equals("删除配置"))
			delDomain();
		else if (name.equals("刷新配置"))
			mf.loadDomains();
		else if (name.equals("日志数据库"))
			setLogDB();
		else if (name.equals("OVERVIEW"))
			showOverview();
		else if (name.equals("客户端实时监控")) {
			ClientOnLineController controller = new ClientOnLineController();
			// The client monitor tab needs no domain or resource, so both are passed as null.
			controller.getEventHandler().setServiceResource(null, null, controller);
		}
		else if (name.equals("历史性能图表"))
			showHistory(name, "本地日志数据库中没有JVM、CPU或MEMORY记录，请先在日志抽取中抽取！", new String[][] {
					{ "jvmlog", "concat(host, ' ', server)", "jvmused", "jvmtotal" },
					{ "cpulog", "host", "cpu" }, { "memorylog", "host", "used", "free" } });
		else if (name.equals("在线用户图表"))
			showHistory(name, "本地日志数据库中没有ONLINEUSER记录，请先在日志抽取中抽取！",
					new String[][] { { "onlineuserlog", "host", "usercount" } });
		else if (name.equals("文件查找"))
			findFile();
		else if (name.equals("文件下载"))
			downloadFile();
		else if (name.equals("分析缓存快照"))
			new ClientOnlineEventHandler().analyzeCache();
		else if (name.equals("退出"))
			mf.dispatchEvent(new WindowEvent(mf, WindowEvent.WINDOW_CLOSING));
	}

	/**
	 * 树上选中的监控域，没有选中时为当前页签的监控域；都没有时提示并返回null
	 */
	private String getSelDomain() {
		ExTreeNode sel = StatContext.getInstance().getTreePanel().getSelNode();
		Stat cur = StatContext.getInstance().getCurStat();
		// The tree selection wins over the current tab; with nothing selected on the tree and a
		// tab of domain A open, A is used.
		String domain = sel != null ? sel.getDomain() : cur != null ? cur.getDomain() : null;
		if (domain == null)
			JOptionPane.showMessageDialog(mf, "请先在监控树上选择监控域！");
		return domain;
	}

	/**
	 * 总览：选中的监控域
	 */
	private void showOverview() {
		String domain = getSelDomain();
		if (domain == null)
			return;
		GlobalViewController controller = new GlobalViewController();
		controller.getEventHandler().setServiceResource(domain, null, controller);
	}

	/**
	 * 日志抽取存入本地日志数据库的记录的图表页签。tables每项为{表名, 分图的键, 各曲线的列}：键的每个值一张图，
	 * 每点在该行的ts；都没有记录时提示，不打开页签
	 */
	private void showHistory(String title, String emptyMsg, String[][] tables) {
		ChartViewerPanel panel = new ChartViewerPanel();
		try {
			// Tables that log extraction has not created yet are skipped instead of causing a
			// query error.
			for (String[] t : tables)
				if (LogDB.getLogDB().queryVOBySql(LogDBCfg.getInstance().getTableExistSql(t[0])).length > 0)
					addCharts(panel, t[0], t[1], Arrays.copyOfRange(t, 2, t.length));
		} catch (Exception e) {
			// Any query failure abandons the whole tab, even when earlier tables already produced
			// charts.
			ExceptionHandler.handleException(e);
			return;
		}
		if (panel.getViewers().isEmpty())
			JOptionPane.showMessageDialog(mf, emptyMsg);
		else
			StatContext.getInstance().getWorkPane().insertPanel(panel,
					StatContext.getInstance().getTitle(title), false);
	}

	private void addCharts(ChartViewerPanel panel, String table, String key, String[] fields) throws Exception {
		// TreeMap orders the charts by table name and then key value, which fixes their order on
		// the panel.
		Map<String, List<HashVO>> charts = new TreeMap<String, List<HashVO>>();
		// key is a SQL expression aliased as k, and rows come in ts order so points are added
		// chronologically. For example, key host on cpulog yields one list per host, named cpulog
		// followed by the host.
		for (HashVO vo : LogDB.getLogDB().queryVOBySql("select " + key + " k, ts, "
				+ String.join(", ", fields) + " from " + table + " order by ts"))
			charts.computeIfAbsent(table + " " + vo.getStringValue("k"), k -> new ArrayList<HashVO>()).add(vo);
		for (Map.Entry<String, List<HashVO>> chart : charts.entrySet()) {
			ChartViewerModel model = new ChartViewerModel();
			// The chart is sized to hold every row of its group, so no point is dropped.
			model.setMaxCount(chart.getValue().size());
			// ChartDirector颜色的高字节为透明度，0为不透明
			for (int i = 0; i < fields.length; i++)
				model.setColor(fields[i], new Color(MonitorColor.COLORS[i], true));
			for (HashVO vo : chart.getValue()) {
				Map<String, Double> values = new HashMap<String, Double>();
				for (String field : fields)
					values.put(field, vo.getDoubleValue(field));
				// ts must be in yyyy-mm-dd hh:mm:ss form; otherwise Timestamp.valueOf throws, and
				// showHistory reports the error without opening the tab.
				model.addNewDatas(Timestamp.valueOf(vo.getStringValue("ts")), values);
			}
			LineChartViewer viewer = new LineChartViewer(ChartType.LINE_CHART, chart.getKey(), 0);
			viewer.setModel(model);
			panel.addChartViewer(chart.getKey(), viewer);
		}
	}

	/**
	 * 文件查找：选中监控域的服务中心NC home下文件名相符（可用*）的文件
	 */
	private void findFile() {
		String domain = getSelDomain();
		// With no domain the input dialog is skipped; cancelling the dialog also yields null, and
		// both cases stop here.
		String name = domain == null ? null : JOptionPane.showInputDialog(mf, "文件名（可用*）：");
		if (name == null)
			return;
		name = name.trim();
		if (name.isEmpty()) {
			JOptionPane.showMessageDialog(mf, "文件名不能为空！");
			return;
		}
		HashVO[] vos = (HashVO[]) callPatchManager(domain, "findFile", name);
		// null means the remote call failed and its message was already shown; an empty array
		// means nothing matched.
		if (vos != null && vos.length == 0)
			JOptionPane.showMessageDialog(mf, "没有找到文件：" + name);
		else if (vos != null)
			StatContext.getInstance().getWorkPane().insertVOs(vos,
					StatContext.getInstance().getTitle("文件查找-" + name), false, null, null);
	}

	/**
	 * 文件下载：选中监控域的服务中心NC home中的文件，经服务中心复制到本地目录
	 */
	private void downloadFile() {
		String domain = getSelDomain();
		JTextField path = new JTextField(30);
		JTextField dir = new JTextField(System.getProperty("user.dir"));
		// The domain check comes first, so the form is never shown without a domain.
		if (domain == null || !showForm("文件下载", new String[] { "NC home中的文件：", "本地目录：" },
				new JTextField[] { path, dir }))
			return;
		FileVO vo = (FileVO) callPatchManager(domain, "downloadFile", path.getText().trim());
		if (vo == null)
			return;
		// Only the remote file's name is kept, so the file lands directly in the chosen directory
		// whatever its remote path. A relative directory is resolved against the working
		// directory.
		File file = new File(new File(dir.getText().trim()).getAbsoluteFile(), vo.getName());
		Toolkit.writeFile(file.getPath(), vo.getContent());
		JOptionPane.showMessageDialog(mf, "文件已下载到：" + file.getPath());
	}

	/**
	 * 调用监控域服务中心补丁管理服务的方法（一个String参数）；出错时提示服务中心的信息，返回null
	 */
	private Object callPatchManager(String domain, String method, String param) {
		RequestInfo request = new RequestInfo();
		request.setDomain(getDomain(domain));
		request.setServiceName("patchmanager");
		request.setMethodName(method);
		request.setParametertypes(new Class<?>[] { String.class });
		request.setParameter(new Object[] { param });
		// A returned RemoteException becomes a dialog here, and the caller gets null.
		Object res = URLCommuniatcor.remoteCall(request, getDomain(domain).getRequestURL());
		if (res instanceof RemoteException)
			JOptionPane.showMessageDialog(mf, ((RemoteException) res).getMessage());
		return res instanceof RemoteException ? null : res;
	}

	private void addDomain() {
		JTextField name = new JTextField();
		JTextField url = new JTextField(30);
		JTextField user = new JTextField();
		JPasswordField password = new JPasswordField();
		if (!showForm("增加监控域", new String[] { "名称：", "服务中心地址：", "用户：", "密码：" },
				new JTextField[] { name, url, user, password }))
			return;
		// Only name and address must be non-empty. Name and address are trimmed; user and password
		// are kept exactly as typed.
		if (Toolkit.isEmpty(name.getText()) || Toolkit.isEmpty(url.getText())) {
			JOptionPane.showMessageDialog(mf, "监控域名称和服务中心地址不能为空！");
			return;
		}
		ResourceManager.getInstance().addDomain(new Domain(name.getText().trim(),
				url.getText().trim(), user.getText(), new String(password.getPassword())));
		// loadDomain runs the license check. A domain that fails it stays registered in
		// ResourceManager but is removed from the tree.
		mf.loadDomain(name.getText().trim());
	}

	private void delDomain() {
		String[] names = ResourceManager.getInstance().getDomainNames();
		if (names.length == 0) {
			JOptionPane.showMessageDialog(mf, "没有配置监控域！");
			return;
		}
		ExTreeNode sel = StatContext.getInstance().getTreePanel().getSelNode();
		// The selected tree node's domain is preselected, otherwise the first name; cancelling
		// returns null.
		Object name = JOptionPane.showInputDialog(mf, "删除监控域：", "删除配置",
				JOptionPane.QUESTION_MESSAGE, null, names, sel == null ? names[0] : sel.getDomain());
		if (name == null)
			return;
		ResourceManager.getInstance().removeDomain(name.toString());
		StatContext.getInstance().getTreePanel().removeDomain(name.toString());
	}

	/**
	 * 本地日志数据库的连接参数
	 */
	private void setLogDB() {
		LogDBCfg cfg = LogDBCfg.getInstance();
		JTextField url = new JTextField(cfg.getUrl(), 40);
		JTextField user = new JTextField(cfg.getUser());
		JPasswordField password = new JPasswordField(cfg.getPassword());
		if (!showForm("日志数据库", new String[] { "连接串：", "用户：", "密码：" },
				new JTextField[] { url, user, password }))
			return;
		try {
			// The url is trimmed, but user and password are saved as typed. save also closes the
			// current LogDB connection.
			cfg.save(url.getText().trim(), user.getText(), new String(password.getPassword()));
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	protected boolean showForm(String title, String[] labels, JTextField[] fields) {
		// A two-column grid with one label and its field per row; fields must have an entry for
		// every label.
		JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
		for (int i = 0; i < labels.length; i++) {
			form.add(new JLabel(labels[i]));
			form.add(fields[i]);
		}
		return JOptionPane.showConfirmDialog(mf, form, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
	}

	/**
	 * 打开树上资源的模块
	 */
	public void doDoubleclickTree(ExTreeNode node) {
		// Nodes without a resource open nothing.
		if (node == null || node.getResource() == null)
			return;
		Stat stat = new Stat();
		stat.setResource(node.getResource());
		stat.setDomain(node.getDomain());
		// The controller comes from a Stat holding only this node's resource and domain; when it
		// returns none, nothing opens.
		IClientController controller = stat.getController();
		if (controller != null)
			controller.getEventHandler().setServiceResource(node.getDomain(), node.getResource(),
					controller);
	}

	/**
	 * 设置当前页签的自动刷新间隔（秒），0为停止
	 */
	public void doRefreshAutoSet() {
		Stat cur = StatContext.getInstance().getCurStat();
		if (cur == null)
			return;
		Refresher old = cur.getRefresher();
		String text = JOptionPane.showInputDialog(mf, "自动刷新间隔（秒），0为停止自动刷新：",
				old == null ? "5" : String.valueOf(old.getInterval()));
		if (text == null)
			return;
		int interval;
		try {
			interval = Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(mf, "刷新间隔必须是整数！");
			return;
		}
		// Any valid integer stops the old refresher. Zero or a negative number then starts none,
		// while 10 replaces it with one refreshing every 10 seconds.
		if (old != null)
			old.setRun(false);
		if (interval <= 0)
			return;
		Refresher refresher = new Refresher(cur.getEventHandler());
		refresher.setInterval(interval);
		refresher.setRun(true);
		Stat stat = new Stat();
		stat.setRefresher(refresher);
		cur.refreshStat(stat);
		// The refresher starts only after it is attached to the current tab through refreshStat.
		refresher.start();
	}

	/**
	 * 图形面板保存为PNG图片
	 */
	public void saveGraph() {
		if (graphPanel == null)
			return;
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("保存图片");
		if (chooser.showSaveDialog(mf) != JFileChooser.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		if (!file.getName().toLowerCase().endsWith(".png"))
			file = new File(file.getPath() + ".png");
		// Math.max keeps the image at least 1×1, because BufferedImage rejects a zero width or
		// height, which a panel that is not yet laid out reports.
		BufferedImage image = new BufferedImage(Math.max(1, graphPanel.getWidth()),
				Math.max(1, graphPanel.getHeight()), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		graphPanel.paint(g);
		g.dispose();
		try {
			ImageIO.write(image, "png", file);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	public ShowDetailFrame getShowDetailFrame() {
		// Created on first use and then reused, one window per handler.
		if (frame == null)
			frame = new ShowDetailFrame();
		return frame;
	}

	/**
	 * 在详细信息窗口显示值对象的各属性
	 */
	public void showMsgDetail(HashVO vo) {
		StringBuffer sb = new StringBuffer();
		for (String key : vo.getAttributeNames())
			sb.append(key).append("：\n").append(vo.getStringValue(key)).append("\n\n");
		getShowDetailFrame().setText(sb.toString());
		getShowDetailFrame().setVisible(true);
	}

	/**
	 * 服务中心的回答是RemoteException（拒绝或调用失败）时提示其信息
	 */
	protected boolean refused(Object res) {
		if (res instanceof RemoteException)
			JOptionPane.showMessageDialog(mf, res.toString());
		return res instanceof RemoteException;
	}

	public Domain getDomain(String domainName) {
		return ResourceManager.getInstance().getDomain(domainName);
	}

	/**
	 * 登记图形数据模型；该名称已有模型时返回false
	 */
	public boolean addModel(String name, IDataModel model) {
		if (models.containsKey(name))
			return false;
		models.put(name, model);
		return true;
	}

	public IDataModel getModel(String name) {
		return models.get(name);
	}

	/**
	 * 每行按keyField找到模型，valueFields的值作为新的点加入
	 */
	public void updateModel(HashVO[] vos, String[] valueFields, String keyField) {
		// A null vos counts as no rows, and rows whose key matches no registered model are
		// skipped.
		for (int i = 0; vos != null && i < vos.length; i++) {
			IDataModel model = models.get(vos[i].getStringValue(keyField));
			if (model == null)
				continue;
			Map<String, Double> values = new HashMap<String, Double>();
			for (String field : valueFields)
				values.put(field, Toolkit.getdouble(vos[i].getStringValue(field)));
			model.addPoints(values);
		}
	}
}
