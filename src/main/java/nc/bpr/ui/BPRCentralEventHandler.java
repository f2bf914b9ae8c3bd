/*
 * Handles the BPR view's toolbar and popup actions on the client. Each action calls the bprcentral
 * service through callRemoteMethod, then shows results in the shared work pane or in dialogs.
 * setServiceResource must run first, because it stores the domain used by every request and
 * creates the tab that refresh, row selection and downloads read from. Report generation runs as a
 * long task and then reloads the report log. Downloading writes the returned files under a folder
 * the user picks.
 */
package nc.bpr.ui;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import nc.bpr.vo.BPRExecParaVO;
import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;
import nc.monitor.ui.pub.ComponentCreator;
import nc.monitor.ui.pub.DefaultEventHandler;
import nc.monitor.ui.pub.HashVOTableModel;
import nc.monitor.ui.pub.IClientController;
import nc.monitor.ui.pub.MainFrame;
import nc.monitor.ui.pub.Stat;
import nc.monitor.ui.pub.StatContext;
import nc.monitor.ui.pub.WorkTabbedPane;
import nc.npr.vo.XPRFileVO;
import nc.patchmanager.service.FileVO;
import nc.ui.pub.ButtonEvent;
import nc.ui.pub.LongTimeTask;

public class BPRCentralEventHandler extends DefaultEventHandler {

	private ServiceResource resource  = null;
	private String domain = null;
	private WorkTabbedPane workPane;
	/**
	 * Start folder for the download chooser; it is updated to the last approved folder.
	 */
	private String filebase = ".";
	
	@Override
	public void buttonClicked(ButtonEvent be) {
		String name = be.getButtonObject().getName();
		btnClick(name);
	}
	
	/**
	 * Toolbar buttons and popup items both dispatch here by label text; unknown labels do nothing.
	 */
	private void btnClick(String name) {
		if(name.equals("刷新"))
			doRefresh();
		else if(name.equals("生成报告"))
			onCreateReport();
		else if(name.equals("打开报告"))
			onOpenReport();
		else if(name.equals("下载报告"))
			onSaveReport();
		else if(name.equals("调度配置"))
			onBPRConfig();
	}
	
	/**
	 * The configuration is sent back only when the modal dialog is confirmed. A failed or empty
	 * fetch stops before the dialog opens.
	 */
	private void onBPRConfig() {
		HashVO cfgVO = null;
		try {
			cfgVO = (HashVO)callRemoteMethod("getBPRScheduleCfg", null, null);
		} catch(RemoteException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(mf, "获得BPR调度配置文件失败，请联系管理员");
			return;
		}
		if(Toolkit.isEmpty(cfgVO)) {
			JOptionPane.showMessageDialog(mf, "BPR调度配置文件丢失，请联系管理员");
			return;
		}
		
		BPRScheduleDialog dialog = new BPRScheduleDialog(cfgVO);
		dialog.setModal(true);
		dialog.setVisible(true);
		if(dialog.isOK()) {
			HashVO retVO = dialog.getRetVO();
			try {
				callRemoteMethod("saveBPRScheduleCfg", new Object[]{retVO}, new Class[]{HashVO.class});
			} catch(RemoteException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(mf, "BPR调度配置保存失败");
			}
		}
		
	}

	/**
	 * A confirmed dialog without a parameter object only shows a prompt. Otherwise the server task
	 * runs under a progress display and the log is reloaded afterwards. A RemoteException shows
	 * its own message, and other errors show a generic one.
	 */
	private void onCreateReport() {
		String[] dataSrcNames = null;
		try {
			dataSrcNames = (String[])callRemoteMethod("getAllDataSrcName", null, null);
		} catch(RemoteException e1) {
			e1.printStackTrace();
			JOptionPane.showMessageDialog(mf, "获得BPR配置模块信息失败");
			return;
		}
		if(Toolkit.isEmpty(dataSrcNames)) {
			JOptionPane.showMessageDialog(mf, "未配置任何数据源，无法生成报告");
			return;
		}
		
		BPRExecOptionDialog dialog = new BPRExecOptionDialog(dataSrcNames,null, this);
		dialog.setModal(true);
		dialog.setVisible(true);
		
		if(dialog.isOK())	{
			try {
				BPRExecParaVO paraVO = dialog.getParaVO();
				if(Toolkit.isEmpty(paraVO))
					JOptionPane.showMessageDialog(mf, "请选择要生成报告的模块");
				else {
					LongTimeTask.procclongTime(mf, "正在生成报告...", "bprcentral",
							"createReprotWithTask", new Class[] { BPRExecParaVO.class}, new Object[] {paraVO}, getDomain(domain));
					doRefresh();
				}
				
			} catch(RemoteException e) {
				JOptionPane.showMessageDialog(mf, e.getMessage());
			} catch(Exception e) {
				JOptionPane.showMessageDialog(mf, "生成报告发生错误！");
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void setServiceResource(String domain,ServiceResource resource, IClientController controller) {
		this.domain = domain;
		
		setResource(resource);
		String title = resource.getDisplayName() + "-BPR";
		title = StatContext.getInstance().getTitle(title);
		JPopupMenu popMenu = ComponentCreator.createPopMenu(new BPRCentralController().getPopFunctions(), this);
		workPane = StatContext.getInstance().getWorkPane();
		workPane.insertVOs(null, title, false, popMenu,null);
		Stat stat = new Stat();
		stat.setTitle(title);
		stat.setResource(resource);
		stat.setController(controller);
		stat.setHelpMsg(title);
		stat.setDomain(domain);
		StatContext.getInstance().refreshStat(stat);
		refresh();
	}
	
	public void setResource(ServiceResource resource) {
		this.resource = resource;
	}

	@Override
	public void doRefresh() {
		super.doRefresh();
		refresh();
	}
	
	/**
	 * Replaces the current tab's rows with the server's report log; on failure the old rows stay.
	 */
	private void refresh(){
		HashVO[] logVOs = null;
		try {
			logVOs = (HashVO[])callRemoteMethod("getBPRlog", null, null);
		} catch(RemoteException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(mf, "刷新BPR报告记录失败");
			return;
		}
		workPane.updateVosCurIdx(logVOs);
	}

	/**
	 * Parameters and their types are set only when non-empty. The server passes a failure back as
	 * a RemoteException object, which is rethrown so callers get an exception, not a return value.
	 */
	public Object callRemoteMethod(String method,Object[] params,Class<?>[] paramClazzs) throws RemoteException {
		RequestInfo request = new RequestInfo();
		request.setDomain(getDomain(domain));
		request.setMethodName(method);
		request.setServiceName("bprcentral");
		if(!Toolkit.isEmpty(params))
			request.setParameter(params);
		if(!Toolkit.isEmpty(paramClazzs))
			request.setParametertypes(paramClazzs);

		Object retObj = URLCommuniatcor.remoteCall(request, getDomain(domain).getRequestURL());
		if(retObj instanceof RemoteException)
			throw (RemoteException)retObj;
		return retObj;
	}
	
	/**
	 * Opens the selected row's report_url with the browser executable under the ProgramFiles
	 * environment directory. A row without a URL does nothing.
	 */
	private void onOpenReport() {
		HashVO selVO = getSelectRow();
		if(Toolkit.isEmpty(selVO)) {
			JOptionPane.showMessageDialog(mf, "请选中某一行报告");
			return;
		}
		
		String reportURL = selVO.getStringValue("report_url");
		if(Toolkit.isEmpty(reportURL))
			return;
		
		try {
			String[] cmd = { System.getenv("ProgramFiles") + "\\Internet Explorer\\iexplore.exe", reportURL };
			Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(mf, "打开报告失败，请将报告地址复制到浏览器中打开");
		}
	}
	
	/**
	 * Returns null after its own prompt when no row is selected.
	 */
	private HashVO getSelectRow() {
		int iSelRow = workPane.getTable().getJTable().getSelectedRow();
		if (iSelRow < 0) {
			JOptionPane.showMessageDialog(mf, "请先选择一行！");
			return null;
		}
		HashVOTableModel tm = (HashVOTableModel) workPane.getTable()
				.getJTable().getModel();
		return tm.getVoByrow(iSelRow);
	}
	
	private HashVO[] getSelectRows() {
		int[] iSelRow = workPane.getTable().getJTable().getSelectedRows();
		if(Toolkit.isEmpty(iSelRow)) {
			JOptionPane.showMessageDialog(mf, "请至少先选择一行！");
			return null;
		}
		
		HashVOTableModel tm = (HashVOTableModel) workPane.getTable()
		.getJTable().getModel();
		HashVO[] retVOs = new HashVO[iSelRow.length];
		
		for(int i = 0; i < iSelRow.length; i++)
			retVOs[i] = tm.getVoByrow(iSelRow[i]);
		
		return retVOs;
	}
	private void onSaveReport() {
		HashVO[] selVOs = getSelectRows();
		if(Toolkit.isEmpty(selVOs)) {
			JOptionPane.showMessageDialog(mf, "请选中表体一行或多行报告");
			return;
		}
		
		JFileChooser chooser = new JFileChooser(filebase);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle("选择性能报告保存路径");
        int returnVal = chooser.showOpenDialog(mf);
        File file = chooser.getSelectedFile();
        if(file == null)//点"取消"后，会空指针异常
            return;

	    if(returnVal != JFileChooser.APPROVE_OPTION)
	    	return;
		// Only an approved folder becomes the start folder for the next download.
		filebase = file.getAbsolutePath();
		List<String> list_bprnames = new ArrayList<String>();
		for(HashVO vo : selVOs) {
			String bprname = vo.getStringValue("report_url");
			if(!Toolkit.isEmpty(bprname)) {
				bprname = bprname.substring(bprname.indexOf("/BPR") + 1, bprname.lastIndexOf("/"));
				list_bprnames.add(bprname);
			}
		}
		
		XPRFileVO[] nprFileVOs = null;
		try {
			nprFileVOs = (XPRFileVO[])callRemoteMethod("downloadReport", new Object[]{list_bprnames.toArray(new String[list_bprnames.size()])}, new Class<?>[]{String[].class});
		} catch(RemoteException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(mf, "下载文件失败");
			return;
		}
		
		// Each file is written to folder/report name, plus its relative path, plus its file name.
		// Any step whose path resolves outside the chosen folder skips that file.
		for(XPRFileVO vo : nprFileVOs) {
			
			String destPath = filebase;
			String nprName = vo.getNprName();
			destPath += "/" + nprName;
			if(!isInsideBase(filebase, destPath))
				continue;
			File nprDest = new File(destPath);
			if(!nprDest.exists())
				nprDest.mkdirs();

			String relaPath = vo.getRelativePath();
			if(!Toolkit.isEmpty(relaPath)) {
				destPath += relaPath;
				if(!isInsideBase(filebase, destPath))
					continue;
				File f = new File(destPath);
				// mkdir creates only the last directory, so its parents must already exist.
				if(!f.exists())
					f.mkdir();
			}
			
			FileVO fileVO = vo.getFilevo();			
			String targetPath = destPath + "/" + fileVO.getName();
			if(!isInsideBase(filebase, targetPath))
				continue;
			Toolkit.writeFile(targetPath, fileVO.getContent());
		}
		JOptionPane.showMessageDialog(mf, "下载完成");
	}

	/**
	 * Compares canonical paths, so .. segments resolve first; with base /out, /out/../etc becomes
	 * /etc and is rejected. The appended separator keeps /out/abc from counting as inside /out/ab.
	 * An I/O error counts as outside.
	 */
	private boolean isInsideBase(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		String name = e.getActionCommand();
		btnClick(name);
	}
	public MainFrame getMF() {
		return mf;
	}
	
}
