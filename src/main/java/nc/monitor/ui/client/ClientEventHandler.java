/*
 * Drives one of two views for a monitored resource, chosen by whether its display name starts with
 * "client-". A "client-" resource gets a table of per-client rows from queryClientData; any other
 * resource gets an online-user table plus a chart, refreshed by a Refresher started from
 * setServiceResource. Both views pass their data through updateVosCurIdx, which renames the remote
 * attributes into display columns and writes the rows to the table captured in tp. In the
 * online-user view it also feeds the chart model. Rows in the client view pass through filter,
 * which applies the criteria held by the lazily created ClientFilterDlg.
 */
package nc.monitor.ui.client;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import nc.monitor.Exception.SecurityNotPermissionException;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;
import nc.monitor.ui.chartdirector.ChartType;
import nc.monitor.ui.chartdirector.ChartViewerModel;
import nc.monitor.ui.chartdirector.ChartViewerPanel;
import nc.monitor.ui.chartdirector.LineChartViewer;
import nc.monitor.ui.graph.IDataModel;
import nc.monitor.ui.pub.ComponentCreator;
import nc.monitor.ui.pub.DefaultEventHandler;
import nc.monitor.ui.pub.IClientController;
import nc.monitor.ui.pub.Refresher;
import nc.monitor.ui.pub.ResourceManager;
import nc.monitor.ui.pub.Stat;
import nc.monitor.ui.pub.StatContext;
import nc.monitor.ui.pub.TablePanel;
import nc.monitor.ui.pub.WorkTabbedPane;
import nc.ui.pub.ButtonEvent;

public class ClientEventHandler extends DefaultEventHandler {
	private String domain = null;
	private ServiceResource resource = null;

	private WorkTabbedPane workPane = null;

	/**
	 * Static, so the 50-row cap is shared by every instance.
	 */
	private static int showSize = 50;
	/**
	 * Cleared only after a first-load truncation actually happens.
	 */
	private boolean isFirst = true;
	/**
	 * Captured in setServiceResource; updateVosCurIdx writes rows into it.
	 */
	private TablePanel tp;
	/**
	 * Stays null until the filter dialog is first opened; while null, filter passes every row
	 * through.
	 */
	private ClientFilterDlg dlg = null;
	/**
	 * domain and resource must be assigned first because isClientMonitor and callRemoteMethod read
	 * them.
	 */
	@Override
	public void setServiceResource(String domain, ServiceResource resource,
			IClientController controller) {
		this.resource = resource;
		this.domain = domain;
		Object oIn = null;
		if (isClientMonitor()) {
			oIn = callRemoteMethod("queryClientData", new Class<?>[] {}, new Object[] {});
		} else {
			oIn = getOnlineUsers();
		}
		 // The remote call can return this exception as a value; returning here builds no tab and
		 // no stat.
		 if(oIn instanceof SecurityNotPermissionException){
	        	return ;
	        }
		String title = resource.getDisplayName();
		title = StatContext.getInstance().getTitle(title);

		JPopupMenu popMenu = ComponentCreator.createPopMenu(null, this); // 创建右键
		StatContext.getInstance().getWorkPane().insertVOs(
				null,
				title,
				!isClientMonitor(),
				popMenu, controller.getIcon());
		Stat stat = new Stat();
		stat.setTitle(title);
		stat.setResource(resource);
		stat.setController(controller);
		stat.setHelpMsg(title);
		stat.setDomain(domain);

		// startRefresh reads StatContext's current stat, so the stat is registered before it runs.
		StatContext.getInstance().refreshStat(stat);

		// Table and pane are fetched only after insertVOs, so they refer to the pane just set up.
		tp = StatContext.getInstance().getWorkPane().getTable();
		 workPane = StatContext.getInstance().getWorkPane();
		 if(!isClientMonitor())
		        workPane.getSplit().setDividerLocation(200);

		// Casts the response to a HashVO array; in the online-user view getOnlineUsers always
		// supplies a one-element array.
		updateVosCurIdx((HashVO[])oIn);

		// In the online-user view showUserImage calls updateVosCurIdx again, so the first data is
		// loaded twice.
		showImage((HashVO[]) oIn);
		// 如果监控服务面板，则根据域名刷新面板信息
		if(!isClientMonitor())
			startRefresh();//根据时间间隔定时刷新
	}

	/**
	 * Switches off any refresher already on the current stat before storing a new one there
	 * through a Stat that carries only the refresher, then starts the new one with interval 5.
	 */
	private void startRefresh() {
		// 启动客户端监控刷新器
		Refresher refresher = StatContext.getInstance().getCurStat().getRefresher();
		if (refresher != null)
			refresher.setRun(false);
		refresher = new Refresher(
				StatContext.getInstance().getCurStat().getEventHandler());
		Stat stat = new Stat();
		stat.setRefresher(refresher);
		StatContext.getInstance().getCurStat().refreshStat(stat);

		refresher.setInterval(5);
		refresher.setRun(true);
		refresher.start();
	}

	/**
	 * 刷新请求
	 */
	@Override
	public void doRefresh() {
		// In the client view a null response is passed on as null, which clears the table. Any
		// Throwable is printed and swallowed so the caller keeps running.
		try {
			HashVO[] vos = null;
			if (isClientMonitor()) {
				Object oIn = callRemoteMethod("queryClientData", new Class<?>[] {}, new Object[] {});
				if (oIn != null)
					vos = (HashVO[]) oIn;
				updateVosCurIdx(vos);
				return;
			}
			
			vos = getOnlineUsers();

			if (!Toolkit.isEmpty(vos)) {
				updateVosCurIdx(vos);
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示图表
	 *
	 * @param vos
	 */
	private void showImage(HashVO[] vos) {
		// Only the online-user view draws a chart; the client view shows just the table.
		if (!isClientMonitor()) {
			showUserImage(vos);
			return;
		}
	}

	/**
	 * 得到指定域名的图表面板,图形为在线数图表
	 *
	 * @param vos
	 */
	private void showUserImage(HashVO[] vos) {
		if (Toolkit.isEmpty(vos))
			return;
		JPanel onlineUserPnl = ComponentCreator.createGraphPanel(this);
		Map<String, Integer> colors = new HashMap<String, Integer>();
		ChartViewerPanel userViewPanel = new ChartViewerPanel();
		String identifier = "allServer";
		colors.put("在线用户数", 0xFF);
		// The viewer is created only when addModel reports the "allServer" model as newly added,
		// and is bound to the model stored under that identifier.
		boolean isAdd = super.addModel(identifier, getDefaultModel(identifier, colors));
		if (isAdd) {
			LineChartViewer userchart = new LineChartViewer(ChartType.LINE_CHART, identifier, 0.0, new String[]{"在线用户数"});
			userchart.setScatter(true);
			userchart.setModel((ChartViewerModel)super.getModel(identifier));
			userViewPanel.addChartViewer(identifier, userchart);
		}

		onlineUserPnl.setLayout(new BorderLayout());
		onlineUserPnl.add(userViewPanel);

		// 在页签中显示
		workPane.getFootTabbedPane().insertPanel(onlineUserPnl, "ONLINEUSER", false);

		// 加载数据
		updateVosCurIdx(vos);

		// Brings the first foot tab to the front after the insert.
		workPane.getFootTabbedPane().setSelectedIndex(0);

	}


	/**
	 * Builds a fresh model on every call, titled with the identifier and capped at 100 points.
	 */
	public IDataModel getDefaultModel(String title, Map<String, Integer> colors) {

		ChartViewerModel model = new ChartViewerModel(colors);
		model.setTitle(title);
		model.setMaxCount(100);
		return model;
	}




	/**
	 * Reads resource, so it is valid only after setServiceResource.
	 */
	private boolean isClientMonitor() {
		return resource.getDisplayName().startsWith("client-");
	}

	/**
	 * 得到总用户数
	 */
	private HashVO[] getOnlineUsers() {
		Object oIn = null;
		try {
			String method = "getOnlineUsers";
			Class<?>[] paramTypes = new Class<?>[] {};
			Object[] params = new Object[] {};
			oIn = callRemoteMethod(method, paramTypes, params);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		HashVO vo = null;
		if (oIn == null) {
			vo = new HashVO();
			vo.setAttributeValue("在线用户数", 0);
			vo.setAttributeValue("服务器", "allserver");
			vo.setAttributeValue("ts", Toolkit.getCurTime());
		} else {
			vo = (HashVO) oIn;
	}

		return new HashVO[] { vo };
	}

	/**
	 * 刷新表格内容
	 * @param vos
	 */
	private void updateVosCurIdx(HashVO[] vos){
		// Null or empty input clears the current table, which is how the clear button works.
		if(!Toolkit.isEmpty(vos)){
			if( ! isClientMonitor()){
				List<HashVO> newVos = new ArrayList<HashVO>();
				for(HashVO vo : vos){
					HashVO newVO = new HashVO();
					newVO.setAttributeValue("服务器", "allServer");
					// Online-user rows get a fixed server name, so the chart series is keyed by
					// "allServer".
					newVO.setAttributeValue("在线用户数", vo.getStringValue("usercount"));
					newVO.setAttributeValue("ts", vo.getStringValue("ts"));
					newVos.add(newVO);
				}
					super.updateModel(newVos.toArray(new HashVO[0]), new String[]{"在线用户数"}, "服务器");
			        // 加载数据
			        StatContext.getInstance().getWorkPane().updateVosByTp(tp,newVos.toArray(new HashVO[0]));
		        return;
			}
			// Client view: copies each remote attribute into a display column, keeping the string
			// values as they are.
			List<HashVO> newVos = new ArrayList<HashVO>();
			for(HashVO vo : vos){
				HashVO newVO = new HashVO();
				newVO.setAttributeValue("用户编码", vo.getStringValue("usercode"));
				newVO.setAttributeValue("用户id", vo.getStringValue("userid"));
				newVO.setAttributeValue("用户名", vo.getStringValue("username"));
				newVO.setAttributeValue("ip地址", vo.getStringValue("clientip"));
				newVO.setAttributeValue("主机名", vo.getStringValue("clienthost"));
				newVO.setAttributeValue("jvmmax", vo.getStringValue("jvmmax"));
				newVO.setAttributeValue("jvmtotal", vo.getStringValue("jvmtotal"));
				newVO.setAttributeValue("jvmused", vo.getStringValue("jvmused"));
				newVO.setAttributeValue("network-getconn", vo.getStringValue("network_getconn"));
				newVO.setAttributeValue("network-getconn-max", vo.getStringValue("network_getconn_max"));
				newVO.setAttributeValue("network-getconn-min", vo.getStringValue("network_getconn_min"));
				newVO.setAttributeValue("network-write", vo.getStringValue("network_write"));
				newVO.setAttributeValue("network-write-max", vo.getStringValue("network_write_max"));
				newVO.setAttributeValue("network-write-min", vo.getStringValue("network_write_min"));

				newVO.setAttributeValue("network-read", vo.getStringValue("network_read"));
				newVO.setAttributeValue("network-read-max", vo.getStringValue("network_read_max"));
				newVO.setAttributeValue("network-read-min", vo.getStringValue("network_read_min"));
				newVO.setAttributeValue("cpu", vo.getStringValue("cpu"));
				newVO.setAttributeValue("io", vo.getStringValue("io"));
				newVO.setAttributeValue("启用缓存", vo.getStringValue("usedcache"));
				newVO.setAttributeValue("是否压缩", vo.getStringValue("iscompress"));
				newVO.setAttributeValue("是否IE", vo.getStringValue("isie"));
				newVO.setAttributeValue("ts", vo.getStringValue("ts"));
				newVos.add(newVO);
			}

			// 按时间倒序排列
			Collections.sort(newVos, new Comparator<HashVO>() {
				public int compare(HashVO o1, HashVO o2) {
					String ts1 =  (String)o1.getAttributeValue("ts");
					String ts2 = (String)o2.getAttributeValue("ts");
					return ts2.compareTo(ts1);
				}
			});

			// Example: a first load of 80 rows keeps the newest 50 and clears isFirst, so a later
			// load of 80 shows all 80. A first load of 30 leaves isFirst set.
			if(isFirst && newVos.size() > showSize){
				newVos = newVos.subList(0, showSize);
				isFirst = false;
			}

	        StatContext.getInstance().getWorkPane().updateVosByTp(tp ,filter(newVos));
		}else {
	        		StatContext.getInstance().getWorkPane().updateVosCurIdx(
					new HashVO[0]);
		}
		}

	private HashVO[] filter(List<HashVO>  vos){
		if(dlg == null){
			return vos.toArray(new HashVO[0]);
		}
		List<HashVO> result = new ArrayList<HashVO>();
		String ip = dlg.getIp();
		String userId = dlg.getUserId();
		String userCode = dlg.getUserCode();
		String compress = dlg.getCompress();
		String cache = dlg.getCache();
		for(HashVO vo : vos){
			if(! Toolkit.isEmpty(ip) && vo.getStringValue("ip地址").indexOf(ip) < 0 ){
				continue ;
			}
			if(! Toolkit.isEmpty(userId) && vo.getStringValue("用户id").indexOf(userId) < 0 ){
				continue ;
			}
			if(! Toolkit.isEmpty(userCode) && vo.getStringValue("用户编码").indexOf(userCode) < 0 ){
				continue ;
			}
			if(! Toolkit.isEmpty(compress) && ! Toolkit.isEqual(compress, vo.getStringValue("是否压缩")) ){
				continue ;
			}
			if(! Toolkit.isEmpty(cache) && ! Toolkit.isEqual(cache, vo.getStringValue("启用缓存")) ){
				continue ;
			}
			result.add(vo);
		}
		return result.toArray(new HashVO[0]);
	}
	/**
	 * Always calls the clientmonitor service on the current domain and attaches the resource to
	 * the request.
	 */
	private Object callRemoteMethod(String method, Class<?>[] paramTypes,
			Object[] params) {
		RequestInfo request = new RequestInfo();
		request.setDomain(ResourceManager.getInstance().getDomain(domain)); // 当前域名
		request.setServiceName("clientmonitor"); // 监控服务名称
		request.setMethodName(method); // 方法名称
		request.setParameter(params);
		request.setParametertypes(paramTypes);
		request.setResource(resource);
		return URLCommuniatcor.remoteCall(request,
				getDomain(domain).getRequestURL());
	}
	/**
	 * mf, inherited from DefaultEventHandler, becomes the dialog's owner frame.
	 */
	private ClientFilterDlg getDlg(){
		if(dlg == null){
			dlg = new ClientFilterDlg(mf);
		}
		return dlg;
	}
	/**
	 * The dialog is modal, so setVisible blocks until OK or Cancel; the view refreshes only after
	 * OK.
	 */
	private void showFilter(){

		getDlg().pack();
		getDlg().setVisible(true);
		if(getDlg().isOk()){
			doRefresh();
		}
	}
	@Override
	public void buttonClicked(ButtonEvent be) {
		String name = be.getButtonObject().getName();
		if(name.equals("刷新")){
			doRefresh();
			return;
		}else if(name.equals("显示过滤")){
			showFilter();
			return;
		}else if(name.equals("清空")){
			updateVosCurIdx(null);
			return;
		}
	}
}
