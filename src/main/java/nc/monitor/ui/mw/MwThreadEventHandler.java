/*
 * Runs the thread-monitor view of a middleware server inside the shared monitor window. Thread
 * snapshots come from the remote "mwmonitor" service; each is turned into a HashVO row, enriched
 * with operator data, filtered by the ViewFilterDlg settings and shown in the work pane. A row
 * click fills the foot tabs with that thread's SQL history and stack. Popup and button commands
 * either send RequestEntry commands (debug switches, garbage, open module) or run SQL on
 * "dbmonitor" datasources. setServiceResource must run first: it sets domain, resource and
 * workPane, which every later action reads, and threadEntrys keeps the last snapshot for kill, row
 * selection and the summary.
 */
package nc.monitor.ui.mw;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

import nc.bs.framework.mx.thread.RequestEntry;
import nc.bs.framework.mx.thread.SqlEntry;
import nc.bs.framework.mx.thread.ThreadEntry;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;
import nc.monitor.ui.db.DBConfig;
import nc.monitor.ui.db.DBConnDlg;
import nc.monitor.ui.logdb.LogDB;
import nc.monitor.ui.logdb.LogDBCfg;
import nc.monitor.ui.pub.ComponentCreator;
import nc.monitor.ui.pub.DefaultEventHandler;
import nc.monitor.ui.pub.EditorPanel;
import nc.monitor.ui.pub.ExceptionHandler;
import nc.monitor.ui.pub.HashVOTableModel;
import nc.monitor.ui.pub.IClientController;
import nc.monitor.ui.pub.ResourceManager;
import nc.monitor.ui.pub.Stat;
import nc.monitor.ui.pub.StatContext;
import nc.monitor.ui.pub.TablePanel;
import nc.monitor.ui.pub.WorkTabbedPane;
import nc.ui.pub.ButtonEvent;

/**
 * The fields mf and frame used below are not declared here, so they come from DefaultEventHandler;
 * frame is read only after getShowDetailFrame() has been called.
 */
public class MwThreadEventHandler extends DefaultEventHandler
{
	/**
	 * Last snapshot after filterEntry; null until the first listing. Table rows are filtered
	 * separately by filter(), so rows are matched to entries by server name plus thread name,
	 * never by index.
	 */
	private ThreadEntry[] threadEntrys = null;
	/**
	 * Datasource picked in DBConnDlg by setLinkDataSource; set back to null on cancel, so every
	 * link action asks again.
	 */
	private ServiceResource dbResource = null;
	/**
	 * Created on first use and then kept, so filter settings survive refreshes; while it is null,
	 * filter() and filterEntry() hide services and use a cost threshold of 0.
	 */
	private ViewFilterDlg viewfilter = null;
	private String domain = null;
	/**
	 * Its display name is the first parameter of every mwCall and mwCallWeb request.
	 */
	private ServiceResource resource = null;
	private WorkTabbedPane workPane = null;
	/**
	 * True once the LogDB operator table holds rows for this domain; only then does initUserInfo
	 * add operator code and name to rows.
	 */
	private boolean isOperatorMapInited = false;
	/**
	 * Cleared when the domain has no dbmonitor datasource or the user declines the sync, so
	 * initOperatorMap does not ask again.
	 */
	private boolean isNeedSynOperator =true;
	/**
	 * Display names of the dbmonitor datasources, filled once by getDatasourcename.
	 */
	private String[] datasources = null;
	private SingleThreadDetail std = null;
	/**
	 * doLinkThread uses dbconfigsql when the chosen instance name contains "sqlserver", and
	 * dbconfigora otherwise.
	 */
	private DBConfig dbconfigora = new DBConfig(0);
	private DBConfig dbconfigsql = new DBConfig(2);
	public MwThreadEventHandler(){
	}
	/**
	 * One detail window is created and reused, so each "单个线程" action retargets the same window.
	 */
	public SingleThreadDetail getSTD(){
		if (std == null){
			std = new SingleThreadDetail();
		}
		return std;
	}
	/**
	 * Only records the resource; obj is not used.
	 */
	public void process(ServiceResource resource, Object obj)
	{
		this.resource = resource;
	}
	/**
	 * The dialog is modal, so setVisible on it blocks until the user closes it.
	 */
	public ViewFilterDlg getViewFilterDlg()
	{
		if (viewfilter == null)
		{
			viewfilter = new ViewFilterDlg(mf);
			viewfilter.setModal(true);
		}
		return viewfilter;
	}
	/**
	 * Popup menu items are told apart by action command; unknown commands are ignored. "联查数据库" and
	 * "联查操作员" run the same methods as the toolbar buttons of those names.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getActionCommand().equals("联查数据库"))
		{
			doLinkThread();
		}
		else if (e.getActionCommand().equals("kill"))
		{
			killThread();
		}
		else if (e.getActionCommand().equals("联查操作员"))
		{
			this.linkUser();
		}
		else if (e.getActionCommand().equals("单个线程")){
			singleThread();
		}
		else if (e.getActionCommand().equals("联查业务"))
		{
			openModule();
		}
	}
	
	/**
	 * Sends "OPENMODULE-" plus the selected row's operator through masterCall, which, unlike
	 * mwCall, carries no resource name. The reply is a ";"-separated string: "a;b" yields two
	 * "打开节点" lines under the operator header.
	 */
	private void openModule(){
		JTable table = StatContext.getInstance().getWorkPane().getTable().getJTable();
		int iSelRow = table.getSelectedRow();
		if (iSelRow < 0)
		{
			JOptionPane.showMessageDialog(mf, "请先选择一行要联查的线程！");
			return;
		}
		// The row index comes from the StatContext pane's table, while the row itself is read from
		// workPane's model.
		HashVOTableModel ml = (HashVOTableModel) workPane.getTable()
				.getJTable().getModel();
		HashVO voSel = ml.getVoByrow(iSelRow);
		String userId = voSel.getStringValue("操作员");
		// Rows with no operator, or "N/A", end the action with no message.
		if (Toolkit.isEmpty(userId) || "N/A".equals(userId)) return;
		RequestEntry entry = new RequestEntry();
		entry.setCmd("OPENMODULE-" + userId);
		RequestInfo request = new RequestInfo();
		request.setServiceName("mwmonitor");
		request.setMethodName("masterCall");
		request.setParameter(new Object[] { entry });
		request.setParametertypes(new Class[] { RequestEntry.class });
		request.setDomain(super.getDomain(domain));
		Object modules = URLCommuniatcor.remoteCall(request, request
				.getDomain().getRequestURL());
		// An empty or non-String reply also ends it silently.
		if (Toolkit.isEmpty(modules) || (!(modules instanceof String))) return;
		String[]ms =  ((String)modules).split(";");
		StringBuffer sb = new StringBuffer();
		// A reply made only of ";" splits to an empty array, since split drops trailing empty
		// strings; the frame then shows empty text.
		if (ms.length > 0){
			sb.append("操作员: ").append(userId).append("\n"); 
			sb.append("操作员编码:").append(voSel.getStringValue("操作员编码")).append("\n");
			sb.append("操作员姓名:").append(voSel.getStringValue("操作员姓名")).append("\n");
			for(String m: ms){
				sb.append("打开节点:").append(m).append("\n");
			}
		}
		
		super.getShowDetailFrame().setVisible(true);
		frame.repaint();
		frame.setText(sb.toString());
		
	}
	
	/**
	 * The target's domain, server and thread name are copied into the shared window before
	 * refresh(), so refresh reads the new target. The title becomes e.g. "singthread-srv1-T5".
	 */
	private void singleThread(){
		JTable table = StatContext.getInstance().getWorkPane().getTable().getJTable();
		int iSelRow = table.getSelectedRow();
		if (iSelRow < 0)
		{
			JOptionPane.showMessageDialog(mf, "请先选择一行要查看的线程！");
			return;
		}
		HashVOTableModel ml = (HashVOTableModel) workPane.getTable()
				.getJTable().getModel();
		HashVO voSel = ml.getVoByrow(iSelRow);
		String threadname = voSel.getStringValue("线程名称");
		String servername = voSel.getStringValue("服务");
		
		getSTD().domain = getDomain(domain);
		getSTD().servername = servername;
		getSTD().threadname = threadname;
		getSTD().refresh();
		getSTD().setVisible(true);
		getSTD().setExtendedState(JFrame.MAXIMIZED_BOTH);
		getSTD().setTitle("singthread-" + servername + "-" + threadname);
		getSTD().repaint();
	}
	
	/**
	 * Kills the database session of the selected thread. Steps: the row must not be marked "否" in
	 * "调试模式"; its entry is found in threadEntrys; the entry must have SQL history; v$session is
	 * searched for client_identifier "server#thread" on each datasource; the first sid and serial#
	 * found are used in "alter system kill session".
	 */
	private void killThread()
	{
		JTable table = StatContext.getInstance().getWorkPane().getTable().getJTable();
		int iSelRow = table.getSelectedRow();
		if (iSelRow < 0)
		{
			JOptionPane.showMessageDialog(mf, "请先选择一行要kill的线程！");
			return;
		}
		HashVOTableModel ml = (HashVOTableModel) workPane.getTable()
				.getJTable().getModel();
		HashVO voSel = ml.getVoByrow(iSelRow);
		String isDebugMode = voSel.getStringValue("调试模式");
		if (Toolkit.isEqual(isDebugMode.trim(), "否"))
		{
			JOptionPane.showMessageDialog(mf, "只有调试模式的的线程可以被kill！");
			return;
		}
		String threadname = voSel.getStringValue("线程名称");
		String servername = voSel.getStringValue("服务");

		// 组装sql,从v$session中查找线程信息
		String identifier = servername + "#" + threadname;
		ThreadEntry entry = null;
		// Entries of another server are skipped first, since thread names can repeat across
		// servers.
		for (int i = 0; i < threadEntrys.length; i++)
		{
			if (!Toolkit.isEqual(threadEntrys[i].getServername(), servername))
				continue;
			if (Toolkit.isEqual(threadname, threadEntrys[i].getThreadName()))
			{
				entry = threadEntrys[i];
				break;
			}
		}
		LinkedList<SqlEntry> sqlentrys = entry.getSqlHistory().getSqlEntrys();
		if (Toolkit.isEmpty(sqlentrys))
		{
			JOptionPane.showMessageDialog(mf, "只有正在执行sql的线程可以被kill！");
			return;
		}
		// 单引号转义,避免线程名称破坏sql
		String sql = "select sid,serial# from v$session where client_identifier='"
				+ identifier.replace("'", "''") + "'";
		// Datasource names are cached after the first non-empty lookup.
		String[] ds = getDatasourcename();
		
		if (Toolkit.isEmpty(ds))
		{
			JOptionPane.showMessageDialog(mf, "没有查询数据库的权限！");
			return;
		}
		
		// 找到数据库连接
		String selDs = null;
		Object res = null;
		RequestInfo request = new RequestInfo();
		request.setDomain(getDomain(domain));
		request.setMethodName("exec");
		request.setParametertypes(new Class[] { String.class, String.class });
		request.setServiceName("dbmonitor");
		
		// Datasources are tried in order and the first one answering with a non-empty HashVO[] is
		// used; later ones are not queried. The same request object is reused for the kill and
		// only its parameter changes.
		for (int i = 0; i < ds.length; i++)
		{
			request.setParameter(new String[] { ds[i], sql });
			res = URLCommuniatcor.remoteCall(request, request.getDomain()
					.getRequestURL());
			if (!Toolkit.isEmpty(res) && res instanceof HashVO[])
			{
				selDs = ds[i];
				break;
			}
		}
		if (selDs == null)
		{
			JOptionPane.showMessageDialog(mf, "只有正在执行sql的线程可以被kill！");
			return;
		}
		// Only the first matching session is killed, even if several share the identifier.
		HashVO vo = ((HashVO[]) res)[0];
		String sid = vo.getStringValue("sid");
		String serial = vo.getStringValue("serial#");
		// A row missing sid or serial# ends the action with no message.
		if (Toolkit.isEmpty(sid) || Toolkit.isEmpty(serial))
		{
			return;
		}
		sql = "alter system kill session '" + sid + "," + serial + "'";
		request.setParameter(new String[] { selDs, sql });
		res = URLCommuniatcor.remoteCall(request, request.getDomain()
				.getRequestURL());
		// An Exception reply is shown as its text; any other reply counts as success.
		JOptionPane.showMessageDialog(mf, res instanceof Exception ? res.toString() : "kill the thread success！");
	}
	
	/**
	 * The datasource dialog is shown before the row is read. The row's "操作员姓名" is looked up in
	 * bd_psndoc, and each result row's toXml0() text is joined into the detail frame.
	 */
	private void linkUser(){
		JTable table = StatContext.getInstance().getWorkPane().getTable().getJTable();
		int iSelRow = table.getSelectedRow();
		if (iSelRow < 0)
		{
			JOptionPane.showMessageDialog(mf, "请先选择一行要联查的线程！");
			return;
		}
		setLinkDataSource();
		if (dbResource == null) return;
		HashVOTableModel ml = (HashVOTableModel) workPane.getTable()
				.getJTable().getModel();
		HashVO voSel = ml.getVoByrow(iSelRow);
		String username = voSel.getStringValue("操作员姓名");
		// 单引号转义,避免姓名破坏sql
		String sql = "select name,code,email,mobile from bd_psndoc where name='"
				+ (username == null ? null : username.replace("'", "''")) + "'";
		RequestInfo request = new RequestInfo();
		request.setDomain(getDomain(domain));
		request.setMethodName("exec");
		request.setParameter(new String[] { dbResource.getDisplayName(), sql  });
		request.setParametertypes(new Class[] { String.class, String.class });
		request.setServiceName("dbmonitor");
		Object res = URLCommuniatcor.remoteCall(request, request.getDomain()
				.getRequestURL());
		// Any reply other than HashVO[] ends the action silently.
		if (!(res instanceof HashVO[])) return;
		HashVO[]vosRes =(HashVO[])res;
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i< vosRes.length; i++){
			sb.append(vosRes[i].toXml0());
		}
		super.getShowDetailFrame().setVisible(true);
		frame.repaint();
		frame.setText(sb.toString());
	}
	
	
	/**
	 * Toolbar buttons are told apart by name; unknown names are ignored.
	 */
	public void buttonClicked(ButtonEvent be)
	{
		String name = be.getButtonObject().getName();
		if (name.equals("刷新"))
		{
			this.doRefresh();
		}
		else if (name.equals("联查数据库"))
		{
			doLinkThread();

		}
		else if (name.equals("汇总显示"))
		{
			totalShowThread();
		}
		else if (name.equals("全局调试开"))
		{
			debugGlobal(true);
		}
		else if (name.equals("全局调试关"))
		{
			debugGlobal(false);
		}
		else if (name.equals("选择调试用户"))
		{
			this.debugUser();
		}
		else if (name.equals("取消用户调试"))
		{
			this.removeDebugUser();
		}
		else if (name.equals("服务线程调试开"))
		{
			this.debugService(true);
		}
		else if (name.equals("服务线程调试关"))
		{
			this.debugService(false);
		}
		else if(name.equals("联查操作员")){
			this.linkUser();
		}
		else if (name.equals("显示过虑")){
			this.showFilter();
		}
		else if (name.equals("垃圾线程")){
			this.garbageThread();
		}
	}

	/**
	 * Sends "GARBAGE" on a worker thread and lists the reply as viewThread does. For a single
	 * array, true is passed as the error flag of updateVosCurIdx. The caller waits at most 10
	 * seconds; after that it returns while the worker may still update the table later, and an
	 * interrupt is ignored.
	 */
	private void garbageThread()
	{
		Thread t = new Thread()
		{
			public void run()
			{
				RequestEntry entry = new RequestEntry();
				entry.setCmd("GARBAGE");
				Object oIn = mwCall(entry);
				if (oIn == null)
				{
					oIn = new ThreadEntry[0];
				}
				if (oIn instanceof ArrayList)
				{
					listThreadAll(oIn);
				}
				else
				{
					listThreadSingle(oIn, true);
				}
			}
		};
		t.start();
		try
		{
			t.join(10000);
		}
		catch (Exception e)
		{

		}
	}
	/**
	 * The modal dialog blocks here; the list refreshes only when the user confirms.
	 */
	private void showFilter(){
		this.getViewFilterDlg().setVisible(true);
		if (!this.getViewFilterDlg().isOK()) return;
		this.doRefresh();
	}
	
	/**
	 * Builds the identifier "server#thread" from the selected row. For SQL Server it is
	 * hex-encoded by Toolkit.byte2hex. The identifier and the datasource user fill the "link"
	 * template of the matching DBConfig, and the SQL produced goes to doLinkDB.
	 */
	private void doLinkThread()
	{
		JTable table = workPane.getTable().getJTable();
		int iSelRow = table.getSelectedRow();
		if (iSelRow < 0)
		{
			JOptionPane.showMessageDialog(mf, "请先选择一行要联查的线程！");
			return;
		}
		setLinkDataSource();
		if (dbResource == null) return;
		HashVO volink = new HashVO();

		HashVOTableModel ml = (HashVOTableModel) workPane.getTable()
				.getJTable().getModel();
		HashVO voSel = ml.getVoByrow(iSelRow);
		
		// 拼装link sql
		String threadname = voSel.getStringValue("线程名称");
		String servername = voSel.getStringValue("服务");

		String identifier = servername + "#" + threadname;
		boolean isSqlserver = dbResource.getInstanceName().indexOf("sqlserver") > -1;
		identifier = isSqlserver? Toolkit.byte2hex(identifier):identifier;
		volink.setAttributeValue("client_identifier", identifier);
		volink.setAttributeValue("username", dbResource.getUserName());
		DBConfig dbconfig = isSqlserver ? dbconfigsql: dbconfigora;
		doLinkDB(dbconfig.getSql("link", volink));

	}
	
	/**
	 * Reads the domain from the current Stat, not the domain field. When no dbmonitor resource
	 * exists it returns null and leaves the cache empty, so the lookup runs again next time.
	 */
	private String[] getDatasourcename(){
		if (Toolkit.isEmpty(datasources))
		{
			String domain = StatContext.getInstance().getCurStat().getDomain();
			ServiceResource[] resources = ResourceManager.getInstance()
					.getResourcesByService(domain, "dbmonitor");
			if (Toolkit.isEmpty(resources)) return null;
			datasources = new String[resources.length];
			for (int i = 0; i < datasources.length; i++)
			{
				datasources[i] = resources[i].getDisplayName();
			}
		}
		return datasources;
	}
	/**
	 * Opens a new modal DBConnDlg on each call; callers must test dbResource for null afterwards.
	 */
	private void setLinkDataSource(){
		DBConnDlg dlg = new DBConnDlg(mf, true);
		dlg.initCombox();
		dlg.setModal(true);
		dlg.setVisible(true);
		if (!dlg.isOK() || dlg.getSelectResource() == null)
			dbResource = null;
		else{
			dbResource = dlg.getSelectResource();
			return;
		}
	}
	
	/**
	 * Sends "REMOVE_DEBUG_USER"; the reply is ignored.
	 */
	private void removeDebugUser()
	{
		RequestEntry entry = new RequestEntry();
		entry.setCmd("REMOVE_DEBUG_USER");
		mwCall(entry);
	}

	public void doRefresh()
	{
		viewThread();
	}

	/**
	 * Order matters: the main tab (with a popup menu that routes commands to actionPerformed) and
	 * the "sql堆栈" and "Thread堆栈" foot tabs are built, and the Stat is registered, before workPane
	 * is read from StatContext. The operator sync, which may show a dialog and run remote queries,
	 * then completes before the first listing.
	 */
	public void setServiceResource(String domain, ServiceResource resource,
			IClientController controller)
	{
		this.domain = domain;
		this.resource = resource;
		String title = domain + "-" + resource.getDisplayName() + "-线程监控";
		title = StatContext.getInstance().getTitle(title);
		JPopupMenu popMenu = ComponentCreator.createPopMenu(new MwThreadController().getPopFunctions(),
				this);
		StatContext.getInstance().getWorkPane().insertVOs(null, title, true, popMenu,controller.getIcon());
		StatContext.getInstance().getWorkPane().getFootTabbedPane()
				.insertVOs(null, "sql堆栈", false, null,null);
		StatContext.getInstance().getWorkPane().getFootTabbedPane()
				.insertText("threadstack", "Thread堆栈", false,null);
		StatContext.getInstance().getWorkPane().getSplit().setDividerLocation(300);
		

		Stat stat = new Stat();
		stat.setTitle(title);
		stat.setResource(resource);
		stat.setController(controller);
		stat.setHelpMsg(title);
		stat.setDomain(domain);
		StatContext.getInstance().refreshStat(stat);
		workPane = StatContext.getInstance().getWorkPane();
		initOperatorMap();
		viewThread();
	}

	/**
	 * Checks the LogDB operator table for this domain with "select top 1". A failed query is taken
	 * as a missing table, which it tries to create from the LogDBCfg DDL, ignoring errors. If the
	 * table is empty and datasources exist, the user is asked before sm_user is copied from every
	 * datasource.
	 */
	private void initOperatorMap()
	{
		if (!isNeedSynOperator) return;
		HashVO[]vos = null;
		try{
			vos = LogDB.getLogDB().queryVOBySql("select top 1 * from operator where domain='" + domain +"'");
			isOperatorMapInited = vos.length > 0;
		}catch(Exception e){
			isOperatorMapInited = false;
			try{
				LogDB.getLogDB().exec(LogDBCfg.getInstance().getOperatorDDL()[0].getStringValue("operator"));
			}catch(Exception e1){
				
			}
		}

		if (isOperatorMapInited) return;
		// 得到domian下的所有数据源
		ServiceResource[]resources = ResourceManager.getInstance().getResourcesByService(domain, "dbmonitor");
		if (Toolkit.isEmpty(resources)){
			isNeedSynOperator = false;
			return;
		}
		// showConfirmDialog offers Yes, No and Cancel; OK_OPTION has the same value as YES_OPTION,
		// so only Yes proceeds.
		if (JOptionPane.showConfirmDialog(mf, domain + "没有操作员信息,是否需要同步操作员信息?") != JOptionPane.OK_OPTION){
			this.isOperatorMapInited = false;
			this.isNeedSynOperator = false;
			return;
		}
		for(int i = 0; i< resources.length; i++){
			RequestInfo request = new RequestInfo();
			request.setDomain(getDomain(domain));
			request.setMethodName("exec");
			request.setParameter(new String[] { resources[i].getDisplayName(), "select cuserid,user_name,user_code from sm_user"  });
			request.setParametertypes(new Class[] { String.class, String.class });
			request.setServiceName("dbmonitor");
			Object res = URLCommuniatcor.remoteCall(request, request.getDomain()
					.getRequestURL());
			// A datasource that does not answer with HashVO[] is skipped; one successful batch
			// from any datasource marks the map as ready.
			if (!(res instanceof HashVO[])) continue;
			vos = (HashVO[])res;
			String[] sqls = new String[vos.length];
			for(int j = 0; j< vos.length; j++ ){
				vos[j].setAttributeValue("domain", domain);
				// Each sm_user row is tagged with the domain, then turned into SQL by
				// toSql("operator") so the batch can store it in the operator table.
				sqls[j] = vos[j].toSql("operator");
			}
			try
			{
				LogDB.getLogDB().executeBatch(sqls);
				isOperatorMapInited = true;
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}	
	}
	
	/**
	 * Collects the "操作员" ids, queries the operator table for this domain in one call, and fills
	 * code and name into the rows in place. If the query fails, the rows stay unchanged.
	 */
	public void initUserInfo(HashVO[] vos)
	{
		if (Toolkit.isEmpty(vos))
			return;
		if (!isOperatorMapInited)
			return;
		String[] operatorIds = new String[vos.length];
		for (int i = 0; i < vos.length; i++)
		{
			operatorIds[i] = vos[i].getStringValue("操作员");
		}
		// 到数据库中查找操作员
		String wherePart = Toolkit.getWherePartByKeys("cuserid", operatorIds);
		HashVO[] vosOperator = null;
		try
		{
			String sql = "select cuserid,user_code,user_name from operator where domain='"
					+ domain +"' and " +wherePart;
			vosOperator = LogDB.getLogDB().queryVOBySql(sql);

		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			return;
		}
		
		for (int i = 0; i < vos.length; i++)
		{
			// Every row is first set to "n/a" and then overwritten by a matching cuserid; when ids
			// repeat, the last match wins.
			vos[i].setAttributeValue("操作员编码", "n/a");
			vos[i].setAttributeValue("操作员姓名", "n/a");
			for (int j = 0; j < vosOperator.length; j++)
			{
				if (Toolkit.isEqual(vos[i].getStringValue("操作员"),
						vosOperator[j].getStringValue("cuserid")))
				{
					vos[i].setAttributeValue("操作员编码", vosOperator[j]
							.getStringValue("user_code"));
					vos[i].setAttributeValue("操作员姓名", vosOperator[j]
							.getStringValue("user_name"));
				}
			}
		}
	}

	/**
	 * Joins each entry's toString() with a separator line; an empty or null array gives a single
	 * space.
	 */
	protected String getTotalThreadInfo(ThreadEntry[] entrys)
	{
		if (Toolkit.isEmpty(entrys))
			return " ";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < entrys.length; i++)
		{
			sb.append(entrys[i].toString());
			sb.append("\n==========\n");
		}
		return sb.toString();
	}
	
	/**
	 * Shows the whole last snapshot in a maximized frame. It is already cut by filterEntry, but
	 * not by the row filters of filter().
	 */
	public void totalShowThread(){
		super.getShowDetailFrame().setVisible(true);
		frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		frame.repaint();
		frame.setText(getTotalThreadInfo(threadEntrys));
	}
	/**
	 * Sends "DEBUG_USER" with the chosen operator id; cancel or no selection sends nothing.
	 */
	private void debugUser()
	{
		DebugUserDlg dlg = new DebugUserDlg(mf, true);
		dlg.setModal(true);
		dlg.setVisible(true);
		if (!dlg.isOK())
			return;
		String userid = dlg.getSelectOperator();
		if (userid == null)
			return;
		RequestEntry entry = new RequestEntry();
		entry.setCmd("DEBUG_USER");
		entry.setUserid(userid);
		mwCall(entry);
	}

	/**
	 * The on/off flag travels in the entry; the reply is ignored and the table is not refreshed.
	 */
	private void debugGlobal(boolean b)
	{
		RequestEntry entry = new RequestEntry();
		entry.setCmd("DEBUG_GLOBAL");
		entry.setDebugOn(b);
		mwCall(entry);
	}

	private void debugService(boolean b)
	{
		RequestEntry entry = new RequestEntry();
		entry.setCmd("DEBUG_SERVICE");
		entry.setDebugService(b);
		mwCall(entry);
	}


	/**
	 * Maps each entry to a row keyed by the table's column titles. A null business action becomes
	 * "unknown", and the debug flag becomes "是" or "否", which killThread checks. The result passes
	 * through filter(), so it can be shorter than entrys.
	 */
	private HashVO[] getThreadHashVO(ThreadEntry[] entrys)
	{
		if (Toolkit.isEmpty(entrys))
			return new HashVO[0];
		HashVO[] vos = new HashVO[entrys.length];
		for (int i = 0; i < vos.length; i++)
		{
			vos[i] = new HashVO();
			vos[i].setAttributeValue("服务", entrys[i].getServername());
			vos[i].setAttributeValue("线程名称", entrys[i].getThreadName());
			vos[i].setAttributeValue("业务动作",
					(entrys[i].getBusiAction()==null?"unknown":entrys[i].getBusiAction() ));
			vos[i].setAttributeValue("线程状态", entrys[i].getStats());
			vos[i].setAttributeValue("当前事件", entrys[i].getThreadEvent());
			vos[i].setAttributeValue("耗时", entrys[i].getCostTime());
			vos[i].setAttributeValue("性能统计", entrys[i].getStatistics());
			vos[i].setAttributeValue("远程调用方法", entrys[i].getRemoteCallMethod());
			vos[i].setAttributeValue("客户端地址", entrys[i].getRemoteAddr());
			vos[i].setAttributeValue("操作员", entrys[i].getRemoteUser());
			vos[i].setAttributeValue("调试模式",entrys[i].isDebug() ? "是" : "否");
		}
		if (isOperatorMapInited)
			this.initUserInfo(vos);
		return this.filter(vos);
	}

	/**
	 * Calls mwCall of "mwmonitor" with the resource name and entry. The reply is returned
	 * unchecked, so callers test its type.
	 */
	private Object mwCall(RequestEntry entry)
	{
		RequestInfo request = new RequestInfo();
		request.setServiceName("mwmonitor");
		request.setMethodName("mwCall");
		request.setParameter(new Object[] { resource.getDisplayName(), entry });
		request.setParametertypes(new Class[] { String.class, RequestEntry.class });
		request.setDomain(super.getDomain(domain));

		return URLCommuniatcor.remoteCall(request, request.getDomain()
				.getRequestURL());
	}
	/**
	 * Same request as mwCall except for the method name; viewThread picks mwCallWeb when services
	 * are hidden.
	 */
	private Object mwCallWeb(RequestEntry entry)
	{
		RequestInfo request = new RequestInfo();
		request.setServiceName("mwmonitor");
		request.setMethodName("mwCallWeb");
		request.setParameter(new Object[] { resource.getDisplayName(), entry });
		request.setParametertypes(new Class[] { String.class, RequestEntry.class });
		request.setDomain(super.getDomain(domain));

		return URLCommuniatcor.remoteCall(request, request.getDomain()
				.getRequestURL());
	}
	/**
	 * Sends "QUERY" on a worker thread, with the same 10-second wait as garbageThread. An
	 * ArrayList reply holds one ThreadEntry[] per group; any other reply goes to listThreadSingle.
	 * A null reply becomes an empty array, which clears the table.
	 */
	protected void viewThread()
	{
		Thread t = new Thread()
		{
			public void run()
			{
				RequestEntry entry = new RequestEntry();
				entry.setCmd("QUERY");
				Object oIn = null;
				// getViewFilterDlg() creates the dialog here if needed, so it runs on the worker
				// thread.
				if (getViewFilterDlg().isShowService()){
					oIn = mwCall(entry);
				}else{
					oIn = mwCallWeb(entry);
				}
				
				if (oIn == null)
				{
					oIn = new ThreadEntry[0];
				}
				if (oIn instanceof ArrayList)
				{
					listThreadAll(oIn);
				}
				else
				{
					listThreadSingle(oIn,false);
				}
			}
		};
		t.start();
		try
		{
			t.join(10000);
		}
		catch (Exception e)
		{

		}
		
	}
	
	/**
	 * Builds rows per group and concatenates both rows and entries; e.g. groups of 3 and 2 give 5
	 * entries before filterEntry. The foot tabs are cleared because no row is selected any more.
	 */
	private void listThreadAll(Object oThread){
		if (oThread == null)
		{
			oThread = new ArrayList();
		}
		ArrayList al = (ArrayList) oThread;
		ArrayList alThreadEntry = new ArrayList();
		ArrayList alHashVO = new ArrayList();
		ThreadEntry[] singleEntrys = null;
		HashVO[] vos = null;
		for (int i = 0; i < al.size(); i++)
		{
			singleEntrys = (ThreadEntry[]) al.get(i);
			vos = getThreadHashVO(singleEntrys);
			addToAl(alThreadEntry, singleEntrys);
			addToAl(alHashVO, vos);
		}
		vos = (HashVO[]) alHashVO.toArray(new HashVO[alHashVO.size()]);
		threadEntrys =(ThreadEntry[])alThreadEntry.toArray(new ThreadEntry[alThreadEntry.size()]);
		threadEntrys =filterEntry(threadEntrys);
		workPane.updateVosCurIdx(vos);
		workPane.getFootTabbedPane().updateVosCurIdx(null);
		workPane.getFootTabbedPane().updateTextCurIdx(null);
	}
	
	/**
	 * Keeps the input order and drops entries marked as service unless the filter shows services.
	 */
	private ThreadEntry[] filterEntry(ThreadEntry[]entrys){
		boolean isShowService = false;
		if (viewfilter != null){
			isShowService = viewfilter.isShowService();
		}
		ArrayList<ThreadEntry> al = new ArrayList<ThreadEntry>();
		for(int i =0; i< entrys.length; i++){
			if (entrys[i].isService() && (!isShowService)) continue;
			al.add(entrys[i]);
		}
		return al.toArray(new ThreadEntry[al.size()]);
	}
	
	/**
	 * Appends every element; a null or empty array adds nothing.
	 */
	private void addToAl(ArrayList al, Object[] objs)
	{
		if (Toolkit.isEmpty(objs))
			return;
		if (al == null)
		{
			al = new ArrayList();
		}
		for (int i = 0; i < objs.length; i++)
		{
			al.add(objs[i]);
		}
	}
	/**
	 * Only a ThreadEntry[] reply is listed; any other type leaves the table and threadEntrys
	 * unchanged. Here filterEntry runs before rows are built, while listThreadAll builds rows from
	 * unfiltered entries.
	 */
	private void listThreadSingle(Object oThread, boolean error){
		HashVO[] vos = null;
		if (oThread instanceof ThreadEntry[])
		{
			threadEntrys = (ThreadEntry[]) oThread;
			threadEntrys = filterEntry(threadEntrys);
			vos = this.getThreadHashVO(threadEntrys);
			workPane.updateVosCurIdx(vos, error);
			workPane.getFootTabbedPane().updateVosCurIdx(null);
			workPane.getFootTabbedPane().updateTextCurIdx(null);
		}
	}
	/**
	 * A row is kept only if it passes every filter that is set, and empty filter values are
	 * skipped. Service rows are recognized by a client address of "n/a". Address and remote method
	 * match as substrings; code, name and status must be equal.
	 */
	private HashVO[] filter(HashVO[] vos)
	{
		if (Toolkit.isEmpty(vos))
			return new HashVO[0];
		boolean isShowService = false;
		long costtimethreshold = 0;
		String usercode = null;
		String username = null;
		String address = null;
		String threadStatus = null;
		String remoteMethod	 = null;
		if (viewfilter != null)
		{
			isShowService = viewfilter.isShowService();
			costtimethreshold = viewfilter.getCostTime();
			usercode = viewfilter.getUserCode();
			username = viewfilter.getUserName();
			address = viewfilter.getAddress();
			threadStatus = viewfilter.getThreadStatus();
			remoteMethod=viewfilter.getRemoteMethod();
		}
		ArrayList<HashVO> al = new ArrayList<HashVO>();
		for (int i = 0; i < vos.length; i++)
		{
			if (!isShowService
					&& Toolkit.isEqual(vos[i].getStringValue("客户端地址"), "n/a"))
				continue;
			// With a threshold of 500, a row with 耗时 499 is dropped and one with 500 is kept.
			if (vos[i].getDoubleValue("耗时") < costtimethreshold)
				continue;
			// Rows without an operator match carry "n/a" here, so any user code or name filter
			// drops them.
			if (!Toolkit.isEmpty(usercode)
					&& (!Toolkit.isEqual(vos[i].getStringValue("操作员编码"),
							usercode)))
				continue;
			if (!Toolkit.isEmpty(username)
					&& (!Toolkit.isEqual(vos[i].getStringValue("操作员姓名"),
							username)))
				continue;
			if (!Toolkit.isEmpty(address)
					&& vos[i].getStringValue("客户端地址").indexOf(address) < 0)
				continue;
			if (!Toolkit.isEmpty(threadStatus)
					&& (!Toolkit.isEqual(vos[i].getStringValue("线程状态"),
							threadStatus)))
				continue;
			if (!Toolkit.isEmpty(remoteMethod)
					&& (vos[i].getStringValue("远程调用方法").indexOf(remoteMethod) < 0))
				continue;
			al.add(vos[i]);
		}
		return al.toArray(new HashVO[al.size()]);

	}

	/**
	 * Reacts only to clicks on the main table. It finds the clicked thread's entry and fills
	 * "sql堆栈" with a summary row (SQL count, total time, connections) followed by the SQL history.
	 * It fills "Thread堆栈" with the stack trace.
	 */
	public void doRowSelected(MouseEvent evt)
	{
		boolean isTheTable = evt.getSource() == workPane.getTable()
				.getJTable();
		int iSelRow = workPane.getTable().getJTable().rowAtPoint(evt.getPoint());
		if ((iSelRow >= 0) && isTheTable)
		{
			HashVOTableModel tm = (HashVOTableModel) workPane.getTable()
					.getJTable().getModel();
			HashVO voSel = tm.getVoByrow(iSelRow);
			String tName = voSel.getStringValue("线程名称");
			String serverName = voSel.getStringValue("服务");

			ThreadEntry selEntry = null;
			if (Toolkit.isEmpty(threadEntrys))
				return;
			for (int i = 0; i < threadEntrys.length; i++)
			{
				if (Toolkit.isEqual(threadEntrys[i].getThreadName(), tName)
						&& Toolkit.isEqual(threadEntrys[i].getServername(),
								serverName))
				{
					selEntry = threadEntrys[i];
					break;
				}
			}
			LinkedList<SqlEntry> sqlentrys = selEntry.getSqlHistory()
					.getSqlEntrys();
			// One extra slot holds the summary row.
			HashVO[] vos = new HashVO[sqlentrys.size() + 1];
			vos[0] = new HashVO();
			StringBuffer sb = new StringBuffer("sql执行数量总计=");
			sb.append(selEntry.getSqlHistory().getCountOfSql());
			sb.append(";");
			sb.append("sql执行时间总计=");
			sb.append(selEntry.getSqlHistory().getSnapShottotalCostTime());
			sb.append("ms;");
			sb.append("占用数据库连接数总计=");
			sb.append(selEntry.getSqlHistory().getCountOfConn());
			vos[0].setAttributeValue("sql", sb.toString());
			vos[0].setAttributeValue("执行状态", "	");
			vos[0].setAttributeValue("执行耗时", "	");
			vos[0].setAttributeValue("读取记录数", "	");
			vos[0].setAttributeValue("数据库连接ID", "	");
			vos[0].setAttributeValue("数据源", "	");

			// History is written in reverse: with 3 entries, rows 1, 2 and 3 take list indexes 2,
			// 1 and 0. An end time of 0 marks a statement still running.
			for (int i = 1; i < vos.length; i++)
			{
				vos[i] = new HashVO();
				vos[i].setAttributeValue("sql", sqlentrys
						.get(vos.length - i - 1).getSqltext());
				vos[i].setAttributeValue("数据库连接ID", sqlentrys.get(
						vos.length - i - 1).getConnectioinId());
				vos[i].setAttributeValue("数据源", sqlentrys.get(
						vos.length - i - 1).getDataSource());
				vos[i].setAttributeValue("执行状态",
						sqlentrys.get(vos.length - i - 1).getEndTime() == 0 ? "正在执行"
								: "执行完毕");
				vos[i].setAttributeValue("执行耗时", sqlentrys.get(
						vos.length - i - 1).getCostTime());
				vos[i].setAttributeValue("读取记录数", sqlentrys.get(
						vos.length - i - 1).getRownum());
			}
			WorkTabbedPane footPane = workPane.getFootTabbedPane();
			TablePanel tp = footPane.getTable("sql堆栈");
			// The foot tabs are created again if they were closed, before they are updated.
			if (tp == null)
				footPane.insertVOs(null, "sql堆栈", false, null,null);
			EditorPanel ep = footPane.getEditor("Thread堆栈");
			if (ep == null)
				footPane.insertText("threadstack", "Thread堆栈", false,null);
			footPane.updateVosCurIdx(vos, "sql堆栈");
			String stackTrace = selEntry.getStackTrace();
			footPane.updateTextCurIdx(stackTrace,"Thread堆栈");
			footPane.setSelectedIndex(0);
		}
	}


	/**
	 * Checks the selection again, then passes the link SQL to the event handler of a new Stat
	 * built for the chosen datasource and domain.
	 */
	private void doLinkDB(String sql){
		JTable table = workPane.getTable().getJTable();
		int iSelRow = table.getSelectedRow();
		if (iSelRow < 0)
		{
			JOptionPane.showMessageDialog(mf, "请先选择一行要联查的线程！");
			return;
		}
	
		Stat stat = new Stat();
		stat.setResource(dbResource);
		stat.setDomain(domain);
		DefaultEventHandler handler = stat.getEventHandler();
		handler.process(domain, dbResource, stat.getController(), sql);
	}
}
