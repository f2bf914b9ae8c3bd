package nc.monitor.ui.pub;

import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import nc.monitor.pub.ExTreeNode;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.ui.chartdirector.globalview.GlobalViewController;
import nc.monitor.ui.clientonline.ClientOnLineController;
import nc.monitor.ui.graph.IDataModel;
import nc.monitor.ui.logdb.LogDBCfg;
import nc.ui.pub.ButtonEvent;

/**
 * 默认事件响应：各模块共用的按钮（配置、工具、退出），以及模块事件响应类共用的方法
 */
public class DefaultEventHandler implements ActionListener {
	/** 主窗口 */
	protected static MainFrame mf;

	/** 图形面板，右键可保存为图片 */
	protected JPanel graghPanel;

	/** 详细信息窗口 */
	protected ShowDetailFrame frame;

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
		setServiceResource(domain, resource, controller);
	}

	public void doRefresh() {
	}

	public void doRowSelected(MouseEvent evt) {
	}

	public void actionPerformed(ActionEvent e) {
		if ("保存图片".equals(e.getActionCommand()))
			saveGragh();
	}

	public void buttonClicked(ButtonEvent be) {
		String name = be.getButtonObject().getName();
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
			controller.getEventHandler().setServiceResource(null, null, controller);
		}
		else if (name.equals("退出"))
			mf.dispatchEvent(new WindowEvent(mf, WindowEvent.WINDOW_CLOSING));
	}

	/**
	 * 总览：树上选中的监控域，没有选中时为当前页签的监控域
	 */
	private void showOverview() {
		ExTreeNode sel = StatContext.getInstance().getTreePanel().getSelNode();
		Stat cur = StatContext.getInstance().getCurStat();
		String domain = sel != null ? sel.getDomain() : cur != null ? cur.getDomain() : null;
		if (domain == null) {
			JOptionPane.showMessageDialog(mf, "请先在监控树上选择监控域！");
			return;
		}
		GlobalViewController controller = new GlobalViewController();
		controller.getEventHandler().setServiceResource(domain, null, controller);
	}

	private void addDomain() {
		JTextField name = new JTextField();
		JTextField url = new JTextField(30);
		JTextField user = new JTextField();
		JPasswordField password = new JPasswordField();
		if (!showForm("增加监控域", new String[] { "名称：", "服务中心地址：", "用户：", "密码：" },
				new JTextField[] { name, url, user, password }))
			return;
		if (Toolkit.isEmpty(name.getText()) || Toolkit.isEmpty(url.getText())) {
			JOptionPane.showMessageDialog(mf, "监控域名称和服务中心地址不能为空！");
			return;
		}
		ResourceManager.getInstance().addDomain(new Domain(name.getText().trim(),
				url.getText().trim(), user.getText(), new String(password.getPassword())));
		mf.loadDomain(name.getText().trim());
	}

	private void delDomain() {
		String[] names = ResourceManager.getInstance().getDomainNames();
		if (names.length == 0) {
			JOptionPane.showMessageDialog(mf, "没有配置监控域！");
			return;
		}
		ExTreeNode sel = StatContext.getInstance().getTreePanel().getSelNode();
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
			cfg.save(url.getText().trim(), user.getText(), new String(password.getPassword()));
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	private boolean showForm(String title, String[] labels, JTextField[] fields) {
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
		if (node == null || node.getResource() == null)
			return;
		Stat stat = new Stat();
		stat.setResource(node.getResource());
		stat.setDomain(node.getDomain());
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
		refresher.start();
	}

	/**
	 * 图形面板保存为PNG图片
	 */
	public void saveGragh() {
		if (graghPanel == null)
			return;
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("保存图片");
		if (chooser.showSaveDialog(mf) != JFileChooser.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		if (!file.getName().toLowerCase().endsWith(".png"))
			file = new File(file.getPath() + ".png");
		BufferedImage image = new BufferedImage(Math.max(1, graghPanel.getWidth()),
				Math.max(1, graghPanel.getHeight()), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		graghPanel.paint(g);
		g.dispose();
		try {
			ImageIO.write(image, "png", file);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	public ShowDetailFrame getShowDetailFrame() {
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
