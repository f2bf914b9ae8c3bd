/*
 * Provides the Swing handler for a patch-management tab. The handler asks a remote "patchmanager"
 * service for patch records, turns them into table rows and reacts to toolbar buttons and
 * popup-menu commands on those rows. setServiceResource must run first. It stores the resource,
 * domain, controller, tab title and work pane. Later calls rely on these: getSelectPatch,
 * checkPatch, checkHttpUrl and updateVosCurIdx find the table by title. Every server operation
 * goes through callRemoteMethod. Deploy, login-jar generation, version comparison and restart run
 * on worker threads, while the other operations run on the event thread. filebase carries the last
 * used path from one file chooser to the next.
 */
package nc.patchmanager.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import nc.monitor.Exception.RemoteException;
import nc.monitor.Exception.SecurityNotPermissionException;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.pub.Xml2HashVO;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.service.loganalyze.Filter;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;
import nc.monitor.ui.pub.ComponentCreator;
import nc.monitor.ui.pub.DefaultEventHandler;
import nc.monitor.ui.pub.HashVOTableModel;
import nc.monitor.ui.pub.IClientController;
import nc.monitor.ui.pub.ResourceManager;
import nc.monitor.ui.pub.Stat;
import nc.monitor.ui.pub.StatContext;
import nc.monitor.ui.pub.TablePanel;
import nc.monitor.ui.pub.WorkTabbedPane;
import nc.patchmanager.service.FileVO;
import nc.ui.pub.ButtonEvent;

import sun.net.ftp.FtpLoginException;

/**
 * Also acts as the Comparator for the operation-log rows, ordering them by their "操作时间" text in
 * descending order.
 */
public class PatchManagerEventHandler extends DefaultEventHandler implements Comparator<HashVO>{
	/**
	 * Starting location for the file choosers. After an upload or a download it becomes the
	 * absolute path of the file last used.
	 */
	private String filebase = ".";
	
	private ServiceResource resource = null;
	private String domain =null;
	private WorkTabbedPane workPane= null;
	private String title = null;
	/**
	 * Maximum number of rows shown on the first load; later loads are not capped.
	 */
	private static int showSize = 50;
	/**
	 * Stays true until the first call of updateVosCurIdx, so only that first load is truncated to
	 * showSize.
	 */
	private boolean isFirst = true;
	
	private IClientController controller;

	/**
	 * 绑定服务资源，打开补丁列表页签并加载补丁数据
	 * 
	 */
	@Override
	public void setServiceResource(String domain,ServiceResource resource,IClientController controller) {
		this.resource = resource;
		this.domain = domain;
		this.controller = controller;
		
		// A null filter array with count -1 asks for the whole patch list. It is queried before
		// any tab is opened, so a missing permission leaves the UI untouched, and another failure
		// is shown without opening the tab.
		Class[] cs = new Class[] { Filter[].class, int.class };
		Object[] os = new Object[2];
		os[1] = -1;
		Object oIn = callRemoteMethod("queryPatchByCount", cs, os);
		if (oIn instanceof SecurityNotPermissionException || refused(oIn)) {
			return;
		}
		
		//显示所有命令的按钮
		title = resource.getDisplayName()+"-patch";
		// The tab title is derived from the resource's display name plus "-patch" and then passed
		// through StatContext. The same string is later used to look up this tab's table.
		title = StatContext.getInstance().getTitle(title);

		// The popup items come from PatchManagerController and report to this handler, so picking
		// one reaches actionPerformed below.
		JPopupMenu popMenu = ComponentCreator.createPopMenu(new PatchManagerController().getPopFunctions(), this);
		// The tab must exist and be bound to its Stat before the rows are loaded, because
		// updateVosCurIdx writes into the tab of this title.
		StatContext.getInstance().getWorkPane().insertVOs(null, title, false,popMenu,controller.getIcon());

		//绑定状态
		Stat stat = new Stat();
		// The Stat ties the tab title to the resource, controller and domain, and refreshStat
		// registers it with StatContext.
		stat.setTitle(title);
		stat.setResource(resource);
		stat.setController(controller);
		stat.setHelpMsg(title);
		stat.setDomain(domain);
		StatContext.getInstance().refreshStat(stat);
		
		// workPane is cached here because getSelectPatch and the duplicate-id checks read the
		// table through it.
		workPane = StatContext.getInstance().getWorkPane();
		
		// The first load goes through updateVosCurIdx while isFirst is still true, so at most
		// showSize rows appear.
		this.updateVosCurIdx((HashVO [])oIn);
	}
	
	/**
	 * Reloads the full list with no filters; used after every successful change and by doRefresh.
	 */
	public  void updateData(){
		updateData(null);
	}
	/**
	 * 按条件查询补丁并刷新表格
	 * @param filters
	 */
	public void updateData(Filter[] filters) {

		// The count argument -1 is sent the same way as in setServiceResource, with the given
		// filters, or null for none.
		Object oIn = callRemoteMethod("queryPatchByCount", new Class[]{Filter[].class, int.class}, new Object[]{filters, -1});
		// A RemoteException result is only shown as text and the table keeps its old rows; any
		// other result is cast to the row array.
		if(oIn instanceof RemoteException){
			JOptionPane.showMessageDialog(mf, oIn.toString());
		}else{
			this.updateVosCurIdx((HashVO [])oIn);
		}
	}
	/**
	 * Maps each server record to a display row. A null or empty input clears the tab's rows
	 * instead. Several nullable fields become the text "null", and a missing apply time becomes
	 * "0". The stored file name is kept as a hidden attribute, which delete, download, apply and
	 * rollback read back.
	 */
	private void updateVosCurIdx(HashVO[] vos) {
		if (!Toolkit.isEmpty(vos)) {
			List<HashVO> newVos = new ArrayList<HashVO>();
			for (HashVO vo : vos) {
				HashVO newVO = new HashVO();
				// An applied patch gets a "*" before its id, e.g. applied "P01" is shown as
				// "*P01". The actions strip that mark again before sending the id to the server.
				if(vo.getStringValue("apply").equals("true")){
					newVO.setAttributeValue("id", "*" + vo.getStringValue("id"));
				}else{
					newVO.setAttributeValue("id", vo.getStringValue("id"));
				}
				newVO.setAttributeValue("补丁名", vo.getStringValue("patchname"));
				newVO.setAttributeValue("已应用", vo.getStringValue("apply"));
				newVO.setAttributeValue("已备份", vo.getStringValue("backup"));
				newVO.setAttributeValue("适用版本", vo.getStringValue("applyversion"));
				newVO.setAttributeValue("应用时间",vo.getStringValue("applytime")==null?"0":vo.getStringValue("applytime"));
				newVO.setAttributeValue("模块", vo.getStringValue("modules")==null?"null":vo.getStringValue("modules"));
				newVO.setAttributeValue("资源", vo.getStringValue("resource")==null?"null":vo.getStringValue("resource"));
				newVO.setAttributeValue("需部署", vo.getStringValue("needdeploy"));
				newVO.setAttributeValue("需重新生成LoginJar", vo.getStringValue("needrecreatedloginjar"));
				newVO.setAttributeValue("生成时间", vo.getStringValue("time"));
				newVO.setAttributeValue("上传时间", vo.getStringValue("ts"));
				newVO.setAttributeValue("提供者", vo.getStringValue("provider")==null?"null":vo.getStringValue("provider"));
				newVO.setAttributeValue("部门", vo.getStringValue("department")==null?"null":vo.getStringValue("department"));
				newVO.setAttributeValue("描述", vo.getStringValue("description")==null?"null":vo.getStringValue("description"));
				newVO.setAttributeValue("依赖", vo.getStringValue("dependinfo")==null?"null":vo.getStringValue("dependinfo"));
				newVO.setAttributeValue("最后操作人", vo.getStringValue("lastmodifier")==null?"null":vo.getStringValue("lastmodifier"));
				// filename is hidden from the table but stays on the row for the remote calls that
				// need the archive path.
				newVO.setHideAttributeValue("filename", vo.getStringValue("filename"));
				newVos.add(newVO);
			}
			// Upload times are compared as strings, second against first, so the row with the
			// greater "上传时间" text comes first. This is newest first when all timestamps share one
			// fixed format.
			Collections.sort(newVos, new Comparator<HashVO>() {
				@Override
				public int compare(HashVO o1, HashVO o2) {
					String ts1 = (String) o1.getAttributeValue("上传时间");
					String ts2	 = (String) o2.getAttributeValue("上传时间");
					return ts2.compareTo(ts1);
				}});
			// Only the first load is cut. For example, 120 rows show as the first 50 after
			// sorting, and a later refresh shows all 120.
			if(isFirst&&newVos.size()>showSize){
				newVos=newVos.subList(0, showSize);
			}
			
			StatContext.getInstance().getWorkPane().updateVosCurIdx(newVos.toArray(new HashVO[0]), title);
		}else{
			StatContext.getInstance().getWorkPane().updateVosCurIdx(new HashVO[0], title);
		}
		// Cleared even when the first result is empty, so from here on every load shows all rows.
		isFirst=false;
	}


	/**
	 * 按钮的响应框架
	 * 
	 * @param be
	 *            按钮点击后产生的事件
	 */
	@Override
	public void buttonClicked(ButtonEvent be) {
		// Dispatches toolbar buttons by their name. A button whose name matches none of these does
		// nothing. Upload, archive query, operation log, deploy, login jar, version compare,
		// restart and refresh are reachable only from here.
		if (be.getButtonObject().getName().equals("补丁删除")) {//remove
			delPatch();
		} else if (be.getButtonObject().getName().equals("补丁上传")) {//up
			uploadPatch();
		} else if (be.getButtonObject().getName().equals("补丁下载")) {//down
			downloadPatch();
		} else if (be.getButtonObject().getName().equals("档案查询")) {//query
			queryPatch();
		} else if (be.getButtonObject().getName().equals("补丁应用")) {//link
			applyPatch();
		} else if(be.getButtonObject().getName().equals("补丁回滚")){//undo
			rollbackPatch();
		}else if(be.getButtonObject().getName().equals("操作日志")){//query
			queryOperLog();
		}else if(be.getButtonObject().getName().equals("部署")){
			deploy();
		}else if(be.getButtonObject().getName().equals("生成ncloginjar")){
			genLoginJar();
		}else if(be.getButtonObject().getName().equals("服务器代码版本比较")){
			versionCompare();
		}else if(be.getButtonObject().getName().equals("重启NC服务器")){
			restart();
		}else if(be.getButtonObject().getName().equals("刷新")){
			doRefresh();
		}
	}
	/**
	 * Handles the popup-menu commands, which cover only delete, download, apply and rollback.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {		
		if(e.getActionCommand().equals("补丁删除")){//remove
			delPatch();
		}else if(e.getActionCommand().equals("补丁下载")){//down
			downloadPatch();
		}else if(e.getActionCommand().equals("补丁应用")){//link
			applyPatch();
		}else if(e.getActionCommand().equals("补丁回滚")){//undo
			rollbackPatch();
		}
	}
	/**
	 * Works on the selected row. getSelectPatch returns null and shows a prompt when nothing is
	 * selected, which skips the whole block.
	 */
	private void delPatch(){
		HashVO voSel=getSelectPatch();
		if(!Toolkit.isEmpty(voSel)){
			String isApply=voSel.getStringValue("已应用");
			// Applied patches cannot be deleted. Unapplied ones need an explicit Yes before
			// the server deletes the archive entry.
			if(isApply.equals("true")){
				JOptionPane.showMessageDialog(mf, "应用的补丁不能删除！");
				return;
			}else{
				if (JOptionPane.showConfirmDialog(null,
						"补丁删除将会把这个补丁从补丁档案库中删除，无法恢复，是否删除？", "note", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
					return;
				}
			}
			
			// Strips the applied mark so the server gets the plain id, e.g. "*P01" becomes "P01".
			String id = voSel.getStringValue("id");
			if (id.startsWith("*"))
				id = id.substring(1);
			String filepath = voSel.getStringValue("filename");
			Object result = callRemoteMethod("delPatch", new Class[] { String.class,
			String.class }, new Object[] { id, filepath });
			// Only a Boolean true result reloads the table with a success message. A refused, null
			// or false result leaves the view as it is.
			if(!refused(result) && result!=null&&(Boolean)result){
				JOptionPane.showMessageDialog(mf, "补丁已删除！");
				updateData();
			}
		}
	}

	/**
	 * The dialog is modal, so this call returns only after the dialog is disposed, once the upload
	 * has been attempted or cancelled.
	 */
	private void uploadPatch(){
		UploadDlg dlg=new UploadDlg();
		dlg.setModal(true);
		dlg.setVisible(true);
	}
	
	/**
	 * Upload dialog with two modes chosen by a radio pair: a local file path, or an ftp/http
	 * address typed into an editable combo box. The combo box is prefilled from getLatestUrls. The
	 * radio selection decides which inputs are enabled and which path upload takes.
	 */
	class UploadDlg extends JDialog implements ActionListener{
		private static final long serialVersionUID = -5542155792638856292L;
		
		private JRadioButton fromLocalBtn=null;
		private JRadioButton fromServerBtn=null;
		private JButton fileSelectBtn = null;
		private JButton testConnBtn = null;
		private JTextField pathTxt=null;
		private JComboBox addrCbx = null;
		private JButton okBtn = null;
		private JButton cancelBtn = null;
		/**
		 * Waiting dialog shown by testConn while its connection attempt runs.
		 */
		WaitingDialog dlg ;
		public UploadDlg() {	
			dlg = new WaitingDialog(JOptionPane.getFrameForComponent(this));	
			setTitle("补丁上传");
			setPreferredSize(new Dimension(620, 400));
			setSize(getPreferredSize());
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			setModal(true);
			setLocationRelativeTo(mf);
			add(getCenterPanel(), BorderLayout.CENTER);
			add(getSouthPanel(), BorderLayout.SOUTH);
		}

		private JPanel getCenterPanel(){
			JPanel importPnl = new JPanel();
			// Seven rows, one for each component added to importPnl further down, in the order
			// they are added.
			importPnl.setLayout(new GridLayout(7, 1, 0, 0));

			fromLocalBtn = new JRadioButton("本地上传");
			fromServerBtn = new JRadioButton("服务器上传");
			
			fromLocalBtn.addActionListener(this);
			fromServerBtn.addActionListener(this);
			
			ButtonGroup bg = new ButtonGroup();
			bg.add(fromLocalBtn);
			bg.add(fromServerBtn);

			fromLocalBtn.setSelected(true);

			pathTxt = new JTextField();
			pathTxt.setPreferredSize(new Dimension(350, 20));
			pathTxt.setEnabled(true);

			addrCbx = new JComboBox();
			addrCbx.setPreferredSize(new Dimension(350, 20));
			List<String> urls = getLatestUrls();
			if (urls.size() > 0) {
				for (String url : urls) {
					addrCbx.addItem(url);
				}
			}
			// Index -1 leaves no address preselected even when typed URLs were found. The box
			// stays disabled until server mode is picked.
			addrCbx.setSelectedIndex(-1);
			addrCbx.setEnabled(false);

			fileSelectBtn = new JButton("浏览");
			fileSelectBtn.setPreferredSize(new Dimension(80, 20));
			fileSelectBtn.setEnabled(true);
			fileSelectBtn.addActionListener(this);

			testConnBtn = new JButton("测试连接");
			testConnBtn.setPreferredSize(new Dimension(80, 20));
			testConnBtn.setEnabled(false);
			testConnBtn.addActionListener(this);

			JPanel pathPnl = new JPanel();
			pathPnl.setLayout(new FlowLayout(FlowLayout.LEFT));
			pathPnl.add(new JLabel("地址："));
			pathPnl.add(pathTxt);
			pathPnl.add(fileSelectBtn);
			pathPnl.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));

			JTextArea localLb = new JTextArea("从本地文件上传补丁文件。");
			localLb.setEditable(false);
			localLb.setOpaque(false);
			localLb.setColumns(35);
			localLb.setLineWrap(true);
			localLb.setWrapStyleWord(true);
			localLb.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));

			JPanel addrPnl = new JPanel();
			addrPnl.setLayout(new FlowLayout(FlowLayout.LEFT));
			addrPnl.add(new JLabel("地址："));
			addrPnl.add(addrCbx);
			addrPnl.add(testConnBtn);
			addrPnl.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));

			JTextArea ftpLb = new JTextArea("从FTP服务器上传补丁, 建议导入之前测试连接。输入形式如：ftp://user:password@ip/filename。");
			ftpLb.setEditable(false);
			ftpLb.setOpaque(false);
			ftpLb.setColumns(35);
			ftpLb.setLineWrap(true);
			ftpLb.setWrapStyleWord(true);
			ftpLb.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));

			JLabel httpLb = new JLabel("从HTTP服务器上传补丁,输入形式如：http://ip/filename。");
			httpLb.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));

			importPnl.add(fromLocalBtn);
			importPnl.add(pathPnl);
			importPnl.add(localLb);

			importPnl.add(fromServerBtn);
			importPnl.add(addrPnl);
			importPnl.add(ftpLb);
			importPnl.add(httpLb);

			importPnl.setBorder(BorderFactory.createEmptyBorder(10, 5, 30, 10));

			JPanel centerPnl = new JPanel();
			centerPnl.setBorder(BorderFactory.createTitledBorder("补丁上传模式选择"));

			centerPnl.add(importPnl, BorderLayout.WEST);
			return centerPnl;
		}

		private JPanel getSouthPanel(){
			okBtn = new JButton("确定");
			cancelBtn = new JButton("退出");
			okBtn.setPreferredSize(new Dimension(80, 20));
			cancelBtn.setPreferredSize(new Dimension(80, 20));
			okBtn.addActionListener(this);
			cancelBtn.addActionListener(this);

			JPanel btnPnl = new JPanel();
			btnPnl.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 10));
			btnPnl.add(okBtn);
			btnPnl.add(cancelBtn);
			return btnPnl;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// OK tries the upload and then disposes the dialog whatever the outcome, so a failed
			// check means reopening the dialog.
			if(e.getSource().equals(okBtn)){
				upload();
				dispose();
			}else if(e.getSource().equals(cancelBtn)){
				dispose();
			}else if(e.getSource().equals(fromLocalBtn)){
				// Local mode enables the path field and browse button, and disables the address
				// box and test button.
				pathTxt.setEnabled(true);
				
				addrCbx.setEnabled(false);
				addrCbx.setEditable(false);
				
				fileSelectBtn.setEnabled(true);
				testConnBtn.setEnabled(false);
			}else if(e.getSource().equals(fromServerBtn)){
				// Server mode is the reverse, and it also makes the address box editable so new
				// addresses can be typed.
				pathTxt.setEnabled(false);
				
				addrCbx.setEnabled(true);
				addrCbx.setEditable(true);
				
				fileSelectBtn.setEnabled(false);
				testConnBtn.setEnabled(true);
			}else if(e.getSource().equals(fileSelectBtn)){
				selectPatch();
			}else if(e.getSource().equals(testConnBtn)){
				testConn();
			}	
		}
		
		private List<String> getLatestUrls() {
			final String reg = "HKEY_CURRENT_USER\\Software\\Microsoft\\Internet   Explorer\\TypedURLs";
			final String regSz = "REG_SZ";
			List<String> typedUrls = new ArrayList<String>();
			try {
				Process ps = Runtime.getRuntime().exec("reg query \"" + reg + "\"");
				// Closing the child's standard input means the command is not left waiting for
				// input.
				ps.getOutputStream().close();
				InputStreamReader isr = new InputStreamReader(
						ps.getInputStream());
				BufferedReader ir = new BufferedReader(isr);
				String line;
				while ((line = ir.readLine()) != null) {
					if (line.indexOf(regSz) > -1) {
						typedUrls.add(line.substring(
								line.indexOf(regSz) + regSz.length()).trim());
					}
				}
				ir.close();
				ps.getErrorStream().close();
				ps.destroy();
				return typedUrls;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return typedUrls;
		}
		
		private void testConn() {
			String url = (String)addrCbx.getSelectedItem();
			int tmpport=80;
			final String ip;
			final int port;
			// checkServerPath also rejects null or empty text, which is what the combo box yields
			// with nothing selected.
			if (!checkServerPath(url)) {
				JOptionPane.showMessageDialog(null, "地址不合法", "测试结果",
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			
			try{
				//提取ip和port
				if(url.startsWith("ftp://")){
					// Strips the scheme and picks a default port: 21 for ftp, 80 for http.
					url = url.substring(6);
					tmpport = 21;
				}
				else if(url.startsWith("http://")){
					url = url.substring(7);
					tmpport = 80;
				}
				
				// The host starts after "@", or at 0 without credentials. A port is taken only
				// from a ":" at or after that start, so the colon in "user:pass" is not read as a
				// port. For example, "u:p@h:2121/f.jar" gives host "h" and port 2121, while
				// "u:p@h/f.jar" gives host "h" and port 21.
				int beginIndex = url.indexOf("@") + 1;
				int endIndex = url.lastIndexOf(":");
				// The port runs to the first "/" or to the end of the text. Text that is not a
				// number throws, and the outer catch reports a failed test.
				if (endIndex >= 0 && endIndex >= beginIndex) {
					tmpport = Integer.parseInt(url.substring(endIndex + 1, (url
							.indexOf("/") > 0 ? url.indexOf("/") : url.length())));
				} else {// 找不到端口号。
					endIndex = url.indexOf("/");
					if (endIndex < 0)
						endIndex = url.length();
				}
				
				// ip and port are final copies so the worker thread below can read them.
				ip = url.substring(beginIndex, endIndex);
				port = tmpport;
				
				// The connect runs off the event thread, with a 1000 ms timeout. The worker has the
				// event thread dispose the waiting dialog, after it shows, before showing the result.
				new Thread(new Runnable(){
					@Override
					public void run() {
						dlg.updateMessage("正在测试");
						String result = "测试成功！";
						SocketAddress addr = new InetSocketAddress(ip, port);
						Socket socket = new Socket();
						try {
							socket.connect(addr, 1000);
						}catch(Exception ex){
							result = "测试失败！";
						} finally {
							try {
								socket.close();
							} catch (IOException e) {
								
							}
						}

						javax.swing.SwingUtilities.invokeLater(dlg::dispose);
						JOptionPane.showMessageDialog(null, result, "测试结果",
								JOptionPane.INFORMATION_MESSAGE);
					}}).start();
				// The waiting dialog is modal, so this call blocks the event thread here until the
				// worker's queued dispose closes it.
				dlg.setVisible(true);
			}catch(Exception ex){
				JOptionPane.showMessageDialog(null, "测试失败！", "测试结果",
						JOptionPane.INFORMATION_MESSAGE);
			}
			
		}
		
		private boolean checkServerPath(String url){
			if(Toolkit.isEmpty(url))
				return false;

			return url.matches("ftp://(\\w+:\\w+@)?\\w+.*|http://\\w+.*");
		}
		
		/**
		 * The radio selection alone chooses the source; the other mode's input is ignored.
		 */
		private void upload(){
			if(fromLocalBtn.isSelected()){
				uploadLocalPath();
			}else{
				uploadFromServer();
			}
		}

		/**
		 * The address is checked twice. checkHttpUrl opens one connection to read the jar's
		 * metadata and reject a known id, then a second connection downloads the whole file. A
		 * failed check has already shown its own message.
		 */
		private void uploadFromServer(){
			String path = (String)addrCbx.getSelectedItem();
			if(!checkServerPath(path)){
				JOptionPane.showMessageDialog(mf, "地址不合法！");
				return;
			}

			URL url = null;
			try {
				url = new URL(path);
			} catch (MalformedURLException e1) {
				JOptionPane.showMessageDialog(mf, e1.getMessage());
				return;
			}
			
			try {
				if(!checkHttpUrl(url))
					return;
				
				URLConnection conn = url.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(false);
				InputStream is = conn.getInputStream();

				FileVO patch = new FileVO();
				patch.setContent(getFileBytes(is));
				if(patch.getContent()==null){
					JOptionPane.showMessageDialog(mf, "未知IO错误！");
					return;
				}
				patch.setFileSize(patch.getContent().length);
				patch.setName(path.substring(path.lastIndexOf("/")+1));
				
				Object result = callRemoteMethod("upload", new Class[] { 
						FileVO.class }, new Object[] { patch });
				if(!refused(result) && result != null && (Boolean)result){
					JOptionPane.showMessageDialog(mf, "补丁已上传！");
					updateData();
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}

		/**
		 * Reads the stream in 1024-byte chunks until read returns -1, and closes both streams in
		 * finally. It returns null on a read failure, and the caller turns that into an error
		 * message.
		 */
		private byte[] getFileBytes(InputStream is) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {

				byte[] buf = new byte[1024];
				int i = 0;
				while ((i = is.read(buf)) != -1) {
					bos.write(buf, 0, i);
				}
				return bos.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				try {
					is.close();
				} catch (Exception e) {

				}
				try {
					bos.close();
				} catch (Exception e) {

				}
			}
		}
		
		/**
		 * A local upload requires an existing path and a passing checkPatch, which means a regular
		 * .jar file whose metadata id is not already in the table.
		 */
		private void uploadLocalPath(){
			File file = new File(pathTxt.getText());
			if (!file.exists()) {
				JOptionPane.showMessageDialog(mf, "文件不存在！");
				return;
			}
			
			try {
				if(checkPatch(file.getCanonicalPath())){
					FileVO patch = new FileVO();
					patch.setContent(Toolkit.getFileBytes(file.getCanonicalPath()));
					patch.setFileSize(patch.getContent().length);
					patch.setName(file.getName());
					Object result = callRemoteMethod("upload", new Class[] { FileVO.class }, new Object[] { patch });
					if(!refused(result) && result != null && (Boolean)result){
						JOptionPane.showMessageDialog(mf, "补丁已上传！");
						updateData();
					}
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Runs once the file exists, even when the check or the upload failed, so the next
			// chooser opens at this file.
			filebase = file.getAbsolutePath();
		}
	
		/**
		 * Fills the path field from a chooser that starts at filebase. Directories can be picked
		 * too, but checkPatch later rejects anything that is not a .jar file. Cancel leaves the
		 * field as it was.
		 */
		private void selectPatch(){
			JFileChooser chooser = new JFileChooser(filebase);
			chooser.addChoosableFileFilter(new PatchFileFilter());
			chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			chooser.setDialogTitle("选择上传补丁文件");
			int returnVal = chooser.showSaveDialog(mf);
			File file = chooser.getSelectedFile();
			if (file == null)
				return;
			if (returnVal != JFileChooser.APPROVE_OPTION)
				return;

			try {
				pathTxt.setText(file.getCanonicalPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
    /**
     * Modal "please wait" dialog with an indeterminate progress bar. It ignores the window close
     * button, so it closes only when code disposes it.
     */
    class WaitingDialog extends JDialog{
		private static final long serialVersionUID = 1L;
		private JProgressBar progressBar;
		private JLabel label;
		
		public WaitingDialog(Frame owner) {
			super(owner, true);
			setResizable(false);
			setTitle("提示");
			// The null layout means the bar and label are placed by the absolute bounds set below.
			getContentPane().setLayout(null); 
			setSize(440, 100);
			progressBar = new JProgressBar();
			progressBar.setBounds(10, 30, 370, 20);
			getContentPane().add(progressBar);
			progressBar.setIndeterminate(true);

			label = new JLabel();
			label.setText("耗时操作，运行中，请等候！");
			label.setBounds(10, 0, 528, 24);
			getContentPane().add(label);
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			
			this.setLocationRelativeTo(getOwner());
		}
		
		public void updateMessage(String msg){
			label.setText(msg);
		}
    }
	
	/**
	 * Saves the selected patch's archive to a chosen directory, or to a chosen path when one is
	 * typed, after asking the server for its content.
	 */
	private void downloadPatch(){
		HashVO voSel=getSelectPatch();
		if(!Toolkit.isEmpty(voSel)){
			JFileChooser chooser = new JFileChooser(filebase);
			chooser.addChoosableFileFilter(new PatchFileFilter());
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setDialogTitle("选择补丁文件保存路径");
			int returnVal = chooser.showOpenDialog(mf);
			File file = chooser.getSelectedFile();
			if (file == null)
				return;
			if (returnVal != JFileChooser.APPROVE_OPTION)
				return;
			// A chosen directory gets the patch's file name. Any other name without ".jar" gets
			// it appended, e.g. "p1" becomes "p1.jar".
			if (file.isDirectory())
				file = new File(file, voSel.getStringValue("filename"));
			if (!file.getName().endsWith(".jar")){
				try {
					// If resolving the canonical path fails, the file keeps its name without the
					// added ".jar".
					file = new File(file.getCanonicalPath() + ".jar");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Set before the remote call, so the next chooser starts here even when the download
			// fails.
			filebase = file.getAbsolutePath();
			
			String id = voSel.getStringValue("id");
			if(id.startsWith("*"))
				id = id.substring(1);
			String filepath = voSel.getStringValue("filename");
			// The server method "downdload" gets the plain id and stored file name. A non-null
			// result is cast to FileVO and its content is written to the target file.
			Object patch=callRemoteMethod("downdload", new Class[] { String.class,
					String.class }, new Object[] { id, filepath });
			if(!refused(patch) && patch!=null)
				try {
					Toolkit.writeFile(file.getCanonicalPath(), ((FileVO)patch).getContent());
					JOptionPane.showMessageDialog(mf, "补丁已下载！\n下载路径为： "+file.getCanonicalPath());
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * Builds filters only from the fields filled in. The upload time uses ">=" and "<=" bounds,
	 * the name uses "like", and id, apply flag and module use "=". With no fields filled in, it
	 * does an unfiltered reload. The dialog is disposed whether OK was pressed or not.
	 */
	private void queryPatch(){
		PatchQueryDlg dlg=new PatchQueryDlg(mf);
		dlg.setModal(true);
		dlg.setVisible(true);
		if(dlg.isOk()){

			List<Filter> filters = new ArrayList<Filter>();
			String beginTime=dlg.getBeginTime();
			if(!Toolkit.isEmpty(beginTime))
				filters.add(new Filter("ts", ">=", beginTime));
			String endTime=dlg.getEndTime();
			if(!Toolkit.isEmpty(endTime))
				filters.add(new Filter("ts", "<=", endTime));
			String id=dlg.getId();
			if(!Toolkit.isEmpty(id))
				filters.add(new Filter("id", "=", id));
			String name=dlg.getPatchName();
			if(!Toolkit.isEmpty(name))
				filters.add(new Filter("patchname", "like", name));
			String apply=dlg.getApply();
			if(!Toolkit.isEmpty(apply))
				filters.add(new Filter("apply", "=", apply));
			String module=dlg.getModule();
			if(!Toolkit.isEmpty(module))
				filters.add(new Filter("modules", "=", module));
			
			if(!Toolkit.isEmpty(filters))
				updateData(filters.toArray(new Filter[0]));
			else{
				updateData();
			}
		}
		dlg.dispose();
	}

	/**
	 * Sends the plain id and file name to "applyPatch". The table reloads only on a Boolean true
	 * result.
	 */
	private void applyPatch(){
		HashVO voSel = getSelectPatch();
		if (!Toolkit.isEmpty(voSel)) {
			String isApply = voSel.getStringValue("已应用");
			// Only an explicit No stops re-applying. Closing the dialog continues.
			if (isApply.equals("true")) {
				if (JOptionPane.NO_OPTION == JOptionPane.showConfirmDialog(null, "补丁已经应用，是否继续？",
						"note", JOptionPane.YES_NO_OPTION)) {
					return;
				}
			}
			String id = voSel.getStringValue("id");
			if (id.startsWith("*"))
				id = id.substring(1);
			String filepath = voSel.getStringValue("filename");
			Object result = callRemoteMethod("applyPatch", new Class[] {
					String.class, String.class }, new Object[] { id, filepath });
			String msg = "";
			// These notes come from the selected row's flags, not from the server result, so they
			// are shown even when the apply did not succeed.
			if (Toolkit.isEqual(voSel.getStringValue("需部署"), "true")) {
				msg += " 应用此补丁需重新部署.\n";
			}
			if (Toolkit.isEqual(voSel.getStringValue("需重新生成LoginJar"), "true")) {
				msg += " 应用此补丁需重新生成LoginJar .\n";
			}
			if(!refused(result) && result != null && (Boolean) result) {
				updateData();
			}

			if (!Toolkit.isEmpty(msg)) {
				JOptionPane.showMessageDialog(mf, msg);
			}
		}
	}

	/**
	 * Only rows flagged "true" in "已应用" can be rolled back.
	 */
	private void rollbackPatch(){
		HashVO voSel=getSelectPatch();
		if(!Toolkit.isEmpty(voSel)){
			String isApply=voSel.getStringValue("已应用");
			if(Toolkit.isEmpty(isApply)||!isApply.equals("true")){
				JOptionPane.showMessageDialog(mf, "补丁没有应用！");
				return;
			}
			String id = voSel.getStringValue("id");
			if (id.startsWith("*"))
				id = id.substring(1);
			String fileName= voSel.getStringValue("filename");
			Object result = callRemoteMethod("rollback", new Class[] { String.class,
					String.class }, new Object[] { id, fileName});
			// For "rollback", a non-empty result is read as a message: it is shown and the method
			// stops. An empty result reloads the table and then shows the deploy and login-jar
			// notes.
			if(!Toolkit.isEmpty(result)){
				JOptionPane.showMessageDialog(mf, result.toString());
				return;
			}else{
				updateData();
			}
			
			String msg = "";
			if (Toolkit.isEqual(voSel.getStringValue("需部署"), "true")) {
				msg += " 回滚此补丁需重新部署.\n";
			}
			if (Toolkit.isEqual(voSel.getStringValue("需重新生成LoginJar"), "true")) {
				msg += " 回滚此补丁需重新生成LoginJar .\n";
			}

			if (!Toolkit.isEmpty(msg)) {
				JOptionPane.showMessageDialog(mf, msg);
			}
		}
	}

	/**
	 * Asks for the operation log between the dialog's two times and shows it in a separate
	 * "operate log" tab, newest first.
	 */
	private void queryOperLog() {
		QueryOperLogDlg dlg=new QueryOperLogDlg(mf);
		dlg.setModal(true);
		dlg.setVisible(true);

		if(dlg.isOk()){
			String beginTime=dlg.getBeginTime();
			String endTime=dlg.getEndTime();
			Object oIn=callRemoteMethod("queryOperLog", new Class[] { String.class, String.class },
					new Object[] { beginTime, endTime });
			HashVO[] vos = null;
			List<HashVO> newVos = new ArrayList<HashVO>();
			if(oIn instanceof RemoteException){
				JOptionPane.showMessageDialog(mf, oIn.toString());
				return;
			}else{
				vos=(HashVO[]) oIn;
			}
			
			if(!Toolkit.isEmpty(vos)){
				for (HashVO vo : vos) {
					// Records with an empty operation are skipped, and each remaining record keeps
					// only five columns.
					if(Toolkit.isEmpty(vo.getStringValue("operation")))continue;
					
					HashVO newVO = new HashVO();
					newVO.setAttributeValue("操作时间", vo.getStringValue("ts"));
					newVO.setAttributeValue("操作", vo.getStringValue("operation"));
					newVO.setAttributeValue("补丁ID", vo.getStringValue("id"));
					newVO.setAttributeValue("补丁名", vo.getStringValue("patchname"));
					newVO.setAttributeValue("已备份", vo.getStringValue("backup"));
					newVos.add(newVO);
				}
			}
			
       		// This local title shadows the field, so the log tab is separate from the patch tab.
       		String title = "operate log";
           	TablePanel tp = StatContext.getInstance().getWorkPane().getTable(
           			title);
           	
           	if(!Toolkit.isEmpty(newVos)){
           		Collections.sort(newVos,this);
           	}
           	// The first query creates the tab and binds the controller to the current Stat. Later
           	// queries only replace that table's rows.
           	if (tp == null) {
           		StatContext.getInstance().getWorkPane().insertVOs(
           				newVos.toArray(new HashVO[0]), title, false, null,controller.getIcon());
           		StatContext.getInstance().getCurStat().setController(controller);
           		StatContext.getInstance().refreshStat(StatContext.getInstance().getCurStat());
           	}else{
           		StatContext.getInstance().getWorkPane().updateVosByTp(tp, newVos.toArray(new HashVO[0]));
           	}
		}
		dlg.dispose();
	}

	/**
	 * Runs on a worker thread after confirmation. Each non-empty result is saved as
	 * ./patchlog/deploy_<index>.log (a node's failure as its message), and the first one is shown
	 * as the log text.
	 */
	private void deploy(){
		if(JOptionPane.showConfirmDialog(null, "耗时操作，是否继续？", "提示", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION){
			new Thread(new Runnable(){
				@Override
				public void run() {
					Object oIn = callRemoteMethod("deployAll", new Class[]{}, new Object[]{});
					if(refused(oIn))
						return;
					// Each non-empty entry that is a byte array is written as it is. Any other
					// entry is written as the bytes of its toString().
					Object[] results = (Object[])oIn;
					HashVO vo = new HashVO();
					vo.setAttributeValue("结果", "完成");
					String logDir="./patchlog/";
					if(!Toolkit.isEmpty(results)){
						if(!new File(logDir).exists())
							new File(logDir).mkdirs();
						for(int i=0;i<results.length;i++){
							if(!Toolkit.isEmpty(results[i])){
								byte[] content=results[i] instanceof byte[]?(byte[])results[i]:results[i].toString().getBytes();
								Toolkit.writeFile(logDir+"deploy_"+i+".log", content);
							}
						}
						// The first entry is turned into text for the "日志" field by casting it to
						// a byte array.
						if(results[0]!=null)
							vo.setAttributeValue("日志", new String((byte[])results[0]));
					}
					showMsgDetail(vo);
				}}).start();
		}
	}
	
	/**
	 * Follows the same pattern as deploy, for "genLoginJarAll", writing
	 * ./patchlog/genLoginJar_<index>.log files.
	 */
	private void genLoginJar(){
		if(JOptionPane.showConfirmDialog(null, "耗时操作，是否继续？", "提示", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION){
			new Thread(new Runnable(){
				@Override
				public void run() {
					Object oIn = callRemoteMethod("genLoginJarAll", new Class[]{}, new Object[]{});
					if(refused(oIn))
						return;
					Object[] results = (Object[])oIn;
					HashVO vo = new HashVO();
					vo.setAttributeValue("结果", "完成");
					String logDir="./patchlog/";
					if(!Toolkit.isEmpty(results)){
						if(!new File(logDir).exists())
							new File(logDir).mkdirs();
						for(int i=0;i<results.length;i++){
							if(!Toolkit.isEmpty(results[i])){
								byte[] content=results[i] instanceof byte[]?(byte[])results[i]:results[i].toString().getBytes();
								Toolkit.writeFile(logDir+"genLoginJar_"+i+".log", content);
							}
						}
						if(results[0]!=null)
							vo.setAttributeValue("日志", new String((byte[])results[0]));
					}
					showMsgDetail(vo);
				}}).start();
		}
	}
	
	/**
	 * Runs without a confirmation on a worker thread. An empty result string is shown as "all
	 * versions match the service center".
	 */
	private void versionCompare(){
		new Thread(new Runnable(){
			@Override
			public void run() {
				Object oIn = callRemoteMethod("compareVersion", new Class[]{}, new Object[]{});
				if(refused(oIn))
					return;
				String result = (String)oIn;
				HashVO vo = new HashVO();
				if(Toolkit.isEmpty(result)){
					vo.setAttributeValue("比较结果", "所有版本与服务中心相同！");
				}
				else{
					vo.setAttributeValue("比较结果", result);
				}
				showMsgDetail(vo);
			}}).start();
	}
	
	private void restart(){
		if(JOptionPane.showConfirmDialog(null, "重启服务器，是否继续？", "提示", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION){
			new Thread(new Runnable(){
				@Override
				public void run() {
					Object result = callRemoteMethod("restartAll", new Class[]{}, new Object[]{});
					// Only a Boolean true result produces the notice. Any other result, including
					// a refusal, ends the worker without a message.
					if(result instanceof Boolean && result.equals(true)){
						JOptionPane.showMessageDialog(mf, "已经执行重启命令，请通过监控信息查看服务器状态!");
					}
				}
			}).start();
		}
	}
	
	/**
	 * Returns the row of the patch table selected in the JTable, or null after a prompt when no
	 * row is selected. Callers treat null as "do nothing".
	 */
	private HashVO getSelectPatch(){
		int iSelRow = workPane.getTable(title).getJTable().getSelectedRow();
		if (iSelRow < 0) {
			JOptionPane.showMessageDialog(mf, "请先选择一行！");
			return null;
		}
		HashVOTableModel tm=(HashVOTableModel)workPane.getTable(title).getJTable().getModel();
		return tm.getVoByrow(iSelRow);
	}
	
	/**
	 * Streams the jar at the URL until it reaches META-INF/packmetadata.xml, then parses it. The
	 * result is true only if the parsed metadata is non-empty and its first record's id is not yet
	 * in the table. A missing entry, empty metadata, a duplicate id or any exception returns
	 * false, the exceptions with a message matched to their type.
	 */
	private boolean checkHttpUrl(URL url){
		JarInputStream jin = null;	
		try {
			URLConnection conn = url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(false);
			jin = new JarInputStream(conn.getInputStream());
			JarEntry jarEntry = null;
			while((jarEntry=jin.getNextJarEntry())!=null){
				String entryName=jarEntry.getName();
				if(entryName.equals("META-INF/packmetadata.xml")){
					// The parser reads directly from the jar stream, which is positioned at the
					// metadata entry at this point.
					HashVO[] patchInfos=Xml2HashVO.convertToVO(jin,"packmetadata");
					
					if(!Toolkit.isEmpty(patchInfos)){
						String id = patchInfos[0].getStringValue("id");
						HashVOTableModel tm=(HashVOTableModel)workPane.getTable(title).getJTable().getModel();
						HashVO[] currPatches= tm.getData();
						if(!Toolkit.isEmpty(currPatches)){
							for(HashVO patchInfo: currPatches){
								String currId = patchInfo.getStringValue("id");
								// A table id matches with or without its "*" prefix.
								if(currId.equals(id)||currId.equals("*"+id)){
									JOptionPane.showMessageDialog(mf, "id已经存在！");
									return false;
								}
							}
						}	
						return true;
					}
					// Empty metadata ends the scan, and the method falls through to false.
					break;
				}
			}	
		} catch (ConnectException e1) {
			// The specific catches come before the general Exception, so connection, FTP login and
			// missing-file failures each get their own message.
			JOptionPane.showMessageDialog(mf, "不能连接，请测试连接！");
		} catch (FtpLoginException e2) {
			JOptionPane.showMessageDialog(mf, "不能正确登陆，请检查用户名和密码！");
		} catch (FileNotFoundException e3) {
			JOptionPane.showMessageDialog(mf,"找不到文件，请检查文件名！");
		}catch (Exception e) {
			JOptionPane.showMessageDialog(mf, "未知IO错误！");
		}finally{
			try {
				if(jin!=null)
					jin.close();
			} catch (IOException e) {
				
			}
		}
		return false;
	}

	/**
	 * Checks a local patch the same way checkHttpUrl checks a remote one, but with JarFile. A path
	 * that is not a regular file or whose name does not end in ".jar" (case-sensitive) returns
	 * false without a message.
	 */
	private boolean checkPatch(String file){
		File patchFile=new File(file);
		if(patchFile.isFile()&&patchFile.getName().endsWith(".jar")){
			JarFile jarFile=null;
			InputStream in=null;
			try {
				jarFile=new JarFile(patchFile);
				Enumeration<JarEntry> en = jarFile.entries();
				while(en.hasMoreElements()){
					JarEntry jarEntry = en.nextElement();
					if(jarEntry.getName().equals("META-INF/packmetadata.xml")){		
						in=jarFile.getInputStream(jarEntry);
						break;
					}
				}
				
				// The entry stream is read after the loop and before finally closes the JarFile,
				// so parsing has to happen inside this try.
				if(in!=null){
					HashVO[] patchInfos=Xml2HashVO.convertToVO(in,"packmetadata");
					if(!Toolkit.isEmpty(patchInfos)){
						String id = patchInfos[0].getStringValue("id");
						HashVOTableModel tm=(HashVOTableModel)workPane.getTable(title).getJTable().getModel();
						HashVO[] currPatches= tm.getData();
						if(!Toolkit.isEmpty(currPatches)){
							for(HashVO patchInfo: currPatches){
								String currId = patchInfo.getStringValue("id");
								if(currId.equals(id)||currId.equals("*"+id)){
									JOptionPane.showMessageDialog(mf, "id已经存在！");
									return false;
								}
							}
						}	
						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(mf, "试图检查补丁文件信息出错！ "+e.getMessage());
			}finally{
				try {
					if(jarFile!=null)
						jarFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Every remote operation goes through here. It builds a RequestInfo for the "patchmanager"
	 * service with the method name, parameter types and values, resource and resolved domain, and
	 * posts it to the domain's request URL. The raw result is returned, and each caller checks for
	 * refusal, RemoteException or the expected type itself.
	 */
	private Object callRemoteMethod(String method,Class<?>[] paramTypes,Object[] params){
		RequestInfo request = new RequestInfo();
		request.setDomain(ResourceManager.getInstance().getDomain(domain));
		request.setServiceName("patchmanager");
		request.setMethodName(method);
		request.setParameter(params);
		request.setParametertypes(paramTypes);
		request.setResource(resource);
		return URLCommuniatcor.remoteCall(request,getDomain(domain)
			.getRequestURL());
	}


	/**
	 * Refresh reloads the full unfiltered list.
	 */
	@Override
	public void doRefresh() {
		updateData();
	}
	
	/**
	 * Chooser filter that lists every directory, so the user can navigate, and only files whose
	 * extension is "jar" in any letter case.
	 */
	private class PatchFileFilter extends FileFilter{
		@Override
		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}

			String extension = getExtension(f);
			if (extension != null) {
				if (extension.equals("jar")) {
					return true;
				}
			} else {
				return false;
			}

			return false;

		}

		@Override
		public String getDescription() {
			return "jar";
		}

		/**
		 * Returns the lower-cased text after the last dot, but only when that dot is neither first
		 * nor last. For example, "a.JAR" gives "jar", while ".jar" and "a." give null.
		 */
		private String getExtension(File f) {
			String ext = null;
			String s = f.getName();
			int i = s.lastIndexOf('.');

			if (i > 0 && i < s.length() - 1) {
				ext = s.substring(i + 1).toLowerCase();
			}
			return ext;
		}
	}

	/**
	 * Orders operation-log rows by their "操作时间" text in descending order.
	 */
	@Override
	public int compare(HashVO o1, HashVO o2) {
		String ts1 = o1.getStringValue("操作时间");
		String ts2	 = o2.getStringValue("操作时间");
		return ts2.compareTo(ts1);
	}

	@Override
	public void doRowSelected(MouseEvent evt) {
	}
	
}
